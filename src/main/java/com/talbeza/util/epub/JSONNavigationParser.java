/*
 * Turns a publication's nav-lists JSON array into NavigationList objects. parse walks each list
 * entry, feeds every item object through parseItem into a shared item builder, and adds each
 * finished list from a shared list builder to mResultLists. The parse helpers return a default of
 * null, 0, false or an empty array when the JSON lookup fails, instead of throwing.
 */
package com.talbeza.util.epub;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONフォーマットの目次から構造を再現する
 */
class JSONNavigationParser {
	public static final String NAV_KEY_NAME = "nav-lists";
	public static final String HREF_KEY_NAME = "href";
	public static final String LABEL_KEY_NAME = "label";
	public static final String NEST_KEY_NAME = "nest";
	public static final String TYPE_KEY_NAME = "type";
	public static final String HIDDEN_KEY_NAME = "hidden";
	public static final String ITEMS_KEY_NAME = "items";
	public static final String TYPES_KEY_NAME = "types";
	/**
	 * Both builders are reused; each is reset with initialize before being filled for the next
	 * list or item.
	 */
	private final NavigationBuilder.NavigationListBuilder mListBuilder
	= new NavigationBuilder.NavigationListBuilder();
	private final NavigationBuilder.NavigationItemBuilder mItemBuilder
	= new NavigationBuilder.NavigationItemBuilder();
	private final List<EPUBPublication.NavigationList> mResultLists
	= new ArrayList<EPUBPublication.NavigationList>();

	/**
	 * コンストラクタ
	 */
	public JSONNavigationParser() {
	}

	/**
	 * Returns null when getString fails for the key, e.g. because it is missing.
	 */
	private String parseString(JSONObject item, String key) {
		String value = null;
		try {
			value = item.getString(key);
		} catch (JSONException e) {
		}
		return value;
	}

	/**
	 * Returns 0 when getInt fails for the key, which is also the nest level of a top-level item.
	 */
	private int parseInteger(JSONObject item, String key) {
		int value = 0;
		try {
			value = item.getInt(key);
		} catch (JSONException e) {
		}
		return value;
	}

	private boolean parseBoolean(JSONObject item, String key) {
		boolean value = false;
		try {
			value = item.getBoolean(key);
		} catch (JSONException e) {
		}
		return value;
	}

	/**
	 * A missing key gives an empty array; if reading an element fails, the elements read before it
	 * are kept.
	 */
	private String[] parseStringArray(JSONObject item, String key) {
		ArrayList<String> value = new ArrayList<String>();
		try {
			JSONArray array = item.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				value.add(array.getString(i));
			}
		} catch (JSONException e) {
		}
		String ret_array[] = new String[value.size()];
		value.toArray(ret_array);
		return ret_array;
	}

	/**
	 * 目次項目のJSONオブジェクトを解析する
	 * @param item item
	 * @return 分析した結果NavigationItem
	 */
	public EPUBPublication.NavigationItem parseItem(JSONObject item) {
		String href = parseString(item, HREF_KEY_NAME);
		String label = parseString(item, LABEL_KEY_NAME);
		int nest = parseInteger(item, NEST_KEY_NAME);
		// Item types, like list types, come from "types", as GlobalMetadata.NavigationItem writes them.
		String[] types = parseStringArray(item, TYPES_KEY_NAME);
		boolean hidden = parseBoolean(item, HIDDEN_KEY_NAME);

		mItemBuilder.initialize();

		// Without an href the item keeps no URI.
		if (href != null) {
			mItemBuilder.setURI(URI.create(href));
		}
		mItemBuilder.appendCaption(label);
		mItemBuilder.setNestLevel(nest);
		mItemBuilder.setTypes(types);
		mItemBuilder.setHidden(hidden);

		return mItemBuilder.create();
	}

	/**
	 * 目次一覧を解析する
	 * @param jsonNavLists 目次の一覧
	 * @return 目次一覧のリスト
	 */
	public List<? extends EPUBPublication.NavigationList> parse(
			JSONArray jsonNavLists) {
		try {
			int jsonNavListsLen = jsonNavLists.length();
			for(int jsonNavListsIndex = 0; jsonNavListsIndex < jsonNavListsLen; jsonNavListsIndex++){
				mListBuilder.initialize();
				JSONObject jsonNav = null;
				jsonNav = jsonNavLists.getJSONObject(jsonNavListsIndex);
				// A list without an items array, or an entry that is not an object, ends the whole
				// parse; lists finished before it are still returned.
				JSONArray jsonNavigationItems = jsonNav.getJSONArray(ITEMS_KEY_NAME);
				int jsonNavigationItemsLen = jsonNavigationItems.length();
				for(int jsonNavigationItemsIndex = 0; jsonNavigationItemsIndex < jsonNavigationItemsLen; jsonNavigationItemsIndex++){
					JSONObject jsonNavigationItem = jsonNavigationItems.getJSONObject(jsonNavigationItemsIndex);
					EPUBPublication.NavigationItem navigationItem = parseItem(jsonNavigationItem);
					mListBuilder.addItem(navigationItem);
				}
				// List types come from the list object's own types key and are read after its
				// items.
				String[] types = parseStringArray(jsonNav, TYPES_KEY_NAME);
				mListBuilder.setTypes(types);
				mResultLists.add(mListBuilder.create());
			}
		} catch (JSONException e) {
		}
		
		
		return mResultLists;
	}
}
