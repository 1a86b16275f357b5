/*
 * Adds ads on top of FontManager, using the context and container it inherits. On create it
 * requests an interstitial and records through a listener when one has been received; on start it
 * places a self-refreshing banner into the container and makes the container visible.
 * showInterstitial shows the interstitial only when the shared ad flag is on, the ad was received
 * and the current context is still the activity it was built for, then clears that flag. The
 * banner is released before the parent's own teardown, and resume, pause and stop add nothing.
 */
package com.meldatra.manager.font.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.meldatra.manager.font.AppConfig;
import com.meldatra.manager.font.BuildConfig;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

public class BannerAdView extends FontManager {
    private static final String TAG = BannerAdView.class.getSimpleName();
    private boolean interstitialReady = false;      // 请求到插屏广告
    private InterstitialAD interstitialAd;          // 插屏广告
    private BannerView bannerView;                  // Banner广告
    private Activity interstitialActivity;          // the activity the interstitial was built on

    @Override
    protected void onCreate() {
        super.onCreate();
        // A new interstitial is ready only once the ad service reports it received.
        interstitialReady = false;
        // Remembered so a later showInterstitial can tell whether context still refers to this
        // same activity.
        interstitialActivity = context;
        interstitialAd = new InterstitialAD(context, "YOUR_APP_ID", "YOUR_INTERSTITIAL_POS_ID");
        interstitialAd.setADListener(new AbstractInterstitialADListener() {

            @Override
            public void onADReceive() {
                // Until this callback fires, showInterstitial returns false.
                interstitialReady = true;
            }

            @Override
            public void onNoAD(AdError error) {
                // A failed request is only logged, and only in debug builds; interstitialReady
                // stays false, so no show is attempted.
                if (BuildConfig.DEBUG) {
                    Log.i(TAG, "InterstitialADNoAD，eCode=" + error.getErrorCode());
                }
            }
        });
        // The result arrives through the listener, which is why the listener is attached before
        // this request is made.
        interstitialAd.loadAD();
    }

    @Override
    protected void onResume() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // 创建Banner广告实例
        bannerView = new BannerView(context,
                ADSize.BANNER, "YOUR_APP_ID",
                "YOUR_BANNER_POS_ID");
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // Full container width and the banner's own height; the container is shown only once the
        // banner is attached.
        container.addView(bannerView, containerParams);
        container.setVisibility(View.VISIBLE);

        // 设置Banner广告刷新频率
        bannerView.setRefresh(30);
        bannerView.setADListener(new AbstractBannerADListener() {

            @Override
            public void onADReceiv() {
                if (BuildConfig.DEBUG) {
                    Log.i(TAG, "ONBannerReceive");
                }
            }

            @Override
            public void onNoAD(int errorCode) {
                if (BuildConfig.DEBUG) {
                    Log.i(TAG,"BannerADNoAD，eCode=" + errorCode);
                }
            }
        });
        // The banner callbacks only log in debug builds and change no state, so a missing banner
        // leaves an empty visible container.
        bannerView.loadAD();
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    public boolean showInterstitial() {
        // Ads allowed, an interstitial received, and the activity it was built on is the one
        // served now and still running.
        if (AppConfig.adEnabled && interstitialAd != null
                && interstitialReady && interstitialActivity == context
                && !context.isFinishing() && !context.isDestroyed()) {
            interstitialAd.show();
            // Clearing the shared flag makes every later showInterstitial call return false, from
            // this instance or any other, until something sets the flag to true again.
            AppConfig.adEnabled = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onStart never ran.
        if (bannerView != null) {
            bannerView.destroy();
        }
        // The banner is released before the parent's teardown runs.
        super.onDestroy();
    }
}
