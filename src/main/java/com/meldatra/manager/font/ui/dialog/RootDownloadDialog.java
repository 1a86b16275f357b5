/*
 * Asks to fetch a root tool installer. Once confirmed, it downloads the installer with
 * FontDownloader while showing progress, then opens the package installer for it. The file is
 * named by a digest of the download URL inside the local font folder, so a file already present is
 * installed at once without downloading. Every downloader callback posts its view changes through
 * the Handler. Cancelling only sets a flag that the downloader reads through shouldCancel, and the
 * dialog closes when onFinished arrives.
 */
package com.meldatra.manager.font.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.config.RemoteConfig;
import com.meldatra.manager.font.task.FontDownloader;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.service.DownloadEntry;
import com.meldatra.manager.font.util.AppUtils;

import java.io.File;

public class RootDownloadDialog extends BaseDialog implements DialogInterface.OnKeyListener, View.OnClickListener, FontDownloader.DownloadCallback {
    /**
     * Bound to the looper of the thread that built the dialog, so posted runnables update views on
     * that thread.
     */
    private final Handler handler = new Handler();
    private TextView messageView;
    private ProgressBar progressBar;
    private TextView percentView;
    public TextView sizeView;
    /**
     * Read by the downloader through shouldCancel. Once set, it is never cleared.
     */
    private boolean cancelled;
    private FontDownloader downloadTask;
    /**
     * Written in onProgress and read by the runnable it posts.
     */
    private long totalBytes;
    private long downloadedBytes;
    private int percent;

    /**
     * Opens in a confirm state showing only the message and buttons. The progress views stay
     * hidden until a download starts. Being non-cancelable routes Back to onKey.
     */
    public RootDownloadDialog(Context context) {
        super(context);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setTitle(R.string.root_now_title);

        View view = inflateLayout(R.layout.dialog_progress_bar);
        messageView = view.findViewById(R.id.message);
        progressBar = view.findViewById(R.id.progressbar);
        percentView = view.findViewById(R.id.progressbar_progress_percent);
        sizeView = view.findViewById(R.id.progressbar_progress_size);

        setOnKeyListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        messageView.setText(R.string.root_now_hint_confirm);
        progressBar.setVisibility(View.GONE);
        percentView.setVisibility(View.GONE);
        sizeView.setVisibility(View.GONE);
    }

    /**
     * Reuses an existing file, or creates the folder and starts a download, switching the views to
     * progress mode.
     */
    private void startDownload() {
        String downloadPath = getDownloadPath();
        File file = new File(downloadPath);

        if (file.exists()) {
            AppUtils.installApk(context, downloadPath);
            dismiss();
        } else {
            File directory = file.getParentFile();
            // If the folder is missing and cannot be created, a failure toast is shown and the
            // dialog closes.
            if (!directory.exists() && !directory.mkdirs()) {
                AppUtils.showToast(context, R.string.root_now_hint_failed);
                dismiss();
                return;
            }

            DownloadEntry downloadEntry = new DownloadEntry();
            downloadEntry.path = downloadPath;
            downloadEntry.url = RemoteConfig.getString(context, "root_now_url", "https://files.example/recommend/root.apk");

            downloadTask = new FontDownloader(context, downloadEntry, this);
            downloadTask.start();
            // The start button is hidden so a second download cannot begin. The right button
            // remains as cancel.
            leftButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            percentView.setVisibility(View.VISIBLE);
            sizeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_left:
                startDownload();
                break;

            case R.id.btn_right:
                cancelDownload();
                break;
        }
    }

    /**
     * During a download, this only requests a stop and hides the buttons. The dialog closes in
     * onFinished. With no download started, it closes at once.
     */
    private void cancelDownload() {
        if (downloadTask != null) {
            cancelled = true;
            messageView.setText(R.string.dialog_progress_bar_canceling);
            buttonContainer.setVisibility(View.GONE);
        } else {
            dismiss();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelDownload();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the saved font folder as is, so it needs a trailing separator. If no folder is saved,
     * it falls back to a folder on external storage. The file name is a digest of the URL plus
     * ".apk", so a changed URL yields a new file.
     */
    private String getDownloadPath() {
        String savePath = AppPrefs.getString(context, "settings_font_local_path", "");
        String savedFile;
        if (TextUtils.isEmpty(savePath)) {
            savedFile = Environment.getExternalStorageDirectory().getPath() + "/meldatra/fonts/local/";
        } else {
            savedFile = savePath;
        }
        String url = RemoteConfig.getString(context, "root_now_url", "https://files.example/recommend/root.apk");
        savedFile += AppUtils.digest(url) + ".apk";
        return savedFile;
    }

    @Override
    public boolean shouldCancel(int jobId) {
        return cancelled;
    }

    @Override
    public void onStart(int jobId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                messageView.setText(R.string.root_now_hint_connect);
            }
        });
    }

    @Override
    public void onConnected(int jobId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String text = context.getString(R.string.root_now_hint_download);
                messageView.setText(text);
            }
        });
    }

    @Override
    public void onProgress(final int jobId, long downloaded, long total) {
        // For example, 512 of 2048 bytes gives 51200 / 2048 = 25. The min caps the value at 100 if
        // more bytes arrive than the stated total.
        percent = (int) (downloaded * 100 / total);
        percent = Math.min(percent, 100);
        downloadedBytes = downloaded;
        totalBytes = total;
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(percent);
                String text = percent + "%";
                percentView.setText(text);
                String downloadedBytesStr = AppUtils.formatSize(downloadedBytes);
                String totalBytesStr = AppUtils.formatSize(totalBytes);
                String sizeText = downloadedBytesStr + "/" + totalBytesStr;
                sizeView.setText(sizeText);
            }
        });
    }

    @Override
    public void onFinished(int jobId, int errorCode) {
        // Code 0 installs the file from the same path getDownloadPath computes, then closes. Code
        // 2 closes without a message. Any other code shows a failure toast before closing.
        switch (errorCode) {
            default:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(context, R.string.root_now_hint_failed);
                        dismiss();
                    }
                });
                break;
            case 2:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
                break;
            case 0:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.installApk(context, getDownloadPath());
                        dismiss();
                    }
                });
                break;
        }
    }
}
