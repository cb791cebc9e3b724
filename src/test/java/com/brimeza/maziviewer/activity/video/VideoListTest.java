package com.brimeza.maziviewer.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.host.HostStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the video tab lists the device with live cells in one or two columns. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    @Test
    public void videoTabShowsLiveCells() {
        AppHost host = VideoSteps.guestWithDevice(HostStarter.DEVICE_SN);
        boolean live = host.runUntil(() -> VideoSteps.liveCells(host.top().getWindow().getDecorView()).size() >= 1, 20000);
        host.screenshot("video_list");
        assertTrue(live);
    }
}
