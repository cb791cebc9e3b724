/*
 * Tests the password reset screen reached from cloud login. A code is requested for an account
 * name, read back from the server with lastVerificationCode, and typed in together with a new
 * password. The two helpers open the screen from wherever the app stands and request a code; the
 * request returns the toast that says where the code went or why it was refused. The tests cover a
 * reset that ends logged in with the new password, local input checks, server refusals, the
 * fallback to e-mail when no mobile number is stored, and the countdown being cancelled when the
 * user leaves.
 */
package com.brimeza.maziviewer.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.host.CloudServer;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.UniformError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Future;

/** Job 7: a new password through a code sent to the account's mobile number or e-mail address. */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {

    /**
     * Reuses the cloud login screen if it is already on top, as it is after host.back(); otherwise
     * it opens it first. Either way it then taps the find password link.
     */
    static FindPasswordActivity openFindPassword(AppHost host) {
        LoginYdtActivity login = host.top() instanceof LoginYdtActivity ? (LoginYdtActivity) host.top()
                : UserSteps.openCloudLogin(host);
        host.click(login.findViewById(R.id.find_password));
        return host.waitFor(FindPasswordActivity.class, 5000);
    }

    static String getCode(AppHost host, FindPasswordActivity screen, String name) {
        // The toast record is cleared first, so the wait below ends only on a toast raised by this
        // request.
        ShadowToast.reset();
        host.type(screen, R.id.account_name, name);
        host.click(screen.findViewById(R.id.get_authcode));
        host.runUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void codeToTheAccountsMobileSetsTheNewPasswordAndLogsIn() {
        AppHost host = AppHost.launchToLoginChoice();
        CloudServer cloud = HostStarter.getCloud();
        String name = UserSteps.unique("fp");
        String mobile = RegisterTest.uniqueMobile();
        cloud.addAccount(name, mobile, name + "@example.com", "forgotten");
        FindPasswordActivity screen = openFindPassword(host);
        // The account holds both a mobile number and an e-mail address, and the code goes to the
        // mobile number.
        assertEquals(screen.getString(R.string.authcode_sendto_mobile) + mobile, getCode(host, screen, name));
        host.type(screen, R.id.text_authcode, cloud.lastVerificationCode(mobile));
        host.type(screen, R.id.account_password, "remembered");
        host.click(screen.findViewById(R.id.reset_password));
        assertNotNull(host.waitFor(MainActivity.class, 20000));
        assertEquals(name, Account.getInstance().getCurrentAccount().accountName);
        // After the reset the app logs in, and the current account keeps the new password.
        assertEquals("remembered", Account.getInstance().getCurrentAccount().accountPassword);
        // the account lookup and the check that answers with the user ID and token went over TLS
        assertEquals("https", cloud.lastScheme("act987346"));
        assertEquals("https", cloud.lastScheme("act4798214"));
    }

    @Test
    public void unknownOrMalformedNamesShortPasswordsAndWrongCodesAreRefused() {
        AppHost host = AppHost.launchToLoginChoice();
        CloudServer cloud = HostStarter.getCloud();
        FindPasswordActivity screen = openFindPassword(host);
        // The reset button starts out disabled. Typing a code and a password below makes the click
        // produce a toast.
        assertFalse(screen.findViewById(R.id.reset_password).isEnabled());
        for (String bad : new String[] { "18,12345678", "1x", "a@b" }) {
            // Each name fails the local format check and gets the input_correct_name toast; the
            // bad name is the assertion message.
            assertEquals(bad, screen.getString(R.string.input_correct_name), getCode(host, screen, bad));
        }
        host.type(screen, R.id.text_authcode, "123456");
        host.type(screen, R.id.account_password, "long-enough");
        host.click(screen.findViewById(R.id.reset_password));
        // No code has been sent yet, so reset is refused locally with the get_authcode_first
        // toast.
        assertEquals(screen.getString(R.string.get_authcode_first), ShadowToast.getTextOfLatestToast());
        String unknown = UserSteps.unique("nobody");
        assertEquals(UniformError.getErrorMessage(screen, -1001), getCode(host, screen, unknown));
        // An unknown name gets UniformError's message for -1001, and the server records no code
        // for it.
        assertNull(cloud.lastVerificationCode(unknown));

        // Going back and reopening the screen gives a fresh one, without the state left by the
        // refused attempts.
        host.back();
        FindPasswordActivity again = openFindPassword(host);
        String name = UserSteps.unique("fe");
        String email = name + "@example.com";
        cloud.addAccount(name, "", email, "forgotten");
        // without a mobile number the code goes to the e-mail address
        assertEquals(again.getString(R.string.authcode_sendto_email) + email, getCode(host, again, name));
        String code = cloud.lastVerificationCode(email);
        host.type(again, R.id.text_authcode, code);
        // A correct code with the password "short" is refused with the register_password_too_short
        // toast.
        host.type(again, R.id.account_password, "short");
        host.click(again.findViewById(R.id.reset_password));
        assertEquals(again.getString(R.string.register_password_too_short), ShadowToast.getTextOfLatestToast());
        // The wrong code differs from the real one in every case: it is 000000, or 111111 when the
        // real code is itself 000000.
        host.type(again, R.id.text_authcode, code.equals("000000") ? "111111" : "000000");
        host.type(again, R.id.account_password, "long-enough");
        host.click(again.findViewById(R.id.reset_password));
        // The server's answer arrives asynchronously, so this polls for that exact toast. If the
        // wait times out, the assert after it shows the toast actually seen.
        host.runUntil(() -> UniformError.getErrorMessage(again, -4003).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(UniformError.getErrorMessage(again, -4003), ShadowToast.getTextOfLatestToast());
        assertSame(again, host.top());
        // A refused reset leaves no account logged in.
        assertFalse(Account.getInstance().getCurrentAccount().isLogined());
    }

    @Test
    public void aMobileOfANewerPrefixGetsACodeAndLeavingStopsTheCountdown() {
        AppHost host = AppHost.launchToLoginChoice();
        // Replaces the first three digits of a generated number with 183 and keeps the rest; for
        // example, 18601234567 becomes 18301234567.
        String mobile = "183" + RegisterTest.uniqueMobile().substring(3);
        HostStarter.getCloud().addAccount(UserSteps.unique("fm"), mobile, "", "forgotten");
        FindPasswordActivity screen = openFindPassword(host);
        // Here the mobile number itself is typed as the account name, and the code is still sent
        // to it.
        assertEquals(screen.getString(R.string.authcode_sendto_mobile) + mobile, getCode(host, screen, mobile));
        // The private countdown future is read by reflection while the screen is still on top, so
        // it can be checked after leaving.
        Future<?> countdown = ReflectionHelpers.getField(screen, "mUpdateBtnTimer");
        host.back();
        assertTrue(countdown.isCancelled());
    }
}
