package com.brimeza.maziviewer.fragment;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.activity.login.LoginYdtActivity;
import com.brimeza.maziviewer.host.DeviceStandIn;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

/** The user's steps on the way to the device screens, shared by the device jobs' tests. */
final class DeviceSteps {
    static final String CLOUD_PASSWORD = "secret12";

    private DeviceSteps() {
    }

    /** A new cloud account with a unique name; returns its uid. */
    static String newCloudAccount(String name) {
        HostStarter.startAll();
        return HostStarter.getCloud().addAccount(name, "", "", CLOUD_PASSWORD);
    }

    /** A first start, then the cloud login on LoginYdtActivity; returns at the main screen. */
    static AppHost launchAsCloudUser(String name) {
        AppHost host = AppHost.launchToLoginChoice();
        host.click(host.top().findViewById(R.id.login_ydt));
        Activity login = host.waitFor(LoginYdtActivity.class, 5000);
        type(login, R.id.name, name);
        type(login, R.id.password, CLOUD_PASSWORD);
        host.click(login.findViewById(R.id.login));
        assertNotNull(host.waitFor(MainActivity.class, 20000));
        return host;
    }

    /** Starts a device stand-in registered in the cloud (unbound) under a unique serial. */
    static DeviceStandIn startCloudDevice(String sn) {
        return HostStarter.startDevice(sn, HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD, 4,
                false, true);
    }

    /** The app is started again (the cloud user logs in by itself); true when the Device tab lists sn. */
    static boolean relaunchListsDevice(AppHost host, String sn) {
        host.relaunch();
        assertNotNull(host.waitFor(MainActivity.class, 30000));
        MainDeviceFragment tab = openDeviceTab(host);
        return host.runUntil(() -> listedSns(tab).contains(sn), 20000);
    }

    /** The serial numbers in the Device tab's list, top first. */
    static List<String> listedSns(MainDeviceFragment tab) {
        List<String> sns = new ArrayList<>();
        for (int i = 0; i < tab.mDeviceAdapter.getCount(); i++) {
            sns.add(((Device) tab.mDeviceAdapter.getItem(i)).getDeviceSn());
        }
        return sns;
    }

    /** The Device tab of the main screen; returns its fragment. */
    static MainDeviceFragment openDeviceTab(AppHost host) {
        MainActivity main = (MainActivity) host.top();
        host.click(main.findViewById(R.id.tab_device));
        host.run(300);
        return (MainDeviceFragment) main.getFragmentManager().findFragmentById(R.id.device_fragment);
    }

    /** Device tab, its "+" action, then the add screen's tab. */
    static AddDeviceActivity openAddDevice(AppHost host, int tabId) {
        openDeviceTab(host);
        host.click(((TitleView) host.top().findViewById(R.id.title_view)).mRight);
        AddDeviceActivity add = host.waitFor(AddDeviceActivity.class, 5000);
        assertNotNull(add);
        host.click(add.findViewById(tabId));
        host.run(300);
        return add;
    }

    static void type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        edit.setText(text);
    }

    /** Clicks the add button and waits for the log line under the form; returns it. */
    static String addAndWaitForLog(AppHost host, View fragmentView, int logId) {
        TextView log = fragmentView.findViewById(logId);   // typing in the form has cleared it
        host.click(fragmentView.findViewById(R.id.text_add_device));
        host.runUntil(() -> log.getText().length() > 0, 30000);
        return log.getText().toString();
    }
}
