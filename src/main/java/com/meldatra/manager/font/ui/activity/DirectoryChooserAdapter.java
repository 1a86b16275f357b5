/*
 * Binds a list of Label items to rows that show each label's text and a select button, and reports
 * which row's button was pressed. The caller supplies the list with setDirectories and a
 * DirectoryClickListener. getView tags each button with its row index and registers the adapter
 * itself as the button's click handler, so onClick turns a tap back into that index and forwards
 * it.
 */
package com.meldatra.manager.font.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.model.Label;

import java.util.ArrayList;

public class DirectoryChooserAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private ArrayList<Label> directories = null;
	private DirectoryClickListener listener;

	public void setDirectoryClickListener(DirectoryClickListener listener) {
		this.listener = listener;
	}

	public DirectoryChooserAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// A list that has not been set yet counts as empty. getItem, getItemId and getDirectory
		// have no such guard and need a set list and an index below getCount.
		return directories != null ? directories.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return directories.get(index);
	}

	@Override
	public long getItemId(int index) {
		return directories.get(index).uid;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup container) {
		DirectoryViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.list_item_directory_chooser, null);
			holder = new DirectoryViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.folder_name);
			holder.selectButton = (TextView) convertView.findViewById(R.id.btn_select);
			// The adapter is the one shared handler for every row's button, and it learns the row
			// from the tag set below.
			holder.selectButton.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (DirectoryViewHolder) convertView.getTag();
		}
		Label directory = this.directories.get(index);
		holder.directory = directory;
		holder.nameView.setText(directory.text);
		// The tag is reset on every bind because recycled rows change position: a row first shown
		// for index 0 and reused for index 7 must report 7.
		holder.selectButton.setTag(index);
		return convertView;
	}

	class DirectoryViewHolder {

		TextView selectButton;
		Label directory;
		TextView nameView;
	}

	/**
	 * Stores the reference without notifying the list view, so set the list before attaching the
	 * adapter or call notifyDataSetChanged afterwards.
	 */
	public void setDirectories(ArrayList<Label> directories) {
		this.directories = directories;
	}

	public Label getDirectory(int index) {
		return this.directories.get(index);
	}

	@Override
	public void onClick(View v) {
		if (v == null || v.getTag() == null) {
			return;
		}
		int index = (Integer) v.getTag();
		if (this.listener != null) {
			this.listener.onDirectoryClick(index);
		}
	}

	public interface DirectoryClickListener {

		public void onDirectoryClick(int index);
	}

}
