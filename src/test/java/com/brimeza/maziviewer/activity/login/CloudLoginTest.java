/*
 * Drives the cloud login screen as a user would, through AppHost and UserSteps, against the
 * CloudServer from HostStarter, with accounts and devices seeded on the server beforehand. One
 * test logs in with a space-padded name, then checks the current account and that the bound device
 * reaches the connected state. Another logs two accounts in and out to build a history. It then
 * checks the wrong-password toast, the history order, filling the fields from a history row,
 * deleting that row, and logging in with what was filled. The last test makes the server refuse
 * rand codes and expects the network error toast.
 */
package com.brimeza.maziviewer.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.host.CloudServer;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.AccountInfo;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.UniformError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 4: cloud login by name and password, its error, and the history of earlier accounts. */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {
    @Test
    public void loginOpensTheMainScreenWithTheAccountsDevices() {
        AppHost host = AppHost.launchToLoginChoice();
        CloudServer cloud = HostStarter.getCloud();
        String name = UserSteps.unique("cl");
        String sn = UserSteps.unique("");
        // The device is started and bound to the new account before logging in, so the device list
        // built at login already holds it. The arguments after the serial number are passed to
        // HostStarter as they stand.
        HostStarter.startDevice(sn, "admin", "888888", 4, false, true);
        cloud.bindDevice(cloud.addAccount(name, "", "", "secret1"), sn);

        LoginYdtActivity screen = UserSteps.openCloudLogin(host);
        // The name is typed with a space on each side, and the stored account name is expected
        // without them, so login must trim the name.
        UserSteps.typeAndLogin(host, screen, " " + name + " ", "secret1");
        assertNotNull(host.waitFor(MainActivity.class, 20000));
        AccountInfo current = Account.getInstance().getCurrentAccount();
        assertEquals(name, current.accountName);
        assertEquals(2, current.accountType);
        List<Device> devices = Account.getInstance().getDevices(1);
        assertEquals(1, devices.size());
        assertEquals(sn, devices.get(0).getDeviceSn());
        // The connection comes up asynchronously, so the state is polled for up to 15 seconds
        // instead of being read once.
        assertTrue(host.runUntil(() -> devices.get(0).getConnectionState() == Device.DEVICE_STATE_CONNECTED, 15000));
    }

    @Test
    public void wrongPasswordShowsItsErrorAndTheHistoryOffersAndDeletesEarlierAccounts() {
        AppHost host = AppHost.launchToLoginChoice();
        CloudServer cloud = HostStarter.getCloud();
        String first = UserSteps.unique("ha");
        String second = UserSteps.unique("hb");
        cloud.addAccount(first, "", "", "pass-a1");
        cloud.addAccount(second, "", "", "pass-b2");
        // Each pass logs one account in and then out through the Me tab. Both accounts end up in
        // the login history, with the second as the most recent.
        for (String[] account : new String[][] { { first, "pass-a1" }, { second, "pass-b2" } }) {
            UserSteps.typeAndLogin(host, UserSteps.openCloudLogin(host), account[0], account[1]);
            MainActivity main = host.waitFor(MainActivity.class, 20000);
            host.click(main.findViewById(R.id.tab_me));
            host.click(main.findViewById(R.id.logout));
            host.waitFor(LoginActivity.class, 10000);
            host.run(1100); // login times are kept to the second
        }
        assertEquals("https", cloud.lastScheme("act827343")); // the logouts sent the token over TLS

        LoginYdtActivity screen = UserSteps.openCloudLogin(host);
        // The login screen pre-fills the most recent account's name, which here is the second one.
        assertEquals(second, ((EditText) screen.findViewById(R.id.name)).getText().toString());
        UserSteps.typeAndLogin(host, screen, second, "wrong-pw");
        // After the wrong password the screen must stay on top, with UniformError's message for
        // -1017 as the toast.
        host.run(3000);
        assertSame(screen, host.top());
        assertEquals(UniformError.getErrorMessage(screen, -1017), ShadowToast.getTextOfLatestToast());

        host.click(screen.findViewById(R.id.history_switch));
        ListView history = screen.findViewById(R.id.history_name_list);
        // The short run lets the list lay out its rows, because the loop below reads the laid-out
        // child views rather than the adapter.
        host.run(200);
        assertEquals(2, history.getAdapter().getCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < history.getChildCount(); i++) {
            names.add(((TextView) history.getChildAt(i).findViewById(R.id.account_name)).getText().toString());
        }
        // The history is ordered newest first: the second account is row 0 and the first account
        // is row 1.
        assertEquals(List.of(second, first), names);
        // Picking row 1 fills in both the name and the stored password of the first account, so
        // the login at the end types nothing.
        history.performItemClick(history.getChildAt(1), 1, 1);
        assertEquals(first, ((EditText) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("pass-a1", ((EditText) screen.findViewById(R.id.password)).getText().toString());

        // Deleting row 1 removes it from the adapter and from Account's stored accounts. The
        // filled-in name and password stay in the fields, and the final login uses them.
        host.click(history.getChildAt(1).findViewById(R.id.delete_account_name));
        assertEquals(1, history.getAdapter().getCount());
        for (AccountInfo info : Account.getInstance().getAllAccounts(1)) {
            assertFalse(first.equals(info.accountName));
        }
        host.click(screen.findViewById(R.id.login));
        assertNotNull(host.waitFor(MainActivity.class, 20000));
        assertEquals(first, Account.getInstance().getCurrentAccount().accountName);
    }

    @Test
    public void aShortErrorInsteadOfTheRandCodeShowsTheNetworkError() {
        AppHost host = AppHost.launchToLoginChoice();
        CloudServer cloud = HostStarter.getCloud();
        String name = UserSteps.unique("rc");
        cloud.addAccount(name, "", "", "secret1");
        LoginYdtActivity screen = UserSteps.openCloudLogin(host);
        ShadowToast.reset();
        // The refusal is switched off in finally, so a failure inside the try cannot leave it
        // switched on in the cloud that later tests get from HostStarter.
        cloud.setRandCodesRefused(true);
        try {
            UserSteps.typeAndLogin(host, screen, name, "secret1");
            host.runUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        } finally {
            cloud.setRandCodesRefused(false);
        }
        assertSame(screen, host.top());
        // The screen must stay on top, with UniformError's message for -1502 as the toast.
        assertEquals(UniformError.getErrorMessage(screen, -1502), ShadowToast.getTextOfLatestToast());
    }
}
