package com.brimeza.maziviewer.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.host.ShadowPlaySDK;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.widget.ChildVideoView;
import com.brimeza.maziviewer.widget.NoDeviceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** Job 20: talkback from the landscape channel screen's operation menu. */
@RunWith(RobolectricTestRunner.class)
public class TalkbackTest {

    /**
     * From the main screen: the device added by serial (port 0) or by 127.0.0.1 and port, then the
     * video tab, a double tap on its first cell, full screen.
     */
    static ChannelsLandscapeActivity openLandscape(AppHost host, String sn, int port) {
        NoDeviceView none = host.top().findViewById(R.id.no_device);
        host.click(none.mAction);
        AddDeviceActivity add = host.waitFor(AddDeviceActivity.class, 5000);
        host.click(add.findViewById(port == 0 ? R.id.tab_device_sn : R.id.tab_device_domain));
        View form = add.getFragmentManager().findFragmentById(
                port == 0 ? R.id.device_sn_fragment : R.id.device_domain_fragment).getView();
        if (port == 0) {
            ((EditText) form.findViewById(R.id.edit_sn)).setText(sn);
            ((EditText) form.findViewById(R.id.edit_sn_name)).setText("admin");
            ((EditText) form.findViewById(R.id.edit_sn_password)).setText("888888");
        } else {
            ((EditText) form.findViewById(R.id.edit_domain)).setText("127.0.0.1");
            ((EditText) form.findViewById(R.id.edit_domain_port)).setText(String.valueOf(port));
            ((EditText) form.findViewById(R.id.edit_domain_name)).setText("admin");
            ((EditText) form.findViewById(R.id.edit_domain_password)).setText("888888");
        }
        host.click(form.findViewById(R.id.text_add_device));
        assertTrue(host.runUntil(() -> Account.getInstance().findDeviceBySn(sn) != null, 30000));
        host.back();
        host.runUntil(() -> host.top().findViewById(R.id.video_listview) != null
                && childVideo(host.top().findViewById(R.id.video_listview)) != null, 20000);
        View cell = childVideo(host.top().findViewById(R.id.video_listview));
        long t = SystemClock.uptimeMillis();
        float x = cell.getWidth() / 4f, y = cell.getHeight() / 2f;
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        ChannelsPortraitActivity portrait = host.waitFor(ChannelsPortraitActivity.class, 5000);
        host.run(1000);
        host.click(portrait.findViewById(R.id.full_screen));
        return host.waitFor(ChannelsLandscapeActivity.class, 5000);
    }

    static View childVideo(View view) {
        if (view instanceof ChildVideoView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = childVideo(g.getChildAt(i));
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    @Test
    public void talkbackSendsTheMicrophoneAndPlaysTheDevice() {
        // the host's microphone: 40 ms of a tone a read, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(40);
                for (int i = 0; i < size; i += 2) {
                    data[offset + i + 1] = (byte) (i % 32 < 16 ? 20 : -20);
                }
                return size;
            }
        });
        AppHost host = AppHost.launchAsGuest();
        DeviceStandIn stand = HostStarter.getDevice();
        ChannelsLandscapeActivity landscape = openLandscape(host, HostStarter.DEVICE_SN, 0);
        host.click(landscape.mTitleMenu.mRightText1);
        assertEquals(View.VISIBLE, landscape.mOperationMenu.getVisibility());
        Device device = Account.getInstance().findDeviceBySn(HostStarter.DEVICE_SN);

        long sent = stand.getTalkbackBytesReceived();
        long played = ShadowPlaySDK.getAudioBytesPlayed();
        host.click(landscape.mOperationMenu.mTalkback);
        assertTrue(host.runUntil(() -> landscape.mOperationMenu.mTalkback.isSelected(), 20000));
        assertTrue(device.isTalkbacking());
        assertTrue(host.runUntil(() -> stand.getTalkbackBytesReceived() > sent + 3200
                && ShadowPlaySDK.getAudioBytesPlayed() > played + 3200, 10000));

        host.click(landscape.mOperationMenu.mTalkback);
        assertFalse(landscape.mOperationMenu.mTalkback.isSelected());
        assertTrue(host.runUntil(() -> !device.isTalkbacking(), 5000));
        host.run(500);
        long sentAfter = stand.getTalkbackBytesReceived();
        long playedAfter = ShadowPlaySDK.getAudioBytesPlayed();
        host.run(1000);
        assertEquals(sentAfter, stand.getTalkbackBytesReceived());
        assertEquals(playedAfter, ShadowPlaySDK.getAudioBytesPlayed());
    }
}
