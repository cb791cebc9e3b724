/*
 * Tests how the app starts. A first launch shows the splash with the app's name and version, then
 * the introduction pages, then the login choice. A relaunch after a guest login returns straight
 * to MainActivity with the account logged in. A relaunch from the login choice, with nobody logged
 * in, returns to the login choice.
 */
package com.brimeza.maziviewer.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.manager.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the splash, the introduction on a first start, the login on later starts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsSplashAndIntroductionThenLoginChoice() {
        AppHost host = AppHost.launch();
        LoadingActivity splash = (LoadingActivity) host.top();
        assertEquals("MaziViewer", ((TextView) splash.findViewById(R.id.app_name)).getText().toString());
        // The version text only has to end in 1.0, so any label in front of the number is
        // accepted.
        assertTrue(((TextView) splash.findViewById(R.id.app_version)).getText().toString().endsWith("1.0"));

        IntroductionActivity intro = host.waitFor(IntroductionActivity.class, 20000);
        assertNotNull(intro);
        // By the time the introduction is shown, Account has been initialised.
        assertTrue(Account.getInstance().isInit());
        ViewFlipper pages = intro.findViewById(R.id.image_flipper);
        // One swipe moves the flipper to page 1 and selects the second page dot.
        host.swipeLeft();
        assertEquals(1, pages.getDisplayedChild());
        assertTrue(intro.findViewById(R.id.white_oval_1).isSelected());
        // Swiping continues past the last page until the introduction leaves the top, whatever the
        // number of pages.
        while (host.top() == intro) {
            host.swipeLeft();
        }
        assertNotNull(host.waitFor(LoginActivity.class, 5000));
    }

    @Test
    public void laterStartLogsTheLastAccountInAgain() {
        // launchAsGuest leaves a logged-in guest account, which the relaunch is expected to log in
        // again.
        AppHost host = AppHost.launchAsGuest();
        host.relaunch();
        assertNotNull(host.waitFor(MainActivity.class, 20000));
        assertTrue(Account.getInstance().getCurrentAccount().isLogined());
    }

    @Test
    public void laterStartWithoutAStoredAccountOpensTheLoginChoice() {
        AppHost host = AppHost.launchToLoginChoice();
        host.relaunch();
        assertNotNull(host.waitFor(LoginActivity.class, 20000));
    }
}
