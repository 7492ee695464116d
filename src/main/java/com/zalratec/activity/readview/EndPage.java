/*
 * Builds the panel shown at the end of a book, offering a bookshelf button, other sources for the
 * current book and pages of suggested books. After inflation `initViews` looks up the child views,
 * and `loadData` then starts two async fetches through `CacheLoader`, using the current book id
 * and source info from `DeviceInfo.userInfo`. Each fetch callback stores its list in a field and
 * calls a bind method. The first successful bind creates the adapter, wires item clicks and makes
 * the section visible; later binds only refresh the list. `initViews` must run before `loadData`,
 * because the bind methods and click handlers use the looked-up views.
 */
package com.zalratec.activity.readview;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.activity.BookIntroPage;
import com.zalratec.activity.MainActivity;
import com.zalratec.modal.SuggestBooks;
import com.zalratec.modal.UserInfo;
import com.zalratec.view.SourceListDialog;
import com.zalratec.widget.ExpandableListView;
import com.zalratec.widget.FixedListView;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.common2.ImageDisplayHelper;
import app.log.LogHelper;
import app.selmerex.BookSourceRouter;
import app.selmerex.CallbackTypes;
import app.common.DeviceInfo;
import app.photo.MessageDialog;
import app.download.CacheLoader;
import app.util.DisplayOptions;
import app.util.StringUtils;

import java.util.ArrayList;

/**
 * A `LinearLayout` whose children come from XML, so it is usable only once those ids exist in the
 * inflated layout.
 */
public class EndPage extends LinearLayout {
    public View bookshelfButton;
    public View otherSrcLayout;
    public ExpandableListView otherSrcList;
    public TextView expandCollapseText;
    public FixedListView suggestBooksList;
    /**
     * Source id of the book being read, taken from the book meta on each bind. It is used to
     * highlight the matching row and to skip the confirm dialog when that row is tapped.
     */
    public String curSid = null;
    public View suggestLayout;
    /**
     * Absolute index of the first suggested book on the visible page. It grows by 3 per change
     * click and is wrapped back to 0 inside the adapter's `getCount`.
     */
    public int suggestOffset = 0;
    public ArrayList<SourceListDialog.SourceItem> otherSources = null;
    public BaseAdapter otherSrcAdapter = null;
    public AsyncTask sourceTask = null;
    /**
     * Becomes true once the sources adapter exists, after which `loadOtherSources` rebinds the
     * held list instead of fetching. It is reset to false after a confirmed source change.
     */
    public boolean otherSrcLoaded = false;
    public BaseAdapter suggestAdapter = null;
    public AsyncTask suggestTask = null;
    public SuggestBooks suggestBooks = null;
    /**
     * Set once suggestions are bound; after that `loadSuggestBooks` never fetches again for this
     * view.
     */
    public boolean suggestLoaded = false;
    public SourceListDialog.SourceSelectListener sourceChangedListener;

    public static final String TAG = EndPage.class.getName();
    public EndPage(Context context) {
        super(context);
    }

    public EndPage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public EndPage(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Children exist only after XML inflation completes, so the `findViewById` lookups are done
     * here rather than in the constructors.
     */
    public void onFinishInflate() {
        this.initViews();
    }

    public void setOnChapterSourceChangedListener(SourceListDialog.SourceSelectListener listener) {
        this.sourceChangedListener = listener;
    }

    /**
     * Passes both stored fetch handles to `AppUtil.cancelTask`; either one may already be null,
     * because each callback clears its own field.
     */
    public void cancelTasks() {
        AppUtil.cancelTask(this.suggestTask);
        AppUtil.cancelTask(this.sourceTask);
    }

    public void initViews() {
        this.bookshelfButton = this.findViewById(R.id.btn_bookshelf);
        this.otherSrcLayout = this.findViewById(R.id.layout_other_src);
        this.otherSrcList = (ExpandableListView) this.findViewById(R.id.listview_other_src);
        this.expandCollapseText = (TextView) this.findViewById(R.id.expand_collapse_view);
        // Keeps the toggle label in step with the list: the close text shows while expanded, and
        // the more text shows while collapsed.
        this.otherSrcList.setOnStateChangeListener(new ExpandableListView.OnStateChangeListener() {
            public void onStateChanged(boolean expanded) {
                if (expanded) {
                    EndPage.this.expandCollapseText.setText(EndPage.this.getContext().getString(R.string.end_page_other_src_close));
                } else {
                    EndPage.this.expandCollapseText.setText(EndPage.this.getContext().getString(R.string.end_page_other_src_more));
                }

            }
        });
        this.suggestLayout = this.findViewById(R.id.layout_suggest);
        this.suggestBooksList = (FixedListView) this.findViewById(R.id.layout_suggest_books);
        this.changeSuggestButton = this.findViewById(R.id.button_change_suggest);
        this.changeSuggestButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Before suggestions are bound the adapter is null, so clicks do nothing. With 7
                // books, clicks move the offset from 0 to 3 to 6 to 9, and the adapter's
                // `getCount` turns 9 back into 0.
                if (EndPage.this.suggestBooks != null && EndPage.this.suggestBooks.getSize() != 0 && EndPage.this.suggestAdapter != null) {
                    // Advance to the next page of three suggested books
                    EndPage.this.suggestOffset = EndPage.this.suggestOffset + 3;
                    EndPage.this.suggestAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * Creates the `SuggestBooks` holder first, because the suggestion callback writes into it
     * without a null check.
     */
    public void loadData() {
        if (this.suggestBooks == null) {
            this.suggestBooks = new SuggestBooks();
        }

        this.bookshelfButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Switches the main screen to tab 0 and then finishes the reader, when the panel
                // is hosted directly by an `Activity`.
                MainActivity.openTab(EndPage.this.getContext(), 0);
                if (EndPage.this.getContext() instanceof Activity) {
                    ((Activity) EndPage.this.getContext()).finish();
                }
            }
        });
        this.loadOtherSources();
        this.loadSuggestBooks();
        this.postInvalidate();
    }

