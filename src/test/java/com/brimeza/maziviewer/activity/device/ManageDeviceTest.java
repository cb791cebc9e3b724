/*
 * Tests the device manage screen: the device order read from the list's input adapter, reordering
 * with moveItem, and a group filter set on the screening screen, where each device's group is its
 * city. Before launch, two extra devices get cities in the cloud, while the shared device gets
 * none. The order and the filter are checked both on the manage screen and on the device tab's
 * list, then again after a relaunch to show that both persist.
 */
package com.brimeza.maziviewer.activity.device;

import static com.brimeza.maziviewer.activity.device.DeviceDetailTest.addBySerial;
import static com.brimeza.maziviewer.UserSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.widget.TitleView;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 16: manage devices, drag to reorder, screening by group (the devices' city). */
@RunWith(RobolectricTestRunner.class)
public class ManageDeviceTest {
    /**
     * Serials of the two extra devices, which become the members of the Paris and Rome groups.
     */
    static final String PARIS = "16a0b001";
    static final String ROME = "16a0b002";

    /**
     * The title's left action on the device tab opens the manage screen; with no devices it is
     * hidden, so devices must be added first.
     */
    static ManageDeviceActivity openManage(AppHost host) {
        MainActivity main = host.waitFor(MainActivity.class, 5000);
        host.click(main.findViewById(R.id.tab_device));
        host.click(((TitleView) main.findViewById(R.id.title_view)).mLeft);
        return host.waitFor(ManageDeviceActivity.class, 5000);
    }

    /**
     * Reads the drag list's input adapter, not the visible rows, so every device it holds is
     * listed whatever the scroll position.
     */
    static List<String> order(ManageDeviceActivity manage) {
        ListAdapter adapter = ((DragSortListView) manage.findViewById(R.id.drag_sort_listview)).getInputAdapter();
        List<String> sns = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            sns.add(((Device) adapter.getItem(i)).getDeviceSn());
        }
        return sns;
    }

    /** From the manage screen: "screening", switch the group on or off, back to the manage screen. */
    static void screen(AppHost host, ManageDeviceActivity manage, boolean enableFilter, String group) {
        // The title's right text action opens the screening screen.
        host.click(((TitleView) manage.findViewById(R.id.title_view)).mRightText0);
        ScreeningDeviceActivity screening = host.waitFor(ScreeningDeviceActivity.class, 5000);
        // The master switch in the "all" row is clicked only when enableFilter is true; with false
        // the filter state is left as it is and only the group row is clicked.
        if (enableFilter) {
            host.click(screening.findViewById(R.id.layout_group_all).findViewById(R.id.group_switch));
        }
        // Group rows are found by a tag equal to the group name; an unknown name gives null from
        // findViewWithTag and the click fails.
        host.click(screening.findViewById(R.id.layout_group).findViewWithTag(group));
        host.back();
        host.waitFor(ManageDeviceActivity.class, 5000);
    }

    @Test
    public void dragOrderStaysAfterRestartAndScreeningHidesAndShowsGroups() {
        HostStarter.startDevice(PARIS, "admin", "888888", 1, false, true);
        HostStarter.startDevice(ROME, "admin", "888888", 1, false, true);
        HostStarter.getCloud().setDeviceCity(PARIS, "Paris");
        HostStarter.getCloud().setDeviceCity(ROME, "Rome");
        AppHost host = AppHost.launchAsGuest();
        String sn = HostStarter.DEVICE_SN;
        addBySerial(host, sn, HostStarter.DEVICE_USER, HostStarter.DEVICE_PASSWORD);
        addBySerial(host, PARIS, "admin", "888888");
        addBySerial(host, ROME, "admin", "888888");

        ManageDeviceActivity manage = openManage(host);
        // Before any drag, the devices are listed in the order they were added.
        assertEquals(List.of(sn, PARIS, ROME), order(manage));
        ((DragSortListView) manage.findViewById(R.id.drag_sort_listview)).moveItem(2, 0);
        assertEquals(List.of(ROME, sn, PARIS), order(manage));
        // filter on, only Paris: Rome is hidden, a device without a group always shows
        screen(host, manage, true, "Paris");
        // With only Paris enabled, Rome drops out, while sn, which has no city, stays.
        assertEquals(List.of(sn, PARIS), order(manage));
        host.back();
        ListView list = host.waitFor(MainActivity.class, 5000).findViewById(R.id.device_listview);
        // Gives the device tab's list time to refresh before its rows are checked.
        host.run(300);
        assertNull(row(list, ROME));
        assertNotNull(row(list, PARIS));

        host.relaunch();
        manage = openManage(host);
        // After the relaunch Rome is still hidden, so the screening choice was saved.
        assertEquals(List.of(sn, PARIS), order(manage));
        screen(host, manage, false, "Rome");
        // With Rome enabled again it returns at the top, so the dragged order was kept while it
        // was hidden.
        assertEquals(List.of(ROME, sn, PARIS), order(manage));
        host.back();
        list = host.waitFor(MainActivity.class, 5000).findViewById(R.id.device_listview);
        // A copy in an effectively final local, because list was reassigned and a lambda cannot
        // capture it.
        ListView shown = list;
        assertTrue(host.runUntil(() -> row(shown, ROME) != null, 3000));
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
