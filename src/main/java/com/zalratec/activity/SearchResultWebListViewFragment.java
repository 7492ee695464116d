/*
 * Shows web search results for a keyword, using a WebSearchTask (a SearchResultSource.Task) as the
 * list data, plus an optional head row taken from bookshelf records. startSearch releases any
 * earlier task and creates a new one; isSameQuery sets the task's query and calls tryLoadNext.
 * loadBooks looks up shelf records and holds the first one in pendingBook, which reload moves into
 * result through applyPending before notifying the adapter. Tapping a web item marks it clicked
 * and, when it carries a URL match, convertBook loads the book meta, merges it into
 * BookCacheManager and opens ContentActivity. onDestroyView releases the task, cancels any
 * conversion and sets destroyed, so late callbacks do nothing.
 */
package com.zalratec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.widget.UpdateListView;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.selmerex.BookPageLoader;
import app.selmerex.BookPageParser;
import app.common.bookfetch.SearchResultSource;
import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.download.SettingsStore;
import app.util.StringUtils;

import java.util.List;

public class SearchResultWebListViewFragment extends SearchResultFragment.SearchFragment {
	/**
	 * Read by the conversion callbacks so that results arriving after onDestroyView are ignored.
	 */
	public boolean destroyed = false;
	public SearchResultFragment searchResultFragment;
	public UpdateListView listView;
	public UpdateListView.OnRefreshListener refreshListener;

	public WebSearchTask data = null;
	/**
	 * Holds the running BookPageLoader task; it is cancelled when a new conversion starts or the
	 * view is destroyed.
	 */
	public AsyncTask convertTask = null;

	public class WebSearchTask extends SearchResultSource.Task {
		public String keyword;
		public BookshelfManager.ShelfEntry pendingBook;
		public boolean loading;

		public WebSearchTask(String keyword,
				Handler searchHandler) {
			super(null, searchHandler);

			this.keyword = keyword;
		}

		public boolean searchKeyword(String keyword) {
			query = (keyword);
			return tryLoadNext();
		}

		@Override
		public void applyPending() {

			// Moves the held shelf record into the fragment's result once, then clears it so later
			// reloads leave result alone.
			if (pendingBook != null) {
				SearchResultWebListViewFragment.this.result = pendingBook;
				pendingBook = null;
			}

			super.applyPending();
		}

		@Override
		public void loadBooks() {
			// Only the tab at index 0 looks up shelf records.
			if (SearchResultWebListViewFragment.this.tabIndex != 0) {
				return;
			}

			// loading is only ever set to true, so the shelf lookup runs at most once per
			// WebSearchTask; a new search creates a new task with loading false.
			if (loading) {
				return;
			}

			this.loading = true;

			List<BookshelfManager.ShelfEntry> l = BookshelfManager.getInstance()
					.searchRecords(query, 0, 2, SettingsStore.isSecretHidden());

			if (l == null || l.size() == 0) {
				return;
			}

			pendingBook = l.get(0);
			// One record means no more data; two records set hasMoreData to true.
			SearchResultWebListViewFragment.this.hasMoreData = l.size() == 1 ? false : true;
		}
	}

	@Override
	public void setRefreshListener(UpdateListView.OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	@Override
	public void appendBooks(List<Book.BookMeta> list, boolean finished) {
	}

	@Override
	public void startSearch(String keyword,
			Handler searchHandler) {

		// The previous task is released before it is replaced, so only one task feeds the list.
		if (data != null) {
			data.release();
		}

		data = new WebSearchTask(keyword, searchHandler);
	}

	@Override
	public int getItemCount() {
		if (data == null) {
			return 0;
		} else {
			return data.count;
		}
	}

	@Override
	public boolean hasMore() {
		if (data == null) {
			return false;
		}

		// True only while a shelf record is waiting for applyPending to move it into result.
		return data.pendingBook != null;
	}

	@Override
	public boolean isSameQuery(String keyword) {
		if (data == null) {
			return false;
		} else {
			return data.searchKeyword(keyword);
		}
	}

	@Override
	public boolean canSearch() {
		if (data == null) {
			return false;
		} else {
			return data.hasMore();
		}
	}

	public class BookWebListAdapter extends BaseAdapter {

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			int count = hasResult() ? 1 : 0;

			if (data != null) {
				count += data.items.size();
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= getCount()) {
				return null;
			}

			// The head result sits at position 0 and shifts every web item down by one.
			if (hasResult()) {
				if (position == 0) {
					return result.meta;
				}

				return data.items.get(position - 1);
			}

			return data.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				if (hasResult()) {
					return 1;
				}
			}

			return 0;
		}

