/*
 * Shows one online font and downloads it. onCreate rebuilds an OnlineFontEntry from marshalled
 * Parcel bytes in the intent, fills the views, and asks the ThumbnailCache for the preview image.
 * A tap on the download button turns the entry into a DownloadEntry and starts a FontDownloader.
 * The downloader's callbacks only post messages to the handler, so every view change happens on
 * the main thread. When the job ends, a failure re-enables the button. A success broadcasts a
 * change and hands the file path to LocalFontPreviewActivity. onDestroy releases the FontManager
 * and detaches the handler from the cache.
 */
package com.meldatra.manager.font.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.ad.FontManager;
import com.meldatra.manager.font.collector.ThumbnailCache;
import com.meldatra.manager.font.model.OnlineFontEntry;
import com.meldatra.manager.font.service.DownloadEntry;
import com.meldatra.manager.font.task.FontDownloader;
import com.meldatra.manager.font.ui.widget.ActionBar;
import com.meldatra.manager.font.util.AppUtils;
import com.meldatra.manager.font.util.PageTracker;

/**
 * Shows one online font, its preview image and size, and downloads it. A downloaded font opens in
 * LocalFontPreviewActivity.
 */
public class OnlineFontPreviewActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Created on the main thread: what 1 comes from the ThumbnailCache, 2 carries the download
	 * progress in percent (arg1) and 3 the downloader's result code (arg1, 0 for success).
	 */
	final PreviewHandler handler = new PreviewHandler();

	/**
	 * Runs on the main looper, so its cases may touch the views directly.
	 */
	class PreviewHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showPreviewImage();
				break;

			case 2:
				progressBar.setProgress(msg.arg1);
				break;

			case 3:
				onDownloadDone(msg.arg1);
				break;
			}
		}
	};

	private static final String TAG = OnlineFontPreviewActivity.class.getSimpleName();

	/**
	 * Final and empty until readFromParcel fills it in onCreate; later steps read the name, size
	 * and previewUrl from it.
	 */
	private final OnlineFontEntry currentFont = new OnlineFontEntry();

	private DownloadEntry downloadEntry;

	private Context appContext;

	private ThumbnailCache imageCache;

	private ImageView previewImage;

	private TextView nameView;

	private ProgressBar progressBar;

	private View downloadButton;

	/**
	 * Taken at construction. It is attached in onCreate and released in onDestroy.
	 */
	private FontManager fontManager = FontManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = getApplicationContext();
		PageTracker.getInstance(appContext).onPageStart(TAG);

		setContentView(R.layout.activity_online_font_preview);

		// The extra is an OnlineFontEntry written to a Parcel and marshalled.
		byte[] data = getIntent() == null ? null : getIntent().getByteArrayExtra("extra_font_data");
		// Without the extra nothing below runs. onDestroy still runs, which is why it checks
		// imageCache for null.
		if (data == null) {
			finish();
			return;
		}
		Parcel p = Parcel.obtain();
		p.unmarshall(data, 0, data.length);
		// unmarshall leaves the read position at the end, so it must be rewound before
		// readFromParcel reads anything.
		p.setDataPosition(0);
		currentFont.readFromParcel(p);
		// The entry's fields have already been copied out, so the parcel can go back to the pool.
		p.recycle();

		setupViews();

		fontManager.attach(this);

		imageCache = new ThumbnailCache(appContext);
		// The listener is registered before the first lookup, so an image that arrives later still
		// triggers message 1 and a second showPreviewImage.
		imageCache.addListener(handler, 1);
		// This first try shows the image at once when the cache already has it.
		showPreviewImage();
	}

	private void setupViews() {
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.titleView.setText(currentFont.name);
		actionBar.homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		previewImage = (ImageView) findViewById(R.id.preview_image);
		nameView = (TextView) findViewById(R.id.font_name);
		nameView.setText(currentFont.name);
		((TextView) findViewById(R.id.font_size)).setText(AppUtils.formatSize(currentFont.size));
		progressBar = (ProgressBar) findViewById(R.id.download_progress);
		downloadButton = findViewById(R.id.btn_download);
		downloadButton.setOnClickListener(this);
	}

	// The name shows until the preview_in_page image is loaded.
	private void showPreviewImage() {
		// A null result leaves the name showing; the handler calls this method again when message
		// 1 arrives.
		Drawable d = imageCache.getDrawable(currentFont.previewUrl, 0);
		if (d != null) {
			previewImage.setImageDrawable(d);
			previewImage.setVisibility(View.VISIBLE);
			nameView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.btn_download)
			return;

		// One download at a time: the button stays disabled until it ends.
		downloadButton.setEnabled(false);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		// Built afresh on each tap, so each job gets a new id from DownloadEntry's counter.
		downloadEntry = currentFont.toDownloadEntry(appContext);
		new FontDownloader(appContext, downloadEntry, new FontDownloader.DownloadCallback() {

			@Override
			public void onStart(int jobId) {
			}

			@Override
			public void onConnected(int jobId) {
			}

			@Override
			public void onProgress(int jobId, long bytesRead, long totalBytes) {
				// Multiplies before dividing, in long, so small fractions aren't lost. Example:
				// 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
				handler.obtainMessage(2, (int) (bytesRead * 100 / totalBytes), 0).sendToTarget();
			}

			@Override
			public boolean shouldCancel(int jobId) {
				// Nothing on this screen ever asks the job to stop.
				return false;
			}

			@Override
			public void onFinished(int jobId, int error) {
				// The error code is forwarded unchanged; onDownloadDone treats anything but 0 as
				// failure.
				handler.obtainMessage(3, error, 0).sendToTarget();
			}
		}).start();
	}

	private void onDownloadDone(int error) {
		// Failure hides the bar and re-enables the button so the user can try again.
		if (error != 0) {
			AppUtils.showToast(appContext, R.string.online_download_failed);
			progressBar.setVisibility(View.GONE);
			downloadButton.setEnabled(true);
			return;
		}

		// Tells the local list to rescan, then opens the downloaded file as a local font.
		sendBroadcast(new Intent("com.meldatra.manager.font.collector.LocalFontCollector.ACTION_ENTRY_CHANGED"));
		Intent intent = new Intent(this, LocalFontPreviewActivity.class);
		// Sends the file path, which is what LocalFontPreviewActivity reads as extra_font_data.
		intent.putExtra("extra_font_data", downloadEntry.fontData);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		// Finishing this screen means back from the local preview skips it.
		finish();
	}

	@Override
	protected void onDestroy() {
		fontManager.release();

		if (imageCache != null) {
			// Keeps the cache from posting to the handler of a destroyed activity.
			imageCache.removeListener(handler);
		}
		super.onDestroy();

		PageTracker.getInstance(appContext).onPageEnd(TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
