/*
 * Adds devices through the serial-number tab, using UserSteps.addBySerial, whose result is
 * compared with an error message. The guest test goes through its outcomes in a fixed order: empty
 * name, wrong password, unknown serial, success, then already added. The last check only holds
 * because of the success before it. The cloud test adds a device started with
 * DeviceSteps.startCloudDevice and checks that the account still lists it after the app is
 * relaunched.
 */
package com.brimeza.maziviewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.UniformError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 11: add a device by serial number with user and password. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSnFragmentTest {

    @Test
    public void guestAddsBySerialAfterAWrongPasswordAndAnUnknownSerial() {
        AppHost host = AppHost.launchAsGuest();
        UserSteps.openDeviceTab(host);
        AddDeviceActivity add = UserSteps.openAddDevice(host, R.id.tab_device_sn);
        // Only the serial is typed and the name is left empty, so the add button answers with the
        // input_device_name prompt.
        host.type(add, R.id.edit_sn, HostStarter.DEVICE_SN);
        host.click(add.findViewById(R.id.text_add_device));
        assertEquals(add.getString(R.string.input_device_name), ShadowToast.getTextOfLatestToast());

        // Each addBySerial result is compared with the message for the code that attempt should
        // produce.
        assertEquals(UniformError.getErrorMessage(add, UniformError.ERR_WRONG_PASSWORD),
                UserSteps.addBySerial(host, add, HostStarter.DEVICE_SN, HostStarter.DEVICE_USER, "wrong1"));
        // A serial the cloud does not know, given correct credentials, is expected to give code
        // -2001's message.
        assertEquals(UniformError.getErrorMessage(add, -2001),
                UserSteps.addBySerial(host, add, "0badc0de", HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD));
        assertEquals(UniformError.getErrorMessage(add, 0),
                UserSteps.addBySerial(host, add, HostStarter.DEVICE_SN, HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD));
        // Success is also checked in Account's device list, not only in the returned message.
        assertNotNull(Account.getInstance().findDeviceBySn(HostStarter.DEVICE_SN));
        // Adding the same serial again after the success above must be refused with
        // ERR_DEVICE_ALREADY_ADDED.
        assertEquals(UniformError.getErrorMessage(add, UniformError.ERR_DEVICE_ALREADY_ADDED),
                UserSteps.addBySerial(host, add, HostStarter.DEVICE_SN, HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD));
    }

    @Test
    public void cloudUserAddsBySerialAndTheCloudKeepsIt() {
        String sn = "5e11a001";
        // The device is registered in the cloud but unbound, so the only link to the new account
        // is the add made below.
        DeviceSteps.startCloudDevice(sn);
        String name = "w3sn" + System.nanoTime();
        UserSteps.newCloudAccount(name);
        AppHost host = UserSteps.launchAsCloudUser(name);
        UserSteps.openDeviceTab(host);
        AddDeviceActivity add = UserSteps.openAddDevice(host, R.id.tab_device_sn);
        assertEquals(UniformError.getErrorMessage(add, 0),
                UserSteps.addBySerial(host, add, sn, HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD));
        assertTrue(DeviceSteps.relaunchListsDevice(host, sn));
    }
}
