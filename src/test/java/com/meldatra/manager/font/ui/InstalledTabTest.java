/*
 * Runs the Installed tab in mode 2 against fake packages. setUp registers six packages with
 * Robolectric's package manager, each with an apk file of a set size, an update time, flags and an
 * enabled state. open builds the main screen, switches to the third tab, settles the scan and
 * finds the pager page whose list uses InstalledFontAdapter, keeping that page in tab and its list
 * in list. The tests then read names and counts from those views after taps on rows, buttons, the
 * sort menu and the filter box. Alpha, Beta and Gamma are the only packages expected to show.
 */
package com.meldatra.manager.font.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.TestDevice;
import com.meldatra.manager.font.model.InstalledAppEntry;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.ui.activity.MainActivity;
import com.meldatra.manager.font.ui.online.InstalledFontAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class InstalledTabTest {
    /**
     * The package prefix the tab filters on; com.example.notes lacks it.
     */
    private static final String P = "com.monotype.android.font.";
    private Application app;
    private MainActivity activity;
    private View tab;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDevice.prepare(false);
        // Mode 2 puts the Installed tab on the third page.
        AppPrefs.putInt(app, "font_install_mode", 2);
        // The arguments are package, label, apk size in bytes, last update time, flags and
        // enabled. The values are picked so that name, size and time orders all differ: by name
        // Alpha, Beta, Gamma; by size 3072, 2000, 1000 gives Alpha, Gamma, Beta; by time 3, 2, 1
        // gives Beta, Gamma, Alpha.
        install(P + "alpha", "Alpha", 3072, 1, 0, true);
        install(P + "beta", "Beta", 1000, 3, 0, true);
        install(P + "gamma", "Gamma", 2000, 2, ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, true);
        // FLAG_SYSTEM without FLAG_UPDATED_SYSTEM_APP, so Sys is left out, while Gamma, which has
        // both flags, stays.
        install(P + "sys", "Sys", 500, 4, ApplicationInfo.FLAG_SYSTEM, true);
        // Disabled, so Off is left out.
        install(P + "off", "Off", 500, 5, 0, false);
        install("com.example.notes", "Notes", 500, 6, 0, true);
    }

    private void install(String pkg, String label, int size, long time, int flags, boolean enabled) throws Exception {
        // The file only supplies a size through sourceDir; setLength gives it that length without
        // writing any content.
        File apk = new File(app.getFilesDir(), label + ".apk");
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            f.setLength(size);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.lastUpdateTime = time;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void open() {
        // setup runs create, start and resume.
        open(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private void open(ActivityController<MainActivity> controller) {
        activity = controller.get();
        // Clicks the third tab after each creation or recreation, then settles so that the scan
        // finishes before the page is looked up.
        activity.findViewById(R.id.tab_btn_third).performClick();
        TestDevice.settle();
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
        // Pages are found by the type of their list's adapter, not by position. With no match, tab
        // and list keep their previous values.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            View lv = page.findViewById(android.R.id.list);
            if (lv instanceof ListView && ((ListView) lv).getAdapter() instanceof InstalledFontAdapter) {
                tab = page;
                list = (ListView) lv;
            }
        }
    }

    private String names() {
        ListAdapter a = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            // Items come in display order, so the joined names reflect the current sort and
            // filter.
            sb.append(((InstalledAppEntry) a.getItem(i)).name).append(' ');
        }
        return sb.toString().trim();
    }

    private String counts() {
        // Joins the two summary texts, giving for instance "Total: 3 / Selected: 1".
        return ((TextView) tab.findViewById(R.id.summary_total)).getText() + " / "
                + ((TextView) tab.findViewById(R.id.summary_selected)).getText();
    }

    private void check(int pos) {
        // Each click toggles the row's check; the id passed is 0.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
    }

    private View actionButton(int index) {
        // Index 0 is the search button, and index 1 opens the sort menu.
        return ((ViewGroup) tab.findViewById(R.id.action_button_container)).getChildAt(index);
    }

    /** Only enabled non-system (or updated system) monotype packages show, sorted by name, with counts. */
    @Test
    public void showsUsableFontPackages() {
        open();
        assertEquals("Alpha Beta Gamma", names());
        assertEquals("Total: 3 / Selected: 0", counts());
        // An apk of 3072 bytes is shown as 3.0 KB under its label.
        assertTrue(TestDevice.shownText(tab).contains("Alpha\n3.0 KB"));
    }

    /** Checking rows and select-all update the selected count and the select-all box. */
    @Test
    public void checkingRowsAndSelectAllUpdateCounts() {
        open();
        CheckBox all = (CheckBox) tab.findViewById(R.id.checkbox_select_all);
        // Trace: checking Beta gives 1; adding Alpha and Gamma checks all three and with them the
        // select-all box; unchecking Beta gives 2 and clears the box; select-all then sets 3, and
        // a second press clears back to 0.
        check(1);
        assertEquals("Total: 3 / Selected: 1", counts());
        check(0);
        check(2);
        assertTrue(all.isChecked());
        check(1);
        assertEquals("Total: 3 / Selected: 2", counts());
        assertFalse(all.isChecked());
        all.performClick();
        assertEquals("Total: 3 / Selected: 3", counts());
        all.performClick();
        assertEquals("Total: 3 / Selected: 0", counts());
    }

    /** Uninstall needs a checked font, then asks for each checked package in turn, the removed one's rescan coming first. */
    @Test
    public void uninstallAsksForCheckedPackagesOneByOne() {
        open();
        ShadowActivity sa = shadowOf(activity);
        tab.findViewById(R.id.btn_left).performClick();
        // With nothing checked, the button only shows a toast and starts no activity.
        assertEquals(app.getString(R.string.common_at_least_one), ShadowToast.getTextOfLatestToast());
        assertNull(sa.getNextStartedActivityForResult());
        check(0);
        check(2);
        tab.findViewById(R.id.btn_left).performClick();
        // One delete request at a time: so far only Alpha's has been started.
        Intent first = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, first.getAction());
        assertEquals(Uri.parse("package:" + P + "alpha"), first.getData());
        // Removes Alpha as the system would and announces the removal; the tab rescans on the
        // broadcast before the uninstall's result arrives.
        shadowOf(app.getPackageManager()).deletePackage(P + "alpha");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + P + "alpha")));
        TestDevice.settle();
        assertEquals("Beta Gamma", names());
        // RESULT_OK for Alpha moves on to the next checked package, Gamma, which is sent with
        // request code 1.
        sa.receiveResult(first, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult next = sa.getNextStartedActivityForResult();
        assertEquals(1, next.requestCode);
        assertEquals(Uri.parse("package:" + P + "gamma"), next.intent.getData());
        // Gamma was the last checked package, so nothing more is started after its result.
        sa.receiveResult(next.intent, Activity.RESULT_CANCELED, null);
        assertNull(sa.getNextStartedActivityForResult());
    }

    /** Once the screen is made anew (a rotation), an uninstall's result still goes on to the next checked package. */
    @Test
    public void uninstallGoesOnAfterRecreate() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The tab is opened before recreate, so the recreated activity restores its pages from
        // saved state instead of building them from scratch.
        controller.get().findViewById(R.id.tab_btn_third).performClick();
        controller.recreate();
        // open reads activity, tab and list again from the recreated instance.
        open(controller);
        check(0);
        check(2);
        tab.findViewById(R.id.btn_left).performClick();
        ShadowActivity sa = shadowOf(activity);
        // The result goes to the new activity, whose page must still move on to Gamma.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(Uri.parse("package:" + P + "gamma"), sa.getNextStartedActivityForResult().intent.getData());
    }

    /** The settings button opens the system's font settings. */
    @Test
    public void settingsButtonOpensFontSettings() {
        open();
        tab.findViewById(R.id.btn_right).performClick();
        // The button sends the display settings action, the screen that holds the system's font
        // settings.
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** The stored sort applies at the scan's end; the menu's radio buttons re-sort and store the order. */
    @Test
    public void sortMenuReordersList() {
        // Stored sort code 4 gives newest update first here: times 3, 2, 1 give Beta, Gamma,
        // Alpha.
        AppPrefs.putInt(app, "installed_font_sort_by", 4);
        open();
        assertEquals("Beta Gamma Alpha", names());
        actionButton(1).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The size order puts the largest first: 3072, 2000, 1000.
        menu.findViewById(R.id.menu_sort_by_size).performClick();
        TestDevice.settle();
        assertEquals("Alpha Gamma Beta", names());
        // The size choice is stored as code 2.
        assertEquals(2, AppPrefs.getInt(app, "installed_font_sort_by", 0));
        menu.findViewById(R.id.menu_sort_by_name).performClick();
        TestDevice.settle();
        assertEquals("Alpha Beta Gamma", names());
    }

    /** The search button, under its word, shows the filter box, which filters by name ignoring case. */
    @Test
    public void filterNarrowsList() {
        open();
        EditText filter = (EditText) tab.findViewById(R.id.filter_edit_text);
        assertEquals(View.GONE, filter.getVisibility());
        assertEquals(app.getString(R.string.action_bar_search), ((TextView) actionButton(0)).getText().toString());
        actionButton(0).performClick();
        assertEquals(View.VISIBLE, filter.getVisibility());
        // The mixed case checks that matching ignores case; only Gamma contains gam.
        filter.setText("gAM");
        TestDevice.settle();
        assertEquals("Gamma", names());
        // The total counts the filtered rows, not every installed font.
        assertEquals("Total: 1 / Selected: 0", counts());
        filter.setText("");
        TestDevice.settle();
        // An empty filter brings back all three rows.
        assertEquals("Alpha Beta Gamma", names());
    }
}