    /**
     * A second call after a successful bind only rebinds from `otherSources`. Otherwise it builds
     * the change-source URL, and an empty URL means no request is made, so this code never shows
     * the section.
     */
    public final void loadOtherSources() {
        if (this.otherSrcLoaded) {
            this.bindOtherSources();
        } else {
            final UserInfo userInfo = DeviceInfo.userInfo;
            final String url = BookSourceRouter.getChangeSourceUrl(userInfo.mCurBookId, userInfo.mCurSrcInfo, 8, "", "", "");
            if (!StringUtils.isEmpty(url)) {
                CallbackTypes.ResultCallback callback = new CallbackTypes.ResultCallback<SourceListDialog.SourceResult>() {
                    public void onSuccess(SourceListDialog.SourceResult result) {
                        // The fetched list is narrowed with the current `curSid`. A null result is
                        // handled like a failure with code 2, clearing the list and the cached
                        // response.
                        result = result.filter(8, EndPage.this.curSid, null);
                        if (result == null) {
                            this.onError(2);
                        } else {
                            EndPage.this.otherSources = result.sourceItems;
                            EndPage.this.bindOtherSources();
                            EndPage.this.sourceTask = null;
                        }
                    }

                    public void onError(int errNo) {
                        EndPage.this.otherSources = null;
                        EndPage.this.sourceTask = null;
                        // Drops the cached response for this URL, so a later `loadData` fetches
                        // again instead of reusing the failed one.
                        CacheLoader.getInstance().removeCache(url);
                    }
                };
                // The returned task is kept so `cancelTasks` can stop it; both callbacks set the
                // field back to null when they run.
                this.sourceTask = CacheLoader.getInstance().loadAsyncTyped(url, callback, BookSourceRouter.loadSourceList(DeviceInfo.userInfo.mCurSrcInfo, 8), 300);
            }
        }
    }

    public View changeSuggestButton;

