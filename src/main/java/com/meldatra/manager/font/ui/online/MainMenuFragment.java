/*
 * Builds the app's main menu screen and routes each menu row's click to an action. setupMenu wires
 * the rows to onClick, hides the recommend-app and recommend-game rows when FontManager reports
 * them disabled, and shows the pro-edition row only when the remote flag get_pro_edition_enable is
 * true. onClick acts only while the host is a MainActivity. It opens activities with a slide
 * transition, fires market, mail and share intents, launches an installed root tool or offers to
 * download one, or finishes the activity.
 */
package com.meldatra.manager.font.ui.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.font.ins.ads.R;
import com.meldatra.manager.font.ad.FontManager;
import com.meldatra.manager.font.config.RemoteConfig;
import com.meldatra.manager.font.ui.activity.MainActivity;
import com.meldatra.manager.font.ui.activity.RootHelpActivity;
import com.meldatra.manager.font.ui.activity.SettingsActivity;
import com.meldatra.manager.font.ui.activity.ThanksActivity;
import com.meldatra.manager.font.ui.dialog.AboutDialog;
import com.meldatra.manager.font.ui.dialog.RootDownloadDialog;
import com.meldatra.manager.font.ui.widget.ActionBar;
import com.meldatra.manager.font.util.AppUtils;

public class MainMenuFragment extends BaseFontFragment implements View.OnClickListener {
	private static final String TAG = MainMenuFragment.class.getSimpleName();
	private Context context;

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is used for remote config, string resources and the intents
		// built in onClick.
		this.context = activity.getApplicationContext();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        setupMenu(view);
        // Set before the visibility check so that markVisible runs here when the fragment became
        // visible before its view existed.
        created = true;

		if(visible) 
			markVisible();
		return view;
	}



	private void setupMenu(View view) {
		
		ActionBar mActionBar = (ActionBar) view.findViewById(R.id.action_bar);
		mActionBar.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					FragmentActivity activity = getActivity();
					if(activity!=null)AboutDialog.display(activity);
				}
			});
		
		view.findViewById(R.id.menu_item_settings).setOnClickListener(this);
		view.findViewById(R.id.menu_item_root_now).setOnClickListener(this);
		// A disabled recommendation row gets no listener and is hidden.
		if(FontManager.isRecommendAppEnabled(getActivity()))view.findViewById(R.id.menu_item_recommend_app).setOnClickListener(this);
		else view.findViewById(R.id.menu_item_recommend_app).setVisibility(View.GONE);
		if(FontManager.isRecommendGameEnabled(getActivity()))view.findViewById(R.id.menu_item_recommend_game).setOnClickListener(this);
		else view.findViewById(R.id.menu_item_recommend_game).setVisibility(View.GONE);
		// The pro row gets a listener and is made visible only when the remote flag is true;
		// otherwise it keeps the visibility from the layout.
		if(RemoteConfig.getBoolean(context, "get_pro_edition_enable", false)){
			view.findViewById(R.id.menu_item_get_pro_edition).setOnClickListener(this);
			view.findViewById(R.id.menu_item_get_pro_edition).setVisibility(View.VISIBLE);
		}
		view.findViewById(R.id.menu_item_feedback).setOnClickListener(this);
		view.findViewById(R.id.menu_item_root_help).setOnClickListener(this);
		view.findViewById(R.id.menu_item_share).setOnClickListener(this);
		view.findViewById(R.id.menu_item_review).setOnClickListener(this);
		view.findViewById(R.id.menu_item_thanks).setOnClickListener(this);
		view.findViewById(R.id.menu_item_exit).setOnClickListener(this);	
	}

	@Override public void onDestroyView() {
		created = false;
		super.onDestroyView();
	}

	@Override public void markVisible() {
		super.markVisible();
	}

	

	@Override public void onClick(View view) {
		if(view == null) return;

		FragmentActivity activity = getActivity();
		// Clicks are ignored while detached or when the host is another activity, because several
		// branches cast to MainActivity.
		if(activity == null || !(activity instanceof MainActivity)) return;

		switch(view.getId()) {
			// The slide transition is applied right after starting the activity, the same as for
			// settings, thanks and the recommendation lists.
			case R.id.menu_item_root_help:{
					{
						Intent intent = new Intent(activity, RootHelpActivity.class);
						startActivity(intent);
					}
					((MainActivity)activity).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					break;	
				}
			case R.id.menu_item_get_pro_edition:
				// Opens the market: details page of the package named in remote config, with a
				// built-in fallback when that value is empty. An exception, such as no app
				// handling the URI, is caught and the click does nothing.
				try{
					String pak = RemoteConfig.getString(context, "get_pro_edition_package");
					if(TextUtils.isEmpty(pak))pak = "com.example.manager.font.pro";
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+pak)));
				}catch(Exception e){}
				break;
			case R.id.menu_item_feedback:
				try{
					// A bare mailto: leaves the recipient to the mail app, and the subject is the
					// app name; a failure to start is caught.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
					intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
					startActivity(intent);
				}catch(Exception e){}
				break;
			case R.id.menu_item_share:
				try{
					// The share text is built from the app name and a market: link to this app's
					// package and sent through a chooser.
					String link = "market://details?id="+context.getPackageName();
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.main_share_text, context.getString(R.string.app_name), link));
					startActivity(Intent.createChooser(intent, context.getString(R.string.main_share_title)));
				}catch(Exception e){}
				break;
			case R.id.menu_item_review:
				try{
					// Opens this app's own market: page; a failure to start is caught.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+context.getPackageName())));
				}catch(Exception e){}
				break;
			case R.id.menu_item_recommend_app:{		
				FontManager.showRecommendApps(activity);
				((MainActivity)activity).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			}
			case R.id.menu_item_recommend_game:{	
				FontManager.showRecommendGames(activity);
				((MainActivity)activity).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			}
			case R.id.menu_item_settings:{
					Intent intent = new Intent(activity, SettingsActivity.class);
					startActivity(intent);
					
					((MainActivity)activity).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					break;
				}
			case R.id.menu_item_root_now:{					
					// Tries the package from the remote key root_now_package, with a default,
					// first, then each entry of the fixed list in order. The first installed one
					// is launched and the method returns, and only when none is installed does the
					// download dialog appear.
					String packageName = RemoteConfig.getString(context, "root_now_package", "com.zhiqupk.root");
					if(AppUtils.isAppInstalled(context, packageName)){
						AppUtils.launchApp(context, packageName);
						return;
					}
					String rootApp[] = new String[]{"com.kingroot.RushRoot",
						"com.kingroot.kinguser",
						"com.zhiqupk.root",
						"com.qihoo.permroot",
						"com.baidu.easyroot"};

					for(String app:rootApp) {
						if(TextUtils.isEmpty(app))continue;
						if(AppUtils.isAppInstalled(context, app)) {
							AppUtils.launchApp(context, app);
							return;
						}
					}
					new RootDownloadDialog(activity).show();
					break;
				}
				
			case R.id.menu_item_thanks:{
					Intent intent = new Intent(activity, ThanksActivity.class);
					startActivity(intent);
					
					((MainActivity)activity).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					break;
				}
				
			case R.id.menu_item_exit:{
					((MainActivity)activity).finish();
					break;
				}
		}
	}


	@Override public void onResume() {
		super.onResume();
	
	}


}
