/*
 * Robolectric tests of shared helpers, one behaviour per test: AppUtils.readLines choosing between
 * a files-dir copy and the bundled asset, DeviceTypeHelper picking an install mode from the maker
 * or AppPrefs, FontNameReader reading a hand-built font, RemoteConfig returning defaults,
 * DownloadEntry state and side-file paths, and AppConfig.hasRoot. The tests write their inputs
 * into the app's files and cache dirs through write, and offsetTable builds the font header that
 * fontNameFromNameTable needs.
 */
package com.meldatra.manager.font.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldatra.manager.font.config.RemoteConfig;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.root.AppConfig;
import com.meldatra.manager.font.service.DownloadEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** readLines takes the bundled assets copy, a files-dir copy wins over it, and a missing name gives null. */
    @Test
    public void readLinesPrefersFilesDirThenAssets() throws Exception {
        // With no files-dir copy yet, the lines come from the bundled asset, whose first two lines
        // open a JSON object.
        List<String> bundled = AppUtils.readLines(ctx, "ofc_c.conf");
        assertEquals("{", bundled.get(0));
        assertEquals("  \"categories\": [", bundled.get(1));
        // A copy written to the files dir must then take over for the same name.
        write(new File(ctx.getFilesDir(), "ofc_c.conf"), "cached\nlist".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("cached", "list"), AppUtils.readLines(ctx, "ofc_c.conf"));
        assertNull(AppUtils.readLines(ctx, "no_such.conf"));
    }

    /** The install mode follows the maker (samsung 2, xiaomi 3, huawei 4, other 1) unless one is stored. */
    @Test
    public void installModeFromMakerUnlessStored() {
        // Mixed case shows that the maker is matched regardless of case; each assertion carries
        // the maker name as its message.
        String[] makers = {"samsung", "Xiaomi", "HUAWEI", "Google"};
        int[] modes = {2, 3, 4, 1};
        for (int i = 0; i < makers.length; i++) {
            ShadowBuild.setManufacturer(makers[i]);
            assertEquals(makers[i], modes[i], DeviceTypeHelper.getInstallMode(ctx));
        }
        ShadowBuild.setManufacturer("samsung");
        // A stored mode of 1 must beat samsung's default of 2.
        AppPrefs.putInt(ctx, "font_install_mode", 1);
        assertEquals(1, DeviceTypeHelper.getInstallMode(ctx));
    }

    /** The Windows Unicode full name wins over the Mac record; a font without a name table throws. */
    @Test
    public void fontNameFromNameTable() throws Exception {
        byte[] mac = "Mac Name".getBytes(StandardCharsets.ISO_8859_1);
        byte[] win = "Win Name".getBytes(StandardCharsets.UTF_16BE);
        // 28 bytes of header and table record, a 30-byte name-table head with two records, then
        // both strings: with 8 and 16 string bytes the buffer is 82 bytes and the name table is
        // 54.
        ByteBuffer b = ByteBuffer.allocate(28 + 30 + mac.length + win.length);
        offsetTable(b, "name", b.capacity() - 28);
        // Name table format 0 with 2 records; its strings start 30 bytes in, which is 6 header
        // bytes plus 2 records of 12 bytes.
        b.putShort((short) 0).putShort((short) 2).putShort((short) 30);
        // Mac record: platform 1, encoding 0, language 0, name ID 4 (full name), string at offset
        // 0.
        b.putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 4)
                .putShort((short) mac.length).putShort((short) 0);
        // Windows record: platform 3, encoding 1, language 0x409, name ID 4, string right after
        // the Mac one.
        b.putShort((short) 3).putShort((short) 1).putShort((short) 0x409).putShort((short) 4)
                .putShort((short) win.length).putShort((short) mac.length);
        b.put(mac).put(win);
        File font = new File(ctx.getCacheDir(), "a.ttf");
        write(font, b.array());
        // The same reader is reused, so the failing load below runs after a successful one.
        FontNameReader reader = new FontNameReader();
        reader.load(font.getPath());
        assertEquals("Win Name", reader.getFontName());

        ByteBuffer noName = ByteBuffer.allocate(40);
        // The only table record is head, so the reader finds no name table and must throw
        // IOException.
        offsetTable(noName, "head", 12);
        File bad = new File(ctx.getCacheDir(), "b.ttf");
        write(bad, noName.array());
        assertThrows(IOException.class, () -> reader.load(bad.getPath()));
    }

    /** Remote settings give the caller's defaults. */
    @Test
    public void remoteConfigGivesDefaults() {
        assertEquals("dflt", RemoteConfig.getString(ctx, "server", "dflt"));
        // Both defaults are tried, so a fixed answer would fail one of the two checks.
        assertTrue(RemoteConfig.getBoolean(ctx, "show_ads", true));
        assertFalse(RemoteConfig.getBoolean(ctx, "show_ads", false));
    }

    /** An entry is done (state 4) only when its file exists; its helper files lie beside path. */
    @Test
    public void downloadEntryStateAndPaths() throws Exception {
        File done = new File(ctx.getCacheDir(), "done.apk");
        write(done, new byte[] {1});
        DownloadEntry entry = new DownloadEntry("http://127.0.0.1/x", done.getPath(), 1, "X", "done.apk");
        // State 4 is set at construction because the target file already exists.
        assertEquals(4, entry.state);
        String missing = new File(ctx.getCacheDir(), "missing.apk").getPath();
        assertNotEquals(4, new DownloadEntry("http://127.0.0.1/y", missing, 1, "Y", "missing.apk").state);
        String[] beside = {entry.getTempPath(), entry.getSizePath(), entry.getMetaPath()};
        for (String p : beside) {
            assertEquals(done.getParent(), new File(p).getParent());
            assertNotEquals(done.getPath(), p);
        }
        // The temp, size and meta paths sit in the target's folder, each differs from the target,
        // and all three differ from each other.
        assertEquals(3, Arrays.stream(beside).distinct().count());
    }

    /** Without an su in /system/bin, /system/xbin or /sbin there is no root. */
    @Test
    public void noRootWithoutSu() {
        // The su files are checked first, so a false hasRoot is not caused by a file left on the
        // host.
        for (String su : new String[] {"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            assertFalse(su, new File(su).exists());
        }
        assertFalse(AppConfig.hasRoot());
    }

    private static void offsetTable(ByteBuffer b, String tag, int length) {
        // sfnt header: version 0x00010000, one table, search range 16, entry selector 0 and range
        // shift 0, then a single 16-byte table record whose table starts at byte 28.
        b.putInt(0x00010000).putShort((short) 1).putShort((short) 16).putShort((short) 0).putShort((short) 0);
        b.put(tag.getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(28).putInt(length);
    }

    /**
     * The file is created or overwritten with exactly the given bytes.
     */
    private static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
