/*
 * Covers cloud devices that are not on the LAN. Each test creates a fresh cloud account, starts a
 * one-channel device with awayDevice, binds it, logs in through login, and waits with row until
 * the Device tab shows the expected state. The tunnel test gives the cloud a VV id for the
 * device's port and expects video timestamps to keep advancing. The relay test marks the device
 * online at the relay and goes through live video, PTZ in full screen and playback of yesterday's
 * first recording. The offline test marks it offline at the relay and expects the offline state
 * with login error -101.
 */
package com.brimeza.maziviewer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.video.ChannelsLandscapeActivity;
import com.brimeza.maziviewer.activity.video.ChannelsPortraitActivity;
import com.brimeza.maziviewer.host.CloudServer;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.widget.BottomView;
import com.brimeza.maziviewer.widget.ConfirmDialog;
import com.brimeza.maziviewer.widget.DeviceView;
import com.brimeza.maziviewer.widget.OperationView;
import com.brimeza.maziviewer.widget.PtzControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Job 24: cloud devices away from the LAN, reached through the P2P tunnel and the relay. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceTest {
    /**
     * The same user and password go both to the device and to its cloud record, so the two agree.
     */
    static final String USER = "admin";
    static final String PASSWORD = "888888";

    /** A 1-channel device stand-in away from the LAN, in the cloud without a domain, bound to uid. */
    static DeviceStandIn awayDevice(String sn, String uid) {
        DeviceStandIn device = HostStarter.startDevice(sn, USER, PASSWORD, 1, false, false, false);
        CloudServer cloud = HostStarter.getCloud();
        // The channel count 1 matches the device started above.
        cloud.registerDevice(sn, "Away " + sn, 1, USER, PASSWORD, "", 0);
        cloud.bindDevice(uid, sn);
        return device;
    }

    /** The user logs the cloud account in on the login screens and opens the Device tab. */
    static AppHost login(String name) {
        AppHost host = UserSteps.launchAsCloudUser(name);
        host.click(host.top().findViewById(R.id.tab_device));
        return host;
    }

    /** The Device tab's row of the device, once it shows one of the states. */
    static DeviceView row(AppHost host, String sn, String... states) {
        // A one-element array lets the lambda hand the last row found back out, since captured
        // locals must be effectively final.
        DeviceView[] found = new DeviceView[1];
        host.runUntil(() -> {
            // The list is looked up on each poll because host.top() changes as the login screens
            // give way to the main screen.
            ListView list = (ListView) host.top().findViewById(R.id.device_listview);
            found[0] = list == null ? null : UserSteps.row(list, sn);
            // runUntil's result is not checked here, so a timeout returns the last row seen, which
            // may show another state, or null.
            return found[0] != null && Arrays.asList(states).contains(found[0].mDeviceState.getText().toString());
        }, 40000);
        return found[0];
    }

    /** Long press on the row opens the device's live video; returns its channel once pictures show. */
    static Channel openLiveVideo(AppHost host, DeviceView row) {
        // An 800 ms hold is the long press that opens ChannelsPortraitActivity.
        host.pressAndHold(row, 800);
        assertNotNull(host.waitFor(ChannelsPortraitActivity.class, 5000));
        // Channel 0 is the device's only channel.
        Channel channel = row.getDevice().getAllChannels().get(0);
        assertTrue(host.runUntil(() -> channel.isVideoPreviewing() && channel.getVideoTimestamp() > 0, 20000));
        return channel;
    }

    @Test
    public void deviceWithAVvIdIsReachedThroughTheTunnel() {
        String name = "tunnel" + System.nanoTime();
        String uid = UserSteps.newCloudAccount(name);
        DeviceStandIn device = awayDevice("ee24a001", uid);
        // The cloud is given a VV id tied to the device's port; the test expects the app to reach
        // the device through it.
        HostStarter.getCloud().setDeviceVV("ee24a001", "VV-ee24a001", device.getPort());

        AppHost host = login(name);
        DeviceView row = row(host, "ee24a001", "1" + host.top().getString(R.string.channel));
        assertNotNull(row);
        // networkType 2 is the value expected when the device is reached through the tunnel.
        assertEquals(2, row.getDevice().mDeviceParam.networkType);
        long first = openLiveVideo(host, row).getVideoTimestamp();
        // A timestamp later than the first one shows that frames keep coming, not just a single
        // one.
        assertTrue(host.runUntil(() -> row.getDevice().getAllChannels().get(0).getVideoTimestamp() > first, 5000));
    }

    @Test
    public void deviceOnlyAtTheRelayShowsLiveVideoPlaybackAndTakesPtz() {
        String name = "relay" + System.nanoTime();
        String uid = UserSteps.newCloudAccount(name);
        DeviceStandIn device = awayDevice("ee24a002", uid);
        HostStarter.getRelay().setOnline(device, true);

        AppHost host = login(name);
        DeviceView row = row(host, "ee24a002", "1" + host.top().getString(R.string.channel));
        assertNotNull(row);
        // networkType 100 is the value expected when the device is reached only through the relay.
        assertEquals(100, row.getDevice().mDeviceParam.networkType);
        Channel channel = openLiveVideo(host, row);

        // full screen: a tap shows the menus; PTZ up, held and released
        host.click(host.top().findViewById(R.id.full_screen));
        ChannelsLandscapeActivity land = host.waitFor(ChannelsLandscapeActivity.class, 5000);
        assertTrue(host.runUntil(() -> channel.isVideoPreviewing() && channel.getVideoTimestamp() > 0, 20000));
        // A 50 ms press on the video area is the tap that shows the menus.
        host.pressAndHold(land.findViewById(R.id.device_videos), 50);
        host.click(((OperationView) land.findViewById(R.id.opration_menu)).mPtzControl);
        // Holding Up for 300 ms and releasing must leave exactly Up then UpStop in the relay's PTZ
        // log for this serial.
        host.pressAndHold(((PtzControlView) land.findViewById(R.id.ptz_control_menu)).mUp, 300);
        assertTrue(host.runUntil(() -> HostStarter.getRelay().getPtzLog("ee24a002").size() >= 2, 3000));
        assertEquals(Arrays.asList("Up", "UpStop"), HostStarter.getRelay().getPtzLog("ee24a002"));
        host.back();

        // the user picks yesterday's first recording in the date dialog; it plays back, and the
        // time axis lists the relay's recordings of that day
        host.pressAndHold(land.findViewById(R.id.device_videos), 50);
        BottomView bottom = land.findViewById(R.id.bottom_menu);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        // Each entry's [0] is used as a start time in milliseconds; the first one is the time the
        // dialog is set to.
        List<long[]> recorded = device.getRecordings(0, day);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(recorded.get(0)[0]);
        host.click(bottom.mDate);
        ConfirmDialog dlg = (ConfirmDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is 0-based, as DatePicker.updateDate also expects.
        dlg.mDatePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        dlg.mTimePicker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
        dlg.mTimePicker.setCurrentMinute(start.get(Calendar.MINUTE));
        host.click(dlg.mButton2);
        // Playback must be running with a timestamp within the hour, 3600000 ms, after the chosen
        // start.
        assertTrue(host.runUntil(() -> channel.isVideoPlaybacking() && channel.getVideoTimestamp() >= start.getTimeInMillis()
                && channel.getVideoTimestamp() < start.getTimeInMillis() + 3600000, 20000));
        assertTrue(host.runUntil(() -> {
            // mRecordFiles is private, so it is read by reflection. It must match the relay's
            // recordings in count and in first start time.
            List<RecordFileInfo> files = ReflectionHelpers.getField(bottom.mTimeAxisView, "mRecordFiles");
            return files != null && files.size() == recorded.size()
                    && files.get(0).startTime.getTimeInMillis() == recorded.get(0)[0];
        }, 15000));
    }

    @Test
    public void deviceTheRelayReportsOfflineShowsOffline() {
        String name = "offline" + System.nanoTime();
        String uid = UserSteps.newCloudAccount(name);
        DeviceStandIn device = awayDevice("ee24a003", uid);
        HostStarter.getRelay().setOnline(device, false);

        AppHost host = login(name);
        DeviceView row = row(host, "ee24a003", host.top().getString(R.string.offline));
        assertNotNull(row);
        // The test expects -101 as the last login error, and isOnline false, for a device the
        // relay reports offline.
        assertEquals(-101, row.getDevice().getLastLoginError());
        assertFalse(row.getDevice().isOnline());
    }
}
