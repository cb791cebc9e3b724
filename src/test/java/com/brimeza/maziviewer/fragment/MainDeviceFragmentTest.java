/*
 * Checks the Device tab's list. With no devices, the empty view shows and its action opens the add
 * screen. For a cloud account, bound devices show their state text, and a pull-down refresh
 * reports success and brings in a device bound after launch. stateOf reads a row's state text by
 * serial from the visible children. pullDown synthesises the finger gesture that other device
 * tests reuse.
 */
package com.brimeza.maziviewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.widget.DeviceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the Device tab lists devices with their state, pull to refresh, empty view. */
@RunWith(RobolectricTestRunner.class)
public class MainDeviceFragmentTest {

    @Test
    public void guestWithoutDevicesSeesTheEmptyViewThatOpensAddDevice() {
        AppHost host = AppHost.launchAsGuest();
        MainDeviceFragment tab = UserSteps.openDeviceTab(host);
        // A guest with no devices must see the empty view, not the list.
        assertEquals(View.VISIBLE, tab.mNoDevice.getVisibility());
        assertEquals(View.GONE, tab.mDeviceListView.getVisibility());
        host.click(tab.mNoDevice.mAction);
        assertNotNull(host.waitFor(AddDeviceActivity.class, 5000));
    }

    @Test
    public void cloudDevicesShowTheirStateAndAPullBringsANewOne() {
        String name = "w3list" + System.nanoTime();
        // The uid returned for the new account is what the devices are bound to below.
        String uid = UserSteps.newCloudAccount(name);
        DeviceStandIn on = DeviceSteps.startCloudDevice("5e10a001");
        DeviceStandIn off = DeviceSteps.startCloudDevice("5e10b001");
        HostStarter.getCloud().bindDevice(uid, on.getSn());
        HostStarter.getCloud().bindDevice(uid, off.getSn());
        // The device is stopped after binding, so the cloud still holds it while its row should
        // read offline.
        off.stop();
        AppHost host = UserSteps.launchAsCloudUser(name);
        MainDeviceFragment tab = UserSteps.openDeviceTab(host);
        // startCloudDevice passes 4 for the channel count, so an online row reads "4" followed by
        // the channel string.
        String online = "4" + host.top().getString(R.string.channel);
        String offline = host.top().getString(R.string.offline);
        // Both rows are polled together for up to 30 s, since their states can arrive in either
        // order.
        assertTrue(host.runUntil(() -> online.equals(stateOf(tab.mDeviceListView, on.getSn()))
                && offline.equals(stateOf(tab.mDeviceListView, off.getSn())), 30000));

        // This device is bound only after the app has loaded its list, so only the refresh below
        // can show it.
        DeviceStandIn added = DeviceSteps.startCloudDevice("5e10c001");
        HostStarter.getCloud().bindDevice(uid, added.getSn());
        pullDown(host, tab.mDeviceListView);
        // The pull message view is looked up inside the list view itself.
        TextView message = tab.mDeviceListView.findViewById(R.id.pull_message);
        String ok = host.top().getString(R.string.pull_down_ok);
        assertTrue(host.runUntil(() -> ok.equals(message.getText().toString()), 20000));
        assertTrue(host.runUntil(() -> DeviceSteps.listedSns(tab).contains(added.getSn()), 20000));
    }

    /** The state text of the row that shows sn, or null. */
    static String stateOf(ListView list, String sn) {
        // Only attached children are searched, so a row off screen yields null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof DeviceView && sn.equals(((DeviceView) row).mDeviceSn.getText().toString())) {
                return ((DeviceView) row).mDeviceState.getText().toString();
            }
        }
        return null;
    }

    /** The user's finger pulls the top of the list down and lets go. */
    public static void pullDown(AppHost host, ListView list) {
        // One downTime t is shared by the whole gesture, and the event times grow 20 ms per step,
        // so the list sees one continuous drag.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // The finger lands 5 px below the top, at the list's horizontal middle.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        float y = 5;
        for (int i = 1; i <= 10; i++) {
            // Each move reports the previous y and carries a batched point 10 ms later and 40 px
            // lower. Over 10 steps y goes from 5 to 405, a 400 px pull.
            MotionEvent move = MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0);
            y += 40;
            move.addBatch(t + 20 * i + 10, x, y, 1f, 1f, 0);
            list.dispatchTouchEvent(move);
            // Running the looper 40 ms between moves lets the list react as it would during a real
            // drag.
            host.run(40);
        }
        // The finger lifts at t+300 at the last y. The 100 ms run afterwards lets the release take
        // effect.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
        host.run(100);
    }
}
