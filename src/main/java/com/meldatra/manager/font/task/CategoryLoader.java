/*
 * Loads the font category tree on a background thread, first from a cached JSON file and then from
 * the remote server, and passes both to the callback. onLoadStart comes first.
 * onCachedCategoriesLoaded follows only when the cache exists and parses. onCategoriesLoaded
 * closes the run with the root categories: code 3 means no network, 4 means the server is
 * disabled, returned nothing or returned a list that does not parse, and 0 means success.
 */
package com.meldatra.manager.font.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meldatra.manager.font.config.RemoteConfig;
import com.meldatra.manager.font.model.FontCategory;
import com.meldatra.manager.font.util.AppUtils;
import com.meldatra.manager.font.util.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryLoader extends Thread {

	private final static String tag = CategoryLoader.class.getSimpleName();

	private final CategoryCallback listener;

	private final Context context;

	public CategoryLoader(Context context, CategoryCallback cb) {
		super();
		this.context = context;
		listener = cb;
	}

	@Override
	public void run() {
		super.run();

		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		if (listener == null)
			return;

		listener.onLoadStart();

		ArrayList<FontCategory> categories = new ArrayList<FontCategory>();

		if (!NetUtils.isNetworkAvailable(context)) {
			listener.onCategoriesLoaded(3, categories);
			return;
		}

		// first get cached data
		List<String> lines = AppUtils.readLines(context, "ofc_c.conf");

		if (lines != null) {
			// The lines are joined with no separator, which JSON allows because a line break there
			// is only whitespace.
			StringBuilder sb = new StringBuilder();
			for (String line : lines)
				sb.append(line);

			ArrayList<FontCategory> cached = parseCategories(sb.toString());
			if (cached != null)
				listener.onCachedCategoriesLoaded(cached);
		}

		// This stays empty when json_enabled is off, which leads to code 4 below.
		String json = "";

		if (RemoteConfig.getBoolean(context, "json_enabled", false)) {
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("orderby", "name"));

			String url = NetUtils.buildUrl(RemoteConfig.getString(context,
					"json_server_url",
					"http://json.fonts.example"),
					RemoteConfig.getString(context,
							"json_path_category",
							"/font/getCategories"), nvps);

			json = NetUtils.httpGet(context, url);
		}

		if (TextUtils.isEmpty(json)) {
			listener.onCategoriesLoaded(4, categories);
			return;
		}

		categories = parseCategories(json);

		// A list that does not parse is no result, as an empty answer is.
		if (categories == null) {
			listener.onCategoriesLoaded(4, new ArrayList<FontCategory>());
			return;
		}

		listener.onCategoriesLoaded(0, categories);

	}

	/**
	 * Returns null on any JSON error. Otherwise it returns the categories with pid 0, and every
	 * other entry is added to the children of the entry whose cid equals its pid. For example, cid
	 * 1 with pid 0 and cid 5 with pid 1 give one root, 1, with child 5. An entry whose parent cid
	 * is absent is logged and dropped. A repeated cid replaces the earlier entry. Root order
	 * follows HashMap iteration, not the response.
	 */
	private ArrayList<FontCategory> parseCategories(String json) {
		ArrayList<FontCategory> categories = new ArrayList<FontCategory>();

		HashMap<Integer, FontCategory> map = new HashMap<Integer, FontCategory>();

		try {
			JSONObject jsonObj = new JSONObject(json);
			JSONArray jsonArr = jsonObj.getJSONArray("categories");
			for (int i = 0; i < jsonArr.length(); i++) {
				FontCategory fc = new FontCategory();
				JSONObject element = jsonArr.getJSONObject(i);
				fc.categoryId = element.getInt("cid");
				fc.parentId = element.getInt("pid");
				fc.name = element.getString("name");
				fc.count = element.getInt("count");
				// Entries are collected by cid first so that a child listed before its parent can
				// still find it in the second pass.
				map.put(fc.categoryId, fc);
			}
		} catch (Exception e) {
			// malformed list or entry: no categories at all rather than a partial tree
			Log.w(tag, "invalid category list", e);
			return null;
		}

		for (Map.Entry<Integer, FontCategory> entry : map.entrySet()) {
			FontCategory fc = entry.getValue();
			if (0 == fc.parentId) {
				categories.add(fc);
			} else {
				FontCategory parent = map.get(fc.parentId);
				if (null != parent) {
					parent.children.add(fc);
				} else {
					Log.w(tag, "invaild category entry:" + fc);
				}
			}
		}

		return categories;
	}

	public interface CategoryCallback {

		public void onLoadStart();

		public void onCategoriesLoaded(final int error, ArrayList<FontCategory> categories);

		public void onCachedCategoriesLoaded(ArrayList<FontCategory> categories);

	}

}
