/*
 * Shows a local font file as sample lines drawn in its own typeface, and lets the user delete the
 * file or pass it to an installer. onCreate builds the views and shows a loading dialog, then
 * starts a background thread. That thread reads the font named by the "extra_font_data" extra,
 * picks an installer by the device's install mode and checks its installed state. It then posts
 * message 1 to the main-thread handler, which closes the dialog and fills the preview. The thread
 * and the UI share currentFont and installer, and the two action buttons do nothing until
 * currentFont is set.
 */
package com.meldatra.manager.font.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.ad.FontManager;
import com.meldatra.manager.font.install.FontThemeInstaller;
import com.meldatra.manager.font.install.InstallHandler;
import com.meldatra.manager.font.install.LocalInstallHandler;
import com.meldatra.manager.font.install.SystemFontInstaller;
import com.meldatra.manager.font.install.ThemeExportHandler;
import com.meldatra.manager.font.model.LocalFontEntry;
import com.meldatra.manager.font.ui.dialog.ConfirmDialog;
import com.meldatra.manager.font.ui.dialog.LoadingDialog;
import com.meldatra.manager.font.ui.widget.ActionBar;
import com.meldatra.manager.font.util.AppUtils;
import com.meldatra.manager.font.util.DeviceTypeHelper;
import com.meldatra.manager.font.util.PageTracker;

