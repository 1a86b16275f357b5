/*
 * A titled dialog with OK and cancel labels. Each addItem appends a dark-text CheckBox in call
 * order, with its initial state and listener. The listener fires on every toggle, before any
 * button is pressed, so callers collect choices as they change.
 */
package com.meldatra.manager.font.ui.dialog;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.font.ins.ads.R;

/**
 * A list of check boxes. Callers give the left button its listener; the right one cancels.
 */
public class CheckBoxListDialog extends BaseDialog {

    public CheckBoxListDialog(Context context, int titleId) {
        super(context);
        this.setTitle(titleId);
        this.leftButton.setText(R.string.dialog_ok);
        this.rightButton.setText(R.string.common_cancel);
    }

    public void addItem(int textId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkBox = new CheckBox(this.context);
        checkBox.setText(textId);
        checkBox.setTextColor(this.context.getResources().getColor(R.color.dark));
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(listener);
        this.addContent(checkBox);
    }
}
