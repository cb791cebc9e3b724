/*
 * Drives the LAN tab of the add-device screen as a user would. DeviceStandIns are started through
 * HostStarter and the app is launched as a guest or as a cloud user. tapToAdd finds a device's row
 * by serial through row, taps it and waits for the "added" marker. The guest test then taps a
 * second device whose password is not the default, and expects the serial form to open with that
 * serial and a wrong-password toast. The cloud test checks that the add survives a relaunch, and
 * that leaving during a pull-to-refresh clears the list's springback timer.
 */
package com.brimeza.maziviewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.widget.DeviceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Job 13: the LAN search lists the stand-ins; a tap adds one, which then shows "added". */
@RunWith(RobolectricTestRunner.class)
public class DeviceLanFragmentTest {

    /**
     * Only the list's attached child views are scanned, so a row scrolled out of view gives null
     * just as a missing one does. The serial is matched against the text shown in mDeviceSn, not
     * against adapter data.
     */
    static DeviceView row(ListView list, String sn) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof DeviceView && sn.equals(((DeviceView) child).mDeviceSn.getText().toString())) {
                return (DeviceView) child;
            }
        }
        // Returning null lets callers poll with runUntil until the search result turns up.
        return null;
    }

    /** Opens the LAN tab, waits for sn's row, taps it and waits until it shows "added" beside its name. */
    static void tapToAdd(AppHost host, String sn) {
        UserSteps.openDeviceTab(host);
        AddDeviceActivity add = UserSteps.openAddDevice(host, R.id.tab_device_lan);
        ListView list = add.findViewById(R.id.listview_lan_device);
        // The LAN search finishes later, so the row is polled for up to 20 s. Asserting runUntil's
        // result makes a timeout fail here instead of passing null on.
        assertTrue(host.runUntil(() -> row(list, sn) != null, 20000));
        DeviceView row = row(list, sn);
        // The row must not show "added" before the tap, or the wait below could pass without the
        // tap doing anything.
        assertEquals(View.GONE, row.mAlreadyAdded.getVisibility());
        // getPositionForView maps this child back to its adapter position, so the click hits the
        // right entry even after scrolling.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The row is looked up again on each poll instead of reusing the earlier reference.
        assertTrue(host.runUntil(() -> row(list, sn) != null
                && row(list, sn).mAlreadyAdded.getVisibility() == View.VISIBLE, 20000));
        // the added row keeps its name beside "added", which stands at the right
        assertTrue(host.runUntil(() -> row(list, sn).mDeviceName.isShown() && row(list, sn).mDeviceName.getWidth() > 0
                && row(list, sn).mAlreadyAdded.getLeft() > row(list, sn).mDeviceImage.getRight(), 5000));
    }

    @Test
    public void guestTapsTheFoundDeviceToAddItAndAWrongPasswordLeadsToTheSerialForm() {
        // The password 654321 is not HostStarter.DEVICE_PASSWORD, and the test expects tapping
        // this device on the LAN to give ERR_WRONG_PASSWORD.
        DeviceStandIn other = new DeviceStandIn("5e13b001", HostStarter.DEVICE_USER, "654321", 1);
        // The second device gets its own loopback address.
        other.setHost("127.0.13.2");
        HostStarter.startDevice(other, true);
        AppHost host = AppHost.launchAsGuest();
        tapToAdd(host, HostStarter.DEVICE_SN);

        // tapToAdd leaves AddDeviceActivity on top, so this cast holds.
        AddDeviceActivity add = (AddDeviceActivity) host.top();
        ListView list = add.findViewById(R.id.listview_lan_device);
        // There is no wait for this row: it is expected in the same search result that tapToAdd
        // already waited on.
        DeviceView row = row(list, other.getSn());
        list.performItemClick(row, list.getPositionForView(row), 0);
        EditText sn = add.findViewById(R.id.edit_sn);
        // The refused password switches to the serial tab, and its EditText showing is the sign of
        // that switch.
        assertTrue(host.runUntil(() -> sn.isShown(), 20000));
        assertEquals(other.getSn(), sn.getText().toString());
        assertEquals(UniformError.getErrorMessage(add, UniformError.ERR_WRONG_PASSWORD),
                ShadowToast.getTextOfLatestToast());
        // With the right password, the serial form returns code 0's message, the one the success
        // cases expect.
        assertEquals(UniformError.getErrorMessage(add, 0),
                UserSteps.addBySerial(host, add, other.getSn(), HostStarter.DEVICE_USER, "654321"));

        // After going back, both serials must be in the Device tab's adapter; containsAll ignores
        // their order.
        host.back();
        MainDeviceFragment tab = UserSteps.openDeviceTab(host);
        assertTrue(DeviceSteps.listedSns(tab).containsAll(Arrays.asList(HostStarter.DEVICE_SN, other.getSn())));
    }

    @Test
    public void cloudUserAddsADeviceOnAnotherAddressAndTheCloudKeepsIt() {
        // The default user and password let the LAN tap succeed for this device.
        DeviceStandIn device = new DeviceStandIn("5e13a001", HostStarter.DEVICE_USER,
                HostStarter.DEVICE_PASSWORD, 2);
        device.setHost("127.0.13.1");
        HostStarter.startDevice(device, true);
        // nanoTime keeps the account name unique across runs against the same cloud.
        String name = "w3lan" + System.nanoTime();
        UserSteps.newCloudAccount(name);
        AppHost host = UserSteps.launchAsCloudUser(name);
        tapToAdd(host, device.getSn());
        ListView list = host.top().findViewById(R.id.listview_lan_device);
        // The default device HostStarter.DEVICE_SN is expected in this list too.
        assertNotNull(row(list, HostStarter.DEVICE_SN));
        // a pull searches again; the user leaves before it ends, and the list's springback timer
        // stops with the screen
        MainDeviceFragmentTest.pullDown(host, list);
        host.back();
        // The field is private, so it is read by reflection. It must already be null right after
        // back, with no further looper run.
        assertNull(ReflectionHelpers.getField(list, "mSpringbackFuture"));
        assertTrue(DeviceSteps.relaunchListsDevice(host, device.getSn()));
    }
}
