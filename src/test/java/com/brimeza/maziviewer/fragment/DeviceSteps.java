package com.brimeza.maziviewer.fragment;

import static org.junit.Assert.assertNotNull;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Device;

import java.util.ArrayList;
import java.util.List;

/** The device jobs' own steps; the steps other jobs share are in UserSteps. */
final class DeviceSteps {
    /**
     * Static helpers only; never instantiated.
     */
    private DeviceSteps() {
    }

    /** Starts a device stand-in registered in the cloud (unbound) under a unique serial. */
    static DeviceStandIn startCloudDevice(String sn) {
        // Four channels, which MainDeviceFragmentTest expects as "4" before the channel text.
        return HostStarter.startDevice(sn, HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD, 4,
                false, true);
    }

    /** The app is started again (the cloud user logs in by itself); true when the Device tab lists sn. */
    static boolean relaunchListsDevice(AppHost host, String sn) {
        host.relaunch();
        // Up to 30 s for the automatic login to bring MainActivity back.
        assertNotNull(host.waitFor(MainActivity.class, 30000));
        MainDeviceFragment tab = UserSteps.openDeviceTab(host);
        return host.runUntil(() -> listedSns(tab).contains(sn), 20000);
    }

    /** The serial numbers in the Device tab's list, top first. */
    static List<String> listedSns(MainDeviceFragment tab) {
        List<String> sns = new ArrayList<>();
        // Reads the adapter, not the views, so rows scrolled out of sight are counted too.
        for (int i = 0; i < tab.mDeviceAdapter.getCount(); i++) {
            sns.add(((Device) tab.mDeviceAdapter.getItem(i)).getDeviceSn());
        }
        return sns;
    }
}
