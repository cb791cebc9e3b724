/*
 * Checks the video tab's list of live cells. With one device added it must show at least one live
 * cell; after a second device is added and the title's button switches the layout, both of the
 * 2-channel device's cells must sit in a two-column row, and the network stats view must be shown.
 * A second test stops a connected device and waits for its cell to show the offline error message.
 */
package com.brimeza.maziviewer.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.widget.ChildVideoView;
import com.brimeza.maziviewer.widget.SingleVideoView;
import com.brimeza.maziviewer.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the video tab lists the devices with live cells in one or two columns. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    @Test
    public void videoTabShowsLiveCells() {
        AppHost host = VideoSteps.guestWithDevice(HostStarter.DEVICE_SN);
        // The result is stored before the screenshot, so a picture is taken even when the
        // assertion then fails.
        boolean live = host.runUntil(() -> VideoSteps.liveCells(host.top().getWindow().getDecorView()).size() >= 1, 20000);
        host.screenshot("video_list");
        assertTrue(live);
        UserSteps.addDevice(host, "2d4f6a8c", HostStarter.startDevice("2d4f6a8c", "admin", "888888", 2, false, false)
                .getPort(), "admin", "888888");
        TitleView title = host.top().findViewById(R.id.title_view);
        // This title button switches the list to the layout that the next checks expect to have
        // two columns.
        host.click(title.mCenterBottomRightText);
        // waitLive itself can wait up to 20 s, so one pass of this poll may take that long.
        assertTrue(host.runUntil(() -> VideoSteps.waitLive(host, 2).stream()
                .anyMatch(v -> row(v).getColumnCount() == 2), 20000));
        // the 2-channel device's one row holds both its channels side by side
        assertTrue(host.runUntil(() -> VideoSteps.waitLive(host, 2).stream()
                .filter(v -> v.getChannel().getParentDevice().getDeviceSn().equals("2d4f6a8c")
                        && row(v).getColumnCount() == 2).count() == 2, 20000));
        host.screenshot("video_list_2_columns");
        assertTrue(host.top().findViewById(R.id.network_stats).isShown());
    }

    /**
     * Walks up the parents until it reaches a ChildVideoView. `v` must lie inside one; otherwise
     * the walk reaches a null parent and throws.
     */
    static ChildVideoView row(android.view.View v) {
        while (!(v instanceof ChildVideoView)) {
            v = (android.view.View) v.getParent();
        }
        return (ChildVideoView) v;
    }

    @Test
    public void aDeviceThatDropsIsShownOffline() {
        // Starts a one-channel device with its own serial; it is stopped below while the app stays
        // connected to it.
        DeviceStandIn device = HostStarter.startDevice("3e5a7c9d", "admin", "888888", 1, false, false, false);
        AppHost host = VideoSteps.guestWithDevice("3e5a7c9d", device.getPort());
        assertTrue(host.runUntil(() -> VideoSteps.liveCells(host.top().getWindow().getDecorView()).stream()
                .anyMatch(v -> v.getChannel() != null && v.getChannel().getParentDevice().getDeviceSn().equals("3e5a7c9d")), 20000));
        device.stop();
        String offline = UniformError.getErrorMessage(host.top(), -101);
        // Uses collect rather than liveCells, so cells whose cover is visible still count when
        // their error text is checked.
        assertTrue(host.runUntil(() -> {
            List<SingleVideoView> cells = new ArrayList<>();
            VideoSteps.collect(host.top().getWindow().getDecorView(), cells);
            return cells.stream().anyMatch(v -> v.getChannel() != null
                    && v.getChannel().getParentDevice().getDeviceSn().equals("3e5a7c9d")
                    && offline.equals(((TextView) v.findViewById(R.id.error_message)).getText().toString()));
        }, 20000));
    }
}
