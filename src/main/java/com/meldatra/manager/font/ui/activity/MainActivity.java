/*
 * Hosts the main screen: a ViewPager whose pages come from a list of TabHolder entries, each
 * pairing a tab button with its fragment. Tabs 0 and 1 are always present, and the rest depend on
 * the install mode. Modes 1 and 2 give four tabs, modes 3 and 4 give three, and any other mode
 * gives two. Button clicks and page swipes both go through selectTab, which keeps button selection
 * and the fragments' markVisible/markHidden calls matched to currentTab. onStart rebuilds the tabs
 * if the mode has changed. The visible fragment is marked visible or hidden as the activity starts
 * and stops, and it receives activity results.
 */
package com.meldatra.manager.font.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.config.AppConfig;
import com.meldatra.manager.font.ad.FontManager;
import com.meldatra.manager.font.ui.online.BackupFragment;
import com.meldatra.manager.font.ui.online.BaseFontFragment;
import com.meldatra.manager.font.ui.online.InstalledFontFragment;
import com.meldatra.manager.font.ui.online.LocalFontFragment;
import com.meldatra.manager.font.ui.online.MainMenuFragment;
import com.meldatra.manager.font.ui.online.OnlineFontListFragment;
import com.meldatra.manager.font.util.AppInitializer;
import com.meldatra.manager.font.util.DeviceTypeHelper;
import com.meldatra.manager.font.util.PageTracker;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * The button's tag holds the entry's index in tabs, which is also its pager position.
	 */
	private class TabHolder {
		RelativeLayout button;

		BaseFontFragment fragment;
	}

	/**
	 * Pages come straight from tabs, so tabs must be filled before notifyDataSetChanged.
	 * FragmentPagerAdapter calls getItem only for positions that have no fragment under its
	 * "android:switcher:" tag.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			return tabs.get(position).fragment;
		}
	}

	private TabPagerAdapter pagerAdapter;

	private Context appContext;

	private ArrayList<TabHolder> tabs = new ArrayList<TabHolder>();

	private ViewPager pager;

	/**
	 * -1 means no tab is selected, so the first selectTab(0) is not skipped. refreshTabs resets it
	 * to -1 for the same reason.
	 */
	private int currentTab = -1;

	/** The install mode the tabs were built for. */
	private int tabsMode;

	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == null) {
				return;
			}

			// setupTabs sets the tags as Integer indexes. A view without a tag gives null and is
			// ignored.
			Integer position = (Integer) v.getTag();

			if (position != null) {
				selectTab(position);
			}
		}
	};

	private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			selectTab(position);
		}

	};

	private FontManager fontManager = FontManager.getInstance();

	/**
	 * Returns early for the current index, so repeated taps and the pager's callback do not mark
	 * fragments twice. For example, moving from currentTab 0 to tabId 2 marks fragment 2 visible
	 * and fragment 0 hidden. It then selects button 2 and deselects buttons 0, 1 and 3.
	 */
	private void selectTab(int tabId) {
		if (currentTab == tabId) {
			return;
		}

		TabHolder tab;
		for (int i = 0; i < tabs.size(); i++) {
			tab = tabs.get(i);
			if (i == tabId) {
				tab.fragment.markVisible();
				tab.button.setSelected(true);
			} else {
				// Only the fragment that was visible gets markHidden, so each hide matches an earlier
				// markVisible.
				if (i == currentTab) {
					tab.fragment.markHidden();
				}
				tab.button.setSelected(false);
			}
		}

		// Set before setCurrentItem, so the reentrant onPageSelected call returns at once.
		currentTab = tabId;

		pager.setCurrentItem(tabId);
	}

	/**
	 * The order matters here: AppInitializer runs before the layout is set, and FontManager is
	 * initialised in initServices before setupTabs calls notifyStep.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();

		PageTracker.getInstance(appContext).onPageStart(TAG);

		AppInitializer.init(appContext);

		setContentView(R.layout.activity_main);

		initServices();

		setupTabs();
	}

	private void setupTabs() {
		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		// The adapter is attached while tabs is still empty. The pager learns the real count from
		// notifyDataSetChanged at the end of setupTabs.
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(pageChangeListener);

		TabHolder tab1 = new TabHolder();
		tab1.fragment = new OnlineFontListFragment();
		tab1.button = (RelativeLayout) findViewById(R.id.tab_btn_online);
		tab1.button.setOnClickListener(tabClickListener);
		tab1.button.setTag(0);
		tabs.add(0, tab1);

		TabHolder tab2 = new TabHolder();
		tab2.fragment = new LocalFontFragment();
		tab2.button = (RelativeLayout) findViewById(R.id.tab_btn_local);
		tab2.button.setOnClickListener(tabClickListener);
		tab2.button.setTag(1);
		tabs.add(1, tab2);

		// The remaining tabs depend on the device type
		tabsMode = DeviceTypeHelper.getInstallMode(appContext);
		switch (tabsMode) {
		case 1:
			TabHolder tab3 = new TabHolder();
			tab3.fragment = new BackupFragment();
			((TextView) findViewById(R.id.tab_btn_third_text)).setText(R.string.font_tab_backup);
			tab3.button = (RelativeLayout) findViewById(R.id.tab_btn_third);
			tab3.button.setOnClickListener(tabClickListener);
			tab3.button.setTag(2);
			tabs.add(2, tab3);

			TabHolder tab4 = new TabHolder();
			tab4.fragment = new MainMenuFragment();
			tab4.button = (RelativeLayout) findViewById(R.id.tab_btn_more);
			tab4.button.setOnClickListener(tabClickListener);
			tab4.button.setTag(3);
			tabs.add(3, tab4);
			break;

		case 2:
			TabHolder tab5 = new TabHolder();
			tab5.fragment = new InstalledFontFragment();
			((TextView) findViewById(R.id.tab_btn_third_text)).setText(R.string.font_tab_installed);
			tab5.button = (RelativeLayout) findViewById(R.id.tab_btn_third);
			tab5.button.setOnClickListener(tabClickListener);
			tab5.button.setTag(2);
			tabs.add(2, tab5);

			TabHolder tab6 = new TabHolder();
			tab6.fragment = new MainMenuFragment();
			tab6.button = (RelativeLayout) findViewById(R.id.tab_btn_more);
			tab6.button.setOnClickListener(tabClickListener);
			tab6.button.setTag(3);
			tabs.add(3, tab6);
			break;

		case 3:
		case 4:
			TabHolder tab9 = new TabHolder();
			tab9.fragment = new MainMenuFragment();
			// The third button is hidden, and the more button takes index 2 so that tags still
			// match pager positions.
			findViewById(R.id.tab_btn_third).setVisibility(View.GONE);
			tab9.button = (RelativeLayout) findViewById(R.id.tab_btn_more);
			tab9.button.setOnClickListener(tabClickListener);
			tab9.button.setTag(2);
			tabs.add(2, tab9);
			break;

		// Only the two fixed tabs are built here.
		default:
			break;
		}

		// After a restart the fragment manager has kept the pages, and the pager shows those: the
		// tabs take them in place of the new ones.
		for (int i = 0; i < tabs.size(); i++) {
			// The tag follows FragmentPagerAdapter's own page naming. The cast assumes every kept
			// page is a BaseFontFragment.
			Fragment kept = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			if (kept != null) {
				tabs.get(i).fragment = (BaseFontFragment) kept;
			}
		}

		// Because currentTab is -1 on each build, this always runs and marks tab 0 visible.
		selectTab(0);

		pagerAdapter.notifyDataSetChanged();

		fontManager.notifyStep(4);
	}

	/**
	 * Builds the tabs and pages anew when the install mode changed since they were built. The old
	 * pages are removed first, so the pager makes the new mode's fragments instead of finding them.
	 */
	private void refreshTabs() {
		// Nothing is rebuilt when the current mode matches tabsMode.
		if (tabsMode == DeviceTypeHelper.getInstallMode(appContext)) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (TabHolder tab : tabs) {
			transaction.remove(tab.fragment);
		}
		transaction.commit();
		// The removals finish here, before setupTabs searches for kept fragments by tag. Otherwise
		// it would find the old pages and reuse them.
		getSupportFragmentManager().executePendingTransactions();
		tabs.clear();
		currentTab = -1;
		// Modes 3 and 4 hid this button, and a new mode may need it again.
		findViewById(R.id.tab_btn_third).setVisibility(View.VISIBLE);
		setupTabs();
	}

	/**
	 * Any exception from setting the flag or from FontManager.init is caught and ignored, so the
	 * tabs are still built.
	 */
	private void initServices() {
		try {
			AppConfig.enabled = false;

			FontManager.init(this);

		} catch (Exception e) {

		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Rebuilds the tabs first, so the markVisible call below reaches the fragment that is now
		// current.
		refreshTabs();

		try {
			tabs.get(currentTab).fragment.markVisible();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		try {
			// Pairs with markVisible in onStart, so the visible tab is told when the activity leaves
			// the screen.
			tabs.get(currentTab).fragment.markHidden();
		} catch (Exception e) {
		}
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Results go to the visible tab's fragment before the activity's own handling. Any
			// failure in the lookup or the call is ignored.
			tabs.get(currentTab).fragment.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases this instance, then tears down the state set up by FontManager.init in
		// initServices.
		fontManager.release();

		FontManager.destroy(this);

		PageTracker.getInstance(appContext).onPageEnd(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The back key goes to fontManager first. The activity closes with the slide animation only
	 * when fontManager does not handle it.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_UP) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!fontManager.handleBackPressed()) {
				super.onBackPressed();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}

			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

}
