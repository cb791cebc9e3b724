/*
 * Drives recording playback in the landscape channel screen against a device added by serial. It
 * picks a time through the date dialog, checks the playing timestamp and the time axis, drags the
 * axis both to a later recording and to near-now (which returns to live), hits a time with no
 * recording, and finally uses the preview/playback button. Playback position is read from the
 * channel the bottom bar holds, and the axis's private fields are read by reflection. The helpers
 * pickTime, drag and showsText perform the dialog input, touch gestures and text search that these
 * steps share.
 */
package com.brimeza.maziviewer.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Channel;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.widget.BottomView;
import com.brimeza.maziviewer.widget.ConfirmDialog;
import com.brimeza.maziviewer.widget.TimeAxisView;
import com.brimeza.maziviewer.host.HostStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

/** Job 19: playback of recordings by date and by the time axis, in the landscape channel screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void playsBackFromThePickedTimeFollowsTheAxisAndGoesBackToLive() {
        AppHost host = AppHost.launchAsGuest();
        // Port 0 makes the add go through the serial tab rather than the IP tab.
        UserSteps.addDevice(host, "1a2b3c4d", 0, "admin", "888888");
        assertTrue(host.runUntil(() -> !Account.getInstance().isDeviceEmpty(), 20000));
        ChannelsLandscapeActivity land = UserSteps.openLandscape(host);
        BottomView bottom = land.findViewById(R.id.bottom_menu);
        // Waits for the bottom bar to be bound to a previewing channel whose state has the bit
        // with value 4 set; later steps wait on the same bit after each change.
        assertTrue(host.runUntil(() -> bottom.getChannel() != null && bottom.getChannel().isVideoPreviewing()
                && (bottom.getChannel().getVideoState() & 4) != 0, 20000));
        Channel channel = bottom.getChannel();

        // the date dialog: yesterday 18:50, inside the 18:k recording
        Calendar day = Calendar.getInstance();
        // The recordings this test relies on are on the previous day.
        day.add(Calendar.DATE, -1);
        pickTime(host, bottom, day, 18, 50);
        assertTrue(host.runUntil(() -> channel.isVideoPlaybacking() && (channel.getVideoState() & 4) != 0, 20000));
        // Resets `day` to exactly 18:50:00.000 so the timestamp check below is a one-minute
        // window, 18:50:00 inclusive to 18:51:00 exclusive.
        day.set(Calendar.HOUR_OF_DAY, 18);
        day.set(Calendar.MINUTE, 50);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertTrue(channel.getVideoTimestamp() >= day.getTimeInMillis()
                && channel.getVideoTimestamp() < day.getTimeInMillis() + 60000);
        // the axis shows that day's recordings and follows the playing time
        TimeAxisView axis = bottom.mTimeAxisView;
        // Subtracts 18 h 50 min from 18:50 of that day, i.e. (18*60+50)=1130 minutes times 60000 =
        // 67,800,000 ms, giving that day's midnight for comparison with mRecordDay.
        long midnight = day.getTimeInMillis() - (18 * 60 + 50) * 60000L;
        assertTrue(host.runUntil(() -> (long) ReflectionHelpers.getField(axis, "mRecordDay") == midnight
                && ReflectionHelpers.getField(axis, "mRecordFiles") != null, 10000));
        // The axis must hold exactly as many recordings as the device reports for this channel on
        // that day.
        assertEquals(HostStarter.getDevice().getRecordings(channel.getIndex(), day).size(),
                ((List<?>) ReflectionHelpers.getField(axis, "mRecordFiles")).size());
        String shown = bottom.mVideoTime.getText().toString();
        assertTrue(shown, shown.contains(" 18:50:"));
        // The time label must change within 5 s, showing that playback time advances.
        assertTrue(host.runUntil(() -> !shown.equals(bottom.mVideoTime.getText().toString()), 5000));

        // dragging the axis by half its width (30 minutes): the picture stays while playback moves
        drag(axis, 0.75f, 0.25f);
        // Checked right after the drag with no wait: a snapshot is kept on screen while the state
        // bit with value 4 is cleared.
        assertTrue(channel.snapshot() != null && (channel.getVideoState() & 4) == 0);
        // 18:50 plus 30 minutes, so playback must resume at 19:20 or later and, per the next
        // check, before 19:21.
        long moved = day.getTimeInMillis() + 30 * 60000;
        assertTrue(host.runUntil(() -> channel.isVideoPlaybacking() && (channel.getVideoState() & 4) != 0
                && channel.getVideoTimestamp() >= moved, 20000));
        assertTrue(channel.getVideoTimestamp() < moved + 60000);

        // dragging to 20 s ago goes back to live
        float width = axis.getWidth();
        float dx = (System.currentTimeMillis() - 20000 - channel.getVideoTimestamp()) * width / 3600000f;
        drag(axis, 0.5f, 0.5f - dx / width);
        assertTrue(host.runUntil(() -> channel.isVideoPreviewing() && (channel.getVideoState() & 4) != 0, 20000));

        // nothing is recorded after yesterday 23:30: the error shows on the video
        pickTime(host, bottom, day, 23, 30);
        // Waits up to 30 s for that error text to appear in any shown TextView of the landscape
        // window.
        String error = UniformError.getErrorMessage(land, UniformError.ERR_INVALID_PARAMENT);
        assertTrue(host.runUntil(() -> showsText(land.getWindow().getDecorView(), error), 30000));

        // yesterday 19:00 plays back, the preview/playback button goes back to live
        pickTime(host, bottom, day, 19, 0);
        assertTrue(host.runUntil(() -> channel.isVideoPlaybacking() && (channel.getVideoState() & 4) != 0, 20000));
        // The button is selected once the channel is back to previewing.
        host.click(bottom.mPreviewPlayback);
        assertTrue(host.runUntil(() -> channel.isVideoPreviewing() && (channel.getVideoState() & 4) != 0, 20000));
        assertTrue(bottom.mPreviewPlayback.isSelected());
    }

    /**
     * Precondition: clicking bottom.mDate must open a ConfirmDialog as the latest dialog, or the
     * cast fails. Date comes from `day`, time from the arguments, and mButton2 confirms.
     */
    static void pickTime(AppHost host, BottomView bottom, Calendar day, int hour, int minute) {
        host.click(bottom.mDate);
        ConfirmDialog dlg = (ConfirmDialog) ShadowDialog.getLatestDialog();
        dlg.mDatePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        dlg.mTimePicker.setCurrentHour(hour);
        dlg.mTimePicker.setCurrentMinute(minute);
        host.click(dlg.mButton2);
    }

    /** The user's drag across the time axis, from and to fractions of its width. */
    static void drag(View axis, float from, float to) {
        // Presses at mid-height, moves in four equal steps 10 ms apart, and lifts at 50 ms; from
        // 0.75 to 0.25 the moves land at 0.625, 0.5, 0.375 and 0.25 of the width.
        float y = axis.getHeight() / 2f;
        float w = axis.getWidth();
        long t = SystemClock.uptimeMillis();
        axis.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * w, y, 0));
        for (int i = 1; i <= 4; i++) {
            axis.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, (from + (to - from) * i / 4) * w, y, 0));
        }
        axis.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to * w, y, 0));
    }

    /**
     * Depth-first search: true for the first shown TextView whose whole text equals `text`, false
     * if none matches.
     */
    static boolean showsText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
