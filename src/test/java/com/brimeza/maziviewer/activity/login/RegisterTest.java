/*
 * Tests registration from the cloud login screen, by mobile number or by e-mail address, against
 * the CloudServer from HostStarter. uniqueMobile makes random numbers with a 186 prefix.
 * openRegister and getCode move to the register screen and request a code, returning the toast
 * that names where the code went or gives the refusal. The tests cover a full e-mail registration
 * that ends logged in, local format checks, an address that is already taken, a short password, a
 * wrong code, and that leaving the screen cancels the countdown.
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
import com.brimeza.maziviewer.manager.AccountInfo;
import com.brimeza.maziviewer.manager.UniformError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Future;

/** Job 6: register a cloud account with a mobile number or an e-mail address. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Puts 186 in front of a random draw below 100000000, zero-padded to eight digits, so the
     * result always has 11 digits; for example, a draw of 4567 gives 18600004567.
     */
    static String uniqueMobile() {
        return "186" + String.format("%08d", UserSteps.RANDOM.nextInt(100000000));
    }

    /** From the start to the register screen, as the user goes: cloud login, then "Register". */
    static RegisterYdtActivity openRegister(AppHost host) {
        // Reuses the cloud login screen when it is on top, as it is after host.back(), rather than
        // opening a second one.
        LoginYdtActivity login = host.top() instanceof LoginYdtActivity ? (LoginYdtActivity) host.top()
                : UserSteps.openCloudLogin(host);
        host.click(login.findViewById(R.id.register));
        return host.waitFor(RegisterYdtActivity.class, 5000);
    }

    /** Types the address and asks for the code; returns the toast the screen shows. */
    static String getCode(AppHost host, RegisterYdtActivity screen, String address) {
        // Clearing the toast record makes the wait end only on a toast from this request.
        ShadowToast.reset();
        host.type(screen, R.id.register_address, address);
        host.click(screen.findViewById(R.id.get_authcode));
        host.runUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerByEmailLandsLoggedInOnTheMainScreen() {
        AppHost host = AppHost.launchToLoginChoice();
        String address = UserSteps.unique("new") + "+cam@example.com"; // signs the query must encode
        RegisterYdtActivity screen = openRegister(host);
        assertEquals(screen.getString(R.string.authcode_sendto_email) + address, getCode(host, screen, address));
        // Once a code has been sent, the get code button is disabled.
        assertFalse(screen.findViewById(R.id.get_authcode).isEnabled());
        host.type(screen, R.id.register_authcode, HostStarter.getCloud().lastVerificationCode(address));
        // The password holds a space and the signs &, # and +. It must arrive unchanged, because
        // it is compared exactly below.
        host.type(screen, R.id.register_password, "first pw&#+");
        host.click(screen.findViewById(R.id.register));
        assertNotNull(host.waitFor(MainActivity.class, 20000));
        AccountInfo current = Account.getInstance().getCurrentAccount();
        assertTrue(current.isLogined());
        // The new account's name is the address that was registered.
        assertEquals(address, current.accountName);
        assertEquals("first pw&#+", current.accountPassword);
        // the address lookup and the check that answers with the user ID and token went over TLS
        assertEquals("https", HostStarter.getCloud().lastScheme("act987346"));
        assertEquals("https", HostStarter.getCloud().lastScheme("act7482831"));
    }

    @Test
    public void takenOrMalformedAddressesAndEmptyShortOrWrongEntriesAreRefused() {
        AppHost host = AppHost.launchToLoginChoice();
        CloudServer cloud = HostStarter.getCloud();
        String taken = uniqueMobile();
        // An account holding this mobile number already exists, with an empty name and an empty
        // e-mail address.
        cloud.addAccount("", taken, "", "some-pw");
        RegisterYdtActivity screen = openRegister(host);
        // On the empty screen both the get code button and the register button start out disabled.
        assertFalse(screen.findViewById(R.id.get_authcode).isEnabled());
        assertFalse(screen.findViewById(R.id.register).isEnabled());

        // a comma is no digit of a mobile number; 154 is no mobile prefix
        for (String bad : new String[] { "18,12345678", "15412345678", "1861234567", "a@b" }) {
            // All four inputs, including the ten-digit 1861234567 and a@b, get the same
            // input_correct_address toast, and the server records no code for any of them.
            assertEquals(bad, screen.getString(R.string.input_correct_address), getCode(host, screen, bad));
            assertNull(cloud.lastVerificationCode(bad));
        }
        host.type(screen, R.id.register_authcode, "123456");
        host.type(screen, R.id.register_password, "long-enough");
        host.click(screen.findViewById(R.id.register));
        // With no code sent, register is refused locally before anything reaches the server.
        assertEquals(screen.getString(R.string.get_authcode_first), ShadowToast.getTextOfLatestToast());

        // A number that an account already holds gets UniformError's message for -1009 and no
        // code.
        assertEquals(UniformError.getErrorMessage(screen, -1009), getCode(host, screen, taken));
        assertNull(cloud.lastVerificationCode(taken));

        host.back();
        RegisterYdtActivity again = openRegister(host);
        String address = uniqueMobile();
        assertEquals(again.getString(R.string.authcode_sendto_mobile) + address, getCode(host, again, address));
        String code = cloud.lastVerificationCode(address);
        host.type(again, R.id.register_authcode, code);
        host.type(again, R.id.register_password, "short");
        // With a code and a password typed, register is enabled even though the password is only
        // five characters; the length check happens on the click.
        assertTrue(again.findViewById(R.id.register).isEnabled());
        host.click(again.findViewById(R.id.register));
        assertEquals(again.getString(R.string.register_password_too_short), ShadowToast.getTextOfLatestToast());

        // The wrong code differs from the real one: it is 000000, or 111111 when the real code is
        // 000000.
        host.type(again, R.id.register_authcode, code.equals("000000") ? "111111" : "000000");
        host.type(again, R.id.register_password, "long-enough");
        host.click(again.findViewById(R.id.register));
        // The reply arrives asynchronously, so this polls until the screen is on top and shows the
        // -4003 message. The asserts after it report what was there if the wait ran out.
        host.runUntil(() -> host.top() == again && UniformError.getErrorMessage(again, -4003)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(UniformError.getErrorMessage(again, -4003), ShadowToast.getTextOfLatestToast());
        assertSame(again, host.top());
        assertFalse(Account.getInstance().getCurrentAccount().isLogined());
    }

    @Test
    public void aMobileOfANewerPrefixGetsACodeAndLeavingStopsTheCountdown() {
        AppHost host = AppHost.launchToLoginChoice();
        RegisterYdtActivity screen = openRegister(host);
        // Swaps the 186 prefix for 173 and keeps the eight random digits; for example, 18600004567
        // becomes 17300004567.
        String address = "173" + uniqueMobile().substring(3);
        assertEquals(screen.getString(R.string.authcode_sendto_mobile) + address, getCode(host, screen, address));
        // The countdown future is read by reflection before leaving, because the screen is gone
        // from the top afterwards.
        Future<?> countdown = ReflectionHelpers.getField(screen, "mUpdateBtnTimer");
        host.back();
        assertTrue(countdown.isCancelled());
    }
}
