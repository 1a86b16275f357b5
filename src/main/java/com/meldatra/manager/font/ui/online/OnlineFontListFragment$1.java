package com.meldatra.manager.font.ui.online;

import android.view.View;

import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Native ad callback. Only onADLoaded acts, and it hands the loaded ad views to the font list
 * adapter.
 */
class OnlineFontListFragment$1
        implements NativeExpressAD.NativeExpressADListener {

    OnlineFontListFragment$1(OnlineFontListFragment fragment) {
        this$0 = fragment;
    }

    public void onADLoaded(List<NativeExpressADView> adList) {
        // Keeps the list of ad views, then copies them into a View list for the adapter. The
        // adapter is fully redrawn afterwards.
        this$0.adViews = adList;
        ArrayList<View> views = new ArrayList<View>();
        views.addAll(adList);
        this$0.adapter.setAdViews(views);
        this$0.adapter.notifyDataSetChanged();
    }

    public void onADClicked(NativeExpressADView adView) {
    }

    public void onADCloseOverlay(NativeExpressADView adView) {
    }

    public void onADClosed(NativeExpressADView adView) {
    }

    public void onADExposure(NativeExpressADView adView) {
    }

    public void onADLeftApplication(NativeExpressADView adView) {
    }

    public void onADOpenOverlay(NativeExpressADView adView) {
    }

    public void onNoAD(AdError error) {
    }

    public void onRenderFail(NativeExpressADView adView) {
    }

    public void onRenderSuccess(NativeExpressADView adView) {
    }

    final OnlineFontListFragment this$0;
}
