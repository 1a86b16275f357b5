/*
 * Loads one page of online fonts for a category on a background thread, delivering a cached list
 * first and then the remote result. onFontListStart comes first. onCachedFontListLoaded follows
 * whenever the category's cache file exists. onFontListLoaded closes each run: code 3 means no
 * network, 4 means no JSON was obtained, and 0 comes with the parsed list. Because the remote
 * request is switched off, json stays empty, so a run with network ends with code 4 after any
 * cached list.
 */
package com.meldatra.manager.font.task;

import android.content.Context;
import android.text.TextUtils;

import com.meldatra.manager.font.config.RemoteConfig;
import com.meldatra.manager.font.model.OnlineFontEntry;
import com.meldatra.manager.font.util.AppUtils;
import com.meldatra.manager.font.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FontListLoader extends Thread {
	
	private final static String tag = FontListLoader.class.getSimpleName();
	
	private final FontListCallback listener;
	
	private final Context context;
	
	private final int categoryId;
	private final String order;
	private final int page;
	
	public FontListLoader(Context context, FontListCallback cb, 
			int categoryId, String order, int page) {
		super();
		
		this.context = context;
		
		this.categoryId = categoryId;
		this.order = order;
		this.page = page;

		this.listener = cb;
	}

	@Override
	public void run() {
		super.run();
		
        android.os.Process.setThreadPriority(
        		android.os.Process.THREAD_PRIORITY_BACKGROUND);

		if (null == listener)
			return;
		
		listener.onFontListStart();
		
		ArrayList<OnlineFontEntry> fonts = new ArrayList<OnlineFontEntry>();
		
		if (!NetUtils.isNetworkAvailable(context)) {
			listener.onFontListLoaded(3, fonts);
			return;
		}
		
		// first get cached data
		List<String> cache_lines = AppUtils.readLines(context,
				String.format("ofc_%d.conf", categoryId));
		
		if ( null != cache_lines ) {
			StringBuilder builder=new StringBuilder();
			for( String str : cache_lines )
			    builder.append(str);
			
			// The cached list is passed on even when it is empty, since parseFonts never returns
			// null.
			listener.onCachedFontListLoaded(parseFonts(builder.toString()));
		}

		String json = "";
		
		// fetching the online font list is switched off
		if ( false )
		{
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("cid", String.valueOf(categoryId)));
			nvps.add(new BasicNameValuePair("pageindex", String.valueOf(page)));
			// The page size is fixed at 12 entries, and page selects which page of that size.
			nvps.add(new BasicNameValuePair("pagesize", String.valueOf(12)));
			nvps.add(new BasicNameValuePair("orderby", order));

			String url = NetUtils.buildUrl(RemoteConfig.getString(context,
					"json_server_url",
					"http://json.fonts.example"),
					RemoteConfig.getString(context,
							"json_path_font", 
							"/font/getEntries"), nvps);

			json = NetUtils.httpGet(context, url);
		}
		
		if (TextUtils.isEmpty(json)) {
			listener.onFontListLoaded(4, fonts);
			return;
		}
		
		fonts = parseFonts(json);
		
		listener.onFontListLoaded(0, fonts);
		
	}
	
	/**
	 * Relative values of url, preview_in_list and preview_in_page get static_server put in front
	 * of them; with static_server "S", "/a/b.apk" becomes "S/a/b.apk", while values starting with
	 * "http" are kept as they are. The apk_md5 value becomes the file name. Any JSON error stops
	 * parsing and returns the fonts read so far. So a bad third element yields the first two
	 * fonts, and a bad top level yields an empty list.
	 */
	private ArrayList<OnlineFontEntry> parseFonts(String json) {
		ArrayList<OnlineFontEntry> fonts = new ArrayList<OnlineFontEntry>();
		
		try {
			JSONObject jsonObj;
			jsonObj = new JSONObject(json);
			String staticServer = jsonObj.getString("static_server");
			
			JSONArray jsonArr = jsonObj.getJSONArray("fonts");
			for (int i = 0; i < jsonArr.length(); ++i) {
				JSONObject element = jsonArr.getJSONObject(i);
				OnlineFontEntry font = new OnlineFontEntry();
				font.name = element.getString("name");
				font.size = element.getLong("size");
				
				font.downloadUrl = element.getString("url");
				if ( ! font.downloadUrl.startsWith("http") )
					font.downloadUrl = staticServer + font.downloadUrl;
				
				font.fileName = element.getString("apk_md5");
				
				font.thumbnailUrl = element.getString("preview_in_list");
				if (!font.thumbnailUrl.startsWith("http"))
					font.thumbnailUrl = staticServer + font.thumbnailUrl;
				
				font.previewUrl = element.getString("preview_in_page");
				if (!font.previewUrl.startsWith("http"))
					font.previewUrl = staticServer + font.previewUrl;
				
				font.uploader = element.getString("uploader");
				font.score = element.getInt("score");
				
				fonts.add(font);
			}
			
		} catch (Exception e) {
			
		}

		return fonts;
	}

	public interface FontListCallback {

		public void onFontListStart();

		public void onFontListLoaded(final int error, ArrayList<OnlineFontEntry> fonts);

		public void onCachedFontListLoaded(ArrayList<OnlineFontEntry> fonts);

	}
	
}
