/*
 * Static help screen. It shows activity_root_help under the shared ActionBar, titled
 * main_root_help_title. The home button closes the screen with the in_from_left/out_to_right
 * transition.
 */
package com.meldatra.manager.font.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.font.ins.ads.R;
import com.meldatra.manager.font.ui.widget.ActionBar;

/**
 * Root help screen: how root is used by the root replace install mode.
 */
public class RootHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_root_help);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.titleView.setText(R.string.main_root_help_title);
		actionBar.homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
}
