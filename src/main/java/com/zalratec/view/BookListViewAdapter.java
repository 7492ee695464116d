/*
 * Backs a list view with one mixed list of book metadata entries and native express ad views, and
 * serves as the host that the ad loader inserts ads into and removes them from. getView chooses a
 * row layout by each entry's runtime type: a NativeExpressADView gets an ad container, and every
 * other entry is cast to Book.BookMeta. The list is held by reference, so inserting an ad changes
 * it in place; notifyUpdate and removeADView make the list view redraw.
 */
package com.zalratec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.e.ads.nativ.NativeExpressADView;
import com.zalratec.modal.Book;
import com.shuqi.contq4.R;

import app.common2.ImageDisplayHelper;
import app.ad.feed.NativeAdLoader;
import app.util.DisplayOptions;

import java.util.List;

public class BookListViewAdapter extends BaseAdapter implements NativeAdLoader.AdListHost{

    public Context mContext;
    /**
     * Holds Book.BookMeta entries and ad Views side by side; any entry that is not a
     * NativeExpressADView must be a Book.BookMeta, or the cast in getView fails.
     */
    public List<Object> mDataList;
    public LayoutInflater mInflater;

    public NativeAdLoader ad;

    public BookListViewAdapter(Context ctx, List<Object> dataList, NativeAdLoader nativeAdLoader) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        mDataList = dataList;
        ad = nativeAdLoader;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public int getDataCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled ad rows apart from recycled book rows, so the holder read
        // back from a convert view always matches its layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof View) {
            return 1;
        }
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Object item = getItem(position);
        if (item instanceof NativeExpressADView) {
            NativeExpressADView adView = (NativeExpressADView) item;
            AdViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.ad_feed_item_express, null);
                holder = new AdViewHolder();
                holder.adContainer = (ViewGroup) view.findViewById(R.id.express_ad_container);
                view.setTag(holder);
            } else {
                holder = (AdViewHolder) view.getTag();
            }

            // The ad's current position is reported to the loader each time the row is bound,
            // because inserts and removals shift positions.
            ad.addViewPosition(adView, position);

            // When the recycled container already shows this same ad, the row is returned without
            // detaching it or calling render again.
            if (holder.adContainer.getChildCount() > 0
                    && holder.adContainer.getChildAt(0) == adView) {
                return view;
            }

            if (holder.adContainer.getChildCount() > 0) {
                holder.adContainer.removeAllViews();
            }

            // A View can have only one parent, and adding one that is still attached elsewhere
            // throws IllegalStateException, so the ad is detached first.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            holder.adContainer.addView(adView);
            adView.render();

        } else {
            BookViewHolder holder = null;
            if (view == null) {
                view = mInflater.inflate(R.layout.listview_item_book_list, parent, false);
                holder = new BookViewHolder();

                holder.cover = (ImageView) view.findViewById(R.id.image_view_book_cover);
                holder.name = (TextView) view.findViewById(R.id.text_view_book_name);
                holder.author = (TextView) view.findViewById(R.id.text_view_book_author);
                holder.description = (TextView) view.findViewById(R.id.text_view_book_description);
                holder.chnCount = (TextView) view
                        .findViewById(R.id.text_view_book_chn);

                view.setTag(holder);
            } else {
                holder = (BookViewHolder) view.getTag();
            }

            Book.BookMeta bm = (Book.BookMeta) item;

            holder.name.setText(bm.name);
            // Shows the chapter count with a fixed suffix character after it.
            holder.chnCount.setText(bm.chn+"章");

            ImageDisplayHelper.getInstance().displayImage2(bm.cover, holder.cover,
                    DisplayOptions.coverOptions);

            // A status of 0 selects the not-finished string, and any other value selects finished.
            String status =
                    bm.status == 0 ? mContext.getString(R.string.book_status_not_finished)
                            : mContext.getString(R.string.book_status_finished);
            // For example, author "A", category "Fantasy" and the not-finished status give
            // "A/Fantasy/" followed by that status string.
            String authorStr = String.format("%s/%s/%s",
                    bm.author, bm.classify, status);
            holder.author.setText(authorStr);

            holder.description.setText(bm.description.trim());
        }
        return view;
    }

    public static class AdViewHolder {
        public ViewGroup adContainer;
    }

    public static class BookViewHolder {
        public ImageView cover;
        public TextView name;
        public TextView author;
        public TextView description;
        public TextView chnCount;

    }

    @Override
    public void addADViewToPosition(int position, View view) {
        // Positions outside 0..size-1 and null views are ignored, so an ad cannot be appended
        // after the last entry. The method does not refresh the list; notifyUpdate does that.
        if (position >= 0 && position < mDataList.size() && view != null) {
            mDataList.add(position, view);
        }
    }

    @Override
    public void clearADView() {

    }

    @Override
    public void notifyUpdate() {
        notifyDataSetChanged();
    }

    @Override
    public void removeADView(int position, View view) {
        // Removes whatever entry is at the position, then refreshes the list.
        mDataList.remove(position);
        notifyDataSetChanged();
    }

}
