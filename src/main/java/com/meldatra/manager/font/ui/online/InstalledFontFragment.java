/*
 * Shows the installed fonts as a checkable list, with a summary of the total and selected counts,
 * a filter box you can show or hide, and buttons to uninstall the checked fonts or open the system
 * font settings. A FontManager supplies the font list, sorting, filtering and uninstalling, and it
 * reports back through FontMessageHandler, which reloads the adapter. Fonts load only after the
 * view exists and the fragment is visible. The installed_font_extra_info mask holds the display
 * options (0x02 size, 0x04 time, 0x20 filter box), and installed_font_sort_by holds the sort order
 * (1 name, 2 size, 4 time).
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.collector.FontManager;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.model.InstalledAppEntry;
import com.meldatra.manager.font.ui.dialog.AboutDialog;
import com.meldatra.manager.font.ui.widget.ActionBar;
import com.meldatra.manager.font.util.AppUtils;
import com.meldatra.manager.font.util.DeviceTypeHelper;

import java.util.ArrayList;

/**
 * 已安装字体列表界面
 * 
 */
public class InstalledFontFragment extends BaseFontFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	private final static String TAG = InstalledFontFragment.class.getSimpleName();

	/**
	 * This is the application context, taken in onAttach, so it does not hold the activity;
	 * dialogs and getActivity calls use the live activity instead.
	 */
	private Context context;

	// 字体管理类
	private FontManager fontManager;

	/**
	 * Created in onCreate and kept across view recreation; initViews attaches it to each new
	 * ListView.
	 */
	private InstalledFontAdapter adapter;

	private ListView listView = null;

	private TextView totalText;
	private TextView selectedText;
	private EditText filterEdit;
	
	// 全选按钮
	private Button rightButton = null;
	private Button leftButton = null;
	private CheckBox selectAllBox = null;
	/**
	 * Mirrors selectAllBox's checked state; onClick flips this field and then pushes the value to
	 * the box.
	 */
	private boolean selectAllChecked = false;
	
	/**
	 * Built with the fragment, so it binds to the looper of the thread that constructs the
	 * fragment and runs handleMessage on that thread.
	 */
	final FontMessageHandler handler = new FontMessageHandler();
	
	/**
	 * Holds the sort order last applied, seeded from preferences in onAttach; applySortOrder
	 * compares the stored preference with this to decide whether to sort again.
	 */
	private int sortBy = 1;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		this.context = activity.getApplicationContext();
		
		// Because this is read at attach time, the first onStart finds no change and does not
		// sort.
		this.sortBy = AppPrefs.getInt(this.context, "installed_font_sort_by", 1);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// 初始化消息处理管理类
		this.fontManager = new FontManager(context);
		// Messages with what 1 from the manager arrive in FontMessageHandler; onDestroy
		// unregisters the handler before releasing the manager.
		this.fontManager.registerHandler(handler, 1);

		// Both objects need the context set in onAttach, which runs before onCreate.
		this.adapter = new InstalledFontAdapter(this.context);
	}

	@Override
	public void onDestroy()
	{
		if (this.fontManager != null)
		{
			this.fontManager.unregisterHandler(handler);
			this.fontManager.release();
		}
		
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// 初始化控件
		View view = inflater.inflate(R.layout.fragment_installed_font_list, container, false);
		initViews(view);
		
		// Must be set before the visible check below, because markVisible reloads only when the
		// view exists.
		this.created = true;
		// Fonts load only once the view exists and the fragment is visible. markVisible checks
		// created for the case where the fragment becomes visible before its view is created.
		if (visible)
		{
			markVisible();
		}
		
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		// Cleared before the view goes away, so a later markVisible does not reload into widgets
		// that no longer exist.
		this.created = false;
		super.onDestroyView();
	}
	
	@Override
	public void markVisible()
	{
		super.markVisible();
		if (this.created)
		{
			reloadFonts();
		}
	}
	
	@Override
	public void markHidden()
	{
		super.markHidden();
	}

	/**
	 * 初始化控件
	 * 
	 * @param view
	 */
	private void initViews(View view)
	{
		// 初始化操作栏
		ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
		// The dialog needs the live activity, so the click does nothing when the fragment is
		// detached.
		actionBar.homeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentActivity activity = getActivity();
				if (activity != null)
				{
					AboutDialog.display(activity);
				}
			}
		});
		actionBar.addActionButton(R.drawable.ic_action_search, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 取得标记
				int flags = AppPrefs.getInt(context, "installed_font_extra_info", 0x02);
				// The search action toggles bit 0x20 and keeps the other bits, so the default 0x02
				// becomes 0x22, and 0x22 becomes 0x02 again.
				if ((flags & 0x20) == 0)
				{
					// 勾选了搜索框
					AppPrefs.putInt(context, "installed_font_extra_info", flags | 0x20);
				}
				else
				{
					// 勾除了搜索框
					AppPrefs.putInt(context, "installed_font_extra_info", flags & ~0x20);
				}
				
				updateFilterVisibility();
			}
		});
		// Opens the more-menu dialog, which holds the display and sort options.
		actionBar.addActionButton(R.drawable.ic_action_menu, new MoreMenuClickListener(this));
		actionBar.setEditChangeListener(this);
		
		// 过滤框
		this.filterEdit = (EditText) view.findViewById(R.id.filter_edit_text);
		// The filter box's first visibility comes from the saved mask.
		updateFilterVisibility();

		this.listView = (ListView) view.findViewById(android.R.id.list);
		final TextView emptyView = (TextView) view.findViewById(R.id.list_empty_view);
		// The empty view shows while the adapter count is 0, which includes the time before the
		// first reload.
		this.listView.setEmptyView(emptyView);
		this.listView.setOnItemClickListener(this);
		this.listView.setOnItemLongClickListener(this);
		this.listView.setAdapter(this.adapter);
		
		// 合计和已选中
		this.totalText = (TextView) view.findViewById(R.id.summary_total);
		this.selectedText = (TextView) view.findViewById(R.id.summary_selected);
		
		// 初始化全选按钮
		this.rightButton = (Button) view.findViewById(R.id.btn_right);
		this.leftButton = (Button)view.findViewById(R.id.btn_left);
		this.selectAllBox = (CheckBox) view.findViewById(R.id.checkbox_select_all);
		this.rightButton.setOnClickListener(this);
		this.leftButton.setOnClickListener(this);
		this.selectAllBox.setChecked(false);
		// A new view starts with select-all cleared, whatever the state of the entries.
		this.selectAllChecked = false;
		this.selectAllBox.setOnClickListener(this);
	}
	
	private void updateFilterVisibility()
	{
		// 取得标记
		int flags = AppPrefs.getInt(this.context, "installed_font_extra_info", 0x02);
		if ((flags & 0x20) != 0)
		{
			// 勾选了搜索框
			this.filterEdit.setVisibility(View.VISIBLE);
			this.filterEdit.requestFocus();
			// Each time the box is shown, this fragment is registered as a text watcher, so typing
			// calls afterTextChanged, which filters through the manager.
			this.filterEdit.addTextChangedListener(this);
		}
		else
		{
			// 勾除了搜索框
			this.filterEdit.setVisibility(View.GONE);
		}
	}

	public void reloadFonts()
	{
		// Replaces the adapter's whole list with the manager's current list and then updates the
		// counts; every display-option change and every manager notice comes through here.
		ArrayList<InstalledAppEntry> fonts = this.fontManager.getInstalledFonts();
		this.adapter.setFonts(fonts);
		this.adapter.notifyDataSetChanged();
		
		updateSummary();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The check box is read from the clicked row itself, and both the box and the entry change
		// so that the view and the data agree without a full redraw.
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.entry_selected);
		if (checkBox == null)
		{
			return;
		}
		
		if (checkBox.isChecked())
		{
			checkBox.setChecked(false);
			this.adapter.getFont(position).checked = false;
			// Unchecking any one entry means not all are selected, so select-all is cleared
			// without checking the other entries.
			this.selectAllBox.setChecked(false);
			this.selectAllChecked = false;
		}
		else
		{
			checkBox.setChecked(true);
			this.adapter.getFont(position).checked = true;
			
			// 判断是否全选
			if (this.adapter.isAllChecked())
			{
				this.selectAllChecked = true;
				this.selectAllBox.setChecked(true);
			}
		}
		
		updateSummary();
	}
	
	private void updateSummary()
	{
		// Both counts come from the adapter, so this must run after any change to the list or to
		// the check states.
		this.totalText.setText(AppUtils.getColoredText(this.context, R.string.common_total, R.color.green, new String[] { String.valueOf(this.adapter.getCount()) } ));
		this.selectedText.setText(AppUtils.getColoredText(this.context, R.string.common_selected, R.color.green, new String[] { String.valueOf(this.adapter.getCheckedCount()) }));
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// A sort chosen while the fragment was stopped is applied when it starts again.
		applySortOrder();
	}
	
	private void applySortOrder()
	{
		int newOrder = AppPrefs.getInt(this.context, "installed_font_sort_by", 1);
		// When the order is unchanged, no sort is done. Any other value replaces the cached order,
		// but only 1, 2 and 4 start a sort.
		if (newOrder == this.sortBy)
		{
			return;
		}
		
		this.sortBy = newOrder;
		switch (this.sortBy)
		{
		case 1:
			this.fontManager.sortByName();
			break;
		case 2:
			this.fontManager.sortBySize();
			break;
		case 4:
			this.fontManager.sortByTime();
			break;
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Returning false leaves the long click unhandled.
		return false;
	}

	class FontMessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				// 处理结果
				handleResult(msg);
			}
		}

		private void handleResult(Message msg)
		{
			// Result codes 2 and 4 both reload the list from the manager; other codes are ignored.
			switch (msg.arg1)
			{
			case 2:
				reloadFonts();
				break;
			case 4:
				reloadFonts();
				break;
			default:
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Each edit passes the whole current text to the manager, including an empty string once
		// the text is cleared.
		this.fontManager.filter(s.toString());
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_right:
			DeviceTypeHelper.openFontStyleSettings(this.context);
			break;
		case R.id.btn_left:
			ArrayList<InstalledAppEntry> checkedApps = this.adapter.getCheckedFonts();
			// Uninstalling starts only when at least one font is checked; otherwise a toast asks
			// for at least one.
			if(checkedApps.size() > 0){
				uninstallSelected();	
			}else{
				AppUtils.showToast(this.context, R.string.common_at_least_one);
			}
			
			break;
		case R.id.checkbox_select_all:
			// 切换全选状态
			this.selectAllChecked = !this.selectAllChecked;
			this.selectAllBox.setChecked(this.selectAllChecked);
			
			// 全选或全不选
			this.adapter.setAllChecked(this.selectAllChecked);
			// setAllChecked changes only the data, so a redraw is needed before the row check
			// boxes follow.
			this.adapter.notifyDataSetChanged();
			
			updateSummary();
			break;
		default:
			break;
		}
	}
	
	public void uninstallSelected()
	{
		final FragmentActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		
		// Only the first checked entry is uninstalled on each call. Its check is then cleared, so
		// the next call takes the next checked entry.
		InstalledAppEntry selectedFont = this.adapter.getSelectedFont();
		if (selectedFont != null)
		{
			// The request code 1 passed here is the one onActivityResult tests before it moves on
			// to the next checked font.
			this.fontManager.uninstallFont(selectedFont, activity, 1);
			
			selectedFont.checked = false;
			this.selectAllBox.setChecked(false);
			this.selectAllChecked = false;
			this.adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// When request code 1 comes back, the next checked font is uninstalled, so a
		// multi-selection goes through one font per return. The result code is not checked.
		if (requestCode == 1)
		{
			uninstallSelected();
		}
	}
	
	class MoreMenuDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener
	{

		public MoreMenuDialog(Context context)
		{
			super(context, R.style.BaseDialog);

			setContentView(R.layout.dialog_menu_installed_font_more);
			// Key events go to onKey, which closes the dialog on Back; touches outside the dialog
			// also close it.
			setCancelable(false);
			setCanceledOnTouchOutside(true);
			setOnKeyListener(this);

			// 设置对话框靠边
			Window window = getWindow();
			// Places the menu against the right edge, halfway down the screen.
			window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			window.setWindowAnimations(R.style.menu_dailog_anim);

			// 字体大小
			int flags = AppPrefs.getInt(InstalledFontFragment.this.context, "installed_font_extra_info", 0x02);
			CheckBox fontSizeBox = (CheckBox) findViewById(R.id.extra_info_font_size);
			fontSizeBox.setChecked((flags & 0x02) != 0);
			fontSizeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// 取得标记
					int flags = AppPrefs.getInt(InstalledFontFragment.this.context, "installed_font_extra_info", 0x02);
					// A size change only rewrites bit 0x02 and then reloads, so getView reads the
					// new mask and shows or hides the size on every row.
					if (isChecked)
					{
						// 勾选了字体大小
						AppPrefs.putInt(InstalledFontFragment.this.context, "installed_font_extra_info", flags | 0x02);
					}
					else
					{
						// 勾除了字体大小
						AppPrefs.putInt(InstalledFontFragment.this.context, "installed_font_extra_info", flags & ~0x02);
					}
					
					// 重新载入
					reloadFonts();
				}
			});

			// 字体时间
			CheckBox fontTimeBox = (CheckBox) findViewById(R.id.extra_info_font_time);
			fontTimeBox.setChecked((flags & 0x04) != 0);
			fontTimeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// 取得标记
					int flags = AppPrefs.getInt(InstalledFontFragment.this.context, "installed_font_extra_info", 0x02);
					// Same as the size box, but for bit 0x04, which shows the update time.
					if (isChecked)
					{
						// 勾选了字体更新时间
						AppPrefs.putInt(InstalledFontFragment.this.context, "installed_font_extra_info", flags | 0x04);
					}
					else
					{
						// 勾除了字体更新时间
						AppPrefs.putInt(InstalledFontFragment.this.context, "installed_font_extra_info", flags & ~0x04);
					}
					
					// 重新载入
					reloadFonts();
				}
			});
			
			// 搜索框
			CheckBox filterBox = (CheckBox) findViewById(R.id.extra_info_serach_box);
			filterBox.setChecked((flags & 0x20) != 0);
			filterBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// 取得标记
					int flags = AppPrefs.getInt(InstalledFontFragment.this.context, "installed_font_extra_info", 0x02);
					if (isChecked)
					{
						// 勾选了搜索框
						AppPrefs.putInt(InstalledFontFragment.this.context, "installed_font_extra_info", flags | 0x20);
					}
					else
					{
						// 勾除了搜索框
						AppPrefs.putInt(InstalledFontFragment.this.context, "installed_font_extra_info", flags & ~0x20);
					}
					
					// The filter box's visibility changes at once, with no reload needed.
					updateFilterVisibility();
				}
			});

			RadioButton sortByNameButton = (RadioButton) findViewById(R.id.menu_sort_by_name);
			sortByNameButton.setOnClickListener(this);
			RadioButton sortBySizeButton = (RadioButton) findViewById(R.id.menu_sort_by_size);
			sortBySizeButton.setOnClickListener(this);
			RadioButton sortByTimeButton = (RadioButton) findViewById(R.id.menu_sort_by_time);
			sortByTimeButton.setOnClickListener(this);
			// The radio button follows the saved sort order; values other than 1, 2 and 4 fall
			// back to name order.
			int sortBy = AppPrefs.getInt(InstalledFontFragment.this.context, "installed_font_sort_by", 0x01);
			switch (sortBy)
			{
			case 0x01:
				sortByNameButton.setChecked(true);
				break;
			case 0x02:
				sortBySizeButton.setChecked(true);
				break;
			case 0x04:
				sortByTimeButton.setChecked(true);
				break;
			default:
				sortByNameButton.setChecked(true);
				break;
			}
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			// Events other than key-up are consumed, so only the release of Back closes the
			// dialog.
			if (event.getAction() != KeyEvent.ACTION_UP)
			{
				return true;
			}

			switch (keyCode)
			{
			// 返回键关闭对话框
			case KeyEvent.KEYCODE_BACK:// 返回
				this.dismiss();
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onClick(View v)
		{
			if (v == null)
			{
				return;
			}

			// 按钮点击
			switch (v.getId())
			{
			case R.id.menu_sort_by_name:
				// Each choice sorts through the manager at once and saves the order, but the
				// fragment's cached sortBy stays as it was; on the next onStart, applySortOrder
				// finds them different and sorts by the saved order again.
				InstalledFontFragment.this.fontManager.sortByName();
				AppPrefs.putInt(InstalledFontFragment.this.context, "installed_font_sort_by", 0x01);
				break;
			case R.id.menu_sort_by_size:
				InstalledFontFragment.this.fontManager.sortBySize();
				AppPrefs.putInt(InstalledFontFragment.this.context, "installed_font_sort_by", 0x02);
				break;
			case R.id.menu_sort_by_time:
				InstalledFontFragment.this.fontManager.sortByTime();
				AppPrefs.putInt(InstalledFontFragment.this.context, "installed_font_sort_by", 0x04);
				break;
			}
		}

	}
}
