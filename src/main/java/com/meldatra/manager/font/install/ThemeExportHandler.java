/*
 * Exports a stored font as a zipped theme file with an .hwt extension in the HWThemes folder of
 * external storage. start shows a language dialog whose checkboxes write directly into the
 * englishEnabled and chineseEnabled fields. Its confirm button requires at least one language and
 * then starts an AsyncTask. The task shows a loading dialog, then in the background writes preview
 * images, the selected font files and a description.xml into the archive. Back on the UI thread it
 * shows a success dialog, which leads to the theme manager, but only when the status is 0.
 */
package com.meldatra.manager.font.install;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.model.LocalFontEntry;
import com.meldatra.manager.font.util.AppUtils;
import com.meldatra.manager.font.util.DeviceTypeHelper;
import com.meldatra.manager.font.ui.dialog.CheckBoxListDialog;
import com.meldatra.manager.font.ui.dialog.ConfirmDialog;
import com.meldatra.manager.font.ui.dialog.LoadingDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ThemeExportHandler extends InstallHandler {
    private static final String TAG = ThemeExportHandler.class.getSimpleName();
    private Activity activity;
    private Context appContext;
    private LocalFontEntry fontEntry;
    /**
     * English starts checked; Chinese starts checked only when the constructor finds an extracted
     * Chinese font file.
     */
    private boolean englishEnabled = true;
    private boolean chineseEnabled = false;
    /**
     * Refers to the running export and is cleared in finishExport when the task ends.
     */
    private ExportTask exportTask = null;

    public ThemeExportHandler(Activity activity, LocalFontEntry fontEntry) {
        this.activity = activity;
        this.appContext = this.activity.getApplicationContext();
        this.fontEntry = fontEntry;
        if (new File(this.fontEntry.chineseFontPath()).exists()) {
            chineseEnabled = true;
        }
    }

    @Override
    public void start() {
        super.start();
        showLanguageDialog();
    }

    /** 弹出语言选择对话框 */
    public void showLanguageDialog() {
        final CheckBoxListDialog dialog = new CheckBoxListDialog(activity,
                R.string.font_dialog_select_language_title);
        // The listeners update the fields immediately, and export later reads these fields on the
        // background thread.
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
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 必须保证至少选中了一种语言
                if (!chineseEnabled && !englishEnabled) {
                    AppUtils.showToast(activity.getApplicationContext(), R.string.common_at_least_one);
                    return;
                }
                // The dialog is dismissed only after validation passes, so with neither language
                // checked it stays open for the user to correct the choice.
                startExport();
                dialog.dismiss();
            }
        });

        // A dialog cannot be shown on an activity that is finishing, so it is skipped in that
        // case.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    private void startExport() {
        // A new task is created for each export because an AsyncTask instance can be executed only
        // once.
        exportTask = new ExportTask();
        exportTask.execute();
    }

    /** 导出异步操作 */
    private class ExportTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Created and shown in onPreExecute on the UI thread, then dismissed in finishExport.
         */
        private LoadingDialog progressDialog;

        @Override
        protected Integer doInBackground(Integer... params) {
            return export(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // onPostExecute runs on the UI thread, which lets finishExport dismiss and show
            // dialogs.
            finishExport(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        /** 把view的内容画到输出流里 */
        private void drawViewToJpeg(View view, OutputStream os) {
            // Measuring with UNSPECIFIED in both directions lets the panel take its natural size.
            // The layout call that follows is needed so that getWidth and getHeight return that
            // size; without it both are 0 and createBitmap throws.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // JPEG has no alpha channel, so the view gets a white background before it is drawn
            // into the bitmap.
            view.setBackgroundColor(appContext.getResources().getColor(R.color.white));
            view.draw(canvas);
            // Writes the JPEG at quality 100 into whichever zip entry is currently open.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        }

        /** 把文件压缩到zip */
        private void addFileToZip(String inPath, String relativePath, ZipOutputStream zipStream) throws Exception {
            // Copies the file in 1 KB chunks into a new entry; that entry stays open until the
            // next putNextEntry. A missing input file throws, and the exception goes up to
            // export's catch.
            try (FileInputStream inFile = new FileInputStream(inPath)) {
                ZipEntry entry = new ZipEntry(relativePath);
                zipStream.putNextEntry(entry);
                int len = 0;
                byte[] bytes = new byte[1024];
                while ((len = inFile.read(bytes)) > 0) {
                    zipStream.write(bytes, 0, len);
                }
            }
        }

        /** 导出hwt的路径 */
        private String getExportPath() {
            // File.getName keeps only the last path segment of the font name; a name "a/Serif"
            // gives ".../HWThemes/Serif_whatsfont.hwt", and a null name gives
            // "null_whatsfont.hwt".
            return Environment.getExternalStorageDirectory().getPath()
                    + "/HWThemes/" + new File(String.valueOf(fontEntry.name)).getName() + "_whatsfont.hwt";
        }

        /** 执行导出 @return status */
        protected Integer export(Integer... params) {
            // Declared outside the try so the catch block can close it and remove the partial
            // archive.
            ZipOutputStream zipStream = null;
            try {
                String outPath = getExportPath();
                File outFile = new File(outPath);
                File outDir = outFile.getParentFile();
                // Returns 8, the same status as the catch block; finishExport treats any value
                // other than 0 as no success.
                if (!outDir.exists() && !outDir.mkdirs()) {
                    return 8;
                }
                zipStream = new ZipOutputStream(new FileOutputStream(outFile));
                // createTypeface returns null when neither extracted font file can be loaded.
                Typeface tf = fontEntry.createTypeface();

                LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent. Every child is cast to TextView, so any other child
                // type throws ClassCastException, which the catch turns into status 8.
                LinearLayout previewPanel = (LinearLayout) inflater.inflate(R.layout.preview_in_page, null);
                int count = previewPanel.getChildCount();
                for (int i = 0; i < count; i++) {
                    TextView textView = (TextView) previewPanel.getChildAt(i);
                    textView.setTypeface(tf);
                }

                // Entry names ending in "/" are directory entries. Each putNextEntry closes the
                // previous entry, so entries are written one after another.
                zipStream.putNextEntry(new ZipEntry("preview/"));
                zipStream.putNextEntry(new ZipEntry("preview/cover.jpg"));
                drawViewToJpeg(previewPanel, zipStream);
                // The same rendered panel is written a second time as the first preview image, so
                // the cover and the preview are identical.
                zipStream.putNextEntry(new ZipEntry("preview/preview_fonts_0.jpg"));
                drawViewToJpeg(previewPanel, zipStream);

                /* fonts目录 */
                zipStream.putNextEntry(new ZipEntry("fonts/"));
                // The existence check is needed because the user can check Chinese even when no
                // Chinese file was extracted; without it, addFileToZip would throw and the whole
                // export would fail.
                if (chineseEnabled && new File(fontEntry.chineseFontPath()).exists()) {
                    addFileToZip(fontEntry.chineseFontPath(), "fonts/DroidSansChinese.ttf", zipStream);
                }
                if (englishEnabled && new File(fontEntry.englishFontPath()).exists()) {
                    // The one English font file is stored under both the bold and the regular
                    // name.
                    addFileToZip(fontEntry.englishFontPath(), "fonts/Roboto-Bold.ttf", zipStream);
                    addFileToZip(fontEntry.englishFontPath(), "fonts/Roboto-Regular.ttf", zipStream);
                }

                zipStream.putNextEntry(new ZipEntry("description.xml"));
                // 字体名写入xml前转义
                String title = TextUtils.htmlEncode(String.valueOf(fontEntry.name));
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(zipStream));
                // OutputStreamWriter uses the platform default charset, which is UTF-8 on Android
                // and matches the declared encoding; a U+FEFF byte order mark comes before the
                // declaration.
                bw.write("\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                bw.write("<HwTheme>\n");
                bw.write("    <title>" + title + "</title>\n");
                bw.write("    <title-cn>" + title + "</title-cn>\n");
                bw.write("    <author>whatsfont</author>\n");
                bw.write("    <designer>whatsfont</designer>\n");
                bw.write("    <screen>HD</screen>\n");
                bw.write("    <version>1.0</version>\n");
                bw.write("    <osversion>" + Build.VERSION.RELEASE + "</osversion>\n");
                bw.write("    <font>" + title + "</font>\n");
                bw.write("    <briefinfo></briefinfo>\n");
                bw.write("</HwTheme>");
                // Closing the writer flushes it and also closes zipStream underneath, which
                // finishes the archive before the explicit close that follows.
                bw.close();

                zipStream.close();
            } catch (Exception e) {
                Log.d(TAG, "failed", e);
                // A started archive is closed and removed, so no broken theme is left behind.
                if (zipStream != null) {
                    try {
                        zipStream.close();
                    } catch (Exception ignored) {
                    }
                    new File(getExportPath()).delete();
                }
                return 8;
            }
            return 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts, and held in a field so
            // finishExport can dismiss it.
            progressDialog = new LoadingDialog(activity,
                    R.string.font_local_message_installing_font);
            progressDialog.show();
        }

        protected void reportProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected void finishExport(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // A failed export only dismisses the loading dialog; the user sees no message, and the
            // cause is only in the debug log.
            if (result == 0) {
                showSuccessDialog();
            }

            exportTask = null;
        }

        private void showSuccessDialog() {
            final ConfirmDialog dialog = new ConfirmDialog(activity,
                    R.string.font_dialog_message_install_success_huawei);
            dialog.setTitle(R.string.common_hint);
            dialog.getLeftButton().setText(R.string.common_i_know);
            // Hides the second button, so the dialog has a single acknowledge button.
            dialog.getRightButton().setVisibility(View.GONE);
            dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    // The theme manager is opened only after the user acknowledges the dialog.
                    DeviceTypeHelper.openThemeManager(appContext);
                }
            });
            // The task can finish after the activity has started closing, so the same finishing
            // guard applies here.
            if (!activity.isFinishing()) {
                dialog.show();
            }
        }
    }
}
