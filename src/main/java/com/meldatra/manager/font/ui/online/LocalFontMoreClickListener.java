/*
 * Opens LocalFontMoreDialog for the given fragment when its button is tapped, only while the
 * fragment has a host activity that is not finishing.
 */
package com.meldatra.manager.font.ui.online;

import android.app.Activity;
import android.view.View;

class LocalFontMoreClickListener implements View.OnClickListener {
	final LocalFontFragment fragment;

	LocalFontMoreClickListener(LocalFontFragment fragment) {
		this.fragment = fragment;
	}


	@Override public void onClick(View v) {
		Activity activity = fragment.getActivity();
		if(activity != null) {
			// The dialog is an inner class, so it is created through the fragment instance and can
			// reach its collector and refreshList.
			LocalFontFragment.LocalFontMoreDialog dlg = fragment.new LocalFontMoreDialog(activity);
			if(!activity.isFinishing())
				dlg.show();
		}
	}
}
