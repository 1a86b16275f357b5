/*
 * Opens the installed-font fragment's more-menu dialog when its view is clicked. It builds the
 * dialog on the fragment's current activity, and does nothing when the fragment is detached or the
 * activity is finishing.
 */
package com.meldatra.manager.font.ui.online;

import android.app.Activity;
import android.view.View;

/**
 * 菜单显示事件
 */
class MoreMenuClickListener implements View.OnClickListener
{
	final InstalledFontFragment fragment;
	
	MoreMenuClickListener(InstalledFontFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		Activity activity = fragment.getActivity();
		if (activity != null)
		{
			InstalledFontFragment.MoreMenuDialog dialog = this.fragment.new MoreMenuDialog(activity);
			if (!activity.isFinishing())
			{
				dialog.show();
			}
		}
	}
}
