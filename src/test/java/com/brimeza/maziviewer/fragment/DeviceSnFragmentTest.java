package com.brimeza.maziviewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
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

    static String add(AppHost host, Activity add, String sn, String user, String password) {
        DeviceSteps.type(add, R.id.edit_sn, sn);
        DeviceSteps.type(add, R.id.edit_sn_name, user);
        DeviceSteps.type(add, R.id.edit_sn_password, password);
        View form = add.getFragmentManager().findFragmentById(R.id.device_sn_fragment).getView();
        return DeviceSteps.addAndWaitForLog(host, form, R.id.edit_sn_log);
    }

    @Test
    public void guestAddsBySerialAfterAWrongPasswordAndAnUnknownSerial() {
        AppHost host = AppHost.launchAsGuest();
        AddDeviceActivity add = DeviceSteps.openAddDevice(host, R.id.tab_device_sn);
        DeviceSteps.type(add, R.id.edit_sn, HostStarter.DEVICE_SN);
        host.click(add.findViewById(R.id.text_add_device));
        assertEquals(add.getString(R.string.input_device_name), ShadowToast.getTextOfLatestToast());

        assertEquals(UniformError.getErrorMessage(add, UniformError.ERR_WRONG_PASSWORD),
                add(host, add, HostStarter.DEVICE_SN, HostStarter.DEVICE_USER, "wrong1"));
        assertEquals(UniformError.getErrorMessage(add, -2001),
                add(host, add, "0badc0de", HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD));
        assertEquals(UniformError.getErrorMessage(add, 0),
                add(host, add, HostStarter.DEVICE_SN, HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD));
        assertNotNull(Account.getInstance().findDeviceBySn(HostStarter.DEVICE_SN));
        assertEquals(UniformError.getErrorMessage(add, UniformError.ERR_DEVICE_ALREADY_ADDED),
                add(host, add, HostStarter.DEVICE_SN, HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD));
    }

    @Test
    public void cloudUserAddsBySerialAndTheCloudKeepsIt() {
        String sn = "5e11a001";
        DeviceSteps.startCloudDevice(sn);
        String name = "w3sn" + System.nanoTime();
        DeviceSteps.newCloudAccount(name);
        AppHost host = DeviceSteps.launchAsCloudUser(name);
        AddDeviceActivity add = DeviceSteps.openAddDevice(host, R.id.tab_device_sn);
        assertEquals(UniformError.getErrorMessage(add, 0),
                add(host, add, sn, HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD));
        assertTrue(DeviceSteps.relaunchListsDevice(host, sn));
    }
}
