/*
 * Progress view inside a BaseDialog. The constructor inflates dialog_progress_bar into the content
 * area, keeps its message, bar and percent views plus the public size text and detail view, and
 * hides the button row. Callers push updates through setProgress and setMessage.
 */
package com.meldatra.manager.font.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.font.ins.ads.R;

/**
 * The dialog_progress_bar content without buttons; the caller dismisses it when its work is done.
 */
public class ProgressDialog extends BaseDialog {
    private TextView messageView;
    private ProgressBar progressBar;
    private TextView percentText;
    public TextView sizeText;
    public View detailView;

    public ProgressDialog(Context context) {
        super(context);
        View view = this.inflateLayout(R.layout.dialog_progress_bar);
        this.messageView = (TextView) view.findViewById(R.id.message);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        this.percentText = (TextView) view.findViewById(R.id.progressbar_progress_percent);
        this.sizeText = (TextView) view.findViewById(R.id.progressbar_progress_size);
        this.detailView = view.findViewById(R.id.progressbar_detail);
        this.buttonContainer.setVisibility(View.GONE);
    }

    public void setProgress(int value, int max) {
        // Scales value to 0..100 and caps it at 100; a max of 0 or less shows 0. Example: 300 of
        // 1200 gives 25, and 1500 of 1200 gives 100.
        int percent = max > 0 ? Math.min(value * 100 / max, 100) : 0;
        this.progressBar.setProgress(percent);
        this.percentText.setText(percent + "%");
    }

    public void setMessage(String message) {
        this.messageView.setText(message);
    }
}
