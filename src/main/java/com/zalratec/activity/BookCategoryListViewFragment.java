/*
 * Shows one tab of book categories as a list, with optional ad rows inserted at the top and inside
 * it. onCreateView builds the list once, with an inner adapter over the parent fragment's category
 * list for this tab. ensurePlaceholders creates a header and a footer layout and passes them, with
 * their listeners, to MainActivity's content manager. The listeners set headerLoaded and
 * footerLoaded and call refreshList, and the adapter reads those flags to decide how many rows
 * exist and which positions hold the ad layouts. pendingRefresh links setUserVisibleHint and
 * onResume so that becoming visible starts one load rather than two.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.shuqi.contq4.R;

import app.ad.feed.FeedAdLoader;
import app.util.DisplayOptions;
import app.util.StringUtils;

import java.util.List;

import proto.ReaderConfig;

public class BookCategoryListViewFragment extends Fragment implements AdapterView.OnItemClickListener {
	public View rootView;
	public ListView listView;

	public Activity activity;

    public RelativeLayout headerLayout;
    public RelativeLayout footerLayout;
    /**
     * Set by the listeners' onLoaded and cleared by close. The adapter's row count and positions
     * depend on these flags, so change them only together with refreshList.
     */
    public boolean headerLoaded;
    public boolean footerLoaded;

    /**
     * -1 means the tab argument has not been read yet; ensurePlaceholders reads it itself if it
     * runs before onCreateView.
     */
    public int tabIndex = -1;

    /**
     * True when setUserVisibleHint has already started a load, which tells the next onResume to
     * skip its own.
     */
    public boolean pendingRefresh = false;

	/**
	 * Empty constructor required for fragment subclasses
	 */
	public BookCategoryListViewFragment() {
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Kept so ensurePlaceholders and onItemClick have a context; both rely on onCreate having
	    // run.
	    activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view is built only once and kept when the view is recreated, so the adapter and any
		// attached ad layouts survive.
		if (rootView == null) {
	        rootView = inflater.inflate(R.layout.fragment_category_listview, container, false);
			listView = (ListView)rootView.findViewById(R.id.list_view);

	        tabIndex = getArguments().getInt("tabindex", 0);
			// The parent fragment must be a BookCategoryFragment, otherwise this cast throws.
			listView.setAdapter(new BookCategoryAdapter(inflater, ((BookCategoryFragment)getParentFragment()).a(tabIndex)));
			listView.setOnItemClickListener(this);
	    }

        else{
            // A retained view may still be attached to its old container, and a view that has a
            // parent cannot be added to another one, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent!=null)
                parent.removeView(rootView);
        }

        return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		Object o = av.getItemAtPosition(position);
		
		// Ad rows map to null in getItem, so clicks on them are ignored here.
		if (o == null) {
			return;
		}

		if (o instanceof ReaderConfig.CategoryItem) {
			ReaderConfig.CategoryItem item = (ReaderConfig.CategoryItem) o;
			ReaderConfig.Item it = item.getItem();
			// Queries that start with "http" open in the web view; any other query is treated as a
			// tag search.
			if (it.getQuery().startsWith("http")) {
				DiscoverWebViewActivity.openUrlDefault(activity, it.getQuery());
			} else {
				BookTagsListActivity.launch(activity, it);
			}
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so the next onResume loads again instead of assuming a load has already
        // happened.
        pendingRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Loads only when both this tab and its parent fragment are marked visible to the user.
        boolean userVisibleTab = getUserVisibleHint() && getParentFragment().getUserVisibleHint();
        if (userVisibleTab) {
            if (pendingRefresh) {
                pendingRefresh = false;
            } else {
                ensurePlaceholders();
            }
        }
        
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        
        boolean userVisibleTab = getUserVisibleHint();
        
        // Before the view exists there is nothing to load into, so the flag is cleared and
        // onResume does the load later.
        if (userVisibleTab) {
            if (rootView == null) {
                pendingRefresh = false;
            } else {
                pendingRefresh = true;
                ensurePlaceholders();
            }
        }
    }

    // Loads the placeholders right away once the view exists
    public void requestPlaceholders() {
        if (rootView == null) {
            pendingRefresh = false;
        } else {
            pendingRefresh = true;
            ensurePlaceholders();
        }
    }

    /**
     * Creates each layout at most once and tags it with its own listener, so later calls hand the
     * same pair over again. Nothing is requested unless the host is a MainActivity.
     */
    public void ensurePlaceholders() {
        if (headerLayout == null) {
            headerLoaded = false;
            headerLayout = new RelativeLayout(activity);
            headerLayout.setLayoutParams(new ListView.LayoutParams(
                    ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
            // Each callback changes its loaded flag before refreshing, so getCount already sees
            // the new row count.
            headerLayout.setTag(new FeedAdLoader.FeedAdListener() {

                @Override
                public void close() {
                    headerLoaded = false;
                    refreshList();
                }

                @Override
                public void onLoaded() {
                    headerLoaded = true;
                    refreshList();
                }
            });
        }
        
        if (footerLayout == null) {
            footerLoaded = false;
            footerLayout = new RelativeLayout(activity);
            footerLayout.setLayoutParams(new ListView.LayoutParams(
                    ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
            footerLayout.setTag(new FeedAdLoader.FeedAdListener() {

                @Override
                public void close() {
                    footerLoaded = false;
                    refreshList();
                }

                @Override
                public void onLoaded() {
                    footerLoaded = true;
                    refreshList();
                }
                
            });
        }

        if (activity instanceof MainActivity) {
            if (tabIndex == -1) {
                tabIndex = getArguments().getInt("tabindex", 0);
            }
            MainActivity activity2 = (MainActivity) activity;
            activity2.getContentManager().loadByGroup(
                    tabIndex,
                    activity2,
                    headerLayout, (FeedAdLoader.FeedAdListener) headerLayout.getTag(),
                    footerLayout, (FeedAdLoader.FeedAdListener) footerLayout.getTag()
                    );
        }
    }

    /**
     * Handles both a plain adapter and one wrapped for list headers, notifying the underlying
     * BaseAdapter in either case.
     */
    public final void refreshList() {
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter)adapter).notifyDataSetChanged();
            } else if (adapter instanceof HeaderViewListAdapter) {
                ((BaseAdapter)((HeaderViewListAdapter)adapter).getWrappedAdapter()).notifyDataSetChanged();
            }
        }
    }
    
    public final boolean isHeaderLoaded() {
        return headerLoaded;
    }
    
    public final boolean isFooterLoaded() {
        return footerLoaded;
    }

    public class BookCategoryAdapter extends BaseAdapter{
		
		public List<ReaderConfig.CategoryItem> mDataList;
		public LayoutInflater mInflater;
		public ViewHolder viewHolder;
		public class ViewHolder{
			public ImageView cover1;
			public ImageView cover2;
			public ImageView cover3;
			
			public TextView title;
			public TextView desc;
		}
		
		public BookCategoryAdapter(LayoutInflater inflater, List<ReaderConfig.CategoryItem> dataList){
			this.mInflater = inflater;
			this.mDataList= dataList;
		}

		/**
		 * Each loaded slot adds one row on top of the category list (the footer only when there are
		 * at least 3 categories), so with both loaded and 5 categories the count is 7.
		 */
		@Override
		public int getCount() {
		    int count = 0;
		    count += isHeaderLoaded() ? 1 : 0;
		    count += isFooterLoaded() && mDataList != null && mDataList.size() >= 3 ? 1 : 0;
		    if (mDataList != null) {
		        count += mDataList.size();
		    }
			return count;
		}

        @Override
        public int getViewTypeCount() {
            // Type 0 is a category row, 1 the header slot and 2 the footer slot. Keeping them
            // apart means a recycled convertView given to a category row always carries a
            // ViewHolder tag.
            return 3;
        }
        
        @Override
        public int getItemViewType(int position) {
            int type = 0;
            if (position == 0 && isHeaderLoaded()) {
                type = 1;
            } else if (position == 3 && !isHeaderLoaded() && isFooterLoaded()) {
                type = 2;
            } else if (position == 4 && isFooterLoaded() && isHeaderLoaded()) {
                type = 2;
            }
            return type;
        }

		@Override
		public ReaderConfig.CategoryItem getItem(int position) {
            // Maps list positions back to category indices by skipping the ad rows. With both
            // loaded, position 5 gives mDataList.get(3) and position 2 gives get(1); with only the
            // footer, position 4 gives get(3).
            if (isHeaderLoaded()) {
                if (position == 0) {
                    return null;
                }
                if (isFooterLoaded()) {
                    if (position == 4) {
                        return null;
                    }
                    if (position > 4) {
                        return mDataList.get(position - 2);
                    }
                }
                return mDataList.get(position - 1);
            }
            if (isFooterLoaded()) {
                if (position == 3) {
                    return null;
                }
                if (position > 3) {
                    return mDataList.get(position - 1);
                }
            }
            return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Ad rows return the shared layout itself and ignore convertView, using the same
	        // positions as getItemViewType.
	        if (position == 0 && isHeaderLoaded()) {
	            return headerLayout;
	        } else if (position == 3 && !isHeaderLoaded() && isFooterLoaded()) {
	            return footerLayout;
	        } else if (position == 4 && isFooterLoaded() && isHeaderLoaded()) {
	            return footerLayout;
	        }
		    
			// Only category rows reach here, so a non-null convertView is a category row built
			// below.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.listview_item_category_list,parent,false);
				viewHolder = new ViewHolder();
				viewHolder.cover1 = (ImageView) convertView.findViewById(R.id.cover_1);
				viewHolder.cover2 = (ImageView) convertView.findViewById(R.id.cover_2);
				viewHolder.cover3 = (ImageView) convertView.findViewById(R.id.cover_3);
				
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.desc = (TextView) convertView.findViewById(R.id.desc);
				
				convertView.setTag(viewHolder);
			}else {
				viewHolder  = (ViewHolder)convertView.getTag();
			}
			ReaderConfig.CategoryItem item = getItem(position);
			
			if (item != null) {
				ImageLoader.getInstance().displayImage(item.getCover1(), viewHolder.cover1,DisplayOptions.coverOptions);
				ImageLoader.getInstance().displayImage(item.getCover2(), viewHolder.cover2,DisplayOptions.coverOptions);
				ImageLoader.getInstance().displayImage(item.getCover3(), viewHolder.cover3,DisplayOptions.coverOptions);
				
				// The desc view is shown when the item has a description and hidden otherwise.
				if (!StringUtils.isEmpty((CharSequence) item.getDesc())) {
                    viewHolder.desc.setText(item.getDesc());
                    viewHolder.desc.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.desc.setVisibility(View.GONE);
                }
				ReaderConfig.Item it = item.getItem();
				// Falls back to the query when the item has no name.
				String title = StringUtils.isEmpty((CharSequence) it.getName()) ? it.getQuery() : it.getName();
				viewHolder.title.setText(title);
			}

			return convertView;
		}
	}
}
