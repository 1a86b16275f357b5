/*
 * Shows a backed-up font as sample text and lets the user either delete the backup or write it
 * back over the system fonts using root. The backup entry is built from a string extra when the
 * activity starts, and its typeface is used for every preview line. The right button opens a
 * language picker whose ticks set two flags. Confirming the picker starts InstallFontTask, which
 * shows a loading dialog and copies the chosen files into the system folders in the background. It
 * then offers a reboot on success, or help and a root tool when root is missing. While that task
 * is set, clicks on both buttons are ignored, so only one install runs at a time.
 */
package com.meldatra.manager.font.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.config.RemoteConfig;
import com.meldatra.manager.font.ad.FontManager;
import com.meldatra.manager.font.model.BackupFontEntry;
import com.meldatra.manager.font.root.AppConfig;
import com.meldatra.manager.font.ui.dialog.CheckBoxListDialog;
import com.meldatra.manager.font.ui.dialog.ConfirmDialog;
import com.meldatra.manager.font.ui.dialog.LoadingDialog;
import com.meldatra.manager.font.ui.dialog.RootDownloadDialog;
import com.meldatra.manager.font.ui.widget.ActionBar;
import com.meldatra.manager.font.util.AppUtils;
import com.meldatra.manager.font.util.PageTracker;

import java.io.File;

