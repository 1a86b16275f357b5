/*
 * Fills a BaseDialog with one TextView: the app name and, on the next line, about_version filled
 * with the package's versionName. Only the left button shows, relabelled as close, and it keeps
 * BaseDialog's dismiss listener.
 */
package com.meldatra.manager.font.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.font.ins.ads.R;

/**
 * The app's name and version, with one button to close.
 */
public class AboutDialog extends BaseDialog {

    private AboutDialog(Context context) {
        super(context);
        this.setTitle(R.string.about_title);
        // If the package lookup fails, this stays empty and the version line is formatted with an
        // empty string.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView textView = new TextView(context);
        textView.setTextColor(context.getResources().getColor(R.color.dark));
        textView.setTextSize(16);
        textView.setText(context.getString(R.string.app_name) + "\n" + context.getString(R.string.about_version, version));
        this.addContent(textView);
        this.leftButton.setText(R.string.dialog_close);
        this.rightButton.setVisibility(View.GONE);
    }

    public static void display(Activity activity) {
        // Skipped for a finishing activity, since showing a dialog on a window being torn down can
        // fail.
        if (!activity.isFinishing()) {
            new AboutDialog(activity).show();
        }
    }
}
