/*
 * Base for installers of one local font: start shows a dialog with English and Chinese boxes, the
 * ticks are kept in two fields, and the confirm button calls the subclass's installChosen, which
 * reads the same fields to choose the font files.
 */
package com.meldatra.manager.font.install;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.font.ins.ads.R;
import com.meldatra.manager.font.model.LocalFontEntry;
import com.meldatra.manager.font.ui.dialog.CheckBoxListDialog;
import com.meldatra.manager.font.util.AppUtils;

import java.io.File;

/**
 * An InstallHandler for one local font that first asks which languages to install, then runs
 * installChosen.
 */
public abstract class LanguageChoiceHandler extends InstallHandler {
    protected final Activity activity;
    protected final Context appContext;
    protected final LocalFontEntry fontEntry;
    /**
     * English starts ticked; both flags follow the boxes and are read by installChosen.
     */
    protected boolean englishEnabled = true;
    protected boolean chineseEnabled = false;

    protected LanguageChoiceHandler(Activity activity, LocalFontEntry fontEntry) {
        this.activity = activity;
        // Used by the installers for strings and toasts, including after the task has finished and
        // the activity may be gone.
        this.appContext = this.activity.getApplicationContext();
        this.fontEntry = fontEntry;
        // Chinese is preselected only when an extracted Chinese font exists.
        if (new File(this.fontEntry.chineseFontPath()).exists()) {
            chineseEnabled = true;
        }
    }

    @Override
    public void start() {
        // super.start runs first, then the dialog; nothing is installed until the dialog is
        // confirmed.
        super.start();
        showLanguageDialog();
    }

    /** Runs once at least one language is chosen. */
    protected abstract void installChosen();

    /** 弹出语言选择对话框 */
    private void showLanguageDialog() {
        final CheckBoxListDialog dialog = new CheckBoxListDialog(activity,
                R.string.font_dialog_select_language_title);
        dialog.addItem(R.string.font_language_english, englishEnabled, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                englishEnabled = isChecked;
            }
        });
        dialog.addItem(R.string.font_language_chinese, chineseEnabled, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                chineseEnabled = isChecked;
            }
        });
        // When no language is ticked, pressing this button shows a toast and the dialog stays open
        // for another choice.
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 必须保证至少选中了一种语言
                if (!chineseEnabled && !englishEnabled) {
                    AppUtils.showToast(appContext, R.string.common_at_least_one);
                    return;
                }
                installChosen();
                dialog.dismiss();
            }
        });

        // On a finishing activity no dialog appears, so installChosen never runs.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
