/*
 * Tracks whether a font list fragment's view exists and whether it is marked visible.
 */
package com.meldatra.manager.font.ui.online;

import android.support.v4.app.Fragment;

public class BaseFontFragment extends Fragment {

	boolean visible = false;
	boolean created = false;

	public void markVisible() {
		this.visible = true;
	}

	public void markHidden() {
		this.visible = false;
	}
}
