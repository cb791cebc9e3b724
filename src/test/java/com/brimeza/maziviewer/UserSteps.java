package com.brimeza.maziviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.activity.login.LoginYdtActivity;
import com.brimeza.maziviewer.activity.video.ChannelsLandscapeActivity;
import com.brimeza.maziviewer.activity.video.ChannelsPortraitActivity;
import com.brimeza.maziviewer.fragment.MainDeviceFragment;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.widget.ChildVideoView;
import com.brimeza.maziviewer.widget.DeviceView;
import com.brimeza.maziviewer.widget.TitleView;

import java.util.Random;

/** The user's steps through the app's screens that the tests of several jobs share. */
public final class UserSteps {
    public static final String CLOUD_PASSWORD = "secret12";
    public static final Random RANDOM = new Random();

    private UserSteps() {
    }

    /** A name or serial (8 hex chars after the prefix) no other test uses. */
    public static String unique(String prefix) {
        // nextInt gives 0 to 0x0FFFFFFF and the OR sets bit 28, so there are always 8 hex digits
        // starting with 1. For example, 0xabc gives prefix + "10000abc". Names are distinct only
        // by chance, out of 2^28 values.
        return prefix + Integer.toHexString(0x10000000 | RANDOM.nextInt(0x10000000));
    }

    /** A new cloud account with the password CLOUD_PASSWORD; returns its uid. */
    public static String newCloudAccount(String name) {
        // The hosts are started before getCloud() is used, so there is a cloud to add the account
        // to.
        HostStarter.startAll();
        return HostStarter.getCloud().addAccount(name, "", "", CLOUD_PASSWORD);
    }

    /** From the login choice to the cloud login screen. */
    public static LoginYdtActivity openCloudLogin(AppHost host) {
        // The top screen must be the login choice.
        host.click(host.top().findViewById(R.id.login_ydt));
        return host.waitFor(LoginYdtActivity.class, 5000);
    }

    public static void typeAndLogin(AppHost host, LoginYdtActivity screen, String name, String password) {
        host.type(screen, R.id.name, name);
        host.type(screen, R.id.password, password);
        host.click(screen.findViewById(R.id.login));
    }

    /** A first start, then the cloud login with CLOUD_PASSWORD; returns at the main screen. */
    public static AppHost launchAsCloudUser(String name) {
        AppHost host = AppHost.launchToLoginChoice();
        typeAndLogin(host, openCloudLogin(host), name, CLOUD_PASSWORD);
        // Allows up to 20 s for the login. The test fails here if the main screen never comes.
        assertNotNull(host.waitFor(MainActivity.class, 20000));
        return host;
    }

    /** The Device tab of the main screen; returns its fragment. */
    public static MainDeviceFragment openDeviceTab(AppHost host) {
        // The top screen must be the main screen, or the cast throws.
        MainActivity main = (MainActivity) host.top();
        host.click(main.findViewById(R.id.tab_device));
        // Lets the tab switch take effect before the fragment is read.
        host.run(300);
        return (MainDeviceFragment) main.getFragmentManager().findFragmentById(R.id.device_fragment);
    }

    /** On the main screen: the "+" of the shown tab (add device). */
    public static AddDeviceActivity openAddDevice(AppHost host) {
        // Waits rather than reading top(), so this can follow a return from another screen.
        MainActivity main = host.waitFor(MainActivity.class, 5000);
        host.click(((TitleView) main.findViewById(R.id.title_view)).mRight);
        AddDeviceActivity add = host.waitFor(AddDeviceActivity.class, 5000);
        assertNotNull(add);
        return add;
    }

    /** "Add device", then the add screen's tab. */
    public static AddDeviceActivity openAddDevice(AppHost host, int tabId) {
        AddDeviceActivity add = openAddDevice(host);
        host.click(add.findViewById(tabId));
        // Lets the add screen's tab switch take effect before its fields are typed into.
        host.run(300);
        return add;
    }

