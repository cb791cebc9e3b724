/*
 * Checks the add-device form that takes an address and port. For a guest, out-of-range ports are
 * rejected with a toast, a dash-separated name is tried as a domain, and a loopback address with
 * the device's real port succeeds. For a new cloud account, a device added by host name and port
 * is still listed after a relaunch. Results come from the add helper's returned message, the
 * "Device" log tag and the account's device list.
 */
package com.brimeza.maziviewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.UniformError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job 12: add a device by IP address or domain and port. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDomainFragmentTest {

    /**
     * Fills the form with the given address and port and HostStarter's credentials; the returned
     * string is compared with the message for error code 0 on success.
     */
    static String add(AppHost host, AddDeviceActivity add, String address, String port) {
        return UserSteps.addByAddress(host, add, address, port, HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD);
    }

    /**
     * True if any log entry under the "Device" tag contains `text` as a substring.
     */
    static boolean deviceLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Device")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void guestAddsByIpAndPortAndOnlyDottedNumbersCountAsAnIp() {
        AppHost host = AppHost.launchAsGuest();
        UserSteps.openDeviceTab(host);
        AddDeviceActivity add = UserSteps.openAddDevice(host, R.id.tab_device_domain);
        View form = add.getFragmentManager().findFragmentById(R.id.device_domain_fragment).getView();
        host.type(add, R.id.edit_domain, "127.0.0.1");
        // Each port must be rejected with the same toast: 0, 65536 (one above the 16-bit maximum
        // 65535), and a number beyond the int range.
        for (String port : new String[] { "0", "65536", "99999999999" }) {
            host.type(add, R.id.edit_domain_port, port);
            host.click(form.findViewById(R.id.text_add_device));
            assertEquals(add.getString(R.string.input_correct_device_port), ShadowToast.getTextOfLatestToast());
        }

        // "1-2-3-4" is a host name: it is tried as a domain, not as a LAN IP address
        add(host, add, "1-2-3-4", "8101");
        // The log must show an attempt at 1-2-3-4:8101 and must not contain the second logged text
        // at all.
        assertTrue(deviceLogged("1-2-3-4:8101") && !deviceLogged("局域网IP登录设备"));

        // The device's real port, so this add can connect.
        String port = String.valueOf(HostStarter.getDevice().getPort());
        assertEquals(UniformError.getErrorMessage(add, 0), add(host, add, "127.0.0.1", port));
        assertNotNull(Account.getInstance().findDeviceBySn(HostStarter.DEVICE_SN));
    }

    @Test
    public void cloudUserAddsByDomainAndTheCloudKeepsIt() {
        DeviceStandIn device = DeviceSteps.startCloudDevice("5e12a001");
        // nanoTime keeps the account name unique between runs.
        String name = "w3dom" + System.nanoTime();
        UserSteps.newCloudAccount(name);
        AppHost host = UserSteps.launchAsCloudUser(name);
        UserSteps.openDeviceTab(host);
        AddDeviceActivity add = UserSteps.openAddDevice(host, R.id.tab_device_domain);
        assertEquals(UniformError.getErrorMessage(add, 0),
                add(host, add, "localhost", String.valueOf(device.getPort())));
        // After a relaunch the device must still be listed.
        assertTrue(DeviceSteps.relaunchListsDevice(host, device.getSn()));
    }
}