public class LocalFontPreviewActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Built while the activity is constructed on the main thread, so the no-argument Handler binds
	 * to the main looper and handleMessage runs there.
	 */
	final PreviewHandler handler = new PreviewHandler();

	class PreviewHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent once by the loader thread after currentFont and installer are set, so
			// both are ready when the preview is built here. A destroyed activity builds nothing.
			case 1:
				if (isDestroyed()) {
					break;
				}
				loadingDialog.dismiss();
				populatePreview();
				break;
			}
		}
	};

	private static final String TAG = LocalFontPreviewActivity.class.getSimpleName();

	private LocalFontEntry currentFont;

	private Context appContext;

	private LoadingDialog loadingDialog;

	private LinearLayout previewContainer;

	/**
	 * Starts as a plain InstallHandler, so installer is not null in onClick and onDestroy before
	 * the loader thread replaces it.
	 */
	private InstallHandler installer = new InstallHandler();

	private FontManager fontManager = FontManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = getApplicationContext();
		PageTracker.getInstance(appContext).onPageStart(TAG);

		setContentView(R.layout.activity_local_font_preview);

		Intent intent = getIntent();

		// With no intent the activity closes before any views, loader thread or font manager
		// attach are set up.
		if (intent == null) {
			finish();
			return;
		}

		setupViews();

		fontManager.attach(this);

		// getStringExtra returns null when the extra is absent, and that value is passed on as it
		// is.
		loadFontInBackground(intent.getStringExtra("extra_font_data"));
	}

	private void loadFontInBackground(final String fontPath) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Lowers this thread's priority so reading the font competes less with the UI
				// thread.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				LocalFontEntry font = new LocalFontEntry(fontPath);
				font.loadInfo();

				// Pick the installer that matches the device type
				switch (DeviceTypeHelper.getInstallMode(appContext)) {
				case 1:
					installer = new SystemFontInstaller(LocalFontPreviewActivity.this, font);
					break;

				case 2:
					installer = new LocalInstallHandler(LocalFontPreviewActivity.this, font);
					break;

				case 3:
					installer = new FontThemeInstaller(LocalFontPreviewActivity.this, font);
					break;

				case 4:
					installer = new ThemeExportHandler(LocalFontPreviewActivity.this, font);
					break;
				// Any mode value other than 2, 3 or 4 gets the same SystemFontInstaller as mode 1.
				default:
					installer = new SystemFontInstaller(LocalFontPreviewActivity.this, font);
					break;
				}

				// Runs on this background thread, before the handler is told the font is ready.
				installer.checkInstalled();

				// Set only after checkInstalled() returns, so a non-null currentFont means the installer
				// is ready. onClick ignores taps until then.
				currentFont = font;

				handler.sendEmptyMessage(1);
			}

		}).start();
	}

	/**
	 * Sets the title to the font name and builds one Typeface shared by all six sample lines. The
	 * container is cleared first, so a second call replaces the lines instead of adding to them.
	 * For example, the app-name line is drawn at 36 with a top margin of 30.
	 */
	private void populatePreview() {
		if (currentFont != null) {

			ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
			actionBar.titleView.setText(currentFont.name);

			Typeface face = currentFont.createTypeface();

			previewContainer.removeAllViews();
			addPreviewLine(R.string.font_local_preview_font_line_name, 18, 0, face);
			addPreviewLine(R.string.app_name, 36, 30, face);
			addPreviewLine(R.string.font_local_preview_font_line_description, 18, 10, face);
			addPreviewLine(R.string.font_local_preview_font_line_number, 24, 30, face);
			addPreviewLine(R.string.font_local_preview_font_line_abc_lower, 18, 20, face);
			addPreviewLine(R.string.font_local_preview_font_line_abc_upper, 18, 20, face);

		}
	}

	/**
	 * Must run before the loader thread starts, because populatePreview uses previewContainer and
	 * dismisses loadingDialog. The dialog stays up until message 1 arrives.
	 */
	private void setupViews() {
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		previewContainer = (LinearLayout) findViewById(R.id.font_preview_container);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);

		loadingDialog = new LoadingDialog(this, R.string.font_online_preview_loading);
		loadingDialog.show();
	}

	private void addPreviewLine(int stringResId, int fontSize, int marginTop, Typeface font) {
		addTextView(getString(stringResId), fontSize, marginTop, font);
	}

	/**
	 * setTextSize(int) is read as scaled pixels, while topMargin is in raw pixels.
	 */
	private void addTextView(String text, int fontSize, int marginTop, Typeface font) {
		TextView textView = new TextView(appContext);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = marginTop;
		textView.setLayoutParams(params);

		textView.setText(text);
		textView.setTextSize(fontSize);
		textView.setTypeface(font);
		textView.setTextColor(appContext.getResources().getColor(R.color.dark));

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

	/**
	 * Stops whichever installer is current, which may still be the plain default. The page end is
	 * recorded after super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		fontManager.release();

		installer.stop();
		super.onDestroy();

		PageTracker.getInstance(appContext).onPageEnd(TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * btn_left asks for confirmation, deletes the font and closes the screen. btn_right hands the
	 * font to the chosen installer.
	 */
	@Override
	public void onClick(View v) {
		if (currentFont == null) {
			return;
		}

		switch (v.getId()) {
		case R.id.btn_left:
			final ConfirmDialog dialog = new ConfirmDialog(this, AppUtils.getColoredText(appContext,
					R.string.common_delete_confirm, R.color.green, new String[] { currentFont.name }));
			dialog.leftButton.setText(R.string.common_yes);
			dialog.leftButton.setBackgroundResource(R.drawable.selector_btn_warning);
			dialog.rightButton.setText(R.string.common_no);
			dialog.rightButton.setBackgroundResource(R.drawable.selector_btn_grey);

			dialog.rightButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.leftButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					currentFont.delete(appContext);

					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			});

			// Touches outside the dialog do not close it. The key listener below still lets the
			// back key dismiss it, and returning true consumes that key.
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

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

			// Showing a dialog on a finishing activity could fail, so it is skipped then.
			if (!isFinishing()) {
				dialog.show();
			}
			break;

		case R.id.btn_right:
			if (installer != null) {
				installer.start();
			}
			break;
		}
	}

	/**
	 * The back key goes to fontManager first. Normal back with the slide animation happens only
	 * when fontManager does not handle it. Returning true keeps the default back handling from
	 * running a second time.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_UP) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!fontManager.handleBackPressed()) {
				super.onBackPressed();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}

			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
}
