/*
 * Tests the device detail screen reached from the device tab: the fields it shows, renaming
 * through ModifyDeviceNameActivity, and deleting through a ConfirmDialog, once as a guest and once
 * under a cloud account. addBySerial, openDetail and rename are steps shared with other tests, and
 * rename waits until the same detail screen is on top again, so its fields can be read right after
 * it returns. The first test restores the device's name in finally, so tests that run later still
 * see HostStarter.DEVICE_NAME.
 */
package com.brimeza.maziviewer.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belsalin.ydtsdk.YdtNetSDK;
import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.widget.ConfirmDialog;
import com.brimeza.maziviewer.widget.DeviceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: device detail, rename (device and cloud), delete. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

    /** From the main screen: the device tab, then the device added by serial there. */
    static void addBySerial(AppHost host, String sn, String user, String password) {
        // Opening the device tab first makes back from the add screen land on that tab, where
        // openDetail looks for the device list.
        UserSteps.openDeviceTab(host);
        UserSteps.addDevice(host, sn, 0, user, password);
    }

    /** From the device tab's list: tap the device's row. */
    static DeviceDetailActivity openDetail(AppHost host, String sn) {
        ListView list = host.top().findViewById(R.id.device_listview);
        // The row appears only once the list has been rebuilt, so the test polls; UserSteps.row
        // searches only the rows currently laid out as children.
        assertTrue(host.runUntil(() -> UserSteps.row(list, sn) != null, 5000));
        DeviceView row = UserSteps.row(list, sn);
        // performItemClick with the row's position fires the list's item-click listener as a tap
        // would; 0 is passed as the row id.
        list.performItemClick(row, list.getPositionForView(row), 0);
        return host.waitFor(DeviceDetailActivity.class, 5000);
    }

    static void rename(AppHost host, DeviceDetailActivity detail, String name) {
        host.click(detail.findViewById(R.id.layout_name));
        ModifyDeviceNameActivity modify = host.waitFor(ModifyDeviceNameActivity.class, 5000);
        host.type(modify, R.id.device_name, name);
        host.click(modify.findViewById(R.id.save));
        // Saving must return to the same detail instance; the 20-second limit leaves time for the
        // round trip to the device.
        assertTrue(host.runUntil(() -> host.top() == detail, 20000));
    }

    static String text(DeviceDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheDeviceRenamesAndDeletesIt() {
        AppHost host = AppHost.launchAsGuest();
        addBySerial(host, HostStarter.DEVICE_SN, HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD);
        DeviceStandIn device = HostStarter.getDevice();
        try {
            DeviceDetailActivity detail = openDetail(host, HostStarter.DEVICE_SN);
            // The expected values are those of the device HostStarter serves: its name, its
            // serial, 4 channels and its model.
            assertEquals(HostStarter.DEVICE_NAME, text(detail, R.id.device_name));
            assertEquals(HostStarter.DEVICE_SN, text(detail, R.id.device_sn));
            assertEquals("4", text(detail, R.id.channel_count));
            assertEquals("MZ-DVR04", text(detail, R.id.device_type));
            assertFalse(text(detail, R.id.device_version_name).isEmpty());

            rename(host, detail, "Garage");
            assertEquals("Garage", text(detail, R.id.device_name));
            // The new name must reach the device itself, not only the screen and the app's local
            // record.
            assertEquals("Garage", device.getDeviceName());

            host.click(detail.findViewById(R.id.delete_device));
            // getLatestDialog returns the most recently shown dialog, which is the confirmation
            // raised by the delete button; clicking mButton2 must delete the device.
            ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
            host.click(confirm.mButton2);
            assertNotNull(host.waitFor(MainActivity.class, 10000));
            assertNull(Account.getInstance().findDeviceBySn(HostStarter.DEVICE_SN));
            // The list's parent holds the tab's empty view, which must show once the only device
            // is gone.
            View tab = (View) host.top().findViewById(R.id.device_listview).getParent();
            assertTrue(host.runUntil(() -> tab.findViewById(R.id.no_device).isShown(), 3000));
        } finally {
            // Runs even when an assertion fails, so the shared device keeps its expected name for
            // later tests.
            device.setDeviceName(HostStarter.DEVICE_NAME);
        }
    }

    @Test
    public void renameUnderACloudAccountRenamesTheCloudRecord() {
        String sn = "d15c0a01";
        // Starts a device with its own serial, so that its cloud record is separate from the
        // shared device's.
        HostStarter.startDevice(sn, "admin", "888888", 1, false, true);
        // The account gets CLOUD_PASSWORD, the password that launchAsCloudUser logs in with.
        UserSteps.newCloudAccount("detail15");
        AppHost host = UserSteps.launchAsCloudUser("detail15");
        addBySerial(host, sn, "admin", "888888");

        DeviceDetailActivity detail = openDetail(host, sn);
        rename(host, detail, "Porch");
        // Under a cloud account the rename must also update the cloud's record, read here through
        // the SDK without a login.
        assertEquals("Porch", YdtNetSDK.getSpecifiedDeviceWithoutLogin(sn).deviceList.get(0).devName);

        host.click(detail.findViewById(R.id.delete_device));
        host.click(((ConfirmDialog) ShadowDialog.getLatestDialog()).mButton2);
        assertNotNull(host.waitFor(MainActivity.class, 10000));
        assertNull(Account.getInstance().findDeviceBySn(sn));
        // The cloud keeps the scheme of the last request for that account; the delete must have
        // been sent over https.
        assertEquals("https", HostStarter.getCloud().lastScheme("act387492")); // uid and token over TLS
    }
}
