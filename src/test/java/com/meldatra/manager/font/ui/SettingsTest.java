/*
 * Robolectric tests of the settings screen as reached from MainActivity. installModeChoice opens
 * settings through the More menu, picks a mode in the install-mode dialog, and checks it in
 * AppPrefs, in the label and in the dialog's check marks before going back to the main tabs.
 * folderChoiceMovesFonts fills the default fonts folder, picks another one in the folder chooser,
 * and waits for the files to move, the path to be stored and the Local tab to list the moved font.
 * Both tests share the static setup in setUp and step the app with TestDevice.settle between
 * actions.
 */
package com.meldatra.manager.font.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.TestDevice;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.ui.activity.MainActivity;
import com.meldatra.manager.font.ui.activity.SettingsActivity;
import com.meldatra.manager.font.ui.online.InstalledFontFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Settings: install mode and fonts folder, as MainActivity then shows them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Application context used to read string resources and AppPrefs values for the assertions.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Static flags are set before each test, so both tests start from the same ad flag and
        // TestDevice state.
        com.meldatra.manager.font.AppConfig.adEnabled = true;
        TestDevice.prepare(false);
    }

    /**
     * Casts the found view to TextView; an id that is not in the layout gives a
     * NullPointerException, which fails the test.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicking the install-mode row opens a dialog; its dialog_content children are used as the
     * option rows, in order.
     */
    private static ViewGroup choices(SettingsActivity settings) {
        settings.findViewById(R.id.setting_font_install_mode_container).performClick();
        return (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content);
    }

    /** A chosen install mode is stored, shown, checked on the next opening, and the main screen comes back with its tabs. */
    @Test
    public void installModeChoice() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestDevice.settle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The first page is kept so that the same adapter position can be compared after the
        // activity goes through a save-and-restart cycle.
        Fragment online = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        assertSame(online, ((FragmentPagerAdapter) pager.getAdapter()).getItem(0));

        main.findViewById(R.id.tab_btn_more).performClick();
        TestDevice.settle();
        main.findViewById(R.id.menu_item_settings).performClick();
        // Robolectric only records startActivity, so the recorded intent is used below to build
        // SettingsActivity by hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        // Main is paused and stopped as it would be when settings covers it; it is resumed again
        // after settings finishes.
        controller.pause().saveInstanceState(new Bundle()).stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        assertEquals(ctx.getString(R.string.font_install_mode_root_replace),
                text(settings, R.id.setting_font_install_mode));

        // The second row, index 1, is expected to store mode 2 and show the samsung-install label,
        // and to close the dialog.
        choices(settings).getChildAt(1).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, AppPrefs.getInt(ctx, "font_install_mode", 0));
        assertEquals(ctx.getString(R.string.font_install_mode_samsung_install),
                text(settings, R.id.setting_font_install_mode));
        // Reopening the dialog must check exactly the stored row: of the first four rows, only
        // index 1 is checked.
        ViewGroup list = choices(settings);
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 1, ((CheckedTextView) list.getChildAt(i)
                    .findViewById(R.id.checked_text_view)).isChecked());
        }

        settings.findViewById(R.id.home_button).performClick();
        assertTrue(settings.isFinishing());
        controller.restart().resume();
        TestDevice.settle();
        View bar = (View) main.findViewById(R.id.tab_btn_online).getParent();
        // shownText ends each visible label with a newline, so the four tab names must appear in
        // this order.
        assertEquals("Online\nLocal\nInstalled\nMore\n", TestDevice.shownText(bar));
        main.findViewById(R.id.tab_btn_third).performClick();
        TestDevice.settle();
        // Index 2 of the pager is the page behind the third tab button.
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2);
        assertTrue(page instanceof InstalledFontFragment);
        assertTrue(page.getView().isShown());
    }

    /** A chosen folder gets every file of the old one, is stored and shown, and the Local tab lists the moved font. */
    @Test
    public void folderChoiceMovesFonts() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        // The expected default folder under external storage; the settings label shows it with a
        // trailing slash.
        File old = new File(ext, "acmesoft/fonts/local");
        old.mkdirs();
        // The .apk is written as a zip holding assets/xml/en.xml with a displayname, the name the
        // Local tab is later expected to show.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(old, "moved.apk")))) {
            zip.putNextEntry(new ZipEntry("assets/xml/en.xml"));
            zip.write("<font displayname=\"Moved Sans\"/>".getBytes("UTF-8"));
        }
        // A non-font file too, so the check below shows that every file is moved, not only fonts.
        new File(old, "notes.txt").createNewFile();
        File target = new File(ext, "myfonts");
        target.mkdirs();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(old.getPath() + "/", text(settings, R.id.setting_font_local_path));
        settings.findViewById(R.id.setting_font_local_path_container).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView folders = findList(chooser.getWindow().getDecorView());
        TestDevice.settle();
        View row = null;
        for (int i = 0; i < folders.getChildCount(); i++) {
            // Rows are matched by their folder_name text, which is the path without a trailing
            // slash; if no row matches, row stays null and the click below fails the test.
            if (target.getPath().equals(text(folders.getChildAt(i), R.id.folder_name))) {
                row = folders.getChildAt(i);
            }
        }
        row.findViewById(R.id.btn_select).performClick();
        // The move is polled for up to 20 settle rounds until the font exists in the target, then
        // one more round runs before the checks.
        for (int i = 0; i < 20 && !new File(target, "moved.apk").exists(); i++) {
            TestDevice.settle();
        }
        TestDevice.settle();

        assertFalse(chooser.isShowing());
        assertTrue(new File(target, "notes.txt").exists());
        assertFalse(new File(old, "moved.apk").exists());
        // The toast count is 2, one for moved.apk and one for notes.txt.
        assertEquals(ctx.getString(R.string.move_file_done_toast, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(target.getPath() + "/", AppPrefs.getString(ctx, "settings_font_local_path", null));
        assertEquals(target.getPath() + "/", text(settings, R.id.setting_font_local_path));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_btn_local).performClick();
        String shown = "";
        // Up to 20 settle rounds are allowed for the Local tab to list the font; the assertion
        // message carries the shown text to make a failure easier to read.
        for (int i = 0; i < 20 && !shown.contains("Moved Sans"); i++) {
            TestDevice.settle();
            shown = TestDevice.shownText(main.getWindow().getDecorView());
        }
        assertTrue(shown, shown.contains("Moved Sans"));
    }

    /**
     * Same lookup as the Activity overload, but inside any view, here a list row.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first ListView met in pre-order, the view itself
     * included, or null when the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
