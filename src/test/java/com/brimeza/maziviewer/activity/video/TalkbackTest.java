/*
 * Checks talkback from the landscape operation menu with a microphone that keeps producing data.
 * Turning talkback on must select the button, set the device to talkbacking and move audio both
 * ways: bytes reach the device and bytes are played locally. Turning it off must clear both
 * counters' growth once in-flight data has settled.
 */
package com.brimeza.maziviewer.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.host.ShadowPlaySDK;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** Job 20: talkback from the landscape channel screen's operation menu. */
@RunWith(RobolectricTestRunner.class)
public class TalkbackTest {

    @Test
    public void talkbackSendsTheMicrophoneAndPlaysTheDevice() {
        // the host's microphone: 40 ms of a tone a read, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each read blocks 40 ms and reports the whole buffer as filled. Only every second
            // byte is written: in each 32-byte block, the first 8 written bytes are 20 and the
            // next 8 are -20.
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(40);
                for (int i = 0; i < size; i += 2) {
                    data[offset + i + 1] = (byte) (i % 32 < 16 ? 20 : -20);
                }
                return size;
            }
        });
        AppHost host = VideoSteps.guestWithDevice(HostStarter.DEVICE_SN);
        DeviceStandIn stand = HostStarter.getDevice();
        ChannelsLandscapeActivity landscape = UserSteps.openLandscape(host);
        host.click(landscape.mTitleMenu.mRightText1);
        assertEquals(View.VISIBLE, landscape.mOperationMenu.getVisibility());
        Device device = Account.getInstance().findDeviceBySn(HostStarter.DEVICE_SN);

        // Baselines, since the counters may already hold bytes from earlier work.
        long sent = stand.getTalkbackBytesReceived();
        long played = ShadowPlaySDK.getAudioBytesPlayed();
        host.click(landscape.mOperationMenu.mTalkback);
        assertTrue(host.runUntil(() -> landscape.mOperationMenu.mTalkback.isSelected(), 20000));
        assertTrue(device.isTalkbacking());
        // Both directions must pass 3200 bytes beyond their baselines within 10 s.
        assertTrue(host.runUntil(() -> stand.getTalkbackBytesReceived() > sent + 3200
                && ShadowPlaySDK.getAudioBytesPlayed() > played + 3200, 10000));

        host.click(landscape.mOperationMenu.mTalkback);
        assertFalse(landscape.mOperationMenu.mTalkback.isSelected());
        assertTrue(host.runUntil(() -> !device.isTalkbacking(), 5000));
        // Waits 500 ms for data already sent to settle before sampling. Neither counter may then
        // move during the next second.
        host.run(500);
        long sentAfter = stand.getTalkbackBytesReceived();
        long playedAfter = ShadowPlaySDK.getAudioBytesPlayed();
        host.run(1000);
        assertEquals(sentAfter, stand.getTalkbackBytesReceived());
        assertEquals(playedAfter, ShadowPlaySDK.getAudioBytesPlayed());
    }
}