public class BackupFontPreviewActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = BackupFontPreviewActivity.class.getSimpleName();

    private Context context;
    private LinearLayout previewContainer;

    private BackupFontEntry fontInfo;

    /**
     * These flags choose which font sets the install replaces. The picker writes them as boxes are
     * ticked, and they keep their values between pickers opened in the same activity.
     */
    private boolean includeEnglish = true;
    private boolean includeChinese = true;

    /**
     * Attached in onCreate and released in onDestroy, so the manager's use spans the activity's
     * lifetime.
     */
    private FontManager fontManager = FontManager.getInstance();
    /**
     * Non-null only while an install runs. It is set when the picker is confirmed and cleared in
     * showResult, and onClick returns early while it is set.
     */
    private InstallFontTask installTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // Paired with onPageEnd in onDestroy.
        PageTracker.getInstance(context).onPageStart(TAG);

        setContentView(R.layout.activity_backup_font_preview);

        Intent intent = getIntent();
        // Finishing here returns before fontInfo is set, so initViews never runs on a missing
        // entry.
        if (intent == null) {
            finish();
            return;
        }

        // The entry is parsed from the string extra, and refresh is called before initViews reads
        // its name and typeface.
        fontInfo = new BackupFontEntry(intent.getStringExtra("extra_font_data"));
        fontInfo.refresh();

        initViews();

        fontManager.attach(this);
    }

    private void initViews() {
        ActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        actionBar.titleView.setText(fontInfo.name);
        previewContainer = findViewById(R.id.font_preview_container);
        // Clears the container first so rebuilding the preview does not stack duplicate lines.
        previewContainer.removeAllViews();
        Typeface typeface = fontInfo.createTypeface();
        // Sizes are in scaled pixels and margins in raw pixels (see addPreviewText). The app name
        // line is the largest, at 36.
        addPreviewLine(R.string.font_local_preview_font_line_name, 18, 0, typeface);
        addPreviewText(getString(R.string.app_name), 36, 30, typeface);
        addPreviewLine(R.string.font_local_preview_font_line_description, 18, 10, typeface);
        addPreviewLine(R.string.font_local_preview_font_line_number, 24, 30, typeface);
        addPreviewLine(R.string.font_local_preview_font_line_abc_lower, 18, 20, typeface);
        addPreviewLine(R.string.font_local_preview_font_line_abc_upper, 18, 20, typeface);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
    }

    private void addPreviewLine(int strId, int textSize, int marginTop, Typeface typeface) {
        String text = getString(strId);
        addPreviewText(text, textSize, marginTop, typeface);
    }

    /**
     * Appends one wrap-content TextView to the container in call order. The single-argument
     * setTextSize takes scaled pixels, while marginTop goes into the layout params unconverted as
     * raw pixels.
     */
    private void addPreviewText(String text, int textSize, int marginTop, Typeface typeface) {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = marginTop;
        textView.setLayoutParams(layoutParams);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTypeface(typeface);
        textView.setTextColor(context.getResources().getColor(R.color.dark));
        previewContainer.addView(textView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate attached.
        fontManager.release();
        super.onDestroy();
        PageTracker.getInstance(context).onPageEnd(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide-out animation as the action bar's home button, so both exits look
        // alike.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onClick(View v) {
        // An install is still running, so both buttons stay inert until showResult clears the
        // task.
        if (installTask != null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_left:
                // The confirm text has the font name coloured green.
                final ConfirmDialog deleteDialog = new ConfirmDialog(this, AppUtils.getColoredText(context, R.string.common_delete_confirm, R.color.green, new String[]{fontInfo.name}));
                deleteDialog.leftButton.setText(R.string.common_yes);
                deleteDialog.leftButton.setBackgroundResource(R.drawable.selector_btn_warning);
                deleteDialog.rightButton.setText(R.string.common_no);
                deleteDialog.rightButton.setBackgroundResource(R.drawable.selector_btn_grey);
                deleteDialog.rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });
                deleteDialog.leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                        // The backup is deleted before the preview closes, since nothing would
                        // remain to show.
                        fontInfo.delete(context);
                        finish();
                    }
                });
                // Not cancelable, so touches outside do not close it. The key listener below still
                // lets Back dismiss it, and returning true consumes the key.
                deleteDialog.setCancelable(false);
                deleteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // Showing a dialog on a finishing activity's window can throw, so the dialog is
                // skipped in that case.
                if (!isFinishing()) {
                    deleteDialog.show();
                }
                break;

            case R.id.btn_right:
                final CheckBoxListDialog dialog = new CheckBoxListDialog(this, R.string.font_dialog_select_language_title);
                // Ticks write straight into the flags, so a change stays even if the picker is
                // closed without installing.
                dialog.addItem(R.string.font_language_english, includeEnglish, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        includeEnglish = isChecked;
                    }
                });
                dialog.addItem(R.string.font_language_chinese, includeChinese, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        includeChinese = isChecked;
                    }
                });
                dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With both languages unticked, a toast is shown and the picker stays
                        // open.
                        if (!includeChinese && !includeEnglish) {
                            AppUtils.showToast(context, R.string.common_at_least_one);
                            return;
                        }
                        // The task is assigned before it runs, so any click that arrives after
                        // this point is ignored by the guard in onClick.
                        installTask = new InstallFontTask();
                        installTask.execute();
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    dialog.show();
                }
                break;
        }
    }

    /**
     * Runs installFonts on a worker thread and hands its code to showResult on the UI thread: 0
     * means done, 10 means no root.
     */
    private class InstallFontTask extends AsyncTask<Integer, Integer, Integer> {
        private LoadingDialog progressDialog;

        @Override
        protected Integer doInBackground(Integer... params) {
            return installFonts(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        /**
         * Replaces target with source only when the source path is non-null and the file exists.
         * Otherwise nothing is touched. Callers ignore the returned value.
         */
        private boolean installFile(String source, String target) {
            if (source != null && new File(source).exists()) {
                if (new File(target).exists()) {
                    try {
                        // Resolving the canonical path follows symbolic links, so the delete, copy
                        // and chmod act on the real file. If resolution fails, the given path is
                        // used.
                        target = new File(target).getCanonicalPath();
                    } catch (Exception e) {
                        // keep the given path
                    }
                }
                // The old file is removed before the copy. The last argument of each call is that
                // file's length divided by 100.
                AppConfig.deleteFile(target, false, new File(target).length() / 100);
                AppConfig.copyFile(source, target, false, false, new File(source).length() / 100);
                // Mode 644 leaves the file writable by its owner and readable by everyone. The
                // quotes keep a path with spaces as one argument.
                AppConfig.runCommand("chmod 644 '" + target + "'", 2000L);
                return false;
            }
            return false;
        }

        protected Integer installFonts(Integer... params) {
            // Without root, nothing is written and 10 is returned.
            if (AppConfig.hasRoot()) {
                // The system font folder must be remounted read-write before any copy into it can
                // succeed.
                AppConfig.remount("/system/fonts/", "RW");

                // 替换中文
                if (includeChinese) {
                    // One manufacturer's devices get the Chinese font written to two system font
                    // files.
                    if (AppUtils.isManufacturer("vivo")) { // vivo的机型拷贝到两个文件
                        installFile(fontInfo.zhPath, "/system/fonts/DroidSansFallback.ttf");
                        installFile(fontInfo.zhPath, "/system/fonts/NanumGothic.ttf");
                    } else if (AppConfig.fileExists("/system/etc/fallback_fonts.xml") && fontInfo.etcPath != null && new File(fontInfo.etcPath).exists()) {
                        installFile(fontInfo.zhPath, "/system/fonts/whatsfont.ttf");
                        installFile(fontInfo.etcPath, "/system/etc/fallback_fonts.xml");
                    } else {
                        installFile(fontInfo.zhPath, "/system/fonts/DroidSansFallback.ttf");
                    }
                }

                // 替换英文
                if (includeEnglish) {
                    installFile(fontInfo.enPath, "/system/fonts/DroidSans.ttf");
                    // The condensed font sits next to the English one: for example,
                    // ".../backup/en.ttf" becomes ".../backup/rcr.ttf". If that file is missing,
                    // installFile skips it.
                    installFile(fontInfo.enPath.replace("en.ttf", "rcr.ttf"), "/system/fonts/RobotoCondensed-Regular.ttf");
                }

                // 0 is returned even when some copies were skipped for missing sources.
                return 0;
            } else {
                return 10;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before the background work starts, and dismissed in
            // showResult.
            progressDialog = new LoadingDialog(BackupFontPreviewActivity.this, R.string.font_local_message_installing_font);
            progressDialog.show();
        }

        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Closes the loading dialog, then branches on the code. Any value other than 0 or 10 just
         * closes it. Clearing installTask last re-enables the buttons.
         */
        protected void showResult(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            switch (result) {
                case 0:
                    showInstallSuccess();
                    break;

                case 10:
                    showNoRootDialog();
                    break;

                default:
                    break;
            }
            installTask = null;
        }

        private void showInstallSuccess() {
            final ConfirmDialog dialog = new ConfirmDialog(BackupFontPreviewActivity.this, R.string.font_dialog_message_install_success);
            dialog.setTitle(R.string.common_hint);
            dialog.getLeftButton().setText(R.string.font_button_reboot_now);
            dialog.getRightButton().setText(R.string.font_button_reboot_later);
            dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebooting makes the system load the replaced font files.
                    AppConfig.runCommand("reboot", 1000L);
                    dialog.dismiss();
                }
            });
            if (!isFinishing()) {
                dialog.show();
            }
        }

        /**
         * Explains that root is missing and offers a way to get it.
         */
        private void showNoRootDialog() {
            final ConfirmDialog dialog = new ConfirmDialog(BackupFontPreviewActivity.this, R.string.root_dialog_message_no_root_access);
            dialog.setTitle(R.string.common_warning);
            dialog.rightButton.setText(R.string.common_i_know);
            dialog.leftButton.setText(R.string.root_help_title);
            dialog.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(BackupFontPreviewActivity.this, RootHelpActivity.class));
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    dialog.dismiss();
                }
            });

            // This label and handler are what the left button ends with: it tries to open a root
            // tool, and offers a download only if none is installed.
            dialog.leftButton.setText(R.string.root_now_title);
            dialog.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // The package named in remote config is tried first and launched if installed.
                    String packageName = RemoteConfig.getString(BackupFontPreviewActivity.this, "root_now_package", "com.zhiqupk.root");
                    if (AppUtils.isAppInstalled(context, packageName)) {
                        AppUtils.launchApp(context, packageName);
                        return;
                    }

                    // Next, the fixed list is tried in order and the first installed package is
                    // launched. Empty entries, such as one left by a trailing separator, are
                    // skipped.
                    String packages = "com.kingroot.RushRoot;com.kingroot.kinguser;com.zhiqupk.root;com.qihoo.permroot;com.baidu.easyroot";
                    String[] packageArray = packages.split(";");
                    for (String eachPackage : packageArray) {
                        if (!TextUtils.isEmpty(eachPackage) && AppUtils.isAppInstalled(context, eachPackage)) {
                            AppUtils.launchApp(context, eachPackage);
                            return;
                        }
                    }

                    // No known root tool is installed, so the installer download is offered.
                    new RootDownloadDialog(BackupFontPreviewActivity.this).show();
                }
            });

            if (!isFinishing()) {
                dialog.show();
            }
        }
    }
}
