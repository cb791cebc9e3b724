/*
 * Tests the Me tab of MainActivity and the screens it leads to: help, settings, the update check
 * and the agreement pages. The helpers read a TextView's text, read the URL last loaded into an
 * agreement screen's WebView, and find a view inside the Me fragment after tapping the Me tab. The
 * update test sets the update.* system properties before launch and clears them in finally. The
 * agreement and help screens are also built directly with Robolectric, to check every page and
 * every help entry.
 */
package com.brimeza.maziviewer.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.activity.login.RegisterYdtActivity;
import com.brimeza.maziviewer.widget.ConfirmDialog;
import com.brimeza.maziviewer.widget.TabItem;
import com.brimeza.maziviewer.widget.TitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** Job 25: the Me tab, help, settings, the update check and the agreement pages. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * The cast is unchecked, so this throws if the view is not a TextView.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String page(ServerAgreeActivity screen) {
        // Robolectric's WebView shadow records the URL passed in the last load, which is then
        // compared to an android_asset path.
        return shadowOf((WebView) screen.findViewById(R.id.service_view)).getLastLoadedUrl();
    }

    /**
     * Requires MainActivity to be the top activity. It taps the Me tab, then finds id inside the
     * view of the me_fragment fragment.
     */
    static View me(AppHost host, int id) {
        MainActivity main = (MainActivity) host.top();
        host.click(main.findViewById(R.id.tab_me));
        return main.getFragmentManager().findFragmentById(R.id.me_fragment).getView().findViewById(id);
    }

    @Test
    public void meTabShowsGuestHelpSettingsUpdateAndAgreement() {
        AppHost host = AppHost.launchToLoginChoice();
        // Reaches the agreement the way a user does: cloud login, then register, then the service
        // agreement link.
        host.click(UserSteps.openCloudLogin(host).findViewById(R.id.register));
        host.click(host.waitFor(RegisterYdtActivity.class, 5000).findViewById(R.id.text_register_service));
        ServerAgreeActivity agreement = host.waitFor(ServerAgreeActivity.class, 5000);
        host.screenshot("agreement");
        assertEquals("Service agreement", text(((TitleView) agreement.findViewById(R.id.title_view)).mCenterTitle));
        assertEquals("file:///android_asset/hb_agreement.htm", page(agreement));
        // The three backs return through the agreement, register and cloud login screens to the
        // login choice, where guest login is offered.
        host.back();
        host.back();
        host.back();
        host.click(host.top().findViewById(R.id.login_guest));
        host.waitFor(MainActivity.class, 20000);

        // getRootView gives the whole window, so the other Me tab views can be found from it.
        View root = me(host, R.id.text_user_name).getRootView();
        assertEquals("Guest (not logged in)", text(root.findViewById(R.id.text_user_name)));
        assertEquals("Log in", text(root.findViewById(R.id.logout)));

        // With no update properties set, the update check reports that the latest version is
        // installed.
        host.click(root.findViewById(R.id.update_layout));
        assertEquals("You are using the latest version", ShadowToast.getTextOfLatestToast());

        host.click(root.findViewById(R.id.help_layout));
        HelpActivity help = host.waitFor(HelpActivity.class, 5000);
        View answer = help.findViewById(R.id.text_regist);
        // The answer stays hidden until its entry is tapped, and a second tap hides it again.
        assertFalse(answer.isShown());
        host.click(help.findViewById(R.id.layout_how_regist));
        assertTrue(answer.isShown());
        host.screenshot("help_expanded");
        host.click(help.findViewById(R.id.layout_how_regist));
        assertFalse(answer.isShown());
        host.back();

        // The right button of MainActivity's title bar opens SettingActivity.
        host.click(((TitleView) host.waitFor(MainActivity.class, 5000).findViewById(R.id.title_view)).mRight);
        SettingActivity setting = host.waitFor(SettingActivity.class, 5000);
        host.click(setting.findViewById(R.id.flow_switch));
        host.screenshot("setting_off");
        // The click turned network stats off; after the relaunch the stats view in the video
        // fragment must be hidden, so the choice survives a restart.
        host.relaunch();
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        assertFalse(main.getFragmentManager().findFragmentById(R.id.video_fragment).getView()
                .findViewById(R.id.network_stats).isShown());
        // Opens the Me tab again, the tab in which the title's right button was used to reach
        // settings before.
        me(host, R.id.logout);
        host.click(((TitleView) main.findViewById(R.id.title_view)).mRight);
        host.click(host.waitFor(SettingActivity.class, 5000).findViewById(R.id.flow_switch));
        // A second click turns the switch back on, and the app's shared preferences must now hold
        // true under enable_network_stats.
        assertTrue(host.top().getSharedPreferences(host.top().getString(R.string.shared_preferences_name), 0)
                .getBoolean(host.top().getString(R.string.enable_network_stats), false));
    }

    @Test
    public void aPublishedNewerVersionOpensTheUpdateDialogAtStartAndFromTheMeTab() {
        System.setProperty("update.version", "1.2.0");
        System.setProperty("update.version_code", "2");
        System.setProperty("update.target_size", "5242880");
        try {
            AppHost host = AppHost.launchAsGuest();
            host.run(500);
            // Shortly after start, the latest dialog must be a ConfirmDialog that is showing and
            // announces the newer version.
            ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(host.top().getString(R.string.update_text1) + "1.2.0", text(dialog.mText1));
            // The target size of 5242880 bytes is 5 × 1024 × 1024, so it is shown as 5.00M.
            assertEquals(host.top().getString(R.string.update_text2) + "5.00M", text(dialog.mText2));
            host.screenshot("update_dialog");
            // mButton1 closes the dialog. The new version then stays marked on the Me tab.
            host.click(dialog.mButton1);
            assertFalse(dialog.isShowing());

            View root = me(host, R.id.update_layout).getRootView();
            assertTrue(((TabItem) root.findViewById(R.id.tab_me)).mRedOval.isShown());
            assertTrue(root.findViewById(R.id.has_update).isShown());
            // Tapping the update entry opens a fresh dialog rather than showing the old one again.
            host.click(root.findViewById(R.id.update_layout));
            ConfirmDialog again = (ConfirmDialog) ShadowDialog.getLatestDialog();
            assertNotSame(dialog, again);
            assertTrue(again.isShowing());
            host.click(again.mButton2);
            assertFalse(again.isShowing());
            // mButton2 closes this dialog, and the log tag UmengUpdateAgent must then hold a line
            // starting with startDownload 1.2.0.
            assertTrue(ShadowLog.getLogsForTag("UmengUpdateAgent").stream()
                    .anyMatch(l -> l.msg.startsWith("startDownload 1.2.0")));
        } finally {
            // Cleared in finally, so later launches see no newer version even if an assert above
            // failed.
            System.clearProperty("update.version");
            System.clearProperty("update.version_code");
            System.clearProperty("update.target_size");
        }
    }

    @Test
    public void agreementScreenLoadsThePageItsCallerNames() throws Exception {
        // Each case holds the string resource id passed as the extra (or null for no extra), the
        // expected title, and the asset file. Without an extra, the screen falls back to the
        // product introduction.
        Object[][] cases = {{R.string.private_layout, "Privacy policy", "hb_private.htm"},
                {R.string.project_layout, "Product introduction", "hb_project.htm"},
                {null, "Product introduction", "hb_project.htm"}};
        for (Object[] c : cases) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerAgreeActivity.class);
            if (c[0] != null) {
                // The extra's key and value are both taken from string resources, the same strings
                // the calling screens would pass.
                intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.activity_comefrom),
                        RuntimeEnvironment.getApplication().getString((Integer) c[0]));
            }
            // Built straight from the intent, which skips the navigation through the app.
            ServerAgreeActivity screen = Robolectric.buildActivity(ServerAgreeActivity.class, intent).setup().get();
            assertEquals(c[1], text(((TitleView) screen.findViewById(R.id.title_view)).mCenterTitle));
            assertEquals("file:///android_asset/" + c[2], page(screen));
            try (InputStream in = screen.getAssets().open((String) c[2])) {
                // Opening the asset shows that the file exists. The first byte must be above zero,
                // which rules out an empty file, where read returns -1, and a leading zero byte.
                assertTrue(in.read() > 0);
            }
        }
    }

    @Test
    public void everyHelpEntryExpandsAndFolds() {
        // The ids come in 20 pairs: each entry to tap is followed by the answer it shows.
        int[] entries = {
                R.id.layout_how_regist, R.id.text_regist, R.id.layout_how_no_login, R.id.text_no_login,
                R.id.layout_how_time_login, R.id.text_time_login, R.id.layout_device_add_or_deleate, R.id.text_device_add,
                R.id.layout_device_add_choices, R.id.text_device_add_choice, R.id.layout_device_added, R.id.text_device_added,
                R.id.layout_device_add_fail, R.id.text_device_add_fail, R.id.layout_device_sort, R.id.text_device_sort,
                R.id.layout_device_modify, R.id.text_device_modify, R.id.layout_device_delete, R.id.text_device_delete,
                R.id.layout_how_no_line, R.id.text_no_line, R.id.layout_how_solve_no_net, R.id.text_solve_no_net,
                R.id.layout_video_how_look, R.id.text_video_look, R.id.layout_video_fail, R.id.text_video_fail,
                R.id.layout_video_switch, R.id.text_video_switch, R.id.layout_video_bigger, R.id.text_video_bigger,
                R.id.layout_video_cross_screen, R.id.text_video_cross_screen, R.id.layout_video_not_fluent, R.id.text_video_not_fluent,
                R.id.layout_video_look_history, R.id.text_video_look_history, R.id.layout_video_intercom, R.id.text_video_intercom};
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Steps by two, so entries[i] is always an entry and entries[i + 1] is its answer.
        for (int i = 0; i < entries.length; i += 2) {
            View answer = help.findViewById(entries[i + 1]);
            // Each answer starts as GONE, not just invisible. The first tap shows it, and the
            // second tap makes it GONE again.
            assertEquals(View.GONE, answer.getVisibility());
            help.findViewById(entries[i]).performClick();
            assertEquals(View.VISIBLE, answer.getVisibility());
            help.findViewById(entries[i]).performClick();
            assertEquals(View.GONE, answer.getVisibility());
        }
    }
}
