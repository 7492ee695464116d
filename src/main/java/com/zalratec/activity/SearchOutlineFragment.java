/*
 * Shows the search start screen: a paged grid of hot query tags fetched from a URL through
 * CacheLoader, and a list of past searches read from SearchHistory on a background task. Tapping a
 * tag or a history row hands a keyword and a type to the host, which must be a SearchActivity,
 * while the add button on a row only fills the search field. The tag grid pages through the shared
 * hotTags list using startIndex and tagPageSize, and startIndex is saved and restored across
 * recreation. loadHistoryTask and loadTagsTask are set while a load runs and cleared when it ends,
 * which keeps a second load of the same kind from starting meanwhile.
 */
package com.zalratec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.config.UrlManager;
import app.log.LogHelper;
import app.download.CacheLoader;
import app.download.SearchHistory;
import app.download.SearchHistory.HistoryItem;
import app.util.ScreenUtils;
import app.util.StringUtils;
import app.photo.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchOutlineFragment extends Fragment implements View.OnClickListener
{
	public static final String TAG = SearchOutlineFragment.class.getName();
	public FragmentActivity hostActivity;
	public LayoutInflater inflater = null;
	
	public GridView tagGrid;
	public ListView historyList;
	public HistoryAdapter historyAdapter;
	/**
	 * Latest snapshot from SearchHistory; null until the first load finishes or after clearing,
	 * and HistoryAdapter reports zero rows while it is null.
	 */
	public HistoryItem[] historyItems = null;
	
	public View historyLayout;
	public View hotQueryLayout;
	/**
	 * Each hot tag is a map with a single "tag" key, the shape SimpleAdapter needs to bind it to
	 * textview_tag.
	 */
	public ArrayList<Map<String, Object>> hotTags;
	/**
	 * Offset of the first tag on the current grid page; kept across recreation under the
	 * "CUREENT_START" key.
	 */
	public int startIndex = 0;
	/**
	 * Static, so the smaller values chosen in onCreateView for short screens carry over to every
	 * later instance in the process.
	 */
	public static int gridColumns = 8;
	public static int tagPageSize = 16;
	public MessageDialog clearDialog;
	
	/**
	 * Null when no load is in flight; the load methods test these fields before starting another
	 * request.
	 */
	public AsyncTask loadHistoryTask = null;
	public AsyncTask loadTagsTask = null;
	
	@Override
	public void onClick(View view)
	{
		// Paging example with 20 tags and a page size of 16: from start 0, 20 >= 16 moves start to
		// 16 and the grid shows tags 16 to 19; from 16, 20 >= 32 fails and start wraps to 0.
		if(R.id.button_change == view.getId())
		{
				if(hotTags.size() >= startIndex + tagPageSize)
				{
					startIndex += tagPageSize;
				}
				else
				{
					startIndex = 0;
				}
				refreshTagGrid();
		}
		else if(R.id.button_clear == view.getId())
		{
			// The dialog is built once and reused; its confirm action empties the stored history
			// and the in-memory array, then hides the history section.
			if(null == clearDialog)
			{
				clearDialog = new MessageDialog(hostActivity);
				clearDialog.setTitle(R.string.alert_title);
				clearDialog.setMessageRes(R.string.search_clear_history);
				
				clearDialog.setConfirmButton(R.string.confirm, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// clear history and refresh
						SearchHistory.getInstance().clearHistory();
						historyItems = null;
						refreshHistoryVisibility();
						historyAdapter.notifyDataSetChanged();
					}
				});
				clearDialog.setCancelButtonRes(R.string.cancel, null);
			}
			
			clearDialog.show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Taken here, before any view exists, because the adapters and callbacks below read
		// hostActivity.
		hostActivity = getActivity();
		hotTags = new ArrayList<Map<String, Object>>();
        // Created before the view so the list and the history load callbacks share one adapter for
        // the fragment's lifetime.
        historyAdapter = new HistoryAdapter();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept for HistoryAdapter.getView, which inflates its rows with it.
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_search_outline, container, false);
		
		view.findViewById(R.id.button_change).setOnClickListener(this);
		view.findViewById(R.id.button_clear).setOnClickListener(this);
		
		// tags
		hotQueryLayout = view.findViewById(R.id.layout_hot_query);
		tagGrid = (GridView) view.findViewById(R.id.grid_view_search_tag);
		tagGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tag text is read back from the tapped cell, stored normalized in history and
				// searched as given, both with type 3.
				TextView tagText = (TextView) view.findViewById(R.id.textview_tag);
				String tag = tagText.getText().toString();
                // Add to search history
                SearchHistory.getInstance().addHistory(
                        StringUtils.normalize(tag), 3, true);
				// Run search
				SearchActivity activity = (SearchActivity) hostActivity;
				activity.searchWithText(tag,
                        3);
				activity.hideKeyboard();
			}
		});
		
		// Screens whose longer side is at most 800 get 6 columns and 12 tags per page instead of 8
		// and 16; portrait always uses 4 columns, so a 16-tag page fills 4 rows.
		if (ScreenUtils.getLongerSide() <= 800)
		{
			gridColumns = 6;
			tagPageSize = 12;
		}
		if(ScreenUtils.isLandscape())
        {
            tagGrid.setNumColumns(gridColumns);
        }
        else
        {
            tagGrid.setNumColumns(4);
        }
		
		// history
		historyLayout = view.findViewById(R.id.layout_history);
		historyList = (ListView) view.findViewById(R.id.listview_history);
        historyList.setAdapter(historyAdapter);
        
		// Both loads start only after the layouts above are found, since their completions change
		// the visibility of historyLayout and hotQueryLayout.
		loadHistory();
		loadHotQueries();
		
		// When the host listens for touches, touches on the history area are forwarded to it.
		if(hostActivity instanceof View.OnTouchListener)
		{
			historyLayout.setOnTouchListener((View.OnTouchListener)hostActivity);
            historyList.setOnTouchListener((View.OnTouchListener)hostActivity);
		}
		
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
				// trigger search according to the search history item
				SearchActivity activity = (SearchActivity) hostActivity;
				// position indexes historyItems directly; it lines up because HistoryAdapter draws
				// its rows from the same array.
				activity.searchWithText(historyItems[position].keyword, historyItems[position].type);
            }
		});
		
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		// Loads still running are cancelled when the views are torn down.
		if(!AppUtil.isTaskFinished(loadTagsTask))
		{
			loadTagsTask.cancel(true);
		}
		
		if(!AppUtil.isTaskFinished(loadHistoryTask))
		{
			loadHistoryTask.cancel(true);
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		if(null != savedInstanceState)
		{
			// The key must match the one written in onSaveInstanceState; a missing key gives page
			// 0.
			startIndex = savedInstanceState.getInt("CUREENT_START", 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outstate)
	{
		super.onSaveInstanceState(outstate);
		outstate.putInt("CUREENT_START", startIndex);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		if(!hidden)
		{
			// History is read again each time the fragment is shown, so searches made while it was
			// hidden appear.
			loadHistory();
		}
	}
	
	public final void refreshHistoryVisibility()
	{
		// The whole history section is hidden when there is nothing to list, including before the
		// first load returns.
		if(historyItems == null || historyItems.length == 0)
		{
			historyLayout.setVisibility(View.GONE);
		}
		else
		{
			historyLayout.setVisibility(View.VISIBLE);
		}
	}

	// show one page of tags beginning at startIndex
	public final void refreshTagGrid()
	{
		int tagCount = hotTags.size();
		// A stale offset, for example one restored after the tag list got shorter, is sent back to
		// the first page.
		if(startIndex > tagCount)
		{
			startIndex = 0;
		}
		// Page length is tagPageSize or whatever remains. Example: 20 tags, start 16, size 16
		// gives 20 - 16 = 4 < 16, so subList(16, 20).
		if(tagCount - startIndex >= tagPageSize)
		{
			tagCount = tagPageSize;
		}
		else
		{
			tagCount -= startIndex;
		}
		
		// A new SimpleAdapter is set on every call, binding each map's "tag" value to
		// textview_tag.
		tagGrid.setAdapter(new SimpleAdapter(hostActivity, hotTags.subList(
				startIndex, startIndex + tagCount), R.layout.gridview_item_search_tag,
				new String[] {"tag"}, new int[] {R.id.textview_tag}));
	}
    
    public final void loadHistory()
	{
		// Visibility is set first from the items already held, then again once the background read
		// completes.
		refreshHistoryVisibility();
    	
    	// A load already in flight is left to finish instead of starting a second one.
    	if(null == loadHistoryTask)
    	{
    		try
    		{    
          		loadHistoryTask = new AsyncTask<Object, Object, Object>()
        		{
          			@Override
        			public Object doInBackground(Object... arg0)
        			{
        				// Runs off the main thread; the array it returns is applied in
        				// onPostExecute on the main thread.
        				return SearchHistory.getInstance().getHistory();
        			}
        			
          			@Override
        			public void onCancelled()
        			{
        				// Clearing the field lets the next loadHistory call start a fresh read.
        				loadHistoryTask = null;
        				historyAdapter.notifyDataSetChanged();
        			}
        			
          			@Override
        			public void onPostExecute(Object result)
        			{
        				// A null result keeps the previous items rather than emptying the list.
        				if(null != result)
        				{
        					historyItems = (HistoryItem[]) result;
        					historyAdapter.notifyDataSetChanged();
        				}
        				loadHistoryTask = null;
        				
        				refreshHistoryVisibility();
        			}
        		};
        		AppUtil.executeParallel(loadHistoryTask);
    		}
    		catch (Exception e)
    		{
    			// If creating or executing the task throws, the error is logged and the field
    			// reset so a later call can retry.
    			LogHelper.error(TAG, e.getMessage());
    			loadHistoryTask = null;
    		}
    	}
    }
	
	public final void loadHotQueries()
	{
		// The network fetch happens only while no tags are held and no fetch is pending; otherwise
		// the existing tags are just redrawn.
		if(hotTags.isEmpty() && null == loadTagsTask)
		{
			String tagUrl = UrlManager.getInstance().getUrl("SEARCH_TAG_URL");
			// load through the cache loader, cached for a day
			CacheLoader.SimpleResultCallback cb = new CacheLoader.SimpleResultCallback()
			{		
				@Override
				public void onSuccess(String result)
				{
					handleTags(result);
				}

				@Override
				public void onError(String error)
				{
					// Failure shows a network error toast and drops the cached entry for this URL
					// so a later load does not reuse it; the grid is not redrawn.
					Toast.makeText(hostActivity,  getString(R.string.err_net), Toast.LENGTH_SHORT).show();
					// remove bad cache
					CacheLoader.getInstance().removeCache(tagUrl);
					loadTagsTask = null;
				}
				
				public void handleTags(String result)
				{
					// A null result leaves the section's visibility unchanged but still clears the
					// task and redraws the grid.
					if(null != result)
					{
						try
						{
							// Expects an object whose "data" field is an array of strings, each
							// wrapped in its own map and appended to hotTags.
							JSONArray data = new JSONObject(result).getJSONArray("data");
							// parse response data
							for(int j = 0; j < data.length(); j++)
							{
								Map<String, Object> tag = new HashMap<String, Object>();
								tag.put("tag", data.getString(j));
								hotTags.add(tag);
							}
							
							hotQueryLayout.setVisibility(View.VISIBLE);
						}
						catch (JSONException e)
						{
							LogHelper.error(TAG, "load hot query fail:" + e.toString());
							// On malformed JSON, tags added before the error are discarded and the
							// section is hidden.
							hotTags.clear();
							hotQueryLayout.setVisibility(View.GONE);
						}
					}
					loadTagsTask= null;
					refreshTagGrid();
				}
			};
			// 24 * 3600 is 86400 seconds, one day; the returned task is kept so onDestroyView can
			// cancel it.
			loadTagsTask = CacheLoader.getInstance().loadAsync(tagUrl, cb, 24 * 3600);
		}
		else
		{
			refreshTagGrid();
		}
	}
	
	/**
	 * Rows come straight from historyItems, so notifyDataSetChanged must follow every replacement
	 * of that array.
	 */
	public class HistoryAdapter extends BaseAdapter
	{			
		@Override
		public int getCount()
		{
			return (historyItems == null ? 0 : historyItems.length);
		}

		@Override
		public HistoryItem getItem(int position)
		{
			return historyItems[position];
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the id, since rows carry no stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final HistoryItem item = getItem(position);

			// Recycled rows are reused, so icon, text, listener and tag are all rebound each time
			// because the row may have shown another item.
			if(null == convertView)
			{
				convertView = inflater.inflate(R.layout.listview_item_search_history, parent, false);
			}
			
			ImageView imageView = (ImageView) convertView.findViewById(R.id.history_icon_left);
			imageView.setImageResource(SearchActivity.getTypeIcon(item.type));
			
			TextView textView = (TextView) convertView.findViewById(R.id.textview_history);
			textView.setText(item.keyword);
			
			// The listener is made per bind so it captures this row's item.
			View.OnClickListener cb = new View.OnClickListener()
			{			
				@Override
				public void onClick(View view)
				{
					SearchActivity activity = (SearchActivity) hostActivity;
					activity.setSearchText(item.keyword);
				}
			};
			
			// put the selected keyword into the search field
			View addButton = convertView.findViewById(R.id.imgview_add);
			addButton.setOnClickListener(cb);
			
			// The row's tag holds the keyword it shows.
			convertView.setTag(item.keyword);
			return convertView;
		}		
	}
}
