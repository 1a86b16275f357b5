package com.meldatra.manager.font.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.TestDevice;
import com.meldatra.manager.font.collector.LocalFontCollector;
import com.meldatra.manager.font.model.LocalFontEntry;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.root.AppConfig;
import com.meldatra.manager.font.ui.activity.LocalFontPreviewActivity;
import com.meldatra.manager.font.ui.activity.MainActivity;
import com.meldatra.manager.font.ui.online.LocalFontAdapter;
import com.meldatra.manager.font.ui.widget.ActionBar;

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
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The Local tab, the local font preview and its four installers, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LocalTabTest {

    private Application app;
    private byte[] ttf;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        com.meldatra.manager.font.AppConfig.adEnabled = true;
        TestDevice.prepare(false);
        Path found = null;
        // The smallest .ttf found on the host keeps the packages small. When neither folder has
        // one, the fallback below is a 12-byte header with version 1.0 and zero tables.
        for (String dir : new String[] {"/usr/share/fonts", System.getProperty("java.home") + "/lib/fonts"}) {
            if (found == null && new File(dir).isDirectory()) {
                try (Stream<Path> s = Files.walk(Paths.get(dir))) {
                    found = s.filter(p -> p.toString().endsWith(".ttf"))
                            .min(Comparator.comparingLong(p -> p.toFile().length())).orElse(null);
                }
            }
        }
        ttf = found != null ? Files.readAllBytes(found) : new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Builds a font package named "<display lowercased>.apk" in the local folder. The font
     * unpacked from it is expected beside it as "<display lowercased>_en.ttf".
     */
    private File apk(String display, int pad, long time) throws Exception {
        File dir = new File(LocalFontCollector.getLocalPath(app));
        dir.mkdirs();
        File f = new File(dir, display.toLowerCase() + ".apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("assets/fonts/en.ttf"));
            z.write(ttf);
            z.putNextEntry(new ZipEntry("assets/xml/en.xml"));
            z.write(("<font displayname=\"" + display + "\"/>").getBytes("UTF-8"));
            z.putNextEntry(new ZipEntry("assets/pad"));
            byte[] b = new byte[pad];
            // Seeding with pad gives repeatable bytes. Random bytes barely compress, so package
            // size grows with pad: 6000 > 2000 > 10 orders Beta, Alpha, Gamma by size.
            new Random(pad).nextBytes(b);
            z.write(b);
        }
        // The modification time drives the default time order, newest first.
        f.setLastModified(time);
        return f;
    }

    /** A font package with a name table that holds no record and no display name: an entry without a name. */
    private void nameless(String file) throws Exception {
        File f = new File(LocalFontCollector.getLocalPath(app), file + ".apk");
        // 34 bytes: a 12-byte header declaring one table, a 16-byte table record (offset 28,
        // length 6), then a 6-byte name header with a record count of 0 and a string offset of 6.
        // 12 + 16 + 6 = 34.
        ByteBuffer font = ByteBuffer.allocate(34).putInt(0x00010000).putShort((short) 1).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0).putInt(0x6e616d65).putInt(0).putInt(28).putInt(6)
                .putShort((short) 0).putShort((short) 0).putShort((short) 6);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("assets/fonts/zh.ttf"));
            z.write(font.array());
        }
        // Older than any package the tests build, so time order alone never puts these entries
        // first.
        f.setLastModified(1000L);
    }

    private MainActivity startLocal() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_btn_local).performClick();
        TestDevice.settle();
        return main;
    }

    private static ListView list(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() instanceof LocalFontAdapter) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static ListView list(Activity a) {
        return list(a.getWindow().getDecorView());
    }

    private static String names(ListView l) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            sb.append(((LocalFontEntry) l.getAdapter().getItem(i)).name).append(' ');
        }
        return sb.toString().trim();
    }

    private static View fragmentRoot(ListView l) {
        View v = l;
        // Climbs until some ancestor holds the action bar. If none does, the loop reaches the
        // window root and the cast or lookup fails.
        while (v.findViewById(R.id.action_bar) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    private LocalFontPreviewActivity openPreview(MainActivity main) {
        ListView l = list(main);
        // A freshly built row view is enough for the click. Position 0 opens the first listed
        // entry.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        // Robolectric only records the start, so the preview is built here from the recorded
        // intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalFontPreviewActivity.class.getName(), started.getComponent().getClassName());
        LocalFontPreviewActivity preview = Robolectric.buildActivity(LocalFontPreviewActivity.class, started)
                .setup().get();
        TestDevice.settle();
        return preview;
    }

    private Dialog pressInstall(LocalFontPreviewActivity preview) {
        preview.findViewById(R.id.btn_right).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog d) {
        return TestDevice.shownText(d.getWindow().getDecorView());
    }

    /**
     * The awaited dialog may only appear after background work finishes. This polls up to 10
     * settle rounds, then asserts.
     */
    private Dialog awaitDialog(int message) {
        String text = app.getString(message);
        for (int i = 0; i < 10 && !shown(ShadowDialog.getLatestDialog()).contains(text); i++) {
            TestDevice.settle();
        }
        assertTrue(shown(ShadowDialog.getLatestDialog()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** A font apk in the local folder shows in the Local tab under its display name. */
    @Test
    public void localTabShowsApkByDisplayName() throws Exception {
        apk("Sunrise Sans", 10, 1000000L);
        ListView l = list(startLocal());
        assertEquals(1, l.getAdapter().getCount());
        assertTrue(TestDevice.shownText(l).contains("Sunrise Sans"));
    }

    /** Packages whose fonts carry no name are listed after the named ones, and a filter leaves them out. */
    @Test
    public void namelessFontsAndFilter() throws Exception {
        apk("Alpha", 10, 3000000L);
        nameless("first");
        nameless("second");
        ListView l = list(startLocal());
        // StringBuilder appends a null name as "null", so both nameless entries show here, after
        // the named one.
        assertEquals("Alpha null null", names(l));
        ((ViewGroup) fragmentRoot(l).findViewById(R.id.action_button_container)).getChildAt(0).performClick();
        ((EditText) fragmentRoot(l).findViewById(R.id.filter_edit_text)).setText("alp");
        TestDevice.settle();
        // Entries with no name never match a filter.
        assertEquals("Alpha", names(l));
    }

    /** An unreadable apk is left out, with no half-unpacked font; the search box filters by name ignoring case; the sort menu orders and keeps its order after a rescan. */
    @Test
    public void filterAndSortSurviveRescan() throws Exception {
        apk("Alpha", 2000, 3000000L);
        apk("Beta", 6000, 1000000L);
        apk("Gamma", 10, 2000000L);
        // Not a zip at all, so it must be skipped rather than listed.
        try (FileOutputStream broken = new FileOutputStream(new File(LocalFontCollector.getLocalPath(app), "broken.apk"))) {
            broken.write("not a font package\n".getBytes("UTF-8"));
        }
        // A package whose font does not unpack (its deflate data starts with an invalid block type).
        File corrupt = apk("Corrupt", 10, 1000000L);
        byte[] bytes = Files.readAllBytes(corrupt.toPath());
        // The first local header is 30 bytes plus the 19-byte entry name, so index 49 is the first
        // compressed byte of en.ttf. 0x07 sets the final-block bit and block type 3, which deflate
        // reserves.
        bytes[30 + "assets/fonts/en.ttf".length()] = 0x07;
        Files.write(corrupt.toPath(), bytes);
        MainActivity main = startLocal();
        ListView l = list(main);
        // Default order is by time, newest first: Alpha 3000000, Gamma 2000000, Beta 1000000.
        // Broken and Corrupt are absent.
        assertEquals("Alpha Gamma Beta", names(l));
        // The failed unpack must not leave a partial font beside the package.
        assertFalse(new File(corrupt.getPath().replace(".apk", "_en.ttf")).exists());

        ViewGroup buttons = fragmentRoot(l).findViewById(R.id.action_button_container);
        buttons.getChildAt(0).performClick();
        EditText filter = fragmentRoot(l).findViewById(R.id.filter_edit_text);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // Upper-case input still matches "Gamma", so the match ignores case.
        filter.setText("GAM");
        TestDevice.settle();
        assertEquals("Gamma", names(l));
        filter.setText("");
        TestDevice.settle();
        assertEquals("Alpha Gamma Beta", names(l));

        // By size the largest comes first, by name it is ascending, and by time the newest comes
        // first. Time comes last, so the menu ends back on the default.
        String[] expected = {"Beta Alpha Gamma", "Alpha Beta Gamma", "Alpha Gamma Beta"};
        int[] radios = {R.id.menu_sort_by_size, R.id.menu_sort_by_name, R.id.menu_sort_by_time};
        for (int i = 0; i < radios.length; i++) {
            // The second action button opens the sort menu.
            buttons.getChildAt(1).performClick();
            Dialog menu = ShadowDialog.getLatestDialog();
            assertTrue(menu.isShowing());
            menu.findViewById(radios[i]).performClick();
            TestDevice.settle();
            assertEquals(expected[i], names(l));
            // This rescan broadcast rebuilds the list, and the chosen sort must still apply
            // afterwards.
            app.sendBroadcast(new Intent("com.meldatra.manager.font.collector.LocalFontCollector.ACTION_ENTRY_CHANGED"));
            TestDevice.settle();
            assertEquals(expected[i], names(l));
            menu.dismiss();
        }
        // Reopening the menu must show the last choice checked.
        buttons.getChildAt(1).performClick();
        assertTrue(((android.widget.RadioButton) ShadowDialog.getLatestDialog()
                .findViewById(R.id.menu_sort_by_time)).isChecked());
    }

    /** The preview shows its lines in the bar's name; delete removes the file and the Local list rescans. */
    @Test
    public void previewAndDelete() throws Exception {
        File f = apk("Sunrise Sans", 10, 1000000L);
        MainActivity main = startLocal();
        LocalFontPreviewActivity preview = openPreview(main);
        assertEquals("Sunrise Sans", ((ActionBar) preview.findViewById(R.id.action_bar)).titleView.getText().toString());
        String text = TestDevice.shownText(preview.findViewById(R.id.font_preview_container));
        assertTrue(text.contains(app.getString(R.string.font_local_preview_font_line_description)));
        assertTrue(text.contains(app.getString(R.string.font_local_preview_font_line_abc_upper)));

        preview.findViewById(R.id.btn_left).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(shown(confirm).contains("Sunrise Sans"));
        confirm.findViewById(R.id.btn_left).performClick();
        TestDevice.settle();
        assertFalse(f.exists());
        // Deleting the package also removes its unpacked font.
        assertFalse(new File(f.getPath().replace(".apk", "_en.ttf")).exists());
        assertTrue(preview.isFinishing());
        assertEquals(0, list(main).getAdapter().getCount());
    }

    /** A preview closed while its font still loads builds nothing on the closed screen. */
    @Test
    public void previewClosedWhileLoading() throws Exception {
        File f = apk("Sunrise Sans", 10, 1000000L);
        // Opens the preview directly from a file path, without going through the list.
        Intent intent = new Intent(app, LocalFontPreviewActivity.class).putExtra("extra_font_data", f.getPath());
        ActivityController<LocalFontPreviewActivity> controller = Robolectric.buildActivity(LocalFontPreviewActivity.class, intent).create();
        // Destroyed before any settle, so the font finishes loading only after the screen is gone.
        controller.destroy();
        TestDevice.settle();
        assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.font_preview_container)).getChildCount());
    }

    /** After the preview was left with its home button, back on the main screen shows no ad on the closed preview. */
    @Test
    public void backAfterClosedPreviewSparesIt() throws Exception {
        apk("Sunrise Sans", 10, 1000000L);
        MainActivity main = startLocal();
        LocalFontPreviewActivity preview = openPreview(main);
        preview.findViewById(R.id.home_button).performClick();
        assertTrue(preview.isFinishing());
        // After back, the latest dialog is either still this one or a new one attached to main,
        // never to the finishing preview.
        Dialog before = ShadowDialog.getLatestDialog();
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad == before || ((ContextWrapper) ad.getContext()).getBaseContext() == main);
    }

    /** Mode 1 without root asks for the languages, then shows the no-root dialog. */
    @Test
    public void systemInstallWithoutRootShowsNoRootDialog() throws Exception {
        // The no-root dialog is only expected because this device reports no root.
        assertFalse(AppConfig.hasRoot());
        AppPrefs.putInt(app, "font_install_mode", 1);
        apk("Sunrise Sans", 10, 1000000L);
        Dialog languages = pressInstall(openPreview(startLocal()));
        assertTrue(shown(languages).contains(app.getString(R.string.font_language_english)));
        languages.findViewById(R.id.btn_left).performClick();
        awaitDialog(R.string.root_dialog_message_no_root_access);
    }

    /** Mode 3 needs one language, then writes the .mtz with description.xml and the chosen English font. */
    @Test
    public void miuiInstallWritesMtz() throws Exception {
        AppPrefs.putInt(app, "font_install_mode", 3);
        apk("Sunrise Sans", 10, 1000000L);
        LocalFontPreviewActivity preview = openPreview(startLocal());
        File mtz = new File(Environment.getExternalStorageDirectory(), "MIUI/theme/Sunrise Sans.mtz");
        Dialog languages = pressInstall(preview);
        ViewGroup content = languages.findViewById(R.id.dialog_content);
        // The first language row starts selected. One click clears it, leaving nothing chosen, so
        // the confirm must be refused with a toast.
        content.getChildAt(0).performClick();
        languages.findViewById(R.id.btn_left).performClick();
        assertEquals(app.getString(R.string.common_at_least_one), ShadowToast.getTextOfLatestToast());
        assertTrue(languages.isShowing());
        // Reselects English so the confirm can proceed.
        content.getChildAt(0).performClick();
        languages.findViewById(R.id.btn_left).performClick();
        awaitDialog(R.string.local_install_success_miui);
        try (ZipFile z = new ZipFile(mtz)) {
            assertArrayEquals(ttf, z.getInputStream(z.getEntry("fonts/Roboto-Regular.ttf")).readAllBytes());
            // Only English was chosen, so no fallback font is packed.
            assertNull(z.getEntry("fonts/DroidSansFallback.ttf"));
            assertTrue(new String(z.getInputStream(z.getEntry("description.xml")).readAllBytes(), "UTF-8")
                    .contains("<title>Sunrise Sans</title>"));
        }
    }

    /** Mode 4 writes the .hwt under HWThemes/ with the English font and description.xml; a failed export shows no success. */
    @Test
    public void huaweiInstallWritesHwt() throws Exception {
        AppPrefs.putInt(app, "font_install_mode", 4);
        apk("Sunrise Sans", 10, 1000000L);
        File themes = new File(Environment.getExternalStorageDirectory(), "HWThemes");
        // A plain file named HWThemes blocks the theme folder, so this first export fails.
        // Afterwards the dialog must close without a success message.
        themes.createNewFile();
        LocalFontPreviewActivity preview = openPreview(startLocal());
        // The left button is pressed with the default language choice.
        pressInstall(preview).findViewById(R.id.btn_left).performClick();
        for (int i = 0; i < 10 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            TestDevice.settle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Frees the path so the next export can create the folder.
        themes.delete();
        Dialog languages = pressInstall(preview);
        languages.findViewById(R.id.btn_left).performClick();
        awaitDialog(R.string.font_dialog_message_install_success_huawei);
        File hwt = new File(Environment.getExternalStorageDirectory(), "HWThemes/Sunrise Sans_whatsfont.hwt");
        try (ZipFile z = new ZipFile(hwt)) {
            assertArrayEquals(ttf, z.getInputStream(z.getEntry("fonts/Roboto-Regular.ttf")).readAllBytes());
            assertNotNull(z.getEntry("description.xml"));
        }

        // A font that can't be read half-way through the export leaves no broken archive.
        File en = new File(LocalFontCollector.getLocalPath(app), "sunrise sans_en.ttf");
        // Swapping the unpacked font for a directory of the same name makes the read fail during
        // the export.
        assertTrue(en.delete() && en.mkdir());
        // Closes the success dialog so the loop below watches only the new one.
        ShadowDialog.getLatestDialog().dismiss();
        pressInstall(preview).findViewById(R.id.btn_left).performClick();
        for (int i = 0; i < 10 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            TestDevice.settle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed export leaves no .hwt behind, not even the one from the earlier success.
        assertFalse(hwt.exists());
    }

    /** Mode 2 hands the apk file to the system installer. */
    @Test
    public void samsungInstallAsksSystemInstaller() throws Exception {
        AppPrefs.putInt(app, "font_install_mode", 2);
        File f = apk("Sunrise Sans", 10, 1000000L);
        pressInstall(openPreview(startLocal()));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(f), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }
}
