/*
 * Lists backed-up fonts in a fragment, with an optional filter field, and opens a preview screen
 * for a tapped entry. A BackupFontCollector created in onCreate supplies the entries and does the
 * filtering, and messages reach BackupHandler, where what 1 with arg1 2 reloads the list from the
 * collector. The list is loaded only once the view exists and the fragment has been marked
 * visible, whichever happens last, using the created and visible flags from BaseFontFragment.
 * onDestroy releases the FontManager, unregisters the handler and cancels the collector.
 */
package com.meldatra.manager.font.ui.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.ad.FontManager;
import com.meldatra.manager.font.collector.BackupFontCollector;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.model.BackupFontEntry;
import com.meldatra.manager.font.ui.activity.BackupFontPreviewActivity;
import com.meldatra.manager.font.ui.dialog.AboutDialog;
import com.meldatra.manager.font.ui.widget.ActionBar;

import java.util.ArrayList;

public class BackupFragment extends BaseFontFragment implements TextWatcher,
		ListView.OnItemClickListener, ListView.OnItemLongClickListener {

	private static final String TAG = BackupFragment.class.getSimpleName();

	private FontManager fontManager;
	private Context context;
	private BackupFontAdapter adapter;
	/**
	 * Created together with the fragment, so it handles messages on the looper of the thread that
	 * constructs the fragment.
	 */
	final BackupHandler handler = new BackupHandler();
	private BackupFontCollector backupManager;

	private EditText filterEdit;
	private ListView listView;

	public BackupFragment() {
		super();
		this.fontManager = FontManager.getInstance();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate, so this context is already set when the collector and
		// adapter are built there.
		this.context = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.backupManager = new BackupFontCollector(this.context);
		this.backupManager.addListener(handler, 1);
		this.adapter = new BackupFontAdapter(this.context);
	}

	@Override
	public void onDestroy() {
		this.fontManager.release();
		if (this.backupManager != null) {
			this.backupManager.removeListener(handler);
			this.backupManager.cancel();
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_backup_font_list, container, false);
		initViews(root);
		this.fontManager.attach(this, root);
		// If markVisible ran before the view existed it skipped the refresh, and this call catches
		// up.
		created = true;
		if (visible) {
			markVisible();
		}
		return root;
	}

	@Override
	public void onDestroyView() {
		// Cleared so that a markVisible call while the view is gone does not touch the list.
		created = false;
		super.onDestroyView();
	}

	@Override
	public void markVisible() {
		super.markVisible();
		if (created) {
			refreshList();
		}
	}

	@Override
	public void markHidden() {
		super.markHidden();
	}

	private void initViews(View root) {
		ActionBar actionBar = (ActionBar) root.findViewById(R.id.action_bar);
		actionBar.homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					AboutDialog.display(activity);
				}
			}
		});
		// The action bar's edit also reports to this fragment, so its text feeds the same filter
		// as filterEdit.
		actionBar.setEditChangeListener(this);

		this.filterEdit = (EditText) root.findViewById(R.id.filter_edit_text);
		setupFilter();

		this.listView = (ListView) root.findViewById(android.R.id.list);
		TextView emptyLabel = (TextView) root.findViewById(R.id.list_empty_view);
		// The empty label shows whenever the adapter has no rows, including before the first
		// refresh.
		this.listView.setEmptyView(emptyLabel);
		this.listView.setOnItemClickListener(this);
		this.listView.setOnItemLongClickListener(this);
		this.listView.setAdapter(this.adapter);
	}

	private void setupFilter() {
		// Bit 0x20 of this preference turns the filter field on, so a stored 0x21 shows it and
		// 0x01 hides it. Only a visible field gets the text watcher.
		int localFontInfo = AppPrefs.getInt(this.context, "local_font_extra_info", 0);
		if ((localFontInfo & 0x20) != 0) {
			this.filterEdit.setVisibility(View.VISIBLE);
			this.filterEdit.requestFocus();
			this.filterEdit.addTextChangedListener(this);
		} else {
			this.filterEdit.setVisibility(View.GONE);
		}
	}

	public void refreshList() {
		// Replaces the adapter's list with the collector's current entries and redraws the rows.
		ArrayList<BackupFontEntry> list = this.backupManager.getEntries();
		this.adapter.setItems(list);
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAt returns null for a position past the list, and a detached fragment has no
		// activity, so in either case the tap does nothing.
		BackupFontEntry entry = this.adapter.getItemAt(position);
		if (entry == null) {
			return;
		}
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		Intent intent = new Intent(activity, BackupFontPreviewActivity.class);
		// The preview screen receives the entry's metaPath under extra_font_data.
		intent.putExtra("extra_font_data", entry.metaPath);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	class BackupHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				dispatch(msg);
			}
		}

		private void dispatch(Message msg) {
			// arg1 carries the action: 2 reloads the list, 4 is accepted but ignored, and any
			// other value does nothing.
			int action = msg.arg1;
			switch (action) {
				case 2:
					refreshList();
					break;
				case 4:
					break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves long presses unhandled.
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit passes the full current text to the collector.
		this.backupManager.setFilter(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
