/*
 * Shows one message, given as a string resource or as text, in dark 16sp type. It sets no title
 * and no button labels, so callers supply those along with the buttons' actions.
 */
package com.meldatra.manager.font.ui.dialog;

import android.content.Context;
import android.widget.TextView;

import com.font.ins.ads.R;

public class ConfirmDialog extends BaseDialog {

    public ConfirmDialog(Context context, int messageId) {
        this(context, context.getText(messageId));
    }

    public ConfirmDialog(Context context, CharSequence message) {
        super(context);
        TextView messageView = new TextView(context);
        messageView.setTextColor(context.getResources().getColor(R.color.dark));
        messageView.setTextSize(16);
        messageView.setText(message);
        this.addContent(messageView);
    }
}
