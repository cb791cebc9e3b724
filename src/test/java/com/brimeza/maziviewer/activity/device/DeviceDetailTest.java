package com.brimeza.maziviewer.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsalin.ydtsdk.YdtNetSDK;
import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.activity.login.LoginYdtActivity;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.widget.ConfirmDialog;
import com.brimeza.maziviewer.widget.DeviceView;
import com.brimeza.maziviewer.widget.TitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: device detail, rename (device and cloud), delete. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

    /** On the main screen: the device tab, then its "+" (add device). */
    public static AddDeviceActivity openAddDevice(AppHost host) {
        MainActivity main = host.waitFor(MainActivity.class, 5000);
        host.click(main.findViewById(R.id.tab_device));
        host.click(((TitleView) main.findViewById(R.id.title_view)).mRight);
        return host.waitFor(AddDeviceActivity.class, 5000);
    }

    /** Adds a device on the serial tab of "add device" and goes back to the main screen. */
    public static void addBySerial(AppHost host, String sn, String user, String password) {
        AddDeviceActivity add = openAddDevice(host);
        host.click(add.findViewById(R.id.tab_device_sn));
        ((EditText) add.findViewById(R.id.edit_sn)).setText(sn);
        ((EditText) add.findViewById(R.id.edit_sn_name)).setText(user);
        ((EditText) add.findViewById(R.id.edit_sn_password)).setText(password);
        host.click(add.findViewById(R.id.text_add_device));
        TextView log = add.findViewById(R.id.edit_sn_log);
        assertTrue(host.runUntil(() -> log.length() > 0, 30000));
        assertEquals(UniformError.getErrorMessage(add, 0), log.getText().toString());
        host.back();
        host.waitFor(MainActivity.class, 5000);
    }

    /** The row of the device with that serial in a list of DeviceViews, or null. */
    public static DeviceView row(ListView list, String sn) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof DeviceView) {
                DeviceView view = (DeviceView) list.getChildAt(i);
                if (view.getDevice() != null && view.getDevice().getDeviceSn().equals(sn)) {
                    return view;
                }
            }
        }
        return null;
    }

    /** From the device tab's list: tap the device's row. */
    static DeviceDetailActivity openDetail(AppHost host, String sn) {
        ListView list = host.top().findViewById(R.id.device_listview);
        assertTrue(host.runUntil(() -> row(list, sn) != null, 5000));
        DeviceView row = row(list, sn);
        list.performItemClick(row, list.getPositionForView(row), 0);
        return host.waitFor(DeviceDetailActivity.class, 5000);
    }

    static void rename(AppHost host, DeviceDetailActivity detail, String name) {
        host.click(detail.findViewById(R.id.layout_name));
        ModifyDeviceNameActivity modify = host.waitFor(ModifyDeviceNameActivity.class, 5000);
        ((EditText) modify.findViewById(R.id.device_name)).setText(name);
        host.click(modify.findViewById(R.id.save));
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
            assertEquals(HostStarter.DEVICE_NAME, text(detail, R.id.device_name));
            assertEquals(HostStarter.DEVICE_SN, text(detail, R.id.device_sn));
            assertEquals("4", text(detail, R.id.channel_count));
            assertEquals("MZ-DVR04", text(detail, R.id.device_type));
            assertFalse(text(detail, R.id.device_version_name).isEmpty());

            rename(host, detail, "Garage");
            assertEquals("Garage", text(detail, R.id.device_name));
            assertEquals("Garage", device.getDeviceName());

            host.click(detail.findViewById(R.id.delete_device));
            ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
            host.click(confirm.mButton2);
            assertNotNull(host.waitFor(MainActivity.class, 10000));
            assertNull(Account.getInstance().findDeviceBySn(HostStarter.DEVICE_SN));
            View tab = (View) host.top().findViewById(R.id.device_listview).getParent();
            assertTrue(host.runUntil(() -> tab.findViewById(R.id.no_device).isShown(), 3000));
        } finally {
            device.setDeviceName(HostStarter.DEVICE_NAME);
        }
    }

    @Test
    public void renameUnderACloudAccountRenamesTheCloudRecord() {
        String sn = "d15c0a01";
        HostStarter.startDevice(sn, "admin", "888888", 1, false, true);
        HostStarter.getCloud().addAccount("detail15", "", "", "pw15");
        AppHost host = AppHost.launchToLoginChoice();
        host.click(host.top().findViewById(R.id.login_ydt));
        LoginYdtActivity login = host.waitFor(LoginYdtActivity.class, 5000);
        ((EditText) login.findViewById(R.id.name)).setText("detail15");
        ((EditText) login.findViewById(R.id.password)).setText("pw15");
        host.click(login.findViewById(R.id.login));
        assertNotNull(host.waitFor(MainActivity.class, 20000));
        addBySerial(host, sn, "admin", "888888");

        rename(host, openDetail(host, sn), "Porch");
        assertEquals("Porch", YdtNetSDK.getSpecifiedDeviceWithoutLogin(sn).deviceList.get(0).devName);
    }
}
