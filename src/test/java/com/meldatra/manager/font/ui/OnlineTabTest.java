/*
 * Opens MainActivity's first pager page, the Online list, and checks its rows against cached lists
 * that the device setup provides or that a test writes into the files folder. rows reads the first
 * shown line of each child of the recycler view. names drops the "Ad" rows so font order can be
 * compared on its own. waitFor settles the device up to 20 times, because category loads, reloads
 * and downloads finish only after the click that starts them. The download test serves files from
 * a JDK HttpServer on a free loopback port and points a cached list at it.
 */
package com.meldatra.manager.font.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.AppConfig;
import com.meldatra.manager.font.TestDevice;
import com.meldatra.manager.font.ad.FontManager;
import com.meldatra.manager.font.collector.LocalFontCollector;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.ui.activity.LocalFontPreviewActivity;
import com.meldatra.manager.font.ui.activity.MainActivity;
import com.meldatra.manager.font.ui.activity.OnlineFontPreviewActivity;
import com.meldatra.manager.font.ui.widget.ActionBar;
import com.meldatra.manager.font.util.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The Online tab: cached lists, categories, sort and filter, connection error, native ads and downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OnlineTabTest {

    /**
     * The cached English list in score order; it is also what the page shows after it goes back to
     * the English category.
     */
    private static final List<String> BY_SCORE = Arrays.asList("Maple Hand", "Linen Sans Light", "Pebble Brush", "Harbor Slab");

    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.adEnabled = true;
        FontManager.destroy(null);
        // True gives the device a network; noNetworkShowsErrorAndRetryReloads switches it to false
        // and back.
        TestDevice.prepare(true);
    }

    private View page() {
        // Each call builds a new MainActivity and keeps it in main, where openPreview and the
        // pager checks read started intents and views.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.settle();
        // FragmentPagerAdapter tags the fragment at position 0 of this pager with this string, so
        // the lookup finds the Online page.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
    }

    private static List<String> rows(View page) {
        ViewGroup list = (ViewGroup) page.findViewById(R.id.recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Keeps only the first shown line of each row; a font row whose text starts "Maple
            // Hand" followed by more lines yields "Maple Hand".
            out.add(TestDevice.shownText(list.getChildAt(i)).split("\n")[0]);
        }
        return out;
    }

    private static List<String> names(View page) {
        List<String> out = rows(page);
        out.removeIf("Ad"::equals);
        return out;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Stops as soon as the condition holds; after 20 settles the final assert fails the test
        // instead of waiting on.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            TestDevice.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View barButton(View page, int index) {
        // By use in these tests, child 0 opens categories, 1 shows the search box and 2 opens the
        // sort menu.
        return ((ViewGroup) page.findViewById(R.id.action_button_container)).getChildAt(index);
    }

    private static ExpandableListView openCategories(View page) {
        barButton(page, 0).performClick();
        ExpandableListView list = ShadowDialog.getLatestDialog().findViewById(R.id.category_list);
        // The dialog's list fills only after the categories load, so the test waits for all three
        // groups first.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        return list;
    }

    /** The cached list shows in score order; a parent group only expands, a child or leaf group loads its list and titles the bar. */
    @Test
    public void cachedListAndCategories() {
        View page = page();
        assertEquals(BY_SCORE, names(page));
        TextView title = ((ActionBar) page.findViewById(R.id.action_bar)).titleView;

        ExpandableListView list = openCategories(page);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no group expanded, flat position 1 is group 1. It is a parent group, so it only
        // expands and the dialog stays open.
        list.performItemClick(null, 1, 1);
        assertTrue(dialog.isShowing());
        assertTrue(list.isGroupExpanded(1));
        // After group 1 is expanded, flat position 2 is its first child. Picking it closes the
        // dialog, loads that category and puts its name in the bar.
        list.performItemClick(null, 2, 0);
        assertFalse(dialog.isShowing());
        assertEquals("Traditional Chinese", title.getText().toString());
        waitFor(() -> names(page).equals(Arrays.asList("Kai Classic TC", "Ming Light TC", "Hei Round TC")));

        list = openCategories(page);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Position 0 is group 0, a group with no children, so picking it loads its list at once.
        list.performItemClick(null, 0, 0);
        assertFalse(dialog.isShowing());
        assertEquals("English", title.getText().toString());
        waitFor(() -> names(page).equals(BY_SCORE));
    }

    /** A cached category list that does not parse shows no categories rather than a part of them. */
    @Test
    public void malformedCategoriesShowNone() throws Exception {
        // The second category has only a cid. The check below needs zero groups, not the one
        // complete English entry.
        Files.write(new File(app.getFilesDir(), "ofc_c.conf").toPath(),
                "{\"categories\": [{\"cid\": 1, \"pid\": 0, \"name\": \"English\", \"count\": 4}, {\"cid\": 2}]}".getBytes("UTF-8"));
        barButton(page(), 0).performClick();
        TestDevice.settle();
        ExpandableListView list = ShadowDialog.getLatestDialog().findViewById(R.id.category_list);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    /** The stored order sorts the cached list; the More menu's choices re-sort it and the search box filters by name ignoring case. */
    @Test
    public void sortAndFilter() {
        // Stored before the page is built, so the first list already uses it. The menu's name
        // choice stores 1, as checked below.
        AppPrefs.putInt(app, "online_font_sort_by", 2);
        View page = page();
        assertEquals(Arrays.asList("Pebble Brush", "Maple Hand", "Linen Sans Light", "Harbor Slab"), names(page));

        barButton(page, 2).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.menu_sort_by_name).performClick();
        TestDevice.settle();
        assertEquals(Arrays.asList("Harbor Slab", "Linen Sans Light", "Maple Hand", "Pebble Brush"), names(page));
        assertEquals(1, AppPrefs.getInt(app, "online_font_sort_by", 0));
        menu.findViewById(R.id.menu_sort_by_score).performClick();
        TestDevice.settle();
        assertEquals(BY_SCORE, names(page));
        menu.findViewById(R.id.menu_sort_by_size).performClick();
        TestDevice.settle();
        // Only the first row is checked for the size order.
        assertEquals("Pebble Brush", names(page).get(0));

        EditText filter = page.findViewById(R.id.filter_edit_text);
        // The search box stays hidden until the search button is tapped.
        assertFalse(filter.isShown());
        barButton(page, 1).performClick();
        assertTrue(filter.isShown());
        // Matching ignores case, so "AN" finds "an" in "Maple Hand" and in "Sans" of "Linen Sans
        // Light", and matches neither "Pebble Brush" nor "Harbor Slab".
        filter.setText("AN");
        TestDevice.settle();
        assertEquals(Arrays.asList("Maple Hand", "Linen Sans Light"), names(page));
        filter.setText("");
        TestDevice.settle();
        assertEquals(4, names(page).size());
    }

    /** Without network the connection-error view shows; tapping it once the network is back reloads the list. */
    @Test
    public void noNetworkShowsErrorAndRetryReloads() {
        // The network is taken away before the page is built, so its first load fails.
        TestDevice.prepare(false);
        View page = page();
        View setting = page.findViewById(R.id.network_setting);
        assertNotNull(setting);
        // The error view is the parent of the network-setting view; tapping it starts a reload.
        View error = (View) setting.getParent();
        assertTrue(error.isShown());
        assertTrue(names(page).isEmpty());

        TestDevice.prepare(true);
        error.performClick();
        waitFor(() -> names(page).equals(BY_SCORE));
        assertFalse(error.isShown());

        // The page's view is made anew after a swipe to More and back; a failed load shows the error there.
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        main.findViewById(R.id.tab_btn_online).performClick();
        TestDevice.settle();
        View rebuilt = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        assertTrue(rebuilt != page);
        ExpandableListView categories = openCategories(rebuilt);
        // The network is removed only after the categories have loaded, so picking group 0 is the
        // load that fails on the rebuilt view.
        TestDevice.prepare(false);
        categories.performItemClick(null, 0, 0);
        waitFor(() -> rebuilt.findViewById(R.id.network_setting) != null && rebuilt.findViewById(R.id.network_setting).isShown());
    }

    /** While ads are on the stand-in's native ads sit among the fonts; once ads are removed none are asked for. */
    @Test
    public void nativeAdsAmongFonts() {
        // With ads on, one ad row comes before the four fonts and two come after them.
        assertEquals(Arrays.asList("Ad", "Maple Hand", "Linen Sans Light", "Pebble Brush", "Harbor Slab", "Ad", "Ad"),
                rows(page()));

        // A credit is stored first, then removeAds is called; a new page then has only font rows.
        AppPrefs.putInt(app, "remove_ads_credits", 1);
        FontManager.removeAds(app);
        assertEquals(BY_SCORE, rows(page()));
    }

    /** Thumbnails and the preview image come from their urls, a part left before started anew when the server sends it all; a 404 download shows the failure toast and leaves no font; a served one lands whole in the local folder, opens as a local font, and then opens straight from the list. */
    @Test
    public void downloadFromLocalServer() throws Exception {
        // Builds a zip in memory with a font entry and an xml entry; its displayname later becomes
        // the local preview's title.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("assets/fonts/en.ttf"));
            out.write(new byte[4096]);
            out.putNextEntry(new ZipEntry("assets/xml/en.xml"));
            out.write("<font displayname=\"Served Display\"/>".getBytes("UTF-8"));
        }
        byte[] apk = zip.toByteArray();
        // The same image bytes are served for every path ending in .png.
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        // Port 0 lets the system pick a free port; getAddress().getPort() reads the actual one for
        // the urls.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's threads while the test reads this list, so the list
        // must be safe to use from both.
        List<String> asked = new CopyOnWriteArrayList<>();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            asked.add(path);
            // Any .png path gets the image, /Served.apk gets the zip, and every other path, such
            // as /Gone.apk or a .png's partner that is not an image, gets a 404 with length -1,
            // meaning no body.
            byte[] body = path.endsWith(".png") ? png : path.equals("/Served.apk") ? apk : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        try {
            // %1$s fills the name and paths, %2$d the size and %3$d the score. Gone's score of 2
            // above Served's 1 puts Gone in row 0, in score order.
            String font = "{\"name\": \"%1$s Font\", \"size\": %2$d, \"url\": \"/%1$s.apk\", \"apk_md5\": \"%1$s\","
                    + " \"preview_in_list\": \"/%1$s.png\", \"preview_in_page\": \"/%1$s_page.png\", \"uploader\": \"me\", \"score\": %3$d}";
            String conf = "{\"static_server\": \"http://127.0.0.1:" + server.getAddress().getPort() + "\", \"fonts\": ["
                    + String.format(font, "Gone", 100, 2) + ", " + String.format(font, "Served", apk.length, 1) + "]}";
            // Written before page() is called, so the new activity finds it as its cached list.
            Files.write(new File(app.getFilesDir(), "ofc_1.conf").toPath(), conf.getBytes("UTF-8"));
            // With ads removed the list has only the two font rows that the wait below counts.
            AppPrefs.putInt(app, "remove_ads_credits", 1);
            FontManager.removeAds(app);
            File local = new File(LocalFontCollector.getLocalPath(app));
            // Parts left by earlier tries; the server ignores their range and sends the whole file.
            File thumbnail = new File(Environment.getExternalStorageDirectory(), "fontmanager/fonts/cache/images/"
                    + AppUtils.urlToFileName("http://127.0.0.1:" + server.getAddress().getPort() + "/Served.png"));
            thumbnail.getParentFile().mkdirs();
            local.mkdirs();
            Files.write(new File(thumbnail.getPath() + ".tmp").toPath(), new byte[] {1, 2, 3});
            Files.write(new File(local, "Served.apk.tmp").toPath(), new byte[] {1, 2, 3});
            // Stores the full length as the expected size next to the three-byte part.
            AppUtils.writeObject(new File(local, "Served.apk.size").getPath(), (long) apk.length);
            View page = page();
            ViewGroup list = page.findViewById(R.id.recycler_view);
            waitFor(() -> list.getChildCount() == 2 && list.getChildAt(0).findViewById(R.id.entry_preview).isShown()
                    && list.getChildAt(1).findViewById(R.id.entry_preview).isShown());
            // The thumbnail equals the served image, so the stale three-byte part was not kept at
            // its front.
            assertArrayEquals(png, Files.readAllBytes(thumbnail.toPath()));

            OnlineFontPreviewActivity gone = openPreview(list.getChildAt(0));
            assertEquals("Gone Font", ((ActionBar) gone.findViewById(R.id.action_bar)).titleView.getText().toString());
            waitFor(() -> gone.findViewById(R.id.preview_image).isShown());
            // The preview page asks for the preview_in_page url of the font.
            assertTrue(asked.contains("/Gone_page.png"));
            gone.findViewById(R.id.btn_download).performClick();
            // The download button is enabled again once the failed download has ended.
            waitFor(() -> gone.findViewById(R.id.btn_download).isEnabled());
            assertEquals(app.getString(R.string.online_download_failed), ShadowToast.getTextOfLatestToast());
            String[] apks = local.list((d, n) -> n.endsWith(".apk"));
            // list returns null when the folder cannot be read, so both null and an empty array
            // mean no font was left behind.
            assertTrue(apks == null || apks.length == 0);

            OnlineFontPreviewActivity served = openPreview(list.getChildAt(1));
            served.findViewById(R.id.btn_download).performClick();
            // A successful download finishes the online preview and starts the local one.
            waitFor(served::isFinishing);
            File file = new File(local, "Served.apk");
            // The whole archive is on disk, so the earlier part was started anew and not added to.
            assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
            Intent open = shadowOf(served).getNextStartedActivity();
            assertEquals(LocalFontPreviewActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(file.getPath(), open.getStringExtra("extra_font_data"));
            LocalFontPreviewActivity preview = Robolectric.buildActivity(LocalFontPreviewActivity.class, open).setup().get();
            ActionBar bar = preview.findViewById(R.id.action_bar);
            waitFor(() -> "Served Display".equals(bar.titleView.getText().toString()));

            // The same row now opens the local preview straight away, since the font is already in
            // the local folder.
            list.getChildAt(1).performClick();
            open = shadowOf(main).getNextStartedActivity();
            assertEquals(LocalFontPreviewActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(file.getPath(), open.getStringExtra("extra_font_data"));
        } finally {
            // Stopped with no delay even when an assert fails, so the port is released.
            server.stop(0);
        }
    }

    /**
     * Clicks a row, checks that it started the online preview, and builds that activity from the
     * same intent.
     */
    private OnlineFontPreviewActivity openPreview(View row) {
        row.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OnlineFontPreviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OnlineFontPreviewActivity.class, intent).setup().get();
    }
}