		public class BookWebViewHolder {
			public TextView titleView, descView, urlView;
		}
		
		public void setClickedColor(BookWebViewHolder holder) {
			holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.color_774e9c));
			holder.descView.setTextColor(ContextCompat.getColor(activity, R.color.normal_text_color));
		}
		
		public void setNoClickedColor(BookWebViewHolder holder) {
			holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.color_1c1bdb));
			holder.descView.setTextColor(ContextCompat.getColor(activity, R.color.color_333));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				if (hasResult()) {
					return bindHeadView(convertView, parent, result, hasMoreData, data.query);
				}
			}

			SearchResultSource.Item item = (SearchResultSource.Item) getItem(position);
			BookWebViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.listview_item_search_web, parent, false);

				holder = new BookWebViewHolder();

				holder.titleView = (TextView) convertView
						.findViewById(R.id.textView_title);
				holder.descView = (TextView) convertView
						.findViewById(R.id.textView_desc);
				holder.urlView = (TextView) convertView
						.findViewById(R.id.textView_jumpurl);

				convertView.setTag(holder);
			} else {
				holder = (BookWebViewHolder) convertView.getTag();
			}

			if (item != null) {
				holder.titleView.setText(item.title);
				holder.descView.setText(item.desc);
				holder.urlView.setText(item.url);
				
				// Colours are set on every bind because a recycled row keeps the colours of the
				// item it showed before.
				if (item.clicked) {
					setClickedColor(holder);
				} else {
					setNoClickedColor(holder);
				}
			}

			return convertView;
		}

	}

	@Override
	public void reload() {

		if (data != null) {
			data.applyPending();
		}

		if (listView != null) {
			BookWebListAdapter adapter = (BookWebListAdapter) listView
					.getWrappedAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void loadMore() {
		listView.hideMoreView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		this.activity = getActivity();

		searchResultFragment = (SearchResultFragment) getParentFragment();

		View rootView = inflater.inflate(
				R.layout.fragment_search_result_listview, container, false);

		listView = (UpdateListView) rootView.findViewById(R.id.listView_book);

		
		final BookWebListAdapter adapter = new BookWebListAdapter();
		
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Object obj = parent.getItemAtPosition(position);
				if (obj == null) {
					return;
				}

				if (obj instanceof SearchResultSource.Item) {
					SearchResultSource.Item item = (SearchResultSource.Item) obj;

					// The clicked flag is saved on the item so that rebinds keep the colour; the
					// visible row is recoloured at once through its holder.
					if (view.getTag() != null && view.getTag() instanceof BookWebListAdapter.BookWebViewHolder) {
						item.clicked = true;
						adapter.setClickedColor((BookWebListAdapter.BookWebViewHolder) view.getTag());
					}

					// Items without a URL match are only marked clicked; nothing is converted.
					if (item.match == null) {
						return;
					}

					convertBook(item.match);

				} else if (obj instanceof DBBookMeta) {
					DBBookMeta book = (DBBookMeta) obj;
					if (book.getId() == null) {
						return;
					}
					BookIntroPage.launch(activity, book.getId(),
							book.getSrcInfo());
				}
			}
		});

		if (refreshListener != null) {
			listView.setOnRefreshListener(refreshListener);
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		if (data != null) {
			data.release();
		}

		if (!AppUtil.isTaskFinished(convertTask)) {
			convertTask.cancel(true);
		}

		// Set before the superclass call, so any conversion callback that arrives later returns
		// early.
		destroyed = true;
		super.onDestroyView();
	}

	public final void convertBook(BookPageParser.BookUrlMatch match) {
		if (searchResultFragment == null) {
			return;
		}

		BookPageLoader.LoadListener listener = new BookPageLoader.LoadListener() {

			@Override
			public void onLoadSuccess(DBBookMeta book) {
				
				// A loaded meta without an id or sid goes to onLoadError(-1); -1 matches none of
				// the specific codes, so the generic failure toast is shown.
				if (StringUtils.isEmpty(book.getId())
						|| StringUtils.isEmpty(book.getSid())) {
					onLoadError(-1);
					return;
				}
				
				// When the activity is finishing or the view is destroyed, the callback returns
				// without hiding the dialog or launching anything.
				if (activity.isFinishing()) {
					return;
				}
				
				if (destroyed) {
					return;
				}
				
				convertTask = null;
				
				searchResultFragment.hideLoadingDialog();

				// A cached meta wins. Its sid is filled from the loaded book only when empty;
				// otherwise the loaded sid is passed separately to the launch. Its cover is filled
				// only when the cached cover is empty and the loaded one is not. The cache is
				// written back only when one of these changed.
				DBBookMeta dbMeta = BookCacheManager.getInstance().getBookMeta(book.getId());
				
				if (dbMeta == null) {
					dbMeta = book;
					BookCacheManager.getInstance().putBookMeta(dbMeta.getId(), dbMeta);
				} else {
					boolean changed = false;
					String sid = null;
					if (StringUtils.isEmpty(dbMeta.getSid())) {
						dbMeta.setSid(book.getSid());
						changed = true;
					} else {
						sid = book.getSid();
					}
					
					if (StringUtils.isEmpty(dbMeta.getCover())
							&& !StringUtils.isEmpty(book.getCover())) {
						dbMeta.setCover(book.getCover());
						changed =  true;
					} 
					
					if (changed) {
						BookCacheManager.getInstance().putBookMeta(dbMeta.getId(), dbMeta);
					}

					ContentActivity.launchContentFromWeb(activity,
							dbMeta.getId(),
							dbMeta.getSrcInfo(), sid, true);
					return;
				}
				
				// With no cached entry, the loaded meta was just stored, so it launches with a
				// null sid.
				ContentActivity.launchContentFromWeb(activity,
						book.getId(),
						book.getSrcInfo(), null, true);
			}

			@Override
			public void onLoadError(int errorCode) {
				if (activity.isFinishing()) {
					return;
				}
				
				if (destroyed) {
					return;
				}
				
				convertTask = null;
				
				searchResultFragment.hideLoadingDialog();
				// Codes 1, 8 and 100 each show their own message, code 7 shows none, and every
				// other code shows the generic conversion failure.
				if (errorCode == 1) {
					Toast.makeText(activity, "转码失败,连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					if (errorCode == 8) {
						Toast.makeText(activity, "转码失败,书籍信息为空",
								Toast.LENGTH_SHORT).show();
					} else if (errorCode == 100) {
						Toast.makeText(activity, "任务已存在",
								Toast.LENGTH_SHORT).show();
					} else if (errorCode != 7) {
						Toast.makeText(activity, "转码失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		// Any unfinished conversion is cancelled before the new one is stored, so convertTask
		// tracks one conversion at a time.
		if (!AppUtil.isTaskFinished(convertTask)) {
			convertTask.cancel(true);
		}
		
		// The dialog is shown before loading starts; each callback hides it once the finishing and
		// destroyed checks pass.
		searchResultFragment.showLoadingWithMessage("正在转码,请耐心等待");

		convertTask = BookPageLoader.getInstance().loadBookMeta(listener, match);
	}

	@Override
	public String getQuery() {
		return data == null ? null : data.keyword;
	}

}
