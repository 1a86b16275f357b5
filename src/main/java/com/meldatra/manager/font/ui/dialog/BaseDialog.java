/*
 * Base for the app's dialogs. The constructor inflates dialog_base with the BaseDialog theme,
 * keeps the title, the content area, the button row and both buttons, and makes both buttons
 * dismiss. Subclasses then fill the content through addContent or inflateLayout, relabel or hide
 * buttons, or hide buttonContainer.
 */
package com.meldatra.manager.font.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.font.ins.ads.R;

/**
 * A dialog in the BaseDialog style: a title, a content area and two buttons. Both buttons
 * dismiss the dialog until a caller sets its own listener.
 */
public class BaseDialog extends Dialog {
    /**
     * Kept so that subclasses can build views and read resources after construction.
     */
    protected Context context;
    public TextView titleText;
    public Button leftButton;
    public Button rightButton;
    public View buttonContainer;
    private LinearLayout contentLayout;

    public BaseDialog(Context context) {
        super(context, R.style.BaseDialog);
        this.context = context;
        this.setContentView(R.layout.dialog_base);
        this.titleText = (TextView) this.findViewById(R.id.dialog_title);
        this.contentLayout = (LinearLayout) this.findViewById(R.id.dialog_content);
        this.buttonContainer = this.findViewById(R.id.dialog_button_container);
        this.leftButton = (Button) this.findViewById(R.id.btn_left);
        this.rightButton = (Button) this.findViewById(R.id.btn_right);
        View.OnClickListener dismissListener = new View.OnClickListener() {
            public void onClick(View view) {
                BaseDialog.this.dismiss();
            }
        };
        // A caller that sets its own listener replaces this one, so that button no longer
        // dismisses unless the new listener does.
        this.leftButton.setOnClickListener(dismissListener);
        this.rightButton.setOnClickListener(dismissListener);
    }

    public Button getLeftButton() {
        return this.leftButton;
    }

    public Button getRightButton() {
        return this.rightButton;
    }

    @Override
    public void setTitle(int titleId) {
        this.titleText.setText(titleId);
    }

    public void addContent(View view) {
        this.contentLayout.addView(view);
    }

    /**
     * With attachToRoot true, inflate returns the content area itself, not the new layout's root.
     * findViewById on the result still finds the new views.
     */
    public View inflateLayout(int layoutRes) {
        return this.getLayoutInflater().inflate(layoutRes, this.contentLayout, true);
    }
}
