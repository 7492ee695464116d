/*
 * Shows search results as a ViewPager of child list fragments, one per entry in
 * SearchActivity.SEARCH_TYPE_LABELS, with a TabIndicator kept in step with page changes.
 * performSearch normalizes the keyword, records it in history and primes the current tab's child,
 * then runSearch fetches data: the default type goes through SearchController.runLocalSearch,
 * other types through SearchController.startSearch with a SearchCallback. Results come back
 * through that callback or through ResultHandler messages, which hide the loading dialog and, in
 * most cases, reload the current child. keyword, currentTab and lastQueryTime are shared by these
 * paths, and onRefresh reuses them to fetch the next page.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.widget.TabIndicator;
import com.zalratec.widget.UpdateListView;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.common2.ImageDisplayHelper;
import app.common2.TimeUtil;
import app.log.LogHelper;
import app.dialog.LoadingDialog;
import app.download.BookshelfManager.ShelfEntry;
import app.download.SearchController;
import app.download.SearchController.SearchCallback;
import app.download.SearchHistory;
import app.util.DisplayOptions;
import app.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends Fragment implements UpdateListView.OnRefreshListener
{
	public static final String TAG = SearchResultFragment.class.getName();
	public FragmentActivity hostActivity;
	
	/**
	 * Seconds from TimeUtil.getCurrentSeconds at the last accepted search; performSearch rejects
	 * the same query on the same tab within 3 seconds of it.
	 */
	public int lastQueryTime = 0;
	/**
	 * Indexed by tab; built in onCreateView and must exist before onViewCreated hands them to the
	 * pager adapter.
	 */
	public SearchFragment[] fragments;
	public LoadingDialog loadingDialog;
	/**
	 * Only the remote search task is held; runSearch cancels it before starting another, and
	 * onDestroyView cancels it too.
	 */
	public AsyncTask searchTask;
	
	/**
	 * Passed to the child in startSearch; it reaches this fragment only through a weak reference.
	 */
	public Handler handler = new ResultHandler(this);
	
	// 搜索文字
	public String keyword = "";
	// 选中的书籍过滤类型
	public int currentTab = 0;
	
	public ViewPager viewPager;
	public TabIndicator tabIndicator;
	
	public int getCurrentTab()
	{
		return currentTab;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		hostActivity = getActivity();
		fragments = new SearchFragment[SearchActivity.SEARCH_TYPE_LABELS.length];
		
		for(int i = 0; i < SearchActivity.SEARCH_TYPE_LABELS.length; i++)
		{
			// After a recreate the child fragment manager already holds the shown pages under
			// FragmentPagerAdapter's tags; those are reused.
			Fragment restored = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
			if(restored instanceof SearchFragment)
			{
				fragments[i] = (SearchFragment) restored;
				// Only the default-type child has its tabIndex set; the others keep -1.
				if(i == SearchActivity.DEFAULT_TYPE)
				{
					fragments[i].tabIndex = i;
				}
			}
			// 搜索结果额外显示待搜索在线库书籍
			else if(i == SearchActivity.DEFAULT_TYPE)
			{
				fragments[i] = new SearchResultWebListViewFragment();
				fragments[i].tabIndex = i;
			}
			else
			{
				fragments[i] = new SearchResultListViewFragment();
			}
			// Every child, new or restored, routes pull-to-refresh back to onRefresh.
			fragments[i].setRefreshListener(this);
		}
		// A new dialog is made with each view; onDestroyView dismisses it.
		loadingDialog = new LoadingDialog(hostActivity);
		
		return inflater.inflate(R.layout.fragment_search_result, container, false);
	}
	
	@Override
	public void onDestroyView()
	{
		if(!AppUtil.isTaskFinished(searchTask))
		{
			searchTask.cancel(true);
		}
		
		// Dismissing here keeps the dialog from outliving the view, whereas hideLoadingDialog only
		// hides it for reuse.
		if(loadingDialog != null)
		{
			loadingDialog.dismiss();
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
        ArrayList<TabIndicator.TabTitle> tabs = new ArrayList<TabIndicator.TabTitle>();
		for(int i = 0; i < SearchActivity.SEARCH_TYPE_LABELS.length; i++)
        {
        	tabs.add(new TabIndicator.TabTitle(SearchActivity.SEARCH_TYPE_LABELS[i]));
        }
        
        tabIndicator = (TabIndicator) view.findViewById(R.id.tabindicator);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTitle(tabs);
        
        // FragmentPagerAdapter hands back the pre-built instances, or reuses the ones the child
        // fragment manager restored, which the array already holds. The manager owns them once added.
        PagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager())
        {			
			@Override
			public int getCount()
			{
				return fragments.length;
			}
			
			@Override
			public Fragment getItem(int position)
			{
				return fragments[position];
			}
		};        
        viewPager.setAdapter(adapter);
        
        // Page selection goes through switchTab, which may start a search, before the indicator is
        // updated.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				switchTab(position);
				tabIndicator.onPageSelected(position);
			}
			
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels)
			{
				tabIndicator.onPageScrolled(position, offset, offsetPixels);
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
				tabIndicator.onPageScrollStateChanged(state);
			}
		});
        
        // Opens on currentTab, which is 0 unless a tab was selected earlier.
        viewPager.setCurrentItem(currentTab);
	}
	
	@Override
	public void onRefresh()
	{
		// Pull-to-refresh on the visible tab: when the child reports it can search, the next page
		// is fetched with the current keyword; otherwise the child's own loadMore runs.
		SearchFragment fragment = fragments[getCurrentTab()];
		if(fragment.canSearch())
		{
			runSearch(keyword, getCurrentTab());
		}
		else
		{
			fragment.loadMore();
		}
	}
	
	public void showLoading()
	{
		// Both shortcuts pass a delay of 500 to setShowDelay; runSearch passes 580 for local
		// searches.
		showLoadingDialog(null, 500);
	}
	
	public void showLoadingWithMessage(String msg)
	{
		showLoadingDialog(msg, 500);
	}
	
	public void hideLoadingDialog()
	{
		if(loadingDialog != null)
		{
			loadingDialog.hide();
		}
	}
	
	public void showLoadingDialog(String msg, int delay)
	{
		// Recreated if missing, so callers need not check for null.
		if(loadingDialog == null)
		{
			loadingDialog = new LoadingDialog(hostActivity);
		}
		
		loadingDialog.setMessage(msg);
		loadingDialog.setShowDelay(delay);
		loadingDialog.show();
	}
	
	public void selectTab(int tab)
	{
		// Out-of-range indices and the current tab are ignored, so the pager is not moved again.
		if(tab >= 0 && tab < fragments.length  && tab != getCurrentTab())
		{
			currentTab = tab;
			viewPager.setCurrentItem(currentTab);
		}
	}
	
	public final void switchTab(int tab)
	{
		// A child already holding the current keyword is just reloaded; any other child gets a
		// fresh search. Example: after searching "abc" on tab 0, swiping to tab 1 runs
		// performSearch("abc") there, while swiping back to tab 0 only reloads it.
		if(tab != getCurrentTab())
    	{
			// switch current tab
			selectTab(tab);
			
            // refresh if there is a same query.
			if(fragments[getCurrentTab()].getQuery() != null
					&& fragments[getCurrentTab()].getQuery().equals(keyword))
			{
				refreshCurrentFragment();
			}
			else
			{
				// run a new search
				performSearch(keyword);
			}
    	}
	}

	public void performSearch(String keyword)
	{
		// The field gets the normalized text, while the repeat check and startSearch below use the
		// argument as passed.
		this.keyword = StringUtils.normalize(keyword);
		
		int currentTime = TimeUtil.getCurrentSeconds();
		
		// Repeat guard: with a search accepted at second 100, the same query on the same tab at
		// second 102 gives 2 < 3 and is rejected with a toast; at second 103 it runs.
		if(fragments[getCurrentTab()].getQuery() != null
				&& fragments[getCurrentTab()].getQuery().equals(keyword)
				&& TimeUtil.getCurrentSeconds() - lastQueryTime < 3)
		{
			LogHelper.debug(TAG, "repeated query!");
			Toast.makeText(hostActivity, getString(R.string.err_repeat_ops), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// save keyword to search history
		SearchHistory.getInstance().saveHistory(this.keyword, getCurrentTab());
		
		// search动作不频繁进行
		lastQueryTime = currentTime;
		
		// The child receives the query and handler first and is reloaded to show that initial
		// state; only then does runSearch start the fetch.
		fragments[getCurrentTab()].startSearch(keyword, handler);
		// reload list immediate after init data
		refreshCurrentFragment();
		// run search
		runSearch(this.keyword, getCurrentTab());
	}
	
	/**
	 * Reloads only the visible tab's child; other tabs are refreshed when switchTab reaches them.
	 */
	public final void refreshCurrentFragment()
	{
		// load data also empty
        fragments[getCurrentTab()].reload();
	}
	
	public final void runSearch(final String query, final int type)
	{
		// Blank queries stop here with a toast, before any task is started or cancelled.
		if(StringUtils.isBlank(query))
		{
			Toast.makeText(hostActivity, getString(R.string.err_input_empty), Toast.LENGTH_SHORT).show();
			return;
		}

		// the default type runs a local search
		if(type == SearchActivity.DEFAULT_TYPE)
		{
			// The local search gets the child's item count as offset and the child itself as
			// receiver. A return of -1 shows the repeated-request toast, 0 shows the loading
			// dialog with a delay of 580, and any other value shows nothing.
			int resultCode = SearchController.runLocalSearch(query,
					type, fragments[type].getItemCount(), fragments[type]);
			if(resultCode == -1)
			{
				Toast.makeText(hostActivity, "请不要重复请求", Toast.LENGTH_SHORT).show();
			}
			else if(resultCode == 0)
			{
				showLoadingDialog(null, 580);
			}
		}
		else
		{
			SearchCallback cb = new SearchCallback()
			{
				@Override
				public void onSuccess(List<Book.BookMeta> books, boolean isLocal, int result, ShelfEntry shelfEntry, boolean hasMore)
				{
					boolean bookOrEntryFound = false;
					// A nonzero result goes to onFailure, yet a shelf entry passed with it is
					// still stored below.
					if(result != 0)
					{
						onFailure(result);
					}
					else
					{
						hideLoadingDialog();
						if(books != null && !books.isEmpty())
						{
							// online or server have data to append
							fragments[type].appendBooks(books, isLocal);
							bookOrEntryFound = true;
						}
						else
						{
							Toast.makeText(hostActivity, getString(R.string.empty_book_list),
								Toast.LENGTH_SHORT).show();
						}
					}
					
					// set result
					if(shelfEntry != null)
					{
						// A shelf entry becomes the child's head result along with its hasMore
						// flag, and counts as found even without books.
						bookOrEntryFound = true;
						SearchFragment fragment = fragments[type];
						fragment.result = shelfEntry;
						fragment.hasMoreData = hasMore;
					}
					
					// The list is reloaded only when books or an entry arrived; an empty success
					// only shows the toast.
					if(bookOrEntryFound)
					{
						// reload list
						refreshCurrentFragment();
					}
				}

				@Override
				public void onFailure(int errorCode)
				{
					hideLoadingDialog();
					// Codes: -1 repeated request, 1 network error, 7 silent, anything else a
					// server error toast. The dialog is hidden in every case.
					if(errorCode == -1)
					{
						Toast.makeText(hostActivity, "请不要重复请求", Toast.LENGTH_SHORT).show();
					}
					else if(errorCode == 1)
					{
						Toast.makeText(hostActivity, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
					}
					else if(errorCode == 7)
					{
						// do nothing
					}
					else
					{
						Toast.makeText(hostActivity, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
					}
				}
			};
			// Only one remote search runs at a time: an unfinished one is cancelled before the
			// next starts, with the child's item count as offset and 10 as the last argument.
			if(!AppUtil.isTaskFinished(searchTask))
			{
				searchTask.cancel(true);
			}
			showLoading();
			searchTask = SearchController.startSearch(
					query, cb, type, fragments[type].getItemCount(), 10);
		}
	}
	
	/**
	 * Static with a weak reference, so queued messages do not keep the fragment alive; messages
	 * arriving after it is gone or detached are dropped.
	 */
	public static class ResultHandler extends Handler
	{
		public WeakReference<SearchResultFragment> fragmentRef;
		
		public ResultHandler(SearchResultFragment fragment)
		{
			fragmentRef = new WeakReference<SearchResultFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			SearchResultFragment fragment = fragmentRef.get();
			if(fragment == null || !fragment.isAdded())
			{
				return;
			}
			
			// 101 and 102 show a toast and reload only when the current child reports hasMore; 103
			// always reloads. Other codes are ignored.
			switch(msg.what)
			{
			case 101:
				// no result
				fragment.hideLoadingDialog();
				Toast.makeText(fragment.hostActivity,
						fragment.getString(R.string.empty_book_list), Toast.LENGTH_SHORT).show();
				if(fragment.fragments[fragment.getCurrentTab()].hasMore())
				{
					fragment.refreshCurrentFragment();
				}
				break;
				
			case 102:
				//  Error message handle
				fragment.hideLoadingDialog();
				Toast.makeText(fragment.hostActivity,
						fragment.getString(R.string.err_net), Toast.LENGTH_SHORT).show();
				if(fragment.fragments[fragment.getCurrentTab()].hasMore())
				{
					fragment.refreshCurrentFragment();
				}
				break;
				
			case 103:
				// success result
				fragment.hideLoadingDialog();
				// refresh adapter
				fragment.refreshCurrentFragment();
				break;
			}
		}
	}
	
	/**
	 * Base for each tab's page. result and hasMoreData are filled by runSearch's callback, and
	 * bindHeadView draws result as a head row; inflater and activity must be set before
	 * bindHeadView runs.
	 */
	public static abstract class SearchFragment extends Fragment
	{
		public LayoutInflater inflater;
		public Activity activity;
		/**
		 * -1 until SearchResultFragment assigns the default-type child its index.
		 */
		public int tabIndex = -1; 
		public ShelfEntry result = null;
		public boolean hasMoreData = false;
		
		public class HeadViewHolder
		{
			public View bookLayout;
			public TextView nameText;
			public TextView infoText;
			public TextView chapterText;
			public ImageView coverImage;
			public View moreText;
			public View moreDivider;
		}
		
		public View bindHeadView(View convertView, ViewGroup parent,
				final ShelfEntry entry, final boolean showMore, final String query)
		{
			// View holder: lookups happen once per inflated row and are reused through the view's
			// tag.
			HeadViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.listview_item_search_head_view, parent, false);
				holder = new HeadViewHolder();
				holder.bookLayout = convertView.findViewById(R.id.layout_btn);
				holder.nameText = (TextView) convertView.findViewById(R.id.textView_bookname);
				holder.infoText = (TextView) convertView.findViewById(R.id.textView_info);
				holder.chapterText = (TextView) convertView.findViewById(R.id.textView_chapter);
				holder.coverImage = (ImageView) convertView.findViewById(R.id.imageView_book_cover);
                holder.moreText = convertView.findViewById(R.id.tv_more);
                holder.moreDivider = convertView.findViewById(R.id.view_more_divider);
				convertView.setTag(holder);
			}
			else
			{
				holder = (HeadViewHolder) convertView.getTag();
			}

			// Listeners are rebound on every call so a recycled row acts on the entry it now
			// shows; the book opens by record id only when a record exists.
			holder.bookLayout.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View view)
				{
					if(entry != null && entry.record != null)
					{
						MainActivity.openBook(activity, entry.record.getId());
					}
				}
			});
			
			if (showMore)
            {
                holder.moreText.setVisibility(View.VISIBLE);
                holder.moreDivider.setVisibility(View.VISIBLE);

                holder.moreText.setOnClickListener(new View.OnClickListener()
    			{
    				@Override
    				public void onClick(View v)
    				{
    					// Opening the full shelf results needs an entry with a record and a
    					// non-empty query, which is passed as the "query" extra.
    					if (entry == null || entry.record == null || TextUtils.isEmpty(query))
    						return;

    					Intent intent = new Intent(activity, BookshelfSearchResultActivity.class);
    					intent.putExtra("query", query);
    					AppUtil.startActivityWithAnimation(activity, intent);
    				}
    			});
            }
            else
            {
                holder.moreText.setVisibility(View.GONE);
                holder.moreDivider.setVisibility(View.GONE);
            }

            // entry is dereferenced here, so callers must pass a non-null entry; without meta the
            // row keeps its previous text and cover.
            if(entry.meta != null)
			{
				DBBookMeta meta = entry.meta;
				holder.nameText.setText(meta.getName());
				holder.infoText.setText(meta.getAuthor() + "/" + meta.getClassify());
				StringBuilder sb = new StringBuilder();
				// A nonzero status picks the finished label and chapter_list_count_label; zero
				// picks the not-finished label and chapter_list_new_label, either formatted with
				// getSiteChn.
				int state = meta.getStatus();
				sb.append(getString(state != 0 ? R.string.book_status_finished : R.string.book_status_not_finished))
						.append(" ").append(getString(state != 0 ? R.string.chapter_list_count_label : R.string.chapter_list_new_label,
						meta.getSiteChn()));
				holder.chapterText.setText(sb.toString());
				
				ImageDisplayHelper.getInstance().displayImage2(meta.getCover(),
						holder.coverImage, DisplayOptions.coverOptions);
			}
			
			return convertView;
		}
		
		// search
		public abstract void setRefreshListener(UpdateListView.OnRefreshListener listener);
		/**
		 * Callers pass the handler that ResultHandler serves, and call this before reload and the
		 * first fetch.
		 */
		public abstract void startSearch(String query, Handler handler);
		public abstract boolean isSameQuery(String query);
		public abstract String getQuery();
		public abstract int getItemCount();
		public abstract boolean hasMore();
		
		// load result
		public abstract void loadMore();
		public abstract boolean canSearch();
		public abstract void appendBooks(List<Book.BookMeta> books, boolean append);
		// reload data
		public abstract void reload();
		
		/**
		 * True once a shelf entry has been stored for this tab.
		 */
		public boolean hasResult()
		{
			return result != null;
		}
	}
}
