// Stand-in for the ad service SDK (interstitial ad); the real SDK is not part of this build.
// loadAD reports the ad as received; show() opens a plain dialog labelled "Ad", once per object.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class InterstitialAD {
    private final Activity activity;
    private AbstractInterstitialADListener listener;
    private boolean shown = false;

    public InterstitialAD(Activity activity, String appId, String posId) {
        this.activity = activity;
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onADReceive();
                }
            }
        });
    }

    public void show() {
        if (shown) {
            return;
        }
        shown = true;
        TextView label = new TextView(activity);
        label.setText("Ad");
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(label);
        dialog.show();
    }
}
