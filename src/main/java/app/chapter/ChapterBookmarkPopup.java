/*
 * Shows a side panel over the reading screen with two swipeable pages, a chapter list and a
 * bookmark list, both fed by a LocalBookManager. The pages are built lazily on the first show
 * call. Every show then reloads bookmarks, re-applies the sort order and scrolls the chapter list
 * near the current chapter. Tapping a chapter or a bookmark reports it through ItemSelectListener
 * and dismisses the panel. A long press on a bookmark starts an edit mode in which taps toggle
 * entries in selectedMarks, and the delete button removes them through the controller.
 */
package app.chapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalratec.localreader.modal.DBLocalBookChapter;
import com.zalratec.localreader.modal.DBLocalBookMark;
import com.zalratec.setting.ReadSetting;
import com.zalratec.widget.TabIndicator;
import com.shuqi.contq4.R;

import app.anim.AlphaAnimator;
import app.common2.AppUtil;
import app.util.ScreenUtils;
import app.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChapterBookmarkPopup extends PopupWindow implements View.OnClickListener {
	public Context context = null;
	public ViewGroup parentView = null;
	public View contentView = null;
	/**
	 * Set by show after initPageViews has built the pages, so the page views are inflated only
	 * once per popup.
	 */
	public boolean initialized = false;
	
	/**
	 * Fading runs only when this flag is true and show is called with animate set; the animators
	 * below are created only in the constructor's alpha check.
	 */
	public boolean fadeEnabled = false;
	public AlphaAnimator fadeInAnimator = null;
	public AlphaAnimator fadeOutAnimator = null;
	
	public TextView bookNameView;
	public TextView chapterCountView;
	
	public TabIndicator tabIndicator;
	public ViewPager viewPager;
	public ItemSelectListener itemListener;
	
	/**
	 * Two adapters over the same chapters list; updateSortButton swaps them on chapterListView,
	 * and both report the original chapter index as the item id.
	 */
	public ChapterAdapter chapterAdapter;
	public ChapterAdapter reversedChapterAdapter;
	/**
	 * Fetched once in the constructor; the bookmark adapter indexes into it with each bookmark's
	 * chapter index.
	 */
	public List<DBLocalBookChapter> chapters;
	public BookmarkAdapter bookmarkAdapter;
	public List<DBLocalBookMark> bookmarks;
	public LocalBookManager controller;

	/**
	 * String resources for the tab titles, in the same order as the pages added in initPageViews:
	 * chapters first, then bookmarks.
	 */
	public static int[] tabTitles = new int[] { R.string.chapter_title, R.string.bookmark_title };
	public List<View> pageViews;
	public ChapterPagerAdapter pagerAdapter;
	public boolean nightMode = false;
	
	public ListView chapterListView;
	public boolean sortDescending = false;
	public TextView sortTextView;
	
	/**
	 * Selected bookmarks keyed by their position in bookmarks. The map is cleared on entering and
	 * on leaving edit mode, and leaving also happens right after a delete reloads the list.
	 */
	public HashMap<Integer, DBLocalBookMark> selectedMarks;
	public TextView deleteButton;
	public boolean editMode = false;
	public LinearLayout bottomToolLayout;
	public SimpleDateFormat dateFormat;
	public View emptyView;
	public ListView bookmarkListView;
	
	/**
	 * Inflates the panel layout, using parent only for layout parameters and not attaching it.
	 * Bookmarks start empty and are loaded on each show. Clipping is disabled so the window is not
	 * confined to the screen bounds.
	 */
	public ChapterBookmarkPopup(Context context, ViewGroup parent, int width, int height, LocalBookManager controller) {
		super(LayoutInflater.from(context).inflate(R.layout.localbook_chapter_bookmark_window, parent, false), width, height);
		
		this.context = context;
		parentView = parent;
		contentView = getContentView();
		
		this.controller = controller;
		this.chapters = this.controller.getChapters();
		this.bookmarks = new ArrayList<DBLocalBookMark>();
		this.selectedMarks = new HashMap<Integer, DBLocalBookMark>();
		// Bookmark times are shown as year-month-day hour:minute using Chinese locale conventions.
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		
		setAnimationStyle(R.style.PopupAnimation);
		setClippingEnabled(false);
		
		// Two 300 ms animators are built between the parent's alpha and 0.3; with parent alpha
		// 1.0, fade-out goes from 1.0 to 0.3 and fade-in from 0.3 back to 1.0. None are built when
		// the alpha is already 0.3 or lower or the context is not an Activity.
		float alpha = parent.getAlpha();
		if (alpha > 0.3f && this.context instanceof Activity) {
			fadeEnabled = false;
			fadeOutAnimator = new AlphaAnimator(this, alpha, 0.3f);
			fadeOutAnimator.setDuration(300L);
			fadeInAnimator = new AlphaAnimator(this, 0.3f, alpha);
			fadeInAnimator.setDuration(300L);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel:
			exitEditMode();
			break;
		case R.id.button_delete:
			if(selectedMarks.size() > 0){
				controller.deleteBookmarks(selectedMarks.values());
				bookmarks = controller.getBookMarks();
				bookmarkAdapter.notifyDataSetChanged();
				if (bookmarks.size() == 0) {
					bookmarkListView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				exitEditMode();
			}
			break;
		case R.id.layout_button_sort:
			sortDescending = !sortDescending;
			updateSortButton(sortDescending);
			break;
		}
	}
	
	public boolean isEditModeActive() {
		return editMode;
	}
	
	/**
	 * Re-applies the sort adapter, then scrolls so the current chapter sits about four rows below
	 * the top. In descending order the index is mirrored: with 50 chapters and current index 10,
	 * 50-1-10 gives 39, so the selection is 35. In ascending order the selection would be 6, and
	 * any index under 4 scrolls to the top. The method also switches between the bookmark list and
	 * its empty view.
	 */
	public final void refreshSelection() {
		updateSortButton(sortDescending);
		
		int sel = controller.getChapterIndex();
		if (sortDescending) sel = chapterListView.getCount() - 1 - sel;
		if (sel >= 4) {
			sel -= 4;
		} else {
			sel = 0;
		}
		
		chapterListView.setSelection(sel);
		
		bookmarkListView.setVisibility(bookmarks.size() == 0 ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(bookmarks.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Always asks for animation; whether a fade actually runs still depends on fadeEnabled.
	 */
	public void showAtAnchor() {
		show(true);
	}
	
	/**
	 * Builds the pages on first use, which has to happen before the adapters and list views below
	 * are touched. The window is sized to the screen width minus 50 dp by the full screen height
	 * and pinned to the parent's top-left corner. Bookmarks are reloaded from the controller each
	 * time, so changes made while the panel was closed show up.
	 */
	public void show(boolean animate) {
		if (!initialized) {
			initPageViews();
			initialized = true;
		}
		
		ScreenUtils.Size size = ScreenUtils.getScreenSize();
		setWidth(size.width - AppUtil.dpToPx(50.0F));
		setHeight(size.height);
		showAtLocation(parentView, Gravity.START | Gravity.TOP, 0, 0);
		
		// Cancelling the fade-in first keeps the two animators from running at the same time.
		if (fadeEnabled && animate) {
			fadeInAnimator.cancel();
			fadeOutAnimator.start();
		}
		
		this.bookmarks = this.controller.getBookMarks();
		this.bookmarkAdapter.notifyDataSetChanged();
		refreshSelection();
	}
	
	/**
	 * Inflates the bookmark page and wires its list, the edit-mode bottom bar and the empty view;
	 * cancel and delete clicks go to onClick. nightMode must already be set, since it is read here
	 * once for the divider colours.
	 */
	public final View createBookmarkPage() {
		View contentView = LayoutInflater.from(this.context).inflate(R.layout.popupwindow_bookmark_list, null);
		
		this.bookmarkListView = (ListView) contentView.findViewById(R.id.listview);
		
		this.bottomToolLayout = (LinearLayout) contentView.findViewById(R.id.bottom_tool);
		contentView.findViewById(R.id.button_cancel).setOnClickListener(this);
		this.deleteButton = (TextView) contentView.findViewById(R.id.button_delete);
        this.deleteButton.setOnClickListener(this);

		this.emptyView = contentView.findViewById(R.id.empty_view);
		
		this.bookmarkAdapter = new BookmarkAdapter();
		this.bookmarkListView.setAdapter(this.bookmarkAdapter);
		this.bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				handleItemClick(view, position);
			}
		});
		// Enters edit mode and then toggles the pressed row, so that row starts selected.
		// Returning true consumes the press, so no ordinary click follows it.
		this.bookmarkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				enterEditMode();
				handleItemClick(view, position);
				return true;
			}
		});
		
		if (this.nightMode) {
			contentView.findViewById(R.id.divider_1).setBackgroundResource(R.color.ui_black);
			contentView.findViewById(R.id.divider_2).setBackgroundResource(R.color.ui_black);
		}
		
		return contentView;
	}
	
	/**
	 * Inflates the chapter page. The list's adapter is not set here but by updateSortButton, which
	 * refreshSelection calls on each show.
	 */
	public final View createChapterPage() {
		View contentView = LayoutInflater.from(this.context).inflate(R.layout.localbook_chapter_list_view, null);
		
		this.chapterListView = (ListView) contentView.findViewById(R.id.listview);
		
		this.sortTextView = (TextView) contentView.findViewById(R.id.img_button_sort);
		contentView.findViewById(R.id.layout_button_sort).setOnClickListener(this);
		
		this.chapterAdapter = new ChapterAdapter();
		this.reversedChapterAdapter = new ReversedChapterAdapter(this);
		
		// Passes on the item id, not the position: both chapter adapters return the original
		// chapter index as the id, so a tap behaves the same in either sort order. With no
		// listener set, the tap is ignored and the panel stays open.
		this.chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemListener != null) {
					itemListener.onChapterSelected((int) id);
					dismiss();
				}
			}
		});
		
		if (this.nightMode) {
			contentView.findViewById(R.id.divider_btn).setBackgroundResource(R.color.ui_black);
		}
		
		return contentView;
	}
	
	/**
	 * One TabTitle per string resource in the static array, kept in page order. The local list
	 * shadows the static field, hence the qualified name in the loop.
	 */
	public final ArrayList<TabIndicator.TabTitle> buildTabTitles() {
		ArrayList<TabIndicator.TabTitle> tabTitles = new ArrayList<TabIndicator.TabTitle>();
		
		for (int i=0; i < ChapterBookmarkPopup.tabTitles.length; ++i) {
			tabTitles.add(new TabIndicator.TabTitle(ChapterBookmarkPopup.tabTitles[i]));
		}
		
		return tabTitles;
	}
	
	/**
	 * Reads the night theme flag first, because both page builders and both adapters consult
	 * nightMode. Pages are added chapter first, then bookmark, matching tabTitles, and pager page
	 * changes are forwarded to the tab indicator. The method also fills the header with the book
	 * name and chapter count and makes the popup focusable with a plain background drawable.
	 */
	public final void initPageViews() {
		this.nightMode = ReadSetting.getInstance().isNightTheme();
		
		this.pageViews = new ArrayList<View>();
		this.pageViews.add(createChapterPage());
		this.pageViews.add(createBookmarkPage());

		this.pagerAdapter = new ChapterPagerAdapter(this.pageViews);
		
		this.viewPager = (ViewPager) this.contentView.findViewById(R.id.content_vPager);
		this.viewPager.setAdapter(this.pagerAdapter);
		
		this.tabIndicator = (TabIndicator) this.contentView.findViewById(R.id.tabindicator);
		this.tabIndicator.setViewPager(this.viewPager);

		this.tabIndicator.setTitle(this.buildTabTitles());
		this.viewPager.addOnPageChangeListener(this.pageChangeListener);

		this.bookNameView = (TextView) this.contentView.findViewById(R.id.textView_book_chapter);
		this.chapterCountView = (TextView) this.contentView.findViewById(R.id.text_view_book_chapter_num);

		String name = this.controller.getCurrentBook().getBname();
		this.bookNameView.setText(name);
		
		int count = this.chapters.size();
		this.chapterCountView.setText(this.context.getString(R.string.chapter_list_count_label, count));
		
		if (this.nightMode) {
			this.contentView.findViewById(R.id.layout_base).setBackgroundResource(R.color.ui_black);
			this.contentView.findViewById(R.id.divider1).setBackgroundResource(R.color.ui_black);
			this.contentView.findViewById(R.id.divider2).setBackgroundResource(R.color.ui_black);
		}
		
		this.setFocusable(true);
		this.setBackgroundDrawable(new PaintDrawable());
	}
	
	/**
	 * The icon and label show the opposite of the current order, that is, the order a tap would
	 * switch to. Setting a new adapter replaces the list contents, and refreshSelection sets the
	 * selection only after calling this.
	 */
	public final void updateSortButton(boolean sortDescending) {
		if (!sortDescending) {
			this.sortTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_desc, 0, 0, 0);
			this.sortTextView.setText(this.context.getString(R.string.com_action_sort_dec));
			this.chapterListView.setAdapter(this.chapterAdapter);
		} else {
			this.sortTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_asc, 0, 0, 0);
			this.sortTextView.setText(this.context.getString(R.string.com_action_sort_asc));
			this.chapterListView.setAdapter(this.reversedChapterAdapter);
		}
	}
	
	/**
	 * Forwards every pager event to the tab indicator so its highlight follows swipes between the
	 * two pages.
	 */
	public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			tabIndicator.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			tabIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			tabIndicator.onPageSelected(position);
		}
	};
	
	/**
	 * Shared by tap and long press; positions outside bookmarks are ignored. In edit mode the row
	 * is toggled in selectedMarks, its checkbox is updated directly through the row's ViewHolder,
	 * and the delete label is reformatted with the new selection count. Outside edit mode the
	 * bookmark goes to itemListener and the panel closes.
	 */
	public final void handleItemClick(View view, int position) {
        if (position >= 0 && position < this.bookmarks.size()) {
            if (this.isEditModeActive()) {
                // Only rows built by BookmarkAdapter carry a ViewHolder tag; any other view leaves
                // the selection untouched.
                if (view != null && view.getTag() instanceof BookmarkAdapter.ViewHolder) {
                    BookmarkAdapter.ViewHolder holder = (BookmarkAdapter.ViewHolder) view.getTag();
                    if (this.selectedMarks.containsKey(position)) {
                        this.selectedMarks.remove(position);
                        holder.checkView.setImageResource(R.drawable.ic_checkbox_uncheck_brown);
                    } else {
                        this.selectedMarks.put(position, bookmarks.get(position));
                        holder.checkView.setImageResource(R.drawable.ic_checkbox_checked_brown);
                    }

                    this.deleteButton.setText(this.context.getString(R.string.delete, this.selectedMarks.size()));

                }
            } else {
            	DBLocalBookMark bookmark = this.bookmarks.get(position);
                this.itemListener.onBookmarkSelected(bookmark);
                dismiss();
            }
        }
	}
	
	/**
	 * Drops the selection, hides the bottom bar and removes the list's bottom margin. It then
	 * refreshes the adapter so every row redraws without its checkbox. A HeaderViewListAdapter is
	 * unwrapped because it has no notifyDataSetChanged of its own.
	 */
	public void exitEditMode() {
        this.editMode = false;
        this.selectedMarks.clear();
        this.bottomToolLayout.setVisibility(View.GONE);

        if (this.bookmarkListView != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.bookmarkListView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            params.bottomMargin = 0;
            this.bookmarkListView.setLayoutParams(params);
            
            ListAdapter adapter = this.bookmarkListView.getAdapter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter)adapter).notifyDataSetChanged();
            } else if (adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) adapter;
                BaseAdapter base = (BaseAdapter) headerAdapter.getWrappedAdapter();
                base.notifyDataSetChanged();
            }
        }
	}
	
	/**
	 * Does nothing if edit mode is already on or there are no bookmarks. Otherwise it starts with
	 * an empty selection and shows the bottom bar with a zero count. It gives the list a bottom
	 * margin of one action bar height so the bar does not cover the last rows. The adapter refresh
	 * makes the rows show their checkboxes.
	 */
	public void enterEditMode() {
        if (!this.isEditModeActive()) {
            if (this.bookmarks == null || this.bookmarks.size() == 0) {
                return;
            }

            this.selectedMarks.clear();
            this.editMode = true;
            this.bottomToolLayout.setVisibility(View.VISIBLE);
            this.deleteButton.setText(this.context.getString(R.string.delete, selectedMarks.size()));
            if (this.bookmarkListView != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.bookmarkListView.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }

                params.bottomMargin = this.context.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
                this.bookmarkListView.setLayoutParams(params);
                
                ListAdapter adapter = this.bookmarkListView.getAdapter();
                if (adapter instanceof BaseAdapter) {
                    ((BaseAdapter)adapter).notifyDataSetChanged();
                } else if (adapter instanceof HeaderViewListAdapter) {
                    HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) adapter;
                    BaseAdapter base = (BaseAdapter) headerAdapter.getWrappedAdapter();
                    base.notifyDataSetChanged();
                }
            }
        }
	}

	/**
	 * Serves the two prebuilt page views. instantiateItem adds the page to the pager and returns
	 * the view itself as the key, so isViewFromObject only has to compare identity.
	 */
	public class ChapterPagerAdapter extends PagerAdapter {
		public List<View> pages;

		public ChapterPagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return this.pages.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(this.pages.get(position), 0);
			return this.pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			return view == arg1;
		}
	}
	
	/**
	 * Reads bookmarks from the enclosing popup on every call, so replacing that list and notifying
	 * is enough to refresh the rows.
	 */
	public class BookmarkAdapter extends BaseAdapter {
        public class ViewHolder {
            public TextView titleView;
            public TextView contentView;
            public View dividerView;
            public TextView progressView;
            public TextView timeView;
            public ImageView checkView;
            public RelativeLayout containerView;
        }

		@Override
		public int getCount() {
			return ChapterBookmarkPopup.this.bookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			return ChapterBookmarkPopup.this.bookmarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses the row's ViewHolder when a recycled view is passed in and fills every field on
		 * each call, since a recycled row still shows its previous bookmark.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
            BookmarkAdapter.ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.listview_item_bookmark, parent, false);
                holder = new BookmarkAdapter.ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.chapter_title);

                //纯文本
                holder.contentView = (TextView) view.findViewById(R.id.content);

                holder.timeView = (TextView) view.findViewById(R.id.timestamp);
                holder.progressView = (TextView) view.findViewById(R.id.progress);
                
                holder.dividerView = view.findViewById(R.id.divider);

                holder.containerView = (RelativeLayout) view.findViewById(R.id.item_container);
                holder.checkView = (ImageView) view.findViewById(R.id.img_view_select);
	            view.setTag(holder);
			} else {
                holder = (BookmarkAdapter.ViewHolder) view.getTag();
			}

			DBLocalBookMark mark = bookmarks.get(position);
			// Each bookmark's chapter index picks its title from chapters.
			DBLocalBookChapter chapter = chapters.get(mark.getCidx());
			holder.titleView.setText(chapter.getTitle());
			// Line breaks in the snippet become tabs and two ellipsis characters are appended
			// before StringUtils.trimSequence is applied.
			holder.contentView.setText(StringUtils.trimSequence((CharSequence) (mark.getContent().replace('\n', '\t') + "\u2026\u2026")));
			holder.timeView.setText(dateFormat.format(mark.getAddtimestamp()));
            holder.progressView.setText(AppUtil.formatPercent(mark.getProgress()));

			if (nightMode) {
				holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                holder.contentView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                holder.timeView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                holder.progressView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                holder.dividerView.setBackgroundResource(R.color.black);
			} else {
				holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_dark_gray_color));
                holder.contentView.setTextColor(ContextCompat.getColor(context, R.color.color_444444));
                holder.timeView.setTextColor(ContextCompat.getColor(context, R.color.color_b35f5d56));
                holder.progressView.setTextColor(ContextCompat.getColor(context, R.color.color_b35f5d56));
                holder.dividerView.setBackgroundResource(R.color.color_dfdfde);
			}

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.containerView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            // Recycled rows may come from either mode, so both branches set the margins and the
            // checkbox state. In edit mode the container shifts right by 32 dp with a -33 dp right
            // margin, making room for the checkbox.
            if (editMode) {
                params.leftMargin = AppUtil.dpToPx(32.0F);
                params.rightMargin = AppUtil.dpToPx(-33.0F);

                holder.checkView.setVisibility(View.VISIBLE);

                if (selectedMarks.containsKey(position)) {
                    holder.checkView.setImageResource(R.drawable.ic_checkbox_checked_brown);
                } else {
                    holder.checkView.setImageResource(R.drawable.ic_checkbox_uncheck_brown);
                }
            } else {
                params.leftMargin = 0;
                params.rightMargin = 0;

                holder.checkView.setVisibility(View.GONE);
            }

            holder.containerView.setLayoutParams(params);
			
			return view;
		}
	}
	
	/**
	 * Lists chapters in stored order; the item id is the position, which here equals the chapter
	 * index.
	 */
	public class ChapterAdapter extends BaseAdapter {
        public class ViewHolder {
            public View dividerView;
            public TextView titleView;
        }

		@Override
		public int getCount() {
			return ChapterBookmarkPopup.this.chapters.size();
		}

		@Override
		public Object getItem(int position) {
			return ChapterBookmarkPopup.this.chapters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ChapterAdapter.ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.localbook_listview_item_chapter, parent, false);
                holder = new ChapterAdapter.ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.textview_chapter_name);
                holder.dividerView = convertView.findViewById(R.id.divider);

                convertView.setTag(holder);
			} else {
                holder = (ChapterAdapter.ViewHolder) convertView.getTag();
			}

			DBLocalBookChapter chapter = (DBLocalBookChapter) getItem(position);
            holder.titleView.setText(chapter.getTitle());
            // Comparing against getItemId instead of the position keeps the highlight correct in
            // the reversed subclass too. The highlight colour is resolved from a theme attribute,
            // so it follows the active theme.
            if (controller.getChapterIndex() == getItemId(position)) {
                TypedValue value = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.chapterlist_highlight_textColor, value, true);
                holder.titleView.setTextColor(ContextCompat.getColor(context, value.resourceId));
            } else if (nightMode) {
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
            } else {
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.black));
            }

            if (nightMode) {
                holder.dividerView.setBackgroundResource(R.color.black);
            } else {
                holder.dividerView.setBackgroundResource(R.color.divider6_color);
            }
			
			return convertView;
		}
	}
	
	/**
	 * onChapterSelected receives the chapter index taken from the chapter adapter's item id.
	 */
	public static interface ItemSelectListener {
		void onChapterSelected(int cidx);
		void onBookmarkSelected(DBLocalBookMark mark);
	}

	/**
	 * Must be set before a bookmark is tapped outside edit mode, since that path calls it
	 * directly. Chapter taps are ignored while it is null.
	 */
	public void setItemListener(ItemSelectListener listener) {
		this.itemListener = listener;
	}
}
