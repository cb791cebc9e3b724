/*
 * Checks that a device's channel screens keep the user's choices: a double-tap on a live cell
 * opens the portrait screen, whose grid buttons change how many cells play and whose device picker
 * marks the current device. The landscape screen then switches to HD, mutes sound and sets full
 * scale. After back and a second full-screen tap, the reopened landscape screen must show the same
 * three settings. The VideoSteps helpers poll the top screen's view tree for live cells, and
 * showsHd checks which stream a cell plays.
 */
package com.brimeza.maziviewer.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.widget.BottomView;
import com.brimeza.maziviewer.widget.OperationView;
import com.brimeza.maziviewer.widget.VideoTypeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 18: portrait grid and device picker, landscape video type, scale and sound. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {

    /** HD is the device's main stream: 320 pixels wide pictures on a live pane. */
    static boolean showsHd(AppHost host, Activity screen) {
        // Polls for up to 20 s. Each pass re-collects the live cells of the screen's own window
        // and reads each cell's private mVideoWidth by reflection, so it returns false if no cell
        // reaches 320 in time.
        return host.runUntil(() -> VideoSteps.liveCells(screen.getWindow().getDecorView()).stream()
                .anyMatch(v -> (int) ReflectionHelpers.getField(v, "mVideoWidth") == 320), 20000);
    }

    @Test
    public void portraitGridThenLandscapeSettingsAreKept() {
        AppHost host = VideoSteps.guestWithDevice(HostStarter.DEVICE_SN);
        // A double-tap at the centre of the first live cell is the gesture that opens the portrait
        // screen.
        host.doubleTap(VideoSteps.waitLive(host, 1).get(0), 0.5f, 0.5f);
        ChannelsPortraitActivity portrait = host.waitFor(ChannelsPortraitActivity.class, 5000);
        assertNotNull(portrait);
        assertEquals(1, VideoSteps.waitLive(host, 1).size());
        host.click(portrait.findViewById(R.id.grid_4));
        // Four channels must play once the 2x2 grid is chosen.
        assertEquals(4, VideoSteps.waitLive(host, 4).size());
        // the 4 channels on the 3x3 grid
        host.click(portrait.findViewById(R.id.grid_9));
        // The 3x3 grid still shows only four live cells, so at least four must play here too.
        assertEquals(4, VideoSteps.waitLive(host, 4).size());
        ViewGroup picker = portrait.findViewById(R.id.device_name_menu);
        // The picker's entries are tagged with the device serial, and the current device's entry
        // must be the selected one.
        assertTrue(picker.isShown() && picker.findViewWithTag(HostStarter.DEVICE_SN).isSelected());
        host.screenshot("channels_portrait");
        // Returns to a single cell before the landscape screen is opened.
        host.click(portrait.findViewById(R.id.grid_1));

        host.click(portrait.findViewById(R.id.full_screen));
        ChannelsLandscapeActivity landscape = host.waitFor(ChannelsLandscapeActivity.class, 5000);
        assertNotNull(landscape);
        VideoSteps.waitLive(host, 1);
        // Picks HD through the bottom bar's video type button and then the HD entry of the type
        // menu.
        host.click(((BottomView) landscape.findViewById(R.id.bottom_menu)).mVideoType);
        host.click(((VideoTypeView) landscape.findViewById(R.id.video_type_menu)).mVideoTypeHD);
        // The title's right text opens the operation menu. Sound and full scale are each clicked
        // once, so their states are changed from what they were.
        host.click(landscape.mTitleMenu.mRightText1);
        OperationView operation = landscape.mOperationMenu;
        host.click(operation.mSound);
        host.click(operation.mFullScale);
        assertTrue(showsHd(host, landscape));
        host.screenshot("channels_landscape");
        // Going back and opening the landscape screen again checks that the choices survive a new
        // activity instance.
        host.back();
        host.waitFor(ChannelsPortraitActivity.class, 5000);

        // host.top() is used because the portrait screen reached by back may not be the `portrait`
        // object held above.
        host.click(host.top().findViewById(R.id.full_screen));
        ChannelsLandscapeActivity again = host.waitFor(ChannelsLandscapeActivity.class, 5000);
        assertEquals(again.getString(R.string.video_type_hd),
                ((BottomView) again.findViewById(R.id.bottom_menu)).mVideoType.getText().toString());
        host.click(again.mTitleMenu.mRightText1);
        OperationView operationAgain = again.mOperationMenu;
        assertTrue(operationAgain.isShown());
        // The single sound click must have left the button unselected, and the full-scale click
        // selected.
        assertFalse(operationAgain.mSound.isSelected());
        assertTrue(operationAgain.mFullScale.isSelected());
        assertTrue(showsHd(host, again));
    }
}
