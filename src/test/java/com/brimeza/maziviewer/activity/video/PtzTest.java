/*
 * Checks the PTZ pad of the landscape channel screen. For each of six pad buttons, a press must
 * append a specific command to the device's PTZ log and a release must append ALL_STOP. Closing
 * the pad, or pressing back while a button is held, must hide it and stop the camera. A second
 * test starts a device whose previewed channel is a zero channel and expects no PTZ entry in the
 * operation menu, with the pad's start refusing that channel.
 */
package com.brimeza.maziviewer.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Channel;
import com.brimeza.maziviewer.widget.PtzControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 21: the PTZ pad of the landscape channel screen. */
@RunWith(RobolectricTestRunner.class)
public class PtzTest {

    /** Touches the pad's button itself (through the window, as AppHost.press does, the zoom-out press moved nothing). */
    static void touch(AppHost host, View button, int action) {
        long t = SystemClock.uptimeMillis();
        // The touch lands at (5, 5) in the button's own coordinates, and 50 ms of running then
        // lets the press be handled.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
        host.run(50);
    }

    /** Waits until the page's one channel plays, then opens the operation menu; returns the channel. */
    static Channel previewing(AppHost host, ChannelsLandscapeActivity landscape) {
        // A one-element array, so the polling lambda can store the channel it found.
        Channel[] shown = new Channel[1];
        assertTrue(host.runUntil(() -> {
            // Takes the first channel of the current page of the landscape screen's device videos.
            shown[0] = landscape.mDeviceVideos.getPageChannels(landscape.mDeviceVideos.getCurrentPage())[0];
            return shown[0] != null && shown[0].isVideoPreviewing();
        }, 20000));
        host.click(landscape.mTitleMenu.mRightText1);
        assertEquals(View.VISIBLE, landscape.mOperationMenu.getVisibility());
        return shown[0];
    }

    /**
     * True only when the log has exactly `size` entries and the last one equals `last`.
     */
    static boolean logEnds(List<String> log, int size, String last) {
        return log.size() == size && last.equals(log.get(size - 1));
    }

    @Test
    public void eachButtonMovesTheCameraUntilReleasedAndCloseHidesThePad() {
        AppHost host = VideoSteps.guestWithDevice(HostStarter.DEVICE_SN);
        DeviceStandIn stand = HostStarter.getDevice();
        ChannelsLandscapeActivity landscape = UserSteps.openLandscape(host);
        previewing(host, landscape);
        host.click(landscape.mOperationMenu.mPtzControl);
        PtzControlView pad = landscape.mPtzControlMenu;
        assertEquals(View.VISIBLE, pad.getVisibility());

        List<String> log = stand.getPtzLog();
        View[] buttons = {pad.mUp, pad.mDown, pad.mLeft, pad.mRight, pad.mZoomIn, pad.mZoomOut};
        // Matches `buttons` by position, so both arrays must keep the same order and length.
        String[] moves = {"TURN_UP", "TURN_DOWN", "TURN_LEFT", "TURN_RIGHT", "FOCUS_FAR", "FOCUS_NEAR"};
        for (int i = 0; i < buttons.length; i++) {
            int n = log.size();
            touch(host, buttons[i], MotionEvent.ACTION_DOWN);
            assertTrue(moves[i], host.runUntil(() -> log.size() > n, 5000));
            assertEquals(moves[i], log.get(n));
            touch(host, buttons[i], MotionEvent.ACTION_UP);
            // Each press adds one entry and its release one more, so the log grows by exactly two
            // and ends with ALL_STOP.
            assertTrue(host.runUntil(() -> logEnds(log, n + 2, "ALL_STOP"), 5000));
        }
        host.click(pad.mClose);
        assertEquals(View.GONE, pad.getVisibility());

        // back while a button is held closes the pad and stops the camera
        host.click(landscape.mTitleMenu.mRightText1);
        host.click(landscape.mOperationMenu.mPtzControl);
        int n = log.size();
        // The left button is held and not released; back alone must hide the pad and add the stop.
        touch(host, pad.mLeft, MotionEvent.ACTION_DOWN);
        host.back();
        assertEquals(View.GONE, pad.getVisibility());
        assertTrue(host.runUntil(() -> logEnds(log, n + 2, "ALL_STOP"), 5000));
    }

    @Test
    public void zeroChannelOffersNoPtz() {
        DeviceStandIn zero = HostStarter.startDevice("2c7e90ab", "admin", "888888", 4, true, false);
        // A port above 0 makes the add go through the IP tab to that device.
        AppHost host = VideoSteps.guestWithDevice("2c7e90ab", zero.getPort());
        ChannelsLandscapeActivity landscape = UserSteps.openLandscape(host);
        Channel channel = previewing(host, landscape);
        assertTrue(channel.isZeroChannel());
        assertEquals(View.GONE, landscape.mOperationMenu.mPtzControl.getVisibility());
        assertFalse(landscape.mPtzControlMenu.start(channel)); // the pad refuses it too
    }
}
