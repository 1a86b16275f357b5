package com.meldatra.manager.font.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.font.ins.ads.R;
import com.meldatra.manager.font.AppConfig;
import com.meldatra.manager.font.config.RemoteConfig;
import com.meldatra.manager.font.prefs.AppPrefs;

/**
 * The app's ad manager. It serves the ad container of the screen it is attached to; BannerAdView
 * fills it. getInstance() hands out one shared instance.
 */
public class FontManager {
    private static final String KEY_ADS_REMOVED = "ads_removed";
    private static final String KEY_REMOVE_ADS_CREDITS = "remove_ads_credits";

    /**
     * Created on the first getInstance call; destroy clears it, so the call after that builds a
     * new one.
     */
    private static FontManager instance;

    protected Activity context;
    protected FrameLayout container;
    private int position;
    private int step;

    public static FontManager getInstance() {
        if (instance == null) {
            // The shared instance is always a BannerAdView; the lifecycle hooks in this class do
            // nothing.
            instance = new BannerAdView();
        }
        return instance;
    }

    /**
     * Readies the shared manager for the main activity, so the interstitial loads.
     */
    public static void init(Activity activity) {
        FontManager manager = getInstance();
        manager.context = activity;
        if (isAdsEnabled(activity)) {
            manager.onCreate();
        }
    }

    public static void destroy(Activity activity) {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    public void attach(Activity activity) {
        context = activity;
        // findViewById gives null on a screen without ad_container, and start then does nothing.
        container = (FrameLayout) activity.findViewById(R.id.ad_container);
        start();
    }

    public void attach(Fragment fragment, View root) {
        context = fragment.getActivity();
        container = (FrameLayout) root.findViewById(R.id.ad_container);
        start();
    }

    private void start() {
        if (context != null && isAdsEnabled(context) && container != null) {
            onCreate();
            onStart();
        }
    }

    public void release() {
        onStop();
        onDestroy();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void notifyStep(int step) {
        this.step = step;
    }

    /**
     * Shows the interstitial once start-up reached step 4; says whether it did.
     */
    public boolean handleBackPressed() {
        // Below step 4, or before any notifyStep call (step 0), back presses are never consumed
        // here.
        if (step >= 4) {
            return showInterstitial();
        }
        return false;
    }

    public boolean showInterstitial() {
        // This class never shows one, so handleBackPressed returns false here.
        return false;
    }

    protected void onCreate() {
    }

    protected void onStart() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    protected void onDestroy() {
    }

    public static boolean isRemoveAdsSupported(Context ctx) {
        return true;
    }

    /**
     * False only once ads were removed (stored under "ads_removed").
     */
    public static boolean isAdsEnabled(Context ctx) {
        // A missing key reads as 0, so ads start on; any stored value but 1 keeps them on.
        return AppPrefs.getInt(ctx, KEY_ADS_REMOVED, 0) != 1;
    }

    public static boolean needsRemoveAdsPurchase(Context ctx) {
        return isAdsEnabled(ctx);
    }

    /**
     * Only a completed purchase raises the stored count; nothing in the app does.
     */
    public static int getRemoveAdsCredits(Context ctx) {
        return AppPrefs.getInt(ctx, KEY_REMOVE_ADS_CREDITS, 0);
    }

    /**
     * Opens the pro edition's store page, as the menu's get_pro_edition does. It grants nothing.
     */
    public static void purchaseRemoveAds(Activity activity) {
        try {
            String pak = RemoteConfig.getString(activity, "get_pro_edition_package");
            // getString returns null for every key, so this fallback package is always opened.
            if (TextUtils.isEmpty(pak)) {
                pak = "com.example.manager.font.pro";
            }
            // If no app handles market: links, startActivity throws and the catch drops it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pak)));
        } catch (Exception e) {
        }
    }

    /**
     * Turns ads off while they are on, given a stored credit (a bought removal, kept), or turns
     * them back on.
     */
    public static void removeAds(Context ctx) {
        if (isAdsEnabled(ctx)) {
            // Without a credit, enabled ads stay on and nothing is stored.
            if (getRemoveAdsCredits(ctx) > 0) {
                AppPrefs.putInt(ctx, KEY_ADS_REMOVED, 1);
                // The static flag is kept in step with the stored value.
                AppConfig.adEnabled = false;
            }
        } else {
            AppPrefs.putInt(ctx, KEY_ADS_REMOVED, 0);
            AppConfig.adEnabled = true;
        }
    }

    public static boolean isRecommendAppEnabled(Activity activity) {
        return isAdsEnabled(activity);
    }

    public static boolean isRecommendGameEnabled(Activity activity) {
        return isAdsEnabled(activity);
    }

    public static void showRecommendApps(Activity activity) {
        openMarketSearch(activity, "apps");
    }

    public static void showRecommendGames(Activity activity) {
        openMarketSearch(activity, "games");
    }

    private static void openMarketSearch(Activity activity, String query) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + query)));
        } catch (Exception e) {
        }
    }
}
