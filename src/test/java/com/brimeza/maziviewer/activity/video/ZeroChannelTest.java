package com.brimeza.maziviewer.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belsalin.netsdk.HBNetCtrl;
import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.widget.SingleVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 23: a recorder with a zero channel shows it; a tap on one of its cells opens that channel. */
@RunWith(RobolectricTestRunner.class)
public class ZeroChannelTest {

    @Test
    public void zeroChannelShowsAndOpensTheTappedChannel() {
        int port = HostStarter.startDevice("2e0c4a11", "admin", "888888", 4, true, false).getPort();
        AppHost host = VideoSteps.guestWithDevice("2e0c4a11", port);
        Device device = Account.getInstance().findDeviceBySn("2e0c4a11");
        assertNotNull(device.getZeroChannel());
        List<SingleVideoView> live = VideoSteps.waitLive(host, 1);
        SingleVideoView zero = null;
        // If more than one cell shows a zero channel, the last one wins.
        for (SingleVideoView v : live) {
            if (v.getChannel().isZeroChannel()) {
                zero = v;
            }
        }
        assertNotNull(zero);
        host.doubleTap(zero, 0.5f, 0.5f);
        ChannelsPortraitActivity portrait = host.waitFor(ChannelsPortraitActivity.class, 5000);
        SingleVideoView shown = VideoSteps.waitLive(host, 1).get(0);
        assertTrue(shown.getChannel().isZeroChannel());
        host.screenshot("zero_channel");
        // the 2x2 split: the lower right quarter is channel 4 (index 3)
        host.doubleTap(shown, 0.75f, 0.75f);
        // After the double tap, the single live cell shows the channel that was tapped.
        SingleVideoView opened = VideoSteps.waitLive(host, 1).get(0);
        assertEquals(3, opened.getChannel().getIndex());
    }

    /** The device link alone: the zero channel's config read right after login, its rates set to what they are. */
    @Test
    public void zeroChannelConfigAndUnchangedRates() {
        DeviceStandIn recorder = HostStarter.startDevice("2e0c4a12", "admin", "888888", 4, true, false);
        HBNetCtrl net = new HBNetCtrl();
        // login returns 0 on success against the started device's host and port.
        assertEquals(0, net.login("admin", "888888", recorder.getHost(), recorder.getPort(), null));
        assertTrue(net.getZeroChannelParam().isSupportSubStream());
        // 0 is the success result expected when the rates are set to what they already are.
        assertEquals(0, net.setZeroChannelVideoParam(0, 25, 512));
        net.logout();
    }
}
