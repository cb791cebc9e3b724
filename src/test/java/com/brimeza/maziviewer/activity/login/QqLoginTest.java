/*
 * Tests the QQ button on the login choice screen. The first test sets the system properties qq.uid
 * and qq.nickname before launch, and login then ends on MainActivity with the trimmed nickname as
 * the account name and the uid as the password. The second test sets neither property; the choice
 * screen stays on top with the fail_licensing toast, and no account is logged in.
 */
package com.brimeza.maziviewer.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.AccountInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: QQ sign-in logs the QQ identity into the cloud. */
@RunWith(RobolectricTestRunner.class)
public class QqLoginTest {

    /**
     * Clears both properties after each test, so the failure test, which sets neither, starts
     * without values left over from the other test.
     */
    @After
    public void signOutOfQq() {
        System.clearProperty("qq.uid");
        System.clearProperty("qq.nickname");
    }

    @Test
    public void qqLoginLogsTheQqUserIntoTheCloudUnderItsTrimmedNickname() {
        String openId = UserSteps.unique("QQ");
        System.setProperty("qq.uid", openId);
        // The nickname carries spaces on both sides, and the account name must be stored without
        // them.
        System.setProperty("qq.nickname", "  Little Fish ");
        AppHost host = AppHost.launchToLoginChoice();
        host.click(host.top().findViewById(R.id.login_qq));
        assertNotNull(host.waitFor(MainActivity.class, 20000));
        AccountInfo current = Account.getInstance().getCurrentAccount();
        assertTrue(current.isLogined());
        assertEquals(3, current.accountType);
        assertEquals("Little Fish", current.accountName);
        assertEquals(openId, current.accountPassword);
    }

    @Test
    public void qqSignInThatFailsKeepsTheLoginChoice() {
        AppHost host = AppHost.launchToLoginChoice();
        LoginActivity choice = (LoginActivity) host.top();
        host.click(choice.findViewById(R.id.login_qq));
        // Half a second gives the click time to end; the choice screen must then still be the top
        // activity.
        host.run(500);
        assertSame(choice, host.top());
        assertEquals(choice.getString(R.string.fail_licensing), ShadowToast.getTextOfLatestToast());
        assertFalse(Account.getInstance().getCurrentAccount().isLogined());
    }
}
