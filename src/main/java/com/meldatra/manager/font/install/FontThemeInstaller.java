/*
 * Builds a MIUI theme archive for one local font once the language dialog of LanguageChoiceHandler
 * is confirmed. An AsyncTask writes description.xml, the chosen font files under the names the
 * theme expects, and a JPEG preview drawn with the font into a zip under MIUI/theme/ on external
 * storage. A loading dialog covers the work. Afterwards a success dialog leads to the theme
 * manager, or a toast reports the failure.
 */
package com.meldatra.manager.font.install;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.model.LocalFontEntry;
import com.meldatra.manager.font.ui.dialog.ConfirmDialog;
import com.meldatra.manager.font.ui.dialog.LoadingDialog;
import com.meldatra.manager.font.util.AppUtils;
import com.meldatra.manager.font.util.DeviceTypeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a local font into a MIUI theme archive (.mtz) under MIUI/theme/ on external storage and
 * then offers to open the theme manager.
 */
public class FontThemeInstaller extends LanguageChoiceHandler {
    private static final String TAG = FontThemeInstaller.class.getSimpleName();

    public FontThemeInstaller(Activity activity, LocalFontEntry fontEntry) {
        super(activity, fontEntry);
    }

    @Override
    protected void installChosen() {
        new ExportTask().execute();
    }

    /** 导出异步操作 */
    private class ExportTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        private LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new LoadingDialog(activity, R.string.font_local_message_installing_font);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Characters that file systems refuse in a name become underscores.
            String fileName = String.valueOf(fontEntry.name).replaceAll("[\\\\/:*?\"<>|]", "_");
            // For example, a font named "A/B" gives MIUI/theme/A_B.mtz; an existing file of that
            // name is overwritten.
            File outFile = new File(Environment.getExternalStorageDirectory(), "MIUI/theme/" + fileName + ".mtz");
            File outDir = outFile.getParentFile();
            if (!outDir.exists() && !outDir.mkdirs()) {
                // 8 means the folder could not be made and 9 that writing failed; onPostExecute
                // treats every non-zero result alike.
                return 8;
            }
            try {
                // The inner finally closes, and so finishes, the zip even when a later step
                // throws; the outer catch turns any such exception into 9.
                ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(outFile));
                try {
                    // 字体名写入xml前转义
                    String title = TextUtils.htmlEncode(String.valueOf(fontEntry.name));
                    // The app's name is used as both designer and author; htmlEncode keeps
                    // characters such as & or < from breaking the XML.
                    String author = TextUtils.htmlEncode(appContext.getString(R.string.app_name));
                    String description = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                            + "<theme>\n"
                            + "    <title>" + title + "</title>\n"
                            + "    <designer>" + author + "</designer>\n"
                            + "    <author>" + author + "</author>\n"
                            + "    <version>1.0</version>\n"
                            + "    <uiVersion>4</uiVersion>\n"
                            + "</theme>\n";
                    zipStream.putNextEntry(new ZipEntry("description.xml"));
                    zipStream.write(description.getBytes("UTF-8"));

                    // Each language goes in only when it was chosen in the dialog and its file
                    // exists; a missing file is skipped without an error.
                    if (chineseEnabled && new File(fontEntry.chineseFontPath()).exists()) {
                        addFileToZip(fontEntry.chineseFontPath(), "fonts/DroidSansFallback.ttf", zipStream);
                    }
                    if (englishEnabled && new File(fontEntry.englishFontPath()).exists()) {
                        addFileToZip(fontEntry.englishFontPath(), "fonts/Roboto-Regular.ttf", zipStream);
                    }

                    // The entry is opened here and drawPreviewToJpeg compresses the image straight
                    // into it; the close in finally ends it.
                    zipStream.putNextEntry(new ZipEntry("preview/preview_fonts_0.jpg"));
                    drawPreviewToJpeg(zipStream);
                } finally {
                    zipStream.close();
                }
            } catch (Exception e) {
                Log.d(TAG, "failed", e);
                return 9;
            }
            return 0;
        }

        /** 把文件压缩到zip */
        private void addFileToZip(String inPath, String relativePath, ZipOutputStream zipStream) throws Exception {
            // Copies in 1 KB chunks; the input is closed in finally even when a zip write throws,
            // and the exception still reaches doInBackground.
            FileInputStream inFile = new FileInputStream(inPath);
            try {
                zipStream.putNextEntry(new ZipEntry(relativePath));
                int len;
                byte[] bytes = new byte[1024];
                while ((len = inFile.read(bytes)) > 0) {
                    zipStream.write(bytes, 0, len);
                }
            } finally {
                inFile.close();
            }
        }

        /** 把预览面板用该字体画成jpeg */
        private void drawPreviewToJpeg(ZipOutputStream zipStream) {
            // Inflates the panel without a parent and sets the font on every child; each child
            // must be a TextView or the cast throws.
            Typeface tf = fontEntry.createTypeface();
            LayoutInflater inflater = LayoutInflater.from(appContext);
            LinearLayout previewPanel = (LinearLayout) inflater.inflate(R.layout.preview_in_page, null);
            for (int i = 0; i < previewPanel.getChildCount(); i++) {
                ((TextView) previewPanel.getChildAt(i)).setTypeface(tf);
            }
            // A zero UNSPECIFIED spec lets the panel take the size its content wants, and the
            // bitmap is made at exactly that size.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            previewPanel.measure(unspecified, unspecified);
            previewPanel.layout(0, 0, previewPanel.getMeasuredWidth(), previewPanel.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(previewPanel.getWidth(), previewPanel.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // Set before draw so the preview has an opaque white ground instead of the bitmap's
            // transparent pixels.
            previewPanel.setBackgroundColor(appContext.getResources().getColor(R.color.white));
            previewPanel.draw(new Canvas(bitmap));
            // Quality 100 is the least lossy JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, zipStream);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result == 0) {
                showSuccessDialog();
            } else {
                AppUtils.showToast(appContext, R.string.local_install_failed);
            }
        }
    }

    /**
     * Only the left button is shown; pressing it closes the dialog and then opens the theme
     * manager.
     */
    private void showSuccessDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(activity, R.string.local_install_success_miui);
        dialog.setTitle(R.string.common_hint);
        dialog.getLeftButton().setText(R.string.common_i_know);
        dialog.getRightButton().setVisibility(View.GONE);
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                DeviceTypeHelper.openThemeManager(appContext);
            }
        });
        // No dialog is shown on a finishing activity, whose window can no longer take one.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
