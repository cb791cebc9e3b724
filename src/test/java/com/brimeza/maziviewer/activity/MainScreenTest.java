/*
 * Drives the main screen through AppHost as a guest, checking the three tabs, each tab's title bar
 * actions, the empty-device prompts, logout, the network tip and the pausing of devices while the
 * app is in the background. Views sit either on MainActivity or inside the tab fragments, which
 * inFragment reaches. Each screen opened from the main screen is closed with back and waitFor
 * before the next step, so host.top() is the main screen again. network changes Robolectric's
 * active network and broadcasts the change, which the tip and the device connections react to.
 * Steps from UserSteps and MainDeviceFragmentTest add a device and pull the video list.
 */
package com.brimeza.maziviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.activity.login.LoginActivity;
import com.brimeza.maziviewer.activity.me.SettingActivity;
import com.brimeza.maziviewer.fragment.MainDeviceFragmentTest;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.DeviceInfo;
import com.brimeza.maziviewer.widget.TabItem;
import com.brimeza.maziviewer.widget.TitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3, 8, 9 and 26: guest login, the main screen's tabs and titles, logout, background. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Casts to TextView, so passing any other view throws ClassCastException; returns the text as
     * a String so assertEquals can compare it.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Looks up the fragment by its container id and searches only that fragment's view tree; a
     * missing fragment, or one without a view yet, throws NullPointerException and fails the test.
     */
    static View inFragment(MainActivity main, int fragmentId, int viewId) {
        return main.getFragmentManager().findFragmentById(fragmentId).getView().findViewById(viewId);
    }

    @Test
    public void guestLoginOpensTheMainScreenWithEmptyDeviceViews() {
        // launchAsGuest returns with the main screen on top, which the cast on the next line
        // relies on.
        AppHost host = AppHost.launchAsGuest();
        MainActivity main = (MainActivity) host.top();
        host.screenshot("main_video_empty");
        // Tab labels are compared against their English text, so these checks depend on the
        // default strings.
        assertEquals("Video", text(((TabItem) main.findViewById(R.id.tab_video)).mText));
        assertEquals("Device", text(((TabItem) main.findViewById(R.id.tab_device)).mText));
        assertEquals("Me", text(((TabItem) main.findViewById(R.id.tab_me)).mText));
        assertTrue(main.findViewById(R.id.tab_video).isSelected());

        // With no devices, the video fragment shows its empty view and hides the list; the empty
        // view's action must open the add screen.
        View noDevice = inFragment(main, R.id.video_fragment, R.id.no_device);
        assertTrue(noDevice.isShown());
        assertFalse(inFragment(main, R.id.video_fragment, R.id.video_listview).isShown());
        assertEquals("No devices yet", text(noDevice.findViewById(R.id.description)));
        host.click(noDevice.findViewById(R.id.action));
        assertNotNull(host.waitFor(AddDeviceActivity.class, 5000));
        host.back();
        // Back must return to the same MainActivity instance, not a new one, so the selected tab
        // and fragments survive.
        assertEquals(main, host.waitFor(MainActivity.class, 5000));

        // The device tab has its own empty view, checked the same way.
        host.click(main.findViewById(R.id.tab_device));
        View deviceEmpty = inFragment(main, R.id.device_fragment, R.id.no_device);
        assertTrue(deviceEmpty.isShown());
        host.click(deviceEmpty.findViewById(R.id.action));
        assertNotNull(host.waitFor(AddDeviceActivity.class, 5000));
    }

    @Test
    public void tabsSwitchAndEachTitleShowsItsActions() {
        AppHost host = AppHost.launchAsGuest();
        MainActivity main = (MainActivity) host.top();
        // Fetched once and reused, because the same TitleView changes which parts it shows as the
        // tabs switch.
        TitleView title = main.findViewById(R.id.title_view);
        assertTrue(title.mCenterBottom.isShown());
        assertEquals("1 column", text(title.mCenterBottomLeftText));
        assertEquals("2 columns", text(title.mCenterBottomRightText));
        assertFalse(title.mLeft.isShown());
        host.click(title.mCenterBottomRightText);
        host.screenshot("main_video_2_columns");
        // The column choice is stored in the activity's preferences under the key named by
        // listview_column_count; the default of 0 makes a missing write fail the assertion.
        assertEquals(2, main.mReadSP.getInt(main.getString(R.string.listview_column_count), 0));
        host.click(title.mRight);
        assertNotNull(host.waitFor(AddDeviceActivity.class, 5000));
        host.back();
        host.waitFor(MainActivity.class, 5000);

        host.click(main.findViewById(R.id.tab_device));
        host.screenshot("main_device_empty");
        assertTrue(main.findViewById(R.id.tab_device).isSelected());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.device_fragment).isVisible());
        assertFalse(main.getFragmentManager().findFragmentById(R.id.video_fragment).isVisible());
        assertEquals("Device", text(title.mCenterTitle));
        assertFalse(title.mCenterBottom.isShown());
        assertFalse(title.mLeftText0.isShown()); // manage: no devices to manage
        assertTrue(title.mRightImage.isShown());
        host.click(title.mRight);
        assertNotNull(host.waitFor(AddDeviceActivity.class, 5000));
        host.back();
        host.waitFor(MainActivity.class, 5000);

        host.click(main.findViewById(R.id.tab_me));
        host.screenshot("main_me_guest");
        assertTrue(main.getFragmentManager().findFragmentById(R.id.me_fragment).isVisible());
        assertEquals("Me", text(title.mCenterTitle));
        assertFalse(title.mLeft.isShown());
        assertTrue(title.mRightImage.isShown());
        host.click(title.mRight);
        assertNotNull(host.waitFor(SettingActivity.class, 5000));
        host.back();
        host.waitFor(MainActivity.class, 5000);

        host.click(main.findViewById(R.id.tab_video));
        assertTrue(title.mCenterBottom.isShown());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.video_fragment).isVisible());
    }

    @Test
    public void logoutReturnsToTheLoginChoiceForGood() {
        AppHost host = AppHost.launchAsGuest();
        MainActivity main = (MainActivity) host.top();
        // the network is down, so the tip stays up, and a pull refreshes the video list as the
        // user logs out: the tip's and the list's timers stop with the screen
        UserSteps.addDevice(host, HostStarter.DEVICE_SN, HostStarter.getDevice().getPort(),
                HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD);
        // The tip and the list are captured now so that their fields can still be read after the
        // activity is destroyed.
        View tip = inFragment(main, R.id.video_fragment, R.id.state_tip_view);
        ListView videos = (ListView) inFragment(main, R.id.video_fragment, R.id.video_listview);
        // With the network down, the tip stays up, so its message timer is still pending when the
        // user logs out.
        network(false);
        assertTrue(host.runUntil(() -> tip.isShown() && videos.isShown(), 5000));
        // The pull starts the list's springback timer, so both timers are live at logout.
        MainDeviceFragmentTest.pullDown(host, videos);
        host.click(main.findViewById(R.id.tab_me));
        View logout = inFragment(main, R.id.me_fragment, R.id.logout);
        host.click(logout);
        assertNotNull(host.waitFor(LoginActivity.class, 10000));
        assertTrue(main.isFinishing());
        assertFalse(Account.getInstance().getCurrentAccount().isLogined());
        assertTrue(main.isDestroyed());
        // Both private futures are read by reflection; a non-null value would mean the screen's
        // destruction left that timer in place.
        assertNull(ReflectionHelpers.getField(tip, "mMessageFuture"));
        assertNull(ReflectionHelpers.getField(videos, "mSpringbackFuture"));

        // The account is logged out, so the new start must stop at the login choice; the extra
        // second checks that no later screen replaces it.
        host.relaunch();
        assertNotNull(host.waitFor(LoginActivity.class, 20000));
        host.run(1000);
        assertTrue(host.top() instanceof LoginActivity);
    }

    /**
     * Gives Robolectric's ConnectivityManager a Wi-Fi network that is available and either
     * CONNECTED or DISCONNECTED in both its state and detailed state. It then sends
     * CONNECTIVITY_ACTION so the app's receivers see the change at once.
     */
    static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkTipAndBackgroundPauseAndRefresh() {
        AppHost host = AppHost.launchAsGuest();
        MainActivity main = (MainActivity) host.top();
        View tip = inFragment(main, R.id.video_fragment, R.id.state_tip_view);
        network(false);
        // the tip slides in, then its timer puts the message up
        String disconnected = main.getString(R.string.network_disconnected);
        // The message is set by the tip's timer only after the slide-in, so the test polls for up
        // to 3 seconds instead of checking once.
        assertTrue(host.runUntil(() -> tip.isShown() && disconnected.equals(text(tip.findViewById(R.id.message))), 3000));
        host.screenshot("main_network_tip");
        network(true);
        // Once the network is back, the tip must hide again.
        assertTrue(host.runUntil(() -> !tip.isShown(), 3000));

        // a device on the LAN, then back on the main screen takes the app to the background:
        // two minutes later the account's devices are paused
        DeviceInfo info = new DeviceInfo();
        info.lanIp = "127.0.0.1";
        info.lanPort = HostStarter.getDevice().getPort();
        Device[] added = new Device[1];
        // Adds the device through Account by its LAN address, without the add screen; the callback
        // stores the device in a one-element array because a lambda can only capture effectively
        // final locals.
        Account.getInstance().addDevice(info, (error, device, tag) -> added[0] = device, null);
        // The test treats connection state 1 as connected and 0 as paused.
        assertTrue(host.runUntil(() -> added[0] != null && added[0].getConnectionState() == 1, 20000));
        host.click(main.findViewById(R.id.tab_device));
        host.screenshot("main_device_online");
        // Back on the main screen must put the app in the background without finishing the
        // activity.
        host.back();
        assertFalse(main.isFinishing());
        // After 100 seconds the device must still be connected; the pause comes only at the
        // two-minute mark, which the next wait of up to 30 seconds covers (100 + 30 = 130
        // seconds).
        host.run(100 * 1000);
        assertEquals(1, added[0].getConnectionState());
        assertTrue(host.runUntil(() -> added[0].getConnectionState() == 0, 30000));
        // Bringing the app to the front must reconnect the paused device.
        host.bringBack();
        assertTrue(host.runUntil(() -> added[0].getConnectionState() == 1, 20000));
    }
}
