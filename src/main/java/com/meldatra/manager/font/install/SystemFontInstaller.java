/*
 * Installs one local font into the system font folder once the language dialog is confirmed. A
 * background task checks for root, backs up the current fonts through BackupFontCollector,
 * remounts /system/fonts/ writable and copies the chosen files over the system ones with mode 644.
 * Success offers an immediate reboot. Without root, a dialog offers to open a root tool or a help
 * page.
 */
package com.meldatra.manager.font.install;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.font.ins.ads.R;
import com.meldatra.manager.font.collector.BackupFontCollector;
import com.meldatra.manager.font.config.RemoteConfig;
import com.meldatra.manager.font.model.LocalFontEntry;
import com.meldatra.manager.font.root.AppConfig;
import com.meldatra.manager.font.ui.activity.RootHelpActivity;
import com.meldatra.manager.font.ui.dialog.ConfirmDialog;
import com.meldatra.manager.font.ui.dialog.LoadingDialog;
import com.meldatra.manager.font.ui.dialog.RootDownloadDialog;
import com.meldatra.manager.font.util.AppUtils;

import java.io.File;

/**
 * Replaces the system fonts through root, after backing up the current ones, and then offers a
 * reboot.
 */
public class SystemFontInstaller extends LanguageChoiceHandler {
    /**
     * Tried in this order when the package from remote config is not installed.
     */
    private static final String[] ROOT_PACKAGES = {"com.kingroot.RushRoot", "com.kingroot.kinguser",
            "com.zhiqupk.root", "com.qihoo.permroot", "com.baidu.easyroot"};

    public SystemFontInstaller(Activity activity, LocalFontEntry fontEntry) {
        super(activity, fontEntry);
    }

    @Override
    protected void installChosen() {
        new InstallTask().execute();
    }

    /** 安装异步操作 */
    private class InstallTask extends AsyncTask<Integer, Integer, Integer> {
        private LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new LoadingDialog(activity, R.string.font_local_message_installing_font);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // 10 is the no-root result that onPostExecute turns into the root dialog; nothing is
            // backed up or changed before this check passes.
            if (!AppConfig.hasRoot()) {
                return 10;
            }
            // The backup and remount run even when neither chosen file exists.
            BackupFontCollector.backupFonts(appContext);
            AppConfig.remount("/system/fonts/", "RW");

            // 替换中文
            String zhPath = fontEntry.chineseFontPath();
            if (chineseEnabled && new File(zhPath).exists()) {
                replaceFile(zhPath, "/system/fonts/DroidSansFallback.ttf");
                if (AppUtils.isManufacturer("vivo")) { // vivo的机型拷贝到两个文件
                    replaceFile(zhPath, "/system/fonts/NanumGothic.ttf");
                }
            }

            // 替换英文
            String enPath = fontEntry.englishFontPath();
            if (englishEnabled && new File(enPath).exists()) {
                replaceFile(enPath, "/system/fonts/DroidSans.ttf");
            }
            // Returns 0 once the steps have run, whether or not either file was replaced.
            return 0;
        }

        /**
         * Copies through the root helper, then sets mode 644 so the system can read the font,
         * giving chmod 2000 ms. The last copy argument is the source size divided by 100; a
         * 5,000,000-byte font passes 50000.
         */
        private void replaceFile(String source, String target) {
            AppConfig.copyFile(source, target, false, false, new File(source).length() / 100);
            AppConfig.runCommand("chmod 644 '" + target + "'", 2000L);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // doInBackground can only return 0 or 10.
            if (result == 0) {
                showSuccessDialog();
            } else if (result == 10) {
                showNoRootDialog();
            }
        }
    }

    /**
     * The left button reboots at once, with a 1000 ms command wait; the right button gets no
     * listener here.
     */
    private void showSuccessDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(activity, R.string.font_dialog_message_install_success);
        dialog.setTitle(R.string.common_hint);
        dialog.getLeftButton().setText(R.string.font_button_reboot_now);
        dialog.getRightButton().setText(R.string.font_button_reboot_later);
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppConfig.runCommand("reboot", 1000L);
            }
        });
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The left button opens a root tool; the right one opens RootHelpActivity with a slide-in
     * animation.
     */
    private void showNoRootDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(activity, R.string.root_dialog_message_no_root_access);
        dialog.setTitle(R.string.common_warning);
        dialog.leftButton.setText(R.string.root_now_title);
        dialog.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                launchRootApp();
            }
        });
        dialog.rightButton.setText(R.string.root_help_title);
        dialog.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.startActivity(new Intent(activity, RootHelpActivity.class));
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /** 打开已安装的root工具，没有则下载 */
    private void launchRootApp() {
        // The remote-config package, with a built-in default, is tried first, then ROOT_PACKAGES
        // in order; when none is installed a download dialog opens.
        String packageName = RemoteConfig.getString(activity, "root_now_package", "com.zhiqupk.root");
        if (AppUtils.isAppInstalled(appContext, packageName)) {
            AppUtils.launchApp(appContext, packageName);
            return;
        }
        for (String eachPackage : ROOT_PACKAGES) {
            if (AppUtils.isAppInstalled(appContext, eachPackage)) {
                AppUtils.launchApp(appContext, eachPackage);
                return;
            }
        }
        new RootDownloadDialog(activity).show();
    }
}