    /**
     * Refreshes `curSid` before anything else, since both the row highlight and the click check
     * compare against it. A null or empty list changes nothing.
     */
    public final void bindOtherSources() {
        if (DeviceInfo.userInfo.getBookMeta() != null) {
            this.curSid = DeviceInfo.userInfo.getBookMeta().getSid();
        }

        if (this.otherSources != null && this.otherSources.size() != 0) {
            if (this.otherSrcLoaded) {
                if (this.otherSrcAdapter != null) {
                    // On a repeat bind the adapter reads `otherSources` live, so notifying is
                    // enough to show a replaced list.
                    this.otherSrcAdapter.notifyDataSetChanged();
                }

            } else {
                this.otherSrcLoaded = true;
                this.otherSrcAdapter = new BaseAdapter() {
                    public int getCount() {
                        // The count is read from the field on each call, so it tracks whatever
                        // list the callbacks last stored.
                        return EndPage.this.otherSources == null ? 0 : EndPage.this.otherSources.size();
                    }

                    public SourceListDialog.SourceItem getItem(int position) {
                        return position >= 0 && position < this.getCount() ? (SourceListDialog.SourceItem) EndPage.this.otherSources.get(position) : null;
                    }

                    public long getItemId(int position) {
                        return 0L;
                    }

                    // Inflates a row and stores a holder in its tag only when no recycled view is
                    // given; otherwise the holder is read back from the tag.
                    public View getView(int position, View convertView, ViewGroup parent) {
                        SourceListDialog.SourceItem sourceItem = this.getItem(position);
                        ViewHolder viewHolder = null;
                        if (convertView == null) {
                            convertView = LayoutInflater.from(EndPage.this.getContext()).inflate(R.layout.listview_item_endpage_other_src, parent, false);
                            viewHolder = new ViewHolder();
                            viewHolder.infoView = (TextView) convertView.findViewById(R.id.textview_info);
                            viewHolder.titleView = (TextView) convertView.findViewById(R.id.textview_title);
                            convertView.setTag(viewHolder);
                        }

                        if (viewHolder == null) {
                            viewHolder = (ViewHolder) convertView.getTag();
                        }

                        viewHolder.titleView.setText(sourceItem.getLatestChapter());
                        viewHolder.infoView.setText(sourceItem.getSiteName() + "  " + sourceItem.getSourceLabel(EndPage.this.getContext()));
                        // Both branches set colours because rows are recycled: without the else, a
                        // view reused from the highlighted row would keep the theme highlight
                        // colour. The highlight comes from a theme attribute resolved to a colour
                        // resource.
                        if (EndPage.this.curSid != null && EndPage.this.curSid.equals(sourceItem.getSourceId())) {
                            TypedValue typedValue = new TypedValue();
                            EndPage.this.getContext().getTheme().resolveAttribute(R.attr.sourcelist_highlight_textColor, typedValue, true);
                            viewHolder.titleView.setTextColor(ContextCompat.getColor(EndPage.this.getContext(), typedValue.resourceId));
                            viewHolder.infoView.setTextColor(ContextCompat.getColor(EndPage.this.getContext(), typedValue.resourceId));
                        } else {
                            viewHolder.titleView.setTextColor(ContextCompat.getColor(EndPage.this.getContext(), R.color.text_brown));
                            viewHolder.infoView.setTextColor(ContextCompat.getColor(EndPage.this.getContext(), R.color.gray));
                        }

                        return convertView;
                    }

                    public class ViewHolder {
                        public TextView infoView;
                        public TextView titleView;
                    }
                };
                this.otherSrcList.setAdapter(this.otherSrcAdapter);
                this.otherSrcList.setOnItemClickListener(new FixedListView.ItemClickListener() {
                    public void onItemClick(View view, int position) {
                        if (EndPage.this.otherSources != null) {
                            if (position < EndPage.this.otherSources.size() && position >= 0) {
                                // Tapping the source already in use does nothing; any other valid
                                // row asks for confirmation first.
                                if (EndPage.this.curSid == null || !EndPage.this.curSid.equals(((SourceListDialog.SourceItem) EndPage.this.otherSources.get(position)).getSourceId())) {
                                    EndPage.this.showConfirmDialog(R.string.change_source_notice, new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (EndPage.this.sourceChangedListener != null && EndPage.this.otherSources != null) {
                                                // The item is looked up again when confirm is
                                                // pressed, using the position captured at tap time.
                                                SourceListDialog.SourceItem sourceItem = (SourceListDialog.SourceItem) EndPage.this.otherSources.get(position);
                                                EndPage.this.sourceChangedListener.onSourceChanged(sourceItem.getSourceId());
                                                // After the listener is told the new source id, the
                                                // section is hidden and marked unloaded, so the next
                                                // `loadData` fetches sources again. The host
                                                // activity's `onReaderIdle` is then called.
                                                if (EndPage.this.getContext() instanceof BaseReadViewActivity) {
                                                    EndPage.this.otherSrcLoaded = false;
                                                    EndPage.this.otherSrcLayout.setVisibility(View.GONE);
                                                    ((BaseReadViewActivity) EndPage.this.getContext()).onReaderIdle();
                                                }
                                            }

                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                this.otherSrcLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches only while nothing is bound. A failure or an empty result leaves `suggestLoaded`
     * false, so the next `loadData` tries again.
     */
    public final void loadSuggestBooks() {
        if (!this.suggestLoaded) {
            UserInfo user = DeviceInfo.userInfo;
            String bookId = user.mCurBookId;
            String curSrcInfo = user.mCurSrcInfo;
            String url = BookSourceRouter.getSuggestUrl(bookId, curSrcInfo);
            if (!StringUtils.isEmpty(url)) {
                CallbackTypes.ResultCallback callback = new CallbackTypes.ResultCallback<ArrayList<SuggestBooks.SuggestBook>>() {
                    public void onSuccess(ArrayList<SuggestBooks.SuggestBook> result) {
                        // An empty or null result is ignored without binding, but `suggestTask` is
                        // still cleared below.
                        if (result != null && result.size() > 0) {
                            EndPage.this.suggestBooks.setBookList(result);
                            EndPage.this.bindSuggestBooks();
                        }

                        EndPage.this.suggestTask = null;
                    }

                    public void onError(int errNo) {
                        LogHelper.error(TAG, "callSuggest failure: errNo=" + errNo + ",bookId:" + bookId);
                        // Removes the cached response so a retry goes back to the server.
                        CacheLoader.getInstance().removeCache(url);
                        EndPage.this.suggestTask = null;
                    }
                };
                this.suggestTask = CacheLoader.getInstance().loadAsyncTyped(url, callback, BookSourceRouter.loadSuggestBooks(curSrcInfo), 300);
            }
        }
    }

    /**
     * Creates the paged adapter once, for a non-empty list. The change button and the adapter
     * share `suggestOffset` to pick which three books are shown.
     */
    public final void bindSuggestBooks() {
        if (this.suggestBooks != null && this.suggestBooks.getSize() != 0) {
            if (!this.suggestLoaded) {
                this.suggestLoaded = true;
                this.suggestAdapter = new BaseAdapter() {
                    public SuggestBooks.SuggestBook getItem(int position) {
                        // Positions from the list are page-relative: with offset 3, position 1
                        // maps to book index 4.
                        position += EndPage.this.suggestOffset;
                        return position < EndPage.this.suggestBooks.getSize() && position >= 0 ? EndPage.this.suggestBooks.get(position) : null;
                    }

                    public long getItemId(int position) {
                        return 0L;
                    }

                    public int getCount() {
                        if (EndPage.this.suggestBooks == null) {
                            return 0;
                        } else {
                            // Example with 7 books: offset 6 gives range min(9, 7) = 7 and a count
                            // of 1. The next click sets offset 9, which is at least 7, so it
                            // resets to 0 and the count is 3.
                            int totalSuggest = EndPage.this.suggestBooks.getSize();
                            if (EndPage.this.suggestOffset != 0 && EndPage.this.suggestOffset >= totalSuggest) {
                                EndPage.this.suggestOffset = 0;
                            }

                            int range = EndPage.this.suggestOffset + 3 > totalSuggest ? totalSuggest : EndPage.this.suggestOffset + 3;
                            int size = range - EndPage.this.suggestOffset;
                            // An offset equal to the total is reset above, so a non-empty list
                            // always gives a page with at least one book.
                            return size > 0 ? size : 0;
                        }
                    }

                    public View getView(int position, View convertView, ViewGroup parent) {
                        SuggestBooks.SuggestBook item = this.getItem(position);
                        if (item == null) {
                            return null;
                        } else {
                            SuggestViewHolder viewHolder = null;
                            if (convertView == null) {
                                convertView = LayoutInflater.from(EndPage.this.getContext()).inflate(R.layout.listview_item_endpage_suggest_book, parent, false);
                                viewHolder = new SuggestViewHolder();
                                viewHolder.coverView = (ImageView) convertView.findViewById(R.id.imageview_cover);
                                viewHolder.nameView = (TextView) convertView.findViewById(R.id.textview_name);
                                convertView.setTag(viewHolder);
                            }

                            if (viewHolder == null) {
                                viewHolder = (SuggestViewHolder) convertView.getTag();
                            }

                            ImageDisplayHelper.getInstance().displayImage2(item.getCover(), viewHolder.coverView, DisplayOptions.coverOptions);
                            viewHolder.nameView.setText(item.getName());
                            // Width and height are wrap content with weight 1, so each book in the
                            // row gets an equal share of the spare width.
                            convertView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0F));
                            return convertView;
                        }
                    }

                    public class SuggestViewHolder {
                        public ImageView coverView;
                        public TextView nameView;
                    }
                };
                this.suggestBooksList.setAdapter(this.suggestAdapter);
                this.suggestBooksList.setOnItemClickListener(new FixedListView.ItemClickListener() {
                    public void onItemClick(View view, int position) {
                        // Converts the page-relative position to an absolute index the same way
                        // `getItem` does, then opens that book's intro page.
                        position += EndPage.this.suggestOffset;
                        if (EndPage.this.suggestBooks != null && position >= 0 && position < EndPage.this.suggestBooks.getSize()) {
                            SuggestBooks.SuggestBook item = EndPage.this.suggestBooks.get(position);
                            if (EndPage.this.getContext() instanceof Activity) {
                                BookIntroPage.launch((Activity) EndPage.this.getContext(), item.getId(), item.getSrcInfo());
                            }

                        }
                    }
                });
                this.suggestLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The confirm button runs the given listener; cancel gets a null listener.
     */
    public void showConfirmDialog(int messageResId, View.OnClickListener listener) {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(getContext().getString(R.string.alert_title));
        dialog.setMessage(getContext().getString(messageResId));
        dialog.setConfirmButton(R.string.confirm, listener);
        dialog.setCancelButtonText(getContext().getString(R.string.cancel), null);
        dialog.show();
    }
}