    /** On the serial tab: serial, user and password, then "add"; returns the log line under the form. */
    public static String addBySerial(AppHost host, AddDeviceActivity add, String sn, String user, String password) {
        host.type(add, R.id.edit_sn, sn);
        host.type(add, R.id.edit_sn_name, user);
        host.type(add, R.id.edit_sn_password, password);
        // Both forms have a text_add_device button, so the button and log are searched only in
        // this tab's form.
        View form = add.getFragmentManager().findFragmentById(R.id.device_sn_fragment).getView();
        return addAndWaitForLog(host, form, R.id.edit_sn_log);
    }

    /** On the address tab: address, port, user and password, then "add"; returns the log line under the form. */
    public static String addByAddress(AppHost host, AddDeviceActivity add, String address, String port, String user,
            String password) {
        host.type(add, R.id.edit_domain, address);
        host.type(add, R.id.edit_domain_port, port);
        host.type(add, R.id.edit_domain_name, user);
        host.type(add, R.id.edit_domain_password, password);
        View form = add.getFragmentManager().findFragmentById(R.id.device_domain_fragment).getView();
        return addAndWaitForLog(host, form, R.id.edit_domain_log);
    }

    /** Clicks the form's add button and waits for the log line under the form; returns it. */
    public static String addAndWaitForLog(AppHost host, View form, int logId) {
        // The log is read before the click. If it stays empty for 30 s, the empty text is returned
        // and the caller's check fails.
        TextView log = form.findViewById(logId);   // typing in the form has cleared it
        host.click(form.findViewById(R.id.text_add_device));
        host.runUntil(() -> log.getText().length() > 0, 30000);
        return log.getText().toString();
    }

    /**
     * From the main screen: "add device", the serial tab (port 0) or the address tab (127.0.0.1 and
     * port), the device's user and password; checks that the add succeeds and goes back to the main screen.
     */
    public static void addDevice(AppHost host, String sn, int port, String user, String password) {
        // A port above 0 picks the address tab, and sn is then unused. A port of 0 or less picks
        // the serial tab.
        AddDeviceActivity add = openAddDevice(host, port > 0 ? R.id.tab_device_domain : R.id.tab_device_sn);
        String log = port > 0 ? addByAddress(host, add, "127.0.0.1", String.valueOf(port), user, password)
                : addBySerial(host, add, sn, user, password);
        // Success is the message for error 0, compared as shown text.
        assertEquals(UniformError.getErrorMessage(add, 0), log);
        host.back();
        host.waitFor(MainActivity.class, 5000);
    }

    /** The row of the device with that serial in a list of DeviceViews, or null. */
    public static DeviceView row(ListView list, String sn) {
        // Only rows the list has laid out are children, so a device scrolled out of view is not
        // found.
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

    /**
     * From the main screen's video tab: a double tap on the first device's video opens its channels,
     * then full screen; returns the landscape screen.
     */
    public static ChannelsLandscapeActivity openLandscape(AppHost host) {
        // Waits for a video inside the list, not just for the list, because the list can exist
        // before its rows.
        host.runUntil(() -> host.top().findViewById(R.id.video_listview) != null
                && firstVideo(host.top().findViewById(R.id.video_listview)) != null, 20000);
        host.doubleTap(firstVideo(host.top().findViewById(R.id.video_listview)), 0.25f, 0.5f);
        ChannelsPortraitActivity portrait = host.waitFor(ChannelsPortraitActivity.class, 5000);
        host.run(1000);
        host.click(portrait.findViewById(R.id.full_screen));
        return host.waitFor(ChannelsLandscapeActivity.class, 5000);
    }

    /**
     * Depth-first, returning the view itself if it matches. Returns null when there is none, or
     * for a null view.
     */
    static ChildVideoView firstVideo(View view) {
        if (view instanceof ChildVideoView) {
            return (ChildVideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ChildVideoView found = firstVideo(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
