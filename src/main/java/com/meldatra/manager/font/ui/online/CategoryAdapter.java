/*
 * Feeds an expandable list with FontCategory groups, each showing a name, a count and an icon, and
 * shows each group's children as rows of the same layout. setGroups replaces the data without
 * notifying the view. Lookups by position return null or zero for anything out of range. When a
 * lookup returns null the view methods skip binding, so the recycled row keeps its old text.
 */
package com.meldatra.manager.font.ui.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.model.FontCategory;

import java.util.ArrayList;

public class CategoryAdapter extends BaseExpandableListAdapter {

	private ArrayList<FontCategory> groups;
	private Context context;

	public CategoryAdapter(Context context) {
		super();
		this.context = context;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// A null group list, a missing group, a null child list and a child index past the end all
		// give null.
		if (this.groups == null || this.groups.size() <= groupPosition) {
			return null;
		}
		FontCategory group = this.groups.get(groupPosition);
		if (group == null || group.children == null
				|| group.children.size() <= childPosition) {
			return null;
		}
		return group.children.get(childPosition);
	}

	private static class CategoryViewHolder {

		ImageView icon;
		TextView titleView;
		TextView countView;

		private CategoryViewHolder() {
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are the positions themselves, so child 2 of any group has id 2.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		CategoryViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.view_category_item, null);
			holder = new CategoryViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			// Made invisible rather than gone, so child text stays aligned with group text.
			holder.icon.setVisibility(View.INVISIBLE);
			holder.titleView = (TextView) convertView.findViewById(R.id.text);
			holder.countView = (TextView) convertView.findViewById(R.id.number);
			convertView.setTag(holder);
		} else {
			holder = (CategoryViewHolder) convertView.getTag();
		}
		FontCategory child = (FontCategory) getChild(groupPosition, childPosition);
		if (child != null) {
			holder.titleView.setText(child.name);
			holder.countView.setText(String.valueOf(child.count));
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns zero for a missing group or one with no child list, so such groups have nothing
		// to expand.
		if (this.groups == null || this.groups.size() <= groupPosition) {
			return 0;
		}
		FontCategory group = this.groups.get(groupPosition);
		if (group == null || group.children == null) {
			return 0;
		}
		return group.children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (this.groups != null && this.groups.size() > groupPosition) {
			return this.groups.get(groupPosition);
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		return this.groups == null ? 0 : this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		CategoryViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.view_category_item, null);
			holder = new CategoryViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.titleView = (TextView) convertView.findViewById(R.id.text);
			holder.countView = (TextView) convertView.findViewById(R.id.number);
			convertView.setTag(holder);
		} else {
			holder = (CategoryViewHolder) convertView.getTag();
		}
		FontCategory group = (FontCategory) getGroup(groupPosition);
		if (group != null) {
			holder.countView.setText(String.valueOf(group.count));
			// A group without children gets a plain point icon, and one with children gets an open
			// or closed arrow depending on isExpanded. Both branches set the icon, so a recycled
			// row never keeps the wrong one.
			if (group.children.size() == 0) {
				holder.icon.setImageResource(R.drawable.list_item_point);
				holder.titleView.setText(group.name);
			} else {
				holder.titleView.setText(group.name);
				int res = isExpanded ? R.drawable.list_open_arrow
						: R.drawable.list_close_arrow;
				holder.icon.setImageResource(res);
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Call notifyDataSetChanged after replacing the groups to redraw a list that is already
	 * showing.
	 */
	public void setGroups(ArrayList<FontCategory> groups) {
		this.groups = groups;
	}
}
