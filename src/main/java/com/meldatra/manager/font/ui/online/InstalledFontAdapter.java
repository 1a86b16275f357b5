/*
 * Backs the installed-font list by holding the InstalledAppEntry list given to setFonts and
 * drawing each entry as a row with its name, an optional size, an optional update time and a check
 * box. Rows are recycled through an InstalledViewHolder kept in the view tag, so the child views
 * are looked up only when a row is first inflated. Each entry's checked field is the selection
 * state. The query and bulk methods read and write that field directly, so the caller must call
 * notifyDataSetChanged before the rows show a change.
 */
package com.meldatra.manager.font.ui.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.model.InstalledAppEntry;
import com.meldatra.manager.font.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 列表适配器，缓存模式（效率高）
 */
public class InstalledFontAdapter extends BaseAdapter
{
	/**
	 * Inflates the row layout, so it must be set before getView runs; the fragment passes the
	 * application context.
	 */
	private Context context;
	
	/**
	 * Stays null until setFonts is called; getCount then reports 0 so the list draws nothing,
	 * while getItem and getItemId need a non-null list.
	 */
	private ArrayList<InstalledAppEntry> fonts = null;
	
	public InstalledFontAdapter(Context context)
	{
		this.context = context;
	}
	
	@Override
	public int getCount()
	{
		return this.fonts != null ? this.fonts.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return this.fonts.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Uses the entry's uid as the stable row id instead of the position.
		return this.fonts.get(position).uid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		InstalledViewHolder viewHolder = null;

        // A null convertView means no row is free to recycle, so a new row is inflated and its
        // views are cached once; otherwise the holder stored in the tag gives the same views
        // without new lookups.
        if (convertView == null)
        {
        	// 获取list_item布局文件的视图
        	convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_installed_font, null);
        	
        	viewHolder = new InstalledViewHolder();
        	viewHolder.labelView = (TextView) convertView.findViewById(R.id.entry_label);
        	viewHolder.sizeView = (TextView) convertView.findViewById(R.id.entry_size);
        	viewHolder.timeView = (TextView) convertView.findViewById(R.id.entry_time);
        	viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.entry_selected);

            // 为view设置标签
            convertView.setTag(viewHolder);
        }
        else
        {
            // 取出holder
        	viewHolder = (InstalledViewHolder) convertView.getTag();
        }
        
        // 设置名称
        InstalledAppEntry f = this.fonts.get(position);
        // The recycled holder is pointed at the current entry so that it never refers to the entry
        // the row showed before.
        viewHolder.font = f;
        viewHolder.labelView.setText(f.name);
        
        // The preference is a bit mask in which 0x02 shows the size and 0x04 shows the update
        // time. The default 0x02 shows only the size, and 0x06 shows both.
        int flags = AppPrefs.getInt(this.context, "installed_font_extra_info", 0x02);
        
        // 设置字体大小
        if ((flags & 0x02) != 0)
        {
        	viewHolder.sizeView.setText(AppUtils.formatSize(f.size));
        	viewHolder.sizeView.setVisibility(View.VISIBLE);
        }
        else
        {
        	// GONE rather than INVISIBLE lets the row close the gap, and it hides a size left on a
        	// recycled row.
        	viewHolder.sizeView.setVisibility(View.GONE);
        }
        
        // 设置字体时间
        if ((flags & 0x04) != 0)
        {
        	// A new formatter is made for each bound row; it prints, for example, "2020-01-31
        	// 14:05".
        	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        	viewHolder.timeView.setText(formatter.format(f.lastUpdateTime));
        	viewHolder.timeView.setVisibility(View.VISIBLE);
        }
        else
        {
        	viewHolder.timeView.setVisibility(View.GONE);
        }
        
        // The check box always mirrors the entry, so a recycled row never keeps the check mark of
        // the entry it showed before.
        viewHolder.checkBox.setChecked(f.checked);

        return convertView;
	}
	
	public void setFonts(ArrayList<InstalledAppEntry> fontList)
	{
		// The adapter keeps the caller's list without copying it, so the caller's later changes to
		// that list show up in this adapter too.
		this.fonts = fontList;
	}
	
	public InstalledAppEntry getFont(int position)
	{
		if (this.fonts == null)
		{
			return null;
		}
		
		// A position past the end gives null instead of an exception, and a null list also gives
		// null.
		if (position >= this.fonts.size())
		{
			return null;
		}
		
		return this.fonts.get(position);
	}
	
	/**
	 * Returns the first checked entry in list order, or null when nothing is checked; the fragment
	 * uninstalls entries one at a time through this.
	 */
	public InstalledAppEntry getSelectedFont()
	{
		if (this.fonts == null)
		{
			return null;
		}
		
		for (InstalledAppEntry entry : this.fonts)
		{
			if (entry.checked)
			{
				return entry;
			}
		}
		
		return null;
	}
	
	/**
	 * This changes the entries only; the caller calls notifyDataSetChanged so the visible check
	 * boxes follow.
	 */
	public void setAllChecked(boolean checked)
	{
		if (this.fonts == null)
		{
			return;
		}
		
		for (InstalledAppEntry entry : this.fonts)
		{
			entry.checked = checked;
		}
	}
	
	/**
	 * Always returns a new list, which is empty when there are no fonts or none is checked, so
	 * callers can test size() without a null check.
	 */
	public ArrayList<InstalledAppEntry> getCheckedFonts()
	{
		ArrayList<InstalledAppEntry> list = new ArrayList<InstalledAppEntry>();
		if (this.fonts != null)
		{
			for (InstalledAppEntry entry : this.fonts)
			{
				if (entry.checked)
				{
					list.add(entry);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * The fragment shows this count as the selected total in its summary.
	 */
	public int getCheckedCount()
	{
		int count = 0;
		if (this.fonts != null)
		{
			for (InstalledAppEntry entry : this.fonts)
			{
				if (entry.checked)
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * A null list counts as not all checked, but an empty list gives true because the loop finds
	 * no unchecked entry.
	 */
	public boolean isAllChecked()
	{
		if (this.fonts == null)
		{
			return false;
		}

		for (InstalledAppEntry entry : this.fonts)
		{
			if (!entry.checked)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
     * list_item布局中的元素对应的viewholder
     */
    class InstalledViewHolder
    {
    	/**
    	 * The entry this row is currently bound to, set again on every getView.
    	 */
    	InstalledAppEntry font;
    	
        TextView labelView;
        TextView sizeView;
        TextView timeView;
        
        CheckBox checkBox;
    }
	
}
