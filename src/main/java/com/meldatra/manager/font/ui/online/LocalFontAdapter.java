/*
 * Backs the local-font list by holding the LocalFontEntry list given to setFonts and drawing each
 * entry as a row whose label uses the font's own typeface, with an optional size and modification
 * time. Rows are recycled through a LocalViewHolder kept in the view tag, so the child views are
 * looked up only when a row is first inflated. The local_font_extra_info preference is a bit mask
 * read on every bind: 0x02 shows the size and 0x04 shows the time.
 */
package com.meldatra.manager.font.ui.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.model.LocalFontEntry;
import com.meldatra.manager.font.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 列表适配器，缓存模式（效率高）
 * 
 */
public class LocalFontAdapter extends BaseAdapter
{
	private Context context;
	
	/**
	 * Stays null until setFonts is called; getCount then reports 0, while getItem and getItemId
	 * need a non-null list.
	 */
	private ArrayList<LocalFontEntry> fonts = null;
	
	public LocalFontAdapter(Context context)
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
		// Uses the entry's uid as the stable row id.
		return this.fonts.get(position).uid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LocalViewHolder viewHolder = null;

        // When no recycled row is given, a new row is inflated and its child views are stored in a
        // holder in the tag; a recycled row gets them back from the tag.
        if (convertView == null)
        {
        	// 获取list_item布局文件的视图
        	convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_local_font, null);
        	
        	viewHolder = new LocalViewHolder();
        	viewHolder.labelView = (TextView) convertView.findViewById(R.id.entry_label);
        	viewHolder.sizeView = (TextView) convertView.findViewById(R.id.entry_size);
        	viewHolder.timeView = (TextView) convertView.findViewById(R.id.entry_time);
        	viewHolder.pathView = (TextView) convertView.findViewById(R.id.entry_path);

            // 为view设置标签
            convertView.setTag(viewHolder);
        }
        else
        {
            // 取出holder
        	viewHolder = (LocalViewHolder) convertView.getTag();
        }
        
        // 设置名称
        LocalFontEntry f = this.fonts.get(position);
        viewHolder.font = f;
        
        // 设置字体
        try
        {
            // Any exception while making the typeface is ignored, so the label keeps whichever
            // typeface the recycled row had before, or the layout's typeface on a new row.
            viewHolder.labelView.setTypeface(viewHolder.font.createTypeface());
        }
        catch (Exception e)
        {
            
        }
        
        viewHolder.labelView.setText(f.name);
        
        // The default 0x02 shows only the size; 0x06 shows both size and time.
        int flags = AppPrefs.getInt(this.context, "local_font_extra_info", 0x02);
        
        // 设置字体大小
        if ((flags & 0x02) != 0)
        {
        	viewHolder.sizeView.setText(AppUtils.formatSize(f.size));
        	viewHolder.sizeView.setVisibility(View.VISIBLE);
        }
        else
        {
        	// GONE collapses the space and hides a value left on a recycled row.
        	viewHolder.sizeView.setVisibility(View.GONE);
        }
        
        // 设置字体时间
        if ((flags & 0x04) != 0)
        {
        	// A new formatter is made for each bound row, and it prints the time as year-month-day
        	// hours:minutes.
        	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        	viewHolder.timeView.setText(formatter.format(f.lastModified));
        	viewHolder.timeView.setVisibility(View.VISIBLE);
        }
        else
        {
        	viewHolder.timeView.setVisibility(View.GONE);
        }
        
        return convertView;
	}
	
	public void setFonts(ArrayList<LocalFontEntry> fontList)
	{
		// The caller's list is kept as it is; the caller must call notifyDataSetChanged
		// afterwards.
		this.fonts = fontList;
	}
	
	public LocalFontEntry getFont(int position)
	{
		if (this.fonts == null)
		{
			return null;
		}
		
		// A position past the end gives null, and so does a null list.
		if (position >= this.fonts.size())
		{
			return null;
		}
		
		return this.fonts.get(position);
	}
	
	/**
     * list_item布局中的元素对应的viewholder
     */
    class LocalViewHolder
    {
    	/**
    	 * The entry this row currently shows, set again on every bind; getView builds the label's
    	 * typeface from it.
    	 */
    	LocalFontEntry font;
    	
        TextView labelView;
        TextView sizeView;
        TextView timeView;
        TextView pathView;
    }
	
}
