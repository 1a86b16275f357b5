package com.meldatra.manager.font.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.font.ins.ads.R;

/**
 * A spinner and a message, without buttons; the caller dismisses it when its work is done.
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Context context, int messageId) {
        super(context);
        // Back and outside taps cannot close it; only dismiss() does.
        this.setCancelable(false);
        View view = this.inflateLayout(R.layout.dialog_loading);
        ((TextView) view.findViewById(R.id.message)).setText(messageId);
        // Hidden, so there is nothing to tap while it shows.
        this.buttonContainer.setVisibility(View.GONE);
    }
}
