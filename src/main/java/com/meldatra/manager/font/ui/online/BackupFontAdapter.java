/*
 * Adapts a list of BackupFontEntry objects to rows that show each font's name, drawn in that
 * font's own typeface, and its formatted size. The owner supplies the list with setItems and then
 * calls notifyDataSetChanged itself. getItemAt gives click handlers a lookup that returns null
 * instead of throwing.
 */
package com.meldatra.manager.font.ui.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.model.BackupFontEntry;
import com.meldatra.manager.font.util.AppUtils;

import java.util.ArrayList;

public class BackupFontAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<BackupFontEntry> list = null;

	public BackupFontAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// An unset list counts as empty, while getItem and getItemId need a set list and a valid
		// index.
		return this.list != null ? this.list.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return this.list.get(index);
	}

	@Override
	public long getItemId(int index) {
		return this.list.get(index).uid;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup container) {
		BackupViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_backup_font, null);
			holder = new BackupViewHolder();
			holder.sizeView = (TextView) convertView.findViewById(R.id.entry_size);
			holder.nameView = (TextView) convertView.findViewById(R.id.entry_name);
			convertView.setTag(holder);
		} else {
			holder = (BackupViewHolder) convertView.getTag();
		}
		BackupFontEntry font = this.list.get(index);
		holder.font = font;
		holder.sizeView.setText(AppUtils.formatSize(font.size));
		holder.nameView.setText(font.name);
		// A typeface is created from the entry on every bind, including for recycled rows.
		holder.nameView.setTypeface(font.createTypeface());
		return convertView;
	}

	class BackupViewHolder {
		BackupFontEntry font;
		TextView sizeView;
		TextView nameView;
	}

	public void setItems(ArrayList<BackupFontEntry> list) {
		this.list = list;
	}

	/**
	 * Returns null when no list is set or the index is at or past the end, for example index 5 of
	 * a list with 5 entries.
	 */
	public BackupFontEntry getItemAt(int index) {
		if (this.list == null) {
			return null;
		}
		if (index >= this.list.size()) {
			return null;
		}
		return this.list.get(index);
	}
}
