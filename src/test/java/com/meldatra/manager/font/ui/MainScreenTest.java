/*
 * Drives MainActivity and SettingsActivity under Robolectric and checks what a user would see. It
 * covers the tab buttons and pager pages each stored install mode gives, the intent or dialog each
 * More-menu item leads to, what back does while ads are on, and how the remove-ads row depends on
 * a stored credit. setUp runs before every test and resets the static ad flag and FontManager, so
 * a test that turned ads off does not change the next one. start stores the mode before the
 * activity is built. click idles the main looper before it reads the started intent.
 */
package com.meldatra.manager.font.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.font.ins.ads.R;
import com.meldatra.manager.font.AppConfig;
import com.meldatra.manager.font.TestDevice;
import com.meldatra.manager.font.ad.FontManager;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.ui.activity.MainActivity;
import com.meldatra.manager.font.ui.activity.RootHelpActivity;
import com.meldatra.manager.font.ui.activity.SettingsActivity;
import com.meldatra.manager.font.ui.activity.ThanksActivity;
import com.meldatra.manager.font.ui.dialog.ConfirmDialog;
import com.meldatra.manager.font.ui.dialog.RootDownloadDialog;
import com.meldatra.manager.font.ui.online.BackupFragment;
import com.meldatra.manager.font.ui.online.InstalledFontFragment;
import com.meldatra.manager.font.ui.online.LocalFontFragment;
import com.meldatra.manager.font.ui.online.MainMenuFragment;
import com.meldatra.manager.font.ui.online.OnlineFontListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Main screen: tabs per install mode, the More menu, back with the interstitial, and remove ads in Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Fresh per test from RuntimeEnvironment; preferences, package manager and started intents are
     * all read through it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppConfig.adEnabled is static and outlives a test; backShowsInterstitialOnce and
        // removeAdsNeedsCredit both leave it false, so it is set back to true here.
        AppConfig.adEnabled = true;
        FontManager.destroy(null);
        // OnlineTabTest's no-network test passes false to this same call to take the network away.
        TestDevice.prepare(false);
    }

    private MainActivity start(int mode) {
        // Must run before buildActivity, since the activity reads the mode while it is set up.
        AppPrefs.putInt(app, "font_install_mode", mode);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.settle();
        return activity;
    }

    private Intent click(Activity activity, int id) {
        // Idling the main looper lets posted work from the click run before the next started
        // activity is read.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call sees only what its
        // own click started; null means the click started nothing, which the tests use to tell
        // that a dialog was shown instead.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Modes 1, 2 and 3 show their tab buttons and pages, and tapping a tab shows its page. */
    @Test
    public void tabsFollowInstallMode() {
        // Listed in on-screen order; the third button is hidden in mode 3, which is why that
        // mode's label string has only three lines.
        int[] buttons = {R.id.tab_btn_online, R.id.tab_btn_local, R.id.tab_btn_third, R.id.tab_btn_more};
        String[] words = {"Online\nLocal\nBackups\nMore\n", "Online\nLocal\nInstalled\nMore\n", "Online\nLocal\nMore\n"};
        Class<?>[][] pages = {
                {OnlineFontListFragment.class, LocalFontFragment.class, BackupFragment.class, MainMenuFragment.class},
                {OnlineFontListFragment.class, LocalFontFragment.class, InstalledFontFragment.class, MainMenuFragment.class},
                {OnlineFontListFragment.class, LocalFontFragment.class, MainMenuFragment.class}};
        for (int mode = 1; mode <= 3; mode++) {
            MainActivity activity = start(mode);
            // The parent of the Online button holds every tab button, so its shown text lists each
            // visible label on its own line.
            View bar = (View) activity.findViewById(R.id.tab_btn_online).getParent();
            assertEquals(words[mode - 1], TestDevice.shownText(bar));
            ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
            FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
            Class<?>[] expected = pages[mode - 1];
            assertEquals(expected.length, adapter.getCount());
            // Every mode opens on the first page, Online.
            assertEquals(0, pager.getCurrentItem());
            // Walks the buttons from last to first while page counts down from the last page; a
            // hidden button is skipped without using up a page. In mode 3 this gives More to page
            // 2, skips the third button, then Local to page 1 and Online to page 0.
            for (int i = buttons.length - 1, page = expected.length - 1; i >= 0; i--) {
                View button = activity.findViewById(buttons[i]);
                if (!button.isShown()) {
                    continue;
                }
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(page, pager.getCurrentItem());
                assertTrue(button.isSelected());
                assertEquals(expected[page], adapter.getItem(page).getClass());
                // Checks that the fragment's view is shown, not only that the adapter holds a
                // fragment of the expected class.
                assertTrue(adapter.getItem(page).getView().isShown());
                page--;
            }
            // The last click in the walk was Online, so More must have lost its selected state.
            assertFalse(activity.findViewById(R.id.tab_btn_more).isSelected());
        }
    }

    /** Each More-menu item starts its screen or intent. */
    @Test
    public void menuItemsStartTheirScreens() {
        MainActivity activity = start(3);
        // The menu items sit on the More page, so that tab is opened before any item is clicked.
        activity.findViewById(R.id.tab_btn_more).performClick();
        TestDevice.settle();
        assertEquals(SettingsActivity.class.getName(),
                click(activity, R.id.menu_item_settings).getComponent().getClassName());
        assertEquals(RootHelpActivity.class.getName(),
                click(activity, R.id.menu_item_root_help).getComponent().getClassName());
        assertEquals(ThanksActivity.class.getName(),
                click(activity, R.id.menu_item_thanks).getComponent().getClassName());
        assertEquals("market://search?q=apps", click(activity, R.id.menu_item_recommend_app).getDataString());
        assertEquals("market://search?q=games", click(activity, R.id.menu_item_recommend_game).getDataString());

        Intent feedback = click(activity, R.id.menu_item_feedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:", feedback.getDataString());
        assertEquals(app.getString(R.string.app_name), feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent share = click(activity, R.id.menu_item_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.app_name) + ": market://details?id=com.font.ins.ads",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        Intent review = click(activity, R.id.menu_item_review);
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=com.font.ins.ads", review.getDataString());

        // With no root app installed, this item starts nothing and shows RootDownloadDialog
        // instead.
        assertNull(click(activity, R.id.menu_item_root_now));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RootDownloadDialog);
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // Once that package has a launcher activity, the same item launches it in a new task.
        // assertSame shows that no second dialog was opened.
        installLauncherApp("com.kingroot.kinguser");
        Intent launch = click(activity, R.id.menu_item_root_now);
        assertEquals("com.kingroot.kinguser", launch.getComponent().getPackageName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        assertFalse(activity.isFinishing());
        // Exit finishes the activity without starting another screen.
        click(activity, R.id.menu_item_exit);
        assertTrue(activity.isFinishing());
    }

    /**
     * Registers the package, an activity in it, and an ACTION_MAIN with CATEGORY_LAUNCHER filter
     * on that activity. This is the filter a launch intent for a package is resolved against.
     */
    private void installLauncherApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Back shows a received interstitial once and stays; with ads off back finishes the activity. */
    @Test
    public void backShowsInterstitialOnce() {
        MainActivity activity = start(1);
        // The event is passed straight to onKeyUp, so the test checks the activity's own key
        // handling.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The first back is consumed (returns true) and does not finish; it shows the interstitial
        // dialog, whose only text is "Ad".
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals("Ad\n", TestDevice.shownText(ad.getWindow().getDecorView()));
        // Showing the interstitial also turns the static ad flag off, so the next back has no ad
        // to show.
        assertFalse(AppConfig.adEnabled);

        ad.dismiss();
        // The second back finishes the activity, and the latest dialog is still the dismissed ad,
        // so no second ad was shown.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
        assertSame(ad, ShadowDialog.getLatestDialog());
    }

    /** Remove ads asks for the purchase without a credit; with a stored credit it turns ads off and on again, keeping the credit. */
    @Test
    public void removeAdsNeedsCredit() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox checkBox = (CheckBox) settings.findViewById(R.id.setting_common_remove_ads_checkbox);
        // With no credit stored, the click starts nothing and opens a ConfirmDialog instead.
        assertNull(click(settings, R.id.setting_common_remove_ads_container));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        ConfirmDialog confirm = (ConfirmDialog) dialog;
        assertEquals(app.getString(R.string.ads_remove_ads_btn_text), confirm.getLeftButton().getText().toString());
        // The left button both dismisses the dialog and opens the store page.
        confirm.getLeftButton().performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.manager.font.pro", store.getDataString());
        // Asking for the purchase changes nothing: the box stays unchecked and both ad flags stay
        // on.
        assertFalse(checkBox.isChecked());
        assertTrue(FontManager.isAdsEnabled(app));
        assertTrue(AppConfig.adEnabled);

        // With one credit stored, the same click toggles ads at once and shows no dialog.
        AppPrefs.putInt(app, "remove_ads_credits", 1);
        click(settings, R.id.setting_common_remove_ads_container);
        assertTrue(checkBox.isChecked());
        assertFalse(AppConfig.adEnabled);
        assertFalse(FontManager.isAdsEnabled(app));
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // A new SettingsActivity starts checked, so the removed state is read from storage, not
        // held by the old activity.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        checkBox = (CheckBox) settings.findViewById(R.id.setting_common_remove_ads_checkbox);
        assertTrue(checkBox.isChecked());
        click(settings, R.id.setting_common_remove_ads_container);
        assertFalse(checkBox.isChecked());
        assertTrue(AppConfig.adEnabled);
        assertTrue(FontManager.isAdsEnabled(app));
        click(settings, R.id.setting_common_remove_ads_container);
        assertTrue(checkBox.isChecked());
        assertFalse(FontManager.isAdsEnabled(app));
        // Turning ads back on and off again leaves the single credit unspent.
        assertEquals(1, FontManager.getRemoveAdsCredits(app));
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
