/*
 * Shows autocomplete suggestions for the search text and keeps two suggestion lists as a double
 * buffer. A response is written into the list that is not on screen, and tabIndex flips to it only
 * when it is non-empty, so the visible rows stay until new ones are ready. onKeywordChanged
 * normalizes the input, clears the shown list when the text drops the previous keyword, and calls
 * requestSuggest, which rotates between two task slots. SuggestAdapter renders
 * suggestLists[tabIndex] and highlights each word's prefix shared with keyword. A tap records
 * history and calls searchWithText on the host activity, which must be a SearchActivity.
 */
package com.zalratec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.control.UCManager;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.config.UrlManager;
import app.download.CacheLoader;
import app.download.SearchHistory;
import app.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	public ListView listView = null;
	public LayoutInflater inflater = null;
	/**
	 * Two request slots picked by requestIndex; a new request cancels only the unfinished task in
	 * the slot it reuses.
	 */
	public AsyncTask<Object, Object, Boolean>[] requestTasks = null;
	/**
	 * Index tabIndex is the list on screen; getOtherTabIndex names the list the next response
	 * fills.
	 */
	public ArrayList<SuggestItem>[] suggestLists = null;
	
	/**
	 * One span built in onCreate from the theme colour and applied to every highlighted row.
	 */
	public ForegroundColorSpan highlightSpan = null;
	public int tabIndex;
	public int requestIndex;
	
	/**
	 * Last normalized text a request was sent for; null until the first non-empty text arrives
	 * while suggestions are enabled. It drives both the prefix highlight and the stale-response
	 * check in onSuccess.
	 */
	public String keyword = null;
	/**
	 * When false, onKeywordChanged may still clear the list but neither updates keyword nor sends
	 * a request.
	 */
	public boolean suggestEnabled;

	public FragmentActivity activity;

	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Generic arrays cannot be created directly, so raw arrays are used and the unchecked
		// warning is suppressed.
		requestTasks = new AsyncTask[2];
		suggestLists = new ArrayList[2];
		suggestLists[0] = new ArrayList<SuggestItem>();
		suggestLists[1] = new ArrayList<SuggestItem>();
		tabIndex = 0;
		requestIndex = 0;
		
		TypedValue typedValue = new TypedValue();
		// The theme attribute must point at a colour resource, since its resourceId is passed
		// straight to ContextCompat.getColor.
		getActivity().getTheme().resolveAttribute(
				R.attr.searchsuggest_highlight_textColor, typedValue, true);
		highlightSpan = new ForegroundColorSpan(ContextCompat
				.getColor(getActivity(), typedValue.resourceId));
		activity = getActivity();
		suggestEnabled = true;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_search_suggest,
				container, false);
		listView = (ListView) view.findViewById(R.id.listview_suggest);
		// The adapter reads the fragment's lists directly, so list changes show only after
		// notifyListChanged.
		listView.setAdapter(new SuggestAdapter());
		setItemClickListener();
		return view;
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		
		// A position outside the list currently shown is ignored.
		if(suggestLists[tabIndex].size() <= position)
			return;
		
		SuggestItem item = suggestLists[tabIndex].get(position);
		
		//防止本次主动搜索影响onKeywordChanged()中的触发搜索
		setSuggestEnabled(false);
		
		//目前只判断候补条目的分类是不是name
		int subType = 0;
		// A null or "name" category gives subType 0, anything else 2; for example "author" yields
		// 2, and that value goes to both history and the search.
		boolean isSearch = isSearchable(item.category);
		if(!isSearch)
			subType = 2;
		// History stores the normalized word, while the search receives item.word as it is.
		SearchHistory.getInstance().addHistory(
				StringUtils.normalize(item.word), subType, true);
		((SearchActivity) activity).searchWithText(
				item.word,
				subType);
		setSuggestEnabled(true);
	}

	/**
	 * 当关键字变化时，发起自动完成请求，
	 * 1.当键入内容不包含原有的关键字时，会先清空原有搜索结果，避免闪烁
	 * 2.如果文字为空，则不作为关键字更新，也不请求自动完成
	 * @param str 键入内容
	 * @param belongId 聚合标签
	 */
	public void onKeywordChanged(String str, final int belongId) {
		final String text = StringUtils.normalize(str);
		// Example: with keyword "abc", typing "abcd" keeps the rows and typing "ab" clears them; a
		// null keyword keeps them too.
		if(keyword == null || text.contains(keyword) ) {
			//仍包含原来的关键字，保留现有结果
		} else {
			//不包含原来的关键字，先清空原有结果
			suggestLists[tabIndex].clear();
			notifyListChanged();
		}
		
		// Empty text leaves keyword unchanged and sends nothing, after any clearing above.
		if(StringUtils.isEmpty(text)) {
			return;
		}
		
		if(suggestEnabled) {
			keyword = text;
			requestSuggest(keyword, belongId);
		} 
	}
	
	/**
	 * 获取另一个tab的索引
	 */
	public final int getOtherTabIndex() {
		// Flips 0 to 1 and 1 to 0.
		return (tabIndex + 1) % 2;
	}

	public class SuggestAdapter extends BaseAdapter {
		/**
		 * Reads the list picked by tabIndex, so changing tabIndex and notifying swaps the whole
		 * content.
		 */
		public int getCount() {
			return suggestLists[tabIndex].size();
		}

		public SuggestItem getItem(int pos) {
			return suggestLists[tabIndex].get(pos);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Maps "author" to 2, "tag" to 3 and any other category to 0 before asking SearchActivity
		 * for the icon.
		 */
		public final int getCategoryIconRes(String category) {
			int type;
			if(category.equals("author"))// 作者
			{
				type = 2;
			} else if(category.equals("tag")) // 分类
			{
				type = 3;
			} else {// 泛搜
				type = 0;
			}
			return SearchActivity.getTypeIcon(type);
		}
		
		public View getView(int pos, View convertView, ViewGroup parent) {
			SuggestItem item = getItem(pos);
			
			// The holder is built once per inflated row and reused when the row is recycled.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_search_suggest,
						parent, false);
				ViewHolder holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.suggest_text);
				holder.iconView = (ImageView) convertView.findViewById(R.id.suggest_icon_left);
				holder.readButton = convertView.findViewById(R.id.imgview_read_direct);
				holder.addButton = convertView.findViewById(R.id.imgview_add);
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Hidden on every bind because a recycled row may still show the button from an
			// earlier item.
			holder.readButton.setVisibility(View.INVISIBLE);
			
			int matchLen = StringUtils.commonPrefixLength(item.word, keyword);
			if(matchLen == 0) {
				holder.textView.setText(item.word);
			} else {
				// The read button appears only when the shared prefix covers the whole keyword and
				// the whole word, the category is searchable and a bookId is set.
				if (matchLen == keyword
						.length() && matchLen == item.word.length()){
					if(isSearchable(item.category) && item.bookId != null) {
						item.selectable = true;
						holder.readButton.setVisibility(View.VISIBLE);
					}
				}
				
				SpannableStringBuilder builder = new SpannableStringBuilder(item.word);
				// Characters 0 to matchLen of the word get the highlight colour, the rest keep the
				// default.
				builder.setSpan(highlightSpan, 0, matchLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				holder.textView.setText(builder);
			}
			
			holder.iconView.setImageResource(getCategoryIconRes(item.category));
			// The click listener is replaced on every bind so a recycled row fills in its current
			// word, not an earlier one.
			final String word = item.word;
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clicked) {
					((SearchActivity)activity).setSearchText(word);
				}
			});
			return convertView;
		}
		
		public class ViewHolder
		{
			public TextView textView;
			public ImageView iconView;
			public View readButton;
			public View addButton;
		}
	}
	
	/**
	 * Needs the adapter set in onCreateView, so it must not run before the view exists.
	 */
	public final void notifyListChanged() {
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	public final void setItemClickListener() {
		listView.setOnItemClickListener(this);
	}

	public class SuggestItem {
		public String category = null;
		public String bookId = null;
		public String word = null;
		public boolean selectable; //完全匹配且可直接阅读时为true
	}
	
	/**
	 * 请求自动完成
	 * 结果写入另一个tab的列表，有数据时切换到该tab显示
	 * 
	 * @param text 关键字
	 */
	public final void requestSuggest(String text, int belongId) {
		final String key = text;
		CacheLoader.ResultCallback<JSONArray> callback = new CacheLoader.ResultCallback<JSONArray>() {
			@Override
			public void onSuccess(JSONArray array) {
				/*
				 * 网络返回时，如果此时已经处于完全不相关的关键字，这个请求的结果可以直接丢弃
				 */
				if(keyword != null && !keyword.contains(key)){
					return;
				}
				
				// At most six items are kept; skipped entries do not count, and the loop stops
				// early once six are collected.
				final int SUGGEST_LIMIT = 6;
				int id = getOtherTabIndex(); //本次源数据存放的tabid
				suggestLists[id].clear();//清空缓存的搜索结果，有些数据可能是上个自动完成遗留下来的
				for(int i = 0; 
						i < array.length() && suggestLists[id].size() < SUGGEST_LIMIT; 
						i++) {
					JSONObject obj = array.optJSONObject(i);
					if(obj != null && obj.has("word")){
						SuggestItem item = new SuggestItem();
						item.word = obj.optString("word");
						// optString yields an empty string instead of null when a key is missing.
						item.bookId = obj.optString("id");
						item.category = obj.optString("category");
						
						//跳过没有分类或分类为all的条目
						String category = item.category;
						if(key != null && category != null && !category.equals("all"))
							suggestLists[id].add(item);
					}
				}
				//有建议改变则处理
				if(suggestLists[id].size() != 0) {
					// The displayed list switches only when something was collected, so an empty
					// response keeps the old rows on screen.
					tabIndex = id;
					notifyListChanged();
				}
			}
			
			@Override
			public JSONArray parse(String response) {
				if(response == null)
					return null;
				
				JSONArray array = null;
				
				try {
					JSONObject js = new JSONObject(response);
					// Returns null for a null response, for text that is not a JSON object, or
					// when "result" is absent.
					array = js.optJSONArray("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return array;
			}
			
			// Errors are ignored; whatever list is showing stays.
			@Override
			public void onError(String errorMsg) {
			}
		};
		
		/*
		 * 切换到下一个索引请求
		 * 如果已经有请求，则取消正在进行的请求，
		 * 开始此次请求
		 */
		requestIndex = (requestIndex + 1) % 2;
		
		// The slot reused here held the request from two calls ago, and that task is cancelled
		// only if still running.
		if (!AppUtil.isTaskFinished(requestTasks[requestIndex])) {
			requestTasks[requestIndex].cancel(true);
		}

		// The query text is URL-encoded and sent together with the unique id from UCManager.
		String url = UrlManager.getInstance().formatUrl("SEARCH_SUGGEST_URL_SO", 
				StringUtils.encodeUrl(text), UCManager.getUniqueId());
		requestTasks[requestIndex] = CacheLoader.getInstance().loadAsync(url, callback, 300);
	}

	/*
	 * 设置是否允许自动联想
	 */
	public void setSuggestEnabled(boolean enabled) {
		suggestEnabled = enabled;
	}
	
	public final boolean isSearchable(String category) {
		// A missing category counts as searchable, the same as "name".
		return category == null || category.equals("name");
	}
}
