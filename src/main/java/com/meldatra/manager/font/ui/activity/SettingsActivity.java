/*
 * Shows the settings screen, with a remove-ads toggle, a font install mode choice and the folder
 * that holds local fonts. Taps on those rows reach onClick, which handles each one, mostly by
 * opening a dialog. Picking a mode writes an int preference. Picking a folder writes the new path
 * preference and starts MoveFilesTask, which moves the old folder's entries in the background
 * behind a progress dialog. When it ends, the task clears the activity's moveTask field, shows a
 * toast with the count and sends a broadcast. Page tracking starts in onCreate and ends in
 * onDestroy under the same TAG.
 */
package com.meldatra.manager.font.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.ad.FontManager;
import com.meldatra.manager.font.collector.LocalFontCollector;
import com.meldatra.manager.font.model.Label;
import com.meldatra.manager.font.ui.dialog.BaseDialog;
import com.meldatra.manager.font.ui.dialog.CheckListDialog;
import com.meldatra.manager.font.ui.dialog.ConfirmDialog;
import com.meldatra.manager.font.ui.dialog.ProgressDialog;
import com.meldatra.manager.font.ui.widget.ActionBar;
import com.meldatra.manager.font.util.AppUtils;
import com.meldatra.manager.font.util.DeviceTypeHelper;
import com.meldatra.manager.font.util.FileUtil;
import com.meldatra.manager.font.util.PageTracker;
import com.meldatra.manager.font.prefs.AppPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SettingsActivity extends Activity implements View.OnClickListener {

	private static final String TAG = SettingsActivity.class.getSimpleName();

	private Context context;

	/**
	 * Holds the running folder move, or null. finishMove sets it back to null when the task
	 * completes.
	 */
	private MoveFilesTask moveTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used for tracking, preferences and the path lookup, while
		// dialogs get the activity itself.
		context = getApplicationContext();
		PageTracker.getInstance(context).onPageStart(TAG);
		setContentView(R.layout.activity_settings);

		setupViews();
	}

	private void setupViews() {
		// setup action bar
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// Uses the same slide-out animation as onBackPressed, so leaving by the home
				// button and leaving by back look the same.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		// setup common section
		if (FontManager.isRemoveAdsSupported(this)) {
			findViewById(R.id.setting_common_remove_ads_container).setOnClickListener(this);
			updateRemoveAdsCheckbox();
		} else {
			// When removing ads is not offered, the row and its divider are both hidden and no
			// click handler is set, so onClick never receives that row's id.
			findViewById(R.id.setting_common_remove_ads_container).setVisibility(View.GONE);
			findViewById(R.id.setting_common_remove_ads_divider).setVisibility(View.GONE);
		}

		// setup mode section
		updateInstallModeText();
		findViewById(R.id.setting_font_install_mode_container).setOnClickListener(this);

		// setup fonts folder section
		((TextView) findViewById(R.id.setting_font_local_path)).setText(LocalFontCollector.getLocalPath(context));
		findViewById(R.id.setting_font_local_path_container).setOnClickListener(this);
	}

	/**
	 * The checkbox shows ads as removed, so it is ticked exactly when FontManager reports that ads
	 * are disabled.
	 */
	private void updateRemoveAdsCheckbox() {
		((CheckBox) findViewById(R.id.setting_common_remove_ads_checkbox))
				.setChecked(!FontManager.isAdsEnabled(this));
	}

	/**
	 * Modes 1 to 4 map to the four labels offered in the install mode dialog, which are the same
	 * numbers onClick stores under font_install_mode. Any other value leaves the text as it was.
	 */
	private void updateInstallModeText() {
		TextView textView = (TextView) findViewById(R.id.setting_font_install_mode);
		int mode = DeviceTypeHelper.getInstallMode(context);
		switch (mode) {
			case 1:
				textView.setText(R.string.font_install_mode_root_replace);
				break;
			case 2:
				textView.setText(R.string.font_install_mode_samsung_install);
				break;
			case 3:
				textView.setText(R.string.font_install_mode_miui_theme);
				break;
			case 4:
				textView.setText(R.string.font_install_mode_huawei_theme);
				break;
		}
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
		super.onDestroy();
		// Pairs with onPageStart in onCreate, and both use TAG as the page name.
		PageTracker.getInstance(context).onPageEnd(TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		switch (id) {
			case R.id.setting_common_remove_ads_container: {
				// A paid removal with no credits left asks before starting a purchase. Otherwise
				// ads are removed at once and the checkbox is refreshed to match.
				if (FontManager.needsRemoveAdsPurchase(this) && FontManager.getRemoveAdsCredits(this) <= 0) {
					final ConfirmDialog dialog = new ConfirmDialog(this, R.string.ads_remove_ads_dialog_content);
					dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							FontManager.purchaseRemoveAds(SettingsActivity.this);
						}
					});
					dialog.getLeftButton().setText(R.string.ads_remove_ads_btn_text);
					dialog.getRightButton().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					// A dialog is not shown on a finishing activity, so in that case the tap does
					// nothing.
					if (!isFinishing()) {
						dialog.show();
					}
				} else {
					FontManager.removeAds(this);
					updateRemoveAdsCheckbox();
				}
				break;
			}
			case R.id.setting_font_install_mode_container: {
				final CheckListDialog dialog = new CheckListDialog(this,
						R.string.font_install_mode_title);
				// Read once and passed as each choice's checked flag, so the current mode opens
				// ticked.
				int mode = DeviceTypeHelper.getInstallMode(context);
				dialog.addChoiceById(R.string.font_install_mode_root_replace,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Each choice stores its mode number, relabels the row and closes
								// the dialog. The four handlers differ only in that number.
								AppPrefs.putInt(SettingsActivity.this.context,
										"font_install_mode", 1);
								updateInstallModeText();
								dialog.dismiss();
							}
						}, 1 == mode);
				dialog.addChoiceById(R.string.font_install_mode_samsung_install,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppPrefs.putInt(SettingsActivity.this.context,
										"font_install_mode", 2);
								updateInstallModeText();
								dialog.dismiss();
							}
						}, 2 == mode);
				dialog.addChoiceById(R.string.font_install_mode_miui_theme,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppPrefs.putInt(SettingsActivity.this.context,
										"font_install_mode", 3);
								updateInstallModeText();
								dialog.dismiss();
							}
						}, 3 == mode);
				dialog.addChoiceById(R.string.font_install_mode_huawei_theme,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppPrefs.putInt(SettingsActivity.this.context,
										"font_install_mode", 4);
								updateInstallModeText();
								dialog.dismiss();
							}
						}, 4 == mode);
				dialog.show();
				updateInstallModeText();
				break;
			}
			case R.id.setting_font_local_path_container: {
				final BaseDialog dialog = new BaseDialog(this);
				dialog.setTitle(R.string.settings_font_folder_title);
				// Only the right button stays visible in this dialog.
				dialog.getLeftButton().setVisibility(View.GONE);
				// One label per folder directly under external storage, its path as the text.
				final ArrayList<Label> folders = new ArrayList<Label>();
				// listFiles returns null when storage can't be listed, which leaves the chooser
				// empty. Arrays.sort orders File objects by path name, so the folders appear in
				// path order.
				File[] files = Environment.getExternalStorageDirectory().listFiles();
				if (files != null) {
					Arrays.sort(files);
					for (File file : files) {
						if (file.isDirectory()) {
							Label label = new Label();
							label.text = file.getPath();
							folders.add(label);
						}
					}
				}
				DirectoryChooserAdapter adapter = new DirectoryChooserAdapter(this);
				adapter.setDirectories(folders);
				adapter.setDirectoryClickListener(new DirectoryChooserAdapter.DirectoryClickListener() {
					@Override
					public void onDirectoryClick(int index) {
						// The folder is stored with a trailing "/", so MoveFilesTask's path
						// replace keeps the file names.
						File folder = new File(folders.get(index).text);
						String newPath = folder.getPath() + "/";
						// The old path is read before the new one is saved, because the task must
						// move files out of the folder that was in use until now.
						String oldPath = LocalFontCollector.getLocalPath(context);
						AppPrefs.putString(context, "settings_font_local_path", newPath);
						// The folder is created before the move so that the renames have an
						// existing target folder.
						folder.mkdirs();
						moveTask = new MoveFilesTask();
						moveTask.activity = SettingsActivity.this;
						moveTask.sourceDir = oldPath;
						moveTask.targetDir = newPath;
						moveTask.folderName = folder.getName();
						// An empty suffix list makes doInBackground move every entry of the old
						// folder.
						moveTask.allowedSuffixes = new ArrayList<String>();
						// No parameters are passed, because the task reads the fields set above.
						moveTask.execute();
						dialog.dismiss();
						((TextView) findViewById(R.id.setting_font_local_path)).setText(newPath);
					}
				});
				ListView listView = new ListView(this);
				listView.setAdapter(adapter);
				dialog.addContent(listView);
				dialog.show();
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Moves the entries of sourceDir into targetDir behind a progress dialog. activity, sourceDir,
	 * targetDir, folderName and allowedSuffixes must be set before execute.
	 */
	private class MoveFilesTask extends AsyncTask<Integer, Integer, Integer> {

		SettingsActivity activity;
		private ProgressDialog progressDialog;
		private String sourceDir;
		private String targetDir;
		private int movedCount;
		private String folderName;
		private ArrayList<String> allowedSuffixes;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Progress starts at 0 of 100 until the first update sets the real counts.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgress(0, 100);
			// This key listener consumes no keys, and with the dialog not cancelable, back cannot
			// close it while files are being moved.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return false;
				}
			});
			progressDialog.setCancelable(false);
			// Only the bar and the message are used. The size text keeps its space in the layout,
			// and the detail view is removed from it.
			progressDialog.sizeText.setVisibility(View.INVISIBLE);
			progressDialog.detailView.setVisibility(View.GONE);
			if (!activity.isFinishing()) {
				progressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Integer... param) {
			File path = new File(sourceDir);
			if (path.exists()) {
				File[] files = path.listFiles();
				if (files != null) {
					int total = files.length;
					for (int i = 0; i < files.length; i++) {
						// The leading 1 marks a per-entry step, the only kind updateProgress
						// handles. With 3 entries the bar shows 1/3, 2/3 and 3/3, then 100/100
						// from the final call.
						publishProgress(1, i + 1, total);
						File f = files[i];
						String p = f.getPath();
						// with a suffix list, only paths ending with one of its entries are moved
						boolean allowed = true;
						if (allowedSuffixes.size() > 0) {
							allowed = false;
							for (String suffix : allowedSuffixes) {
								if (p.endsWith(suffix)) {
									allowed = true;
									break;
								}
							}
						}
						if (allowed) {
							// String.replace swaps every occurrence of sourceDir. For example,
							// with sourceDir /sdcard/Fonts/ and targetDir /sdcard/MyFonts/, the
							// path /sdcard/Fonts/a.ttf becomes /sdcard/MyFonts/a.ttf.
							String targetPath = p.replace(sourceDir, targetDir);
							if (!f.renameTo(new File(targetPath))) {
								// can't deal with move, let's do base copy
								FileUtil.copyFile(p, targetPath);
								f.delete();
							}
							// Counted once for each allowed entry, whether it was moved by rename
							// or by copy.
							movedCount++;
						}
					}
				}
			}
			// Sent even when the source folder is missing or empty, so the bar always ends full.
			publishProgress(1, 100, 100);
			// The result is always 0, and finishMove reports movedCount instead.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			finishMove(result);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread, so the dialog can be updated here but not in doInBackground.
			updateProgress(progress);
		}

		protected void updateProgress(Integer... progress) {
			super.onProgressUpdate(progress);
			// progress[0] selects the kind of update, and progress[1] and progress[2] are the done
			// and total counts.
			switch (progress[0]) {
				case 1:
					this.progressDialog.setProgress(progress[1], progress[2]);
					this.progressDialog.setMessage(activity.getString(R.string.move_app_move_entry,
							this.folderName));
					break;
			}
		}

		protected void finishMove(Integer result) {
			super.onPostExecute(result);
			// Any exception from dismiss is logged instead of thrown, so the field reset, toast
			// and broadcast below still run. The dialog was never shown if the activity was
			// already finishing.
			try {
				this.progressDialog.dismiss();
			} catch (Exception e) {
				Log.w(TAG, "Failed to dismiss mProgressDialog: " + e.getMessage());
			}
			// Clears the activity's reference so it no longer points at a finished task.
			activity.moveTask = null;
			AppUtils.showToast(activity.context,
					activity.getString(R.string.move_file_done_toast, this.movedCount));
			// LocalFontCollector rescans the local fonts folder on this broadcast.
			activity.sendBroadcast(new Intent("com.meldatra.manager.font.collector.LocalFontCollector.ACTION_ENTRY_CHANGED"));
		}
	}
}
