/*
 * A dialog listing single-choice rows under a title, where the right button is hidden and the left
 * button reads Cancel and closes the dialog.
 */
package com.meldatra.manager.font.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import com.font.ins.ads.R;

public class CheckListDialog extends BaseDialog {
    private static final String TAG = CheckListDialog.class.getSimpleName();

    public CheckListDialog(Context context, int titleId) {
        super(context);
        this.titleText.setText(titleId);
        this.getRightButton().setVisibility(View.GONE);
        this.getLeftButton().setText(R.string.common_cancel);
        this.getLeftButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CheckListDialog.this.dismiss();
            }
        });
    }

    public CheckedTextView addChoiceById(int textId, View.OnClickListener onClickListener, boolean checked) {
        String text = this.context.getString(textId);
        return this.addChoice(text, onClickListener, checked);
    }

    /**
     * Each row is inflated and appended to the content. The listener goes on the whole row, and
     * the tick is set only here, so callers keep the returned view to change it later.
     */
    public CheckedTextView addChoice(String text, View.OnClickListener onClickListener, boolean checked) {
        View view = this.getLayoutInflater().inflate(R.layout.list_item_single_choice, null);
        view.setOnClickListener(onClickListener);
        CheckedTextView checkedTextView = view.findViewById(R.id.checked_text_view);
        checkedTextView.setText(text);
        checkedTextView.setChecked(checked);
        this.addContent(view);
        return checkedTextView;
    }
}
