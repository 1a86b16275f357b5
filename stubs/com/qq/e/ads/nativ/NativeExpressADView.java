// Stand-in for the ad service SDK (native express ad view); the real SDK is not part of this build.
// A plain view labelled "Ad"; render() reports success to the listener.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressADView extends FrameLayout {
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        TextView label = new TextView(context);
        label.setText("Ad");
        addView(label);
    }

    public void render() {
        if (listener != null) {
            listener.onRenderSuccess(this);
        }
    }
}
