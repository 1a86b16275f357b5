/*
 * Runs the Backup tab against real files. setUp writes two backup sets into the collector's local
 * folder, opens the main screen on its third tab and waits until the backup fragment's list has
 * rows. Each set is a group of files sharing one timestamp prefix: the first has meta.bak, en.ttf
 * and zh.ttf, and the second has only meta.bak and zh.ttf. The tests then drive the list, the
 * preview opened from it, and the preview's delete and restore buttons. They settle the looper
 * wherever the app scans or checks in the background.
 */
package com.meldatra.manager.font.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.TestDevice;
import com.meldatra.manager.font.collector.BackupFontCollector;
import com.meldatra.manager.font.model.BackupFontEntry;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.root.AppConfig;
import com.meldatra.manager.font.ui.activity.BackupFontPreviewActivity;
import com.meldatra.manager.font.ui.activity.MainActivity;
import com.meldatra.manager.font.ui.dialog.BaseDialog;
import com.meldatra.manager.font.ui.dialog.RootDownloadDialog;
import com.meldatra.manager.font.ui.online.BackupFragment;
import com.meldatra.manager.font.ui.widget.ActionBar;
import com.meldatra.manager.font.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

/** The Backup tab (mode 1): list, preview, delete and restore of backup sets. */
@RunWith(RobolectricTestRunner.class)
public class BackupTabTest {

    /**
     * A fixed millisecond timestamp that names the first set's files; the second set uses TS +
     * 60000, one minute later.
     */
    private static final long TS = 1700000000000L;

    private Context ctx;
    private String dir;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Starts offline; the tests use only local files.
        TestDevice.prepare(false);
        ctx = RuntimeEnvironment.getApplication();
        // In mode 1 the pager's third page holds the BackupFragment that findBackupList looks up.
        AppPrefs.putInt(ctx, "font_install_mode", 1);
        dir = BackupFontCollector.getLocalPath(ctx);
        new File(dir).mkdirs();
        BackupFontEntry meta = new BackupFontEntry();
        meta.timestamp = TS;
        // Each file name is the timestamp followed directly by the suffix, the same form
        // openPreview expects in the intent extra.
        meta.save(dir + TS + "meta.bak");
        write(dir + TS + "en.ttf", 1500);
        write(dir + TS + "zh.ttf", 3000);
        meta.timestamp = TS + 60000;
        meta.save(dir + (TS + 60000) + "meta.bak");
        // This set has no en.ttf, so it must not appear in the list.
        write(dir + (TS + 60000) + "zh.ttf", 10);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_btn_third).performClick();
        list = null;
        // Polls up to 20 settles until the fragment's view exists and the scan has filled the
        // list; list stays null if the view never appears.
        for (int i = 0; i < 20 && (list == null || list.getCount() == 0); i++) {
            TestDevice.settle();
            list = findBackupList();
        }
    }

    private static void write(String path, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[size]);
        }
    }

    private ListView findBackupList() {
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, and position
        // 2 is the third tab.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        return f instanceof BackupFragment && f.getView() != null ? (ListView) f.getView().findViewById(android.R.id.list) : null;
    }

    private BackupFontPreviewActivity openPreview() {
        // getView builds a fresh row only to pass as the clicked view; the id comes from the
        // adapter.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        // Robolectric records the started intent instead of launching it, so the preview is built
        // from that intent below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupFontPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(dir + TS + "meta.bak", intent.getStringExtra("extra_font_data"));
        return Robolectric.buildActivity(BackupFontPreviewActivity.class, intent).setup().get();
    }

    /** A set shows its date and size, a meta.bak without en.ttf is left out, and tapping previews it. */
    @Test
    public void listsSetAndOpensPreview() {
        // The expected date uses the default time zone and locale of the test run.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(TS);
        assertEquals(1, list.getCount());
        // 4500 is 1500 + 3000, the sizes of the first set's two font files. The row shows only the
        // date and the size.
        assertEquals(date + "\n" + AppUtils.formatSize(4500) + "\n", TestDevice.shownText(list));
        BackupFontPreviewActivity preview = openPreview();
        assertEquals(date, ((ActionBar) preview.findViewById(R.id.action_bar)).titleView.getText().toString());
        String shown = TestDevice.shownText(preview.findViewById(R.id.font_preview_container));
        // The preview must show the app's name and the sample lines for name, digits and
        // upper-case letters.
        for (int id : new int[]{R.string.font_local_preview_font_line_name, R.string.app_name,
                R.string.font_local_preview_font_line_number, R.string.font_local_preview_font_line_abc_upper}) {
            assertTrue(shown, shown.contains(ctx.getString(id)));
        }
    }

    /** Delete asks first, removes the set's files, closes the preview and the list rescans to empty. */
    @Test
    public void deleteRemovesSetAndRescans() {
        BackupFontPreviewActivity preview = openPreview();
        preview.findViewById(R.id.btn_left).performClick();
        BaseDialog confirm = (BaseDialog) ShadowDialog.getLatestDialog();
        // The file still exists after the first click, which shows that nothing is removed before
        // confirmation.
        assertTrue(new File(dir + TS + "en.ttf").exists());
        confirm.leftButton.performClick();
        assertTrue(preview.isFinishing());
        // Checked right after the click with no settling, so the removal must happen on the spot.
        for (String s : new String[]{"meta.bak", "en.ttf", "zh.ttf"}) {
            assertFalse(s, new File(dir + TS + s).exists());
        }
        TestDevice.settle();
        // The rescan finds only the second set, which lacks en.ttf, so the list ends up empty.
        assertEquals(0, list.getCount());
    }

    /** Restore without root shows the no-root dialog, whose root-now path opens the root download. */
    @Test
    public void restoreWithoutRootShowsNoRootDialog() {
        // The rest of the test depends on the device reporting no root, and it fails here first if
        // it does.
        assertFalse(AppConfig.hasRoot());
        BackupFontPreviewActivity preview = openPreview();
        preview.findViewById(R.id.btn_right).performClick();
        // The first dialog offers the languages, and its left button goes on to the restore.
        BaseDialog languages = (BaseDialog) ShadowDialog.getLatestDialog();
        languages.leftButton.performClick();
        String noRoot = ctx.getString(R.string.root_dialog_message_no_root_access);
        BaseDialog dialog = null;
        // The root check runs in the background, so this polls up to 20 settles for a showing
        // dialog that holds the no-root message.
        for (int i = 0; i < 20; i++) {
            TestDevice.settle();
            dialog = (BaseDialog) ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && TestDevice.shownText(dialog.getWindow().getDecorView()).contains(noRoot)) {
                break;
            }
        }
        // Checked again after the loop, so a timeout fails with a message.
        assertTrue("no-root dialog", TestDevice.shownText(dialog.getWindow().getDecorView()).contains(noRoot));
        // The left button is the root-now path.
        dialog.leftButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RootDownloadDialog);
    }
}
