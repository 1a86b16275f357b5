/*
 * Lists fonts found on the device in a ListView, with LocalFontCollector as the data source and
 * LocalFontAdapter as the view. The collector reports changes to RefreshHandler under code 1, and
 * a message whose arg1 is 2 or 4 makes refreshList copy the collector's entries into the adapter.
 * The sort order and a bit set of display options are kept in AppPrefs under local_font_sort_by
 * and local_font_extra_info. The action bar and LocalFontMoreDialog write these, onStart
 * re-applies a changed sort order, and the filter box feeds its text to the collector. The list is
 * only touched once the view exists, which the inherited created and visible flags track.
 */
package com.meldatra.manager.font.ui.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.ad.FontManager;
import com.meldatra.manager.font.collector.LocalFontCollector;
import com.meldatra.manager.font.model.LocalFontEntry;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.ui.activity.LocalFontPreviewActivity;
import com.meldatra.manager.font.ui.dialog.AboutDialog;
import com.meldatra.manager.font.ui.widget.ActionBar;

import java.util.ArrayList;

public class LocalFontFragment extends BaseFontFragment implements TextWatcher, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String TAG = LocalFontFragment.class.getSimpleName();

	private Context context;
	private LocalFontAdapter adapter;
	private LocalFontCollector loader;
	// sort order: 1 = name, 2 = size, 4 = time
	private int  sortBy = 1;
	private ListView listView;
	private EditText filterEdit;
	private FontManager adHelper = FontManager.getInstance();

	/**
	 * Built on the looper of the constructing thread; the collector is given this handler in
	 * onCreate, so refreshList runs on that thread.
	 */
	final RefreshHandler refreshHandler = new RefreshHandler();

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is used for prefs, the collector, the adapter and the dialog's
		// pref reads.
		this.context = activity.getApplicationContext();
		// Read from the same pref that applySortOrder checks, with default 4 (time), so the first
		// onStart sorts nothing unless the pref changed in between. The field initializer 1 is
		// replaced here.
		this.sortBy = AppPrefs.getInt(context, "local_font_sort_by", 4);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Collector and adapter are built here because onCreate runs after onAttach has set
		// context.
		this.loader = new LocalFontCollector(context);
		this.loader.addListener(refreshHandler, 1);

		this.adapter = new LocalFontAdapter(this.context);
	}

	@Override public void onDestroy() {
		this.adHelper.release();

		// loader is null only if onCreate never ran; the handler is unregistered and the
		// collector's work cancelled before the base class tears down.
		if(this.loader != null) {
			this.loader.removeListener(refreshHandler);
			this.loader.cancel();
		}
		super.onDestroy();
	}


	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_local_font_list, container, false);

		setupActionBar(view);

		this.adHelper.attach(this, view);

		// Set before the visibility check so markVisible, which needs the list, runs refreshList when
		// the fragment is already visible.
		created = true;
		if(visible) markVisible();
		
		return view;
	}

	@Override public void onDestroyView() {
		// Cleared so that a markVisible arriving while the view is gone does not call refreshList.
		created = false;
		super.onDestroyView();
	}

	@Override public void markVisible() {
		super.markVisible();
		// markVisible can arrive before the view exists; the list is refreshed then from onCreateView
		// instead.
		if(created) refreshList();
	}

	@Override public void markHidden() {
		super.markHidden();
	}


	private void setupActionBar(View view) {
		ActionBar mActionBar = (ActionBar) view.findViewById(R.id.action_bar);
		// getActivity returns null once the fragment is detached, and then the about dialog is
		// skipped.
		mActionBar.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				FragmentActivity activity = getActivity();
				if(activity != null) AboutDialog.display(activity);
			}
		});
		mActionBar.addActionButton(R.drawable.ic_action_search, new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Toggles bit 0x20 of the extra-info pref: a value of 2 becomes 0x22 and shows the
				// filter, and a second tap turns 0x22 back into 2 and hides it.
				int extraInfo = AppPrefs.getInt(context, "local_font_extra_info", 2);
				if((extraInfo & 0x20) == 0) {
					AppPrefs.putInt(context, "local_font_extra_info", (extraInfo | 0x20));
				} else {
					AppPrefs.putInt(context, "local_font_extra_info", (extraInfo & ~0x20));
				}
				updateFilterVisibility();
			}
		});
		// The menu button opens LocalFontMoreDialog through LocalFontMoreClickListener.
		mActionBar.addActionButton(R.drawable.ic_action_menu, new LocalFontMoreClickListener(this));
		mActionBar.setEditChangeListener(this);

		// filterEdit has to be found before updateFilterVisibility, which dereferences it.
		filterEdit = (EditText) view.findViewById(R.id.filter_edit_text);

		updateFilterVisibility();

		listView = (ListView) view.findViewById(android.R.id.list);
		TextView emptyView = (TextView) view.findViewById(R.id.list_empty_view);
		// The empty view is shown while the adapter has no rows.
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// The adapter built in onCreate is reused when the view is recreated.
		listView.setAdapter(adapter);
	}

	/**
	 * Shows and focuses the filter box while bit 0x20 is set and hides it otherwise. The text
	 * watcher added when the box is shown is this fragment, whose afterTextChanged passes the text
	 * to the collector.
	 */
	private void updateFilterVisibility() {
		int extraInfo = AppPrefs.getInt(context, "local_font_extra_info", 2);
		if((extraInfo & 0x20) != 0) {
			filterEdit.setVisibility(View.VISIBLE);
			filterEdit.requestFocus();
			filterEdit.addTextChangedListener(this);
		} else {
			filterEdit.setVisibility(View.GONE);
		}
	}


	/**
	 * Pulls the collector's current entries into the adapter and redraws. It is called from
	 * markVisible, from the dialog's check boxes and from RefreshHandler.
	 */
	public void refreshList() {
		ArrayList<LocalFontEntry> fonts = loader.getEntries();
		adapter.setFonts(fonts);
		adapter.notifyDataSetChanged();
	}


	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null font or a detached fragment ends the click without opening anything.
		LocalFontEntry font = adapter.getFont(position);
		if(font == null) return;
		Activity activity = getActivity();
		if(activity == null) return;
		Intent intent = new Intent(activity, LocalFontPreviewActivity.class);
		// Only the font's path is passed to the preview activity, under extra_font_data.
		intent.putExtra("extra_font_data", font.path);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override public void onStart() {
		super.onStart();
		// Checks the sort pref again every time the fragment starts, so a change made while it was
		// stopped is applied.
		applySortOrder();
	}



	/**
	 * Sorts only when the stored order differs from sortBy. The dialog's radio buttons sort
	 * immediately and write the pref without touching sortBy, so the next onStart sees a
	 * difference and applies that order again. An unknown value updates sortBy but sorts nothing.
	 */
	private void applySortOrder() {
		// check for changes
		int newSortBy = AppPrefs.getInt(context, "local_font_sort_by", 4);
		if(newSortBy == sortBy) {
			return;
		}
		sortBy = newSortBy;

		switch(sortBy) {
		case 4:
			loader.sortByTime();
			break;
		case 1:
			loader.sortByName();
			break;
		case 2:
			loader.sortBySize();
			break;
		}
	}

	@Override public void onStop() {
		super.onStop();
	}



	@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false lets the long press fall through to a normal click.
		return false;
	}

	/**
	 * Side menu for display options and sort order. Every control writes straight to AppPrefs, so
	 * its choices outlast the dialog.
	 */
	class LocalFontMoreDialog extends Dialog implements DialogInterface.OnKeyListener,View.OnClickListener {
		public LocalFontMoreDialog(Context context) {
			super(context, R.style.BaseDialog);

            setContentView(R.layout.dialog_menu_local_font_more);
            // Back does not cancel the dialog by itself; onKey dismisses it when the back key is
            // released, and a touch outside still closes it.
            setCancelable(false);
			setCanceledOnTouchOutside(true);
			setOnKeyListener(this);

			Window window = getWindow();
			window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			window.setWindowAnimations(R.style.menu_dailog_anim);
            // extra info flags: 2 = size, 4 = time, 0x20 = search box
            int extraInfo = AppPrefs.getInt(LocalFontFragment.this.context, "local_font_extra_info", 2);
            // Each check box starts from one bit of the value read once above. Its listener reads
            // the pref again before changing its own bit, so changes made elsewhere since the
            // dialog opened are kept.
            CheckBox checkBox = (CheckBox) findViewById(R.id.extra_info_font_size);
            checkBox.setChecked((extraInfo & 2) != 0);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                        int extraInfo = AppPrefs.getInt(LocalFontFragment.this.context, "local_font_extra_info", 2);
                        if(checked) {
                            AppPrefs.putInt(LocalFontFragment.this.context, "local_font_extra_info", (extraInfo | 2));
                        } else {
                            AppPrefs.putInt(LocalFontFragment.this.context, "local_font_extra_info", (extraInfo & ~2));
                        }
                        refreshList();
                    }
                });

            checkBox = (CheckBox) findViewById(R.id.extra_info_font_time);
            checkBox.setChecked((extraInfo & 4) != 0);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                        int extraInfo = AppPrefs.getInt(LocalFontFragment.this.context, "local_font_extra_info", 2);
                        if(checked) {
                            AppPrefs.putInt(LocalFontFragment.this.context, "local_font_extra_info", (extraInfo | 4));
                        } else {
                            AppPrefs.putInt(LocalFontFragment.this.context, "local_font_extra_info", (extraInfo & ~4));
                        }
                        refreshList();
                    }
                });

			// Toggles bit 0x20, the same bit as the action-bar search button, and updates the
			// filter box instead of refreshing the list.
			checkBox = (CheckBox) findViewById(R.id.extra_info_serach_box);
            checkBox.setChecked((extraInfo & 0x20) != 0);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                        int extraInfo = AppPrefs.getInt(LocalFontFragment.this.context, "local_font_extra_info", 2);
                        if(checked) {
                            AppPrefs.putInt(LocalFontFragment.this.context, "local_font_extra_info", (extraInfo | 0x20));
                        } else {
                            AppPrefs.putInt(LocalFontFragment.this.context, "local_font_extra_info", (extraInfo & ~0x20));
                        }
						updateFilterVisibility();
					}
            });

            // All three radio buttons share onClick below.
            RadioButton radioButton  = (RadioButton)findViewById(R.id.menu_sort_by_name);
            radioButton.setOnClickListener(this);

            radioButton  = (RadioButton)findViewById(R.id.menu_sort_by_size);
            radioButton.setOnClickListener(this);

            radioButton  = (RadioButton)findViewById(R.id.menu_sort_by_time);
            radioButton.setOnClickListener(this);

            // default falls through to case 1, so any stored value other than 2 or 4 checks the
            // name button.
            int sortBy = AppPrefs.getInt(LocalFontFragment.this.context, "local_font_sort_by", 4);
            switch(sortBy) {
                default:
                case 1:
                    ((RadioButton)findViewById(R.id.menu_sort_by_name)).setChecked(true);
                    break;
                case 2:
                    ((RadioButton)findViewById(R.id.menu_sort_by_size)).setChecked(true);
                    break;
                case 4:
                    ((RadioButton)findViewById(R.id.menu_sort_by_time)).setChecked(true);
                    break;
			}
        }

		/**
		 * Consumes every event that is not a key release, so keys act only on release. A released
		 * back key dismisses the dialog, and other released keys go on to default handling.
		 */
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
			if(event.getAction() != KeyEvent.ACTION_UP) return true;
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				//处理没有动作的返回
				dismiss();
				return true;
			} else return false;
		}

        /**
         * Sorts the collector right away and stores 1, 2 or 4, the values that onStart and the
         * radio preselection read back.
         */
        public void onClick(View view) {
            if(view==null)return;
            switch(view.getId()){
                case R.id.menu_sort_by_name:
                    loader.sortByName();
                    AppPrefs.putInt(context, "local_font_sort_by", 1);
                    break;
                case R.id.menu_sort_by_size:
                    loader.sortBySize();
                    AppPrefs.putInt(context, "local_font_sort_by", 2);
                    break;
                case R.id.menu_sort_by_time:
                    loader.sortByTime();
                    AppPrefs.putInt(context, "local_font_sort_by", 4);
                    break;
            }
        }
    }

	/**
	 * Each edit replaces the collector's filter with the full current text; an empty box passes an
	 * empty string.
	 */
	@Override public void afterTextChanged(Editable editable) {
		loader.setFilter(editable.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}


	/**
	 * Reacts to code 1 from the collector. arg1 values 2 and 4 both refresh the list, and other
	 * values are ignored.
	 */
	class RefreshHandler extends Handler {
		@Override public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				handleRefresh(msg);
				break;
			}
		}
		private void handleRefresh(Message msg) {
			switch(msg.arg1) {
			case 2:
				refreshList();
				break;
			case 4:
				refreshList();
				break;
			}
		}
	}

}
