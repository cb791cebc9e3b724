/*
 * Robolectric tests drive a TimeAxisView laid out 600 px wide in a bare activity; its listener
 * records each callback as "name millis" in mCalls, so one assertion checks a whole call sequence.
 * A StubChannel supplies the video timestamp and playing flag, and keeps the days it was queried
 * for. The main looper's clock only moves when idle advances it, so each follow step runs at a
 * known time. The records arrive asynchronously, so awaitRecords polls mRecordFiles.
 */
package com.brimeza.maziviewer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import com.brimeza.maziviewer.manager.StubChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Job 19: the playback time axis follows the video, loads the day's recordings and is dragged. */
@RunWith(RobolectricTestRunner.class)
public class TimeAxisViewTest {
    static final long HOUR = 3600000L;
    TimeAxisView mAxis;
    StubChannel mChannel;
    final List<String> mCalls = new ArrayList<String>();
    long mDay;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mAxis = new TimeAxisView(activity);
        activity.setContentView(mAxis);
        idle(0);
        // The 600 px width sets the drag arithmetic: at the default scale, 300 px is 30 minutes.
        mAxis.layout(0, 0, 600, 56);
        mAxis.setTimeAxisListener(new TimeAxisView.TimeAxisListener() {
            public void onUpdateVideoTime(Calendar t) { mCalls.add("update " + t.getTimeInMillis()); }
            public void onStartChangeVideoTime(Calendar t) { mCalls.add("start " + t.getTimeInMillis()); }
            public void onChangingVideoTime(Calendar t) { mCalls.add("changing " + t.getTimeInMillis()); }
            public void onVideoTimeChanged(Calendar t) { mCalls.add("changed " + t.getTimeInMillis()); }
        });
        // The stub video starts at 10:00 on the previous day's midnight mDay, so one-hour drags
        // stay within that day.
        mDay = TimeAxisView.startOfDay(System.currentTimeMillis() - 24 * HOUR);
        mChannel = new StubChannel();
        mChannel.timestamp = mDay + 10 * HOUR;
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void awaitRecords() throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about 5 s, without failing; the size assertion that
        // follows catches a load that never finished.
        for (int i = 0; i < 500 && mAxis.mRecordFiles == null; i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    void touch(int action, float x) {
        // The y of 20 lies inside the 56 px height; both times are 0 because the drag checks
        // depend only on x.
        mAxis.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 20, 0));
    }

    @Test
    public void followsTheVideoTimeAndReportsItOnlyWhilePlaying() throws InterruptedException {
        // Before any channel is set, the axis does not consume a touch; onTouchEvent is called
        // directly because touch() drops the return value.
        assertFalse(mAxis.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        mAxis.setChannel(mChannel);
        // setChannel centres the axis on the channel's timestamp at once, before any follow tick.
        assertEquals(mDay + 10 * HOUR, mAxis.mCenterTime);
        awaitRecords();
        assertEquals(1, mAxis.mRecordFiles.size());
        assertEquals(List.of(mDay), mChannel.queried);

        mChannel.timestamp += 1000;
        idle(1000);
        assertEquals(mDay + 10 * HOUR + 1000, mAxis.mCenterTime);
        // The centre follows the stub's clock, but no listener call is made while playing is
        // false.
        assertTrue(mCalls.isEmpty()); // neither previewing nor playing back
        mChannel.playing = true;
        mChannel.timestamp += 1000;
        idle(1000);
        assertEquals(List.of("update " + (mDay + 10 * HOUR + 2000)), mCalls);

        mAxis.setChannel(null);
        // Detaching clears the records, and the size check below shows that ticks stop reporting.
        assertNull(mAxis.mRecordFiles);
        mChannel.timestamp += 1000;
        idle(1000);
        assertEquals(1, mCalls.size());
    }

    @Test
    public void aDragPicksATimeHeldUntilTheNewVideoRuns() throws InterruptedException {
        mChannel.playing = true;
        mAxis.setChannel(mChannel);
        awaitRecords();
        long start = mAxis.mCenterTime;
        touch(MotionEvent.ACTION_DOWN, 400);
        // A 1 px move is inside the touch slop, so no start callback fires yet.
        touch(MotionEvent.ACTION_MOVE, 399); // within the touch slop: not a drag
        assertTrue(mCalls.isEmpty());
        // 400 to 100 is 300 px, half of 600, which at this scale is 30 minutes; a leftward drag
        // moves later in time.
        touch(MotionEvent.ACTION_MOVE, 100); // half the width to the left: 30 minutes later
        touch(MotionEvent.ACTION_UP, 100);
        long picked = start + HOUR / 2;
        assertEquals(List.of("start " + start, "changing " + picked, "changed " + picked), mCalls);

        mCalls.clear();
        // The stub timestamp is still the pre-drag time, so the follow tick keeps picked instead
        // of jumping back.
        idle(1000); // the old video still runs: the picked time stays
        assertEquals(picked, mAxis.mCenterTime);
        assertTrue(mCalls.isEmpty());
        mChannel.timestamp = picked + 500;
        idle(1000);
        assertEquals(List.of("update " + (picked + 500)), mCalls);

        // a day-wide scale: a drag across midnight loads the next day's recordings
        mAxis.setTimeAxisScale(7);
        // A scale of 7 is clamped to 3.
        assertEquals(3, mAxis.getTimeAxisScale());
        mCalls.clear();
        touch(MotionEvent.ACTION_DOWN, 500);
        touch(MotionEvent.ACTION_MOVE, 0);
        // At scale 3, 500 px is 20 hours, so the centre moves from about 10:30 to about 06:30 on
        // the next day, and that day's records are loaded.
        assertEquals(TimeAxisView.startOfDay(picked + 500 + 20 * HOUR), mAxis.mRecordDay);
        awaitRecords();
        assertEquals(List.of(mDay, mAxis.mRecordDay), mChannel.queried);
        touch(MotionEvent.ACTION_CANCEL, 0); // a cancelled drag goes back to where it started
        assertEquals(picked + 500, mAxis.mCenterTime);
        // A cancel restores the start time and reports it as changing; the absence of "changed"
        // shows that no change is committed.
        assertEquals("changing " + (picked + 500), mCalls.get(mCalls.size() - 1));
        assertFalse(mCalls.toString().contains("changed"));
    }
}
