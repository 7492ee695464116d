/*
 * Shows book search results in a list backed by an in-memory BookListData, with an optional head
 * row for a single matched result and an optional feed-ad row. appendBooks adds each fetched batch
 * to data. While page is 0 it also asks FeedAdLoader to fill loadingView. The ad listener sets
 * loaded and calls reload, which notifies BookListAdapter, so getCount and getItem shift book
 * positions by one for each extra row. startSearch resets data, and canSearch advances page
 * through tryLoadNext before later fetches.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.widget.UpdateListView;
import com.shuqi.contq4.R;

import app.common2.ImageDisplayHelper;
import app.ad.feed.FeedAdLoader;
import app.util.DisplayOptions;

import java.util.ArrayList;
import java.util.List;

public class SearchResultListViewFragment extends SearchResultFragment.SearchFragment {
	public FeedAdLoader loader;
	public RelativeLayout loadingView;
	public SearchResultFragment searchResultFragment;
	public UpdateListView.OnRefreshListener refreshListener;

	public BookListData data = null;
	public UpdateListView listView;

	/**
	 * Holds the current keyword, the accumulated books and the paging counters for one search;
	 * reset starts it over for a new keyword.
	 */
	public class BookListData {
		public String keyword = null;
		public List<Book.BookMeta> books = null;
		public int page = 0;
		public int count = 0;
		public boolean finished = false;

		public void addBooks(List<Book.BookMeta> list, boolean finish) {
			// A null or empty batch returns before finished is touched, so it cannot end or reopen
			// paging.
			if (list == null || list.isEmpty()) {
				return;
			}
			
			finished = finish;

			if (books == null) {
				// The capacity of 500 matches the cap that tryLoadNext puts on count.
				books = new ArrayList<Book.BookMeta>(500);
			}

			books.addAll(list);
			// count grows by 10 for each non-empty batch, whatever its size: batches of 7 and 3
			// books give count 20.
			count += 10;
		}

		public void reset(String kw) {
			books = null;
			finished = false;
			page = 0;
			count = 0;
			keyword = kw;
		}

		public boolean tryLoadNext() {
			// With fresh data (count 0) this passes and page goes from 0 to 10. After a batch
			// added with finish true, count is 10 and finished is true, so it returns false. Once
			// count reaches 500 it always returns false.
			if ((count == 0 || !finished) && count < 500) {
				this.page += 10;
				return true;
			}
			return false;
		}
	}

	/**
	 * Creates data lazily; every caller runs this before reading data, and the result is always
	 * true.
	 */
	public final boolean ensureData() {
		if (data == null) {
			data = new BookListData();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity is the inherited field that showLoadingView and the item click handler use.
		this.activity = getActivity();

		searchResultFragment = (SearchResultFragment) getParentFragment();
		
		loader = new FeedAdLoader();
	}

	/**
	 * True only between the ad listener's onLoaded and close; while true the adapter shows
	 * loadingView as an extra row.
	 */
	public boolean loaded;
	
	public final boolean isLoaded() {
		return loaded;
	}
	
	// Loads a feed ad into the list slot held by loadingView
	public final void showLoadingView() {
		// loadingView is built once and reused. The listener is kept as its tag, so later calls
		// hand the loader the same listener and the same view.
		if (loadingView == null) {
			loaded = false;
			loadingView = new RelativeLayout(activity);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			loadingView.setLayoutParams(param);
			
			FeedAdLoader.FeedAdListener listener = new FeedAdLoader.FeedAdListener(){
				
				@Override
				public void close() {
					// The ad was closed: dropping loaded removes the ad row on the next adapter
					// refresh.
					loaded = false;
					SearchResultListViewFragment.this.reload();
				}

				@Override
				public void onLoaded() {
					loaded = true;
					SearchResultListViewFragment.this.reload();
				}
			};
			
			loadingView.setTag(listener);
		}
		
		loader.loadAd(activity, 7, loadingView, (FeedAdLoader.FeedAdListener) loadingView.getTag());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		// The adapter's getCount reads data.books, so data must exist before the adapter is set.
		ensureData();

		View view = inflater.inflate(R.layout.fragment_search_result_listview, container,
				false);

		listView = (UpdateListView) view.findViewById(R.id.listView_book);
		
		listView.setAdapter(new BookListAdapter());
		setupListeners();

		return view;
	}

	public final void setupListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				// getItem returns null for the ad row, so tapping the ad does nothing here.
				if (obj == null) {
					return;
				}

				if (obj instanceof Book.BookMeta) {
					Book.BookMeta book = (Book.BookMeta) obj;
					if (book.getId() == null) {
						return;
					}
					BookIntroPage.launch(activity, book.getId(),
							book.getSrcInfo());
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

		if (searchResultFragment instanceof View.OnTouchListener) {
			listView.setOnTouchListener((View.OnTouchListener) activity);
		}
	}

	@Override
	public void setRefreshListener(UpdateListView.OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	@Override
	public void appendBooks(List<Book.BookMeta> list, boolean finished) {
		ensureData();
		
		data.addBooks(list, finished);
		
		// The ad is requested only while page is still 0: the first fetch (performSearch) runs at
		// page 0, and canSearch raises page before each later one.
		if (data.page != 0) {
			return;
		}
		
		BaseActivity act = (BaseActivity) getActivity();
		
		// Stops the ad request when the activity is finishing or destroyed, or when this fragment
		// or its parent is not visible to the user.
		if (act == null || act.isFinishing() || act.destroyed) {
			return;
		}

		if (searchResultFragment == null) {
			return;
		}

		if (!searchResultFragment.getUserVisibleHint()) {
			return;
		}

		if (!getUserVisibleHint()) {
			return;
		}
		
		showLoadingView();
		
	}

	@Override
	public void startSearch(String keyword, Handler searchHandler) {
		ensureData();
		// Resetting sets page back to 0, so the next appendBooks requests an ad again.
		data.reset(keyword);
	}

	@Override
	public boolean isSameQuery(String keyword) {
		return false;
	}

	@Override
	public int getItemCount() {
		ensureData();
		// Reports the page counter that tryLoadNext raises, not the number of books held.
		return data.page;
	}

	@Override
	public boolean hasMore() {
		return false;
	}

	@Override
	public void reload() {
		if (listView != null) {
			// The adapter set in onCreateView is read back through the list's wrapped adapter and
			// told its data changed.
			BookListAdapter adapter = (BookListAdapter) listView
					.getWrappedAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void loadMore() {
		listView.hideMoreView();
	}

	@Override
	public boolean canSearch() {
		ensureData();
		return data.tryLoadNext();
	}

	@Override
	public String getQuery() {
		ensureData();
		return data.keyword;
	}

	public class BookListAdapter extends BaseAdapter {

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getCount() {
			// One row for the head result, one for the ad, then the books: head, ad and 10 books
			// give 12.
			int count = ((hasResult() ? 1 : 0) + (isLoaded() ? 1 : 0));
			
			if (data.books != null) {
				count += data.books.size();
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			// Row order is head, then ad, then books. With both extra rows, position 1 is the ad
			// (null) and position 5 maps to books.get(3).
			if (position < 0 || position >= getCount()) {
				return null;
			}

			if (hasResult()) {
				if (position == 0) {
					return result.meta;
				}

				if (isLoaded()) {
					if (position == 1) {
						return null;
					}
					return data.books.get(position - 2);
				}

				return data.books.get(position - 1);
			}

			if (isLoaded()) {
				if (position == 0) {
					return null;
				}
				return data.books.get(position - 1);
			}

			return data.books.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// View type 1 is the head, 2 is the ad and 0 is a book row, which is why
			// getViewTypeCount returns 3.
			if (position == 0) {
				if (hasResult()) {
					return 1;
				}
				
				if (isLoaded()) {
					return 2;
				}
			} else if (position == 1) {
				if (hasResult() && isLoaded()) {
					return 2;
				}
			}

			return 0;
		}

		public class BookViewHolder {
			public TextView nameView, countView, chapterView, infoView;
			public ImageView coverView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Head and ad rows return before the recycling code below, so convertView holders only
			// ever belong to book rows.
			if (position == 0) {
				if (hasResult()) {
					return bindHeadView(convertView, parent, result, hasMoreData, data.keyword);
				}
				
				if (isLoaded()) {
					return loadingView;
				}
			} else if (position == 1) {
				if (hasResult() && isLoaded()) {
					return loadingView;
				}
			}

			Book.BookMeta book = (Book.BookMeta) getItem(position);
			BookViewHolder holder = null;
			// A new book row caches its child views in a BookViewHolder stored as the tag; a
			// recycled row reads the holder back.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_book,
						parent, false);

				holder = new BookViewHolder();

				holder.nameView = (TextView) convertView
						.findViewById(R.id.textView_bookname);
				holder.countView = (TextView) convertView
						.findViewById(R.id.textView_book_scount);
				holder.infoView = (TextView) convertView
						.findViewById(R.id.textView_info);
				holder.chapterView = (TextView) convertView
						.findViewById(R.id.textView_chapter);
				holder.coverView = (ImageView) convertView
						.findViewById(R.id.imageView_book_cover);

				convertView.setTag(holder);
			} else {
				holder = (BookViewHolder) convertView.getTag();
			}

			if (book != null) {
				holder.nameView.setText(book.name);
				// status 0 picks the not-finished label and the new-chapter label; any other
				// status picks the finished and chapter-count labels, each formatted with
				// book.chn.
				holder.countView.setText(book.scount + "个来源");
				holder.infoView.setText(book.author + "/" + book.classify + "/"
						+ getString(book.status == 0 ? R.string.book_status_not_finished : R.string.book_status_finished));
				holder.chapterView.setText(getString(book.status == 0 ? 
						R.string.chapter_list_new_label : R.string.chapter_list_count_label,  book.chn));
				
				ImageDisplayHelper.getInstance().displayImage2(book.cover, holder.coverView, DisplayOptions.coverOptions);
			}
			return convertView;
		}

	}
}
