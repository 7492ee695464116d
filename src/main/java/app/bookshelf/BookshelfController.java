/*
 * Drives a bookshelf screen: binds a list, a directory panel and edit bars, maps list positions to
 * ad cells, directory tiles, books and an add-book footer, and turns clicks into opening a book,
 * opening a directory or toggling a selection. Both adapters and the position math read the same
 * state (bookshelf, dirType, dirPosition, dirArea, editMode, viewMode, adLoaded, selectedBooks),
 * so changes to it are followed by refreshAdapters, new adapters or a direct update of the
 * affected row. Each new batch action cancels the previous task in currentTask and runs as a
 * SelectionTask, with storage work in the background and shelf and edit mode updated afterwards on
 * the UI thread.
 */
package app.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalratec.activity.ContentActivity;
import com.zalratec.activity.DiscoverWebViewActivity;
import com.zalratec.activity.MainActivity;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.modal.Bookshelf;
import com.zalratec.modal.Bookshelf.DIR_TYPE;
import com.zalratec.modal.Bookshelf.DirBooks;
import com.zalratec.modal.Bookshelf.Position;
import com.zalratec.modal.BookshelfSelectBooks;
import com.zalratec.widget.GridView;
import com.zalratec.widget.SelectDialog;
import com.zalratec.widget.pull.PullToRefreshListGridView;
import com.shuqi.contq4.R;
import com.utils.config.Config;

import app.ad.feed.BookSourceDialog;
import app.ad.feed.CoverGridDrawable;
import app.ad.feed.FeedAdLoader;
import app.ad.feed.FeedAdLoader.FeedAdListener;
import app.chapter.LocalBookDao;
import app.common2.AppUtil;
import app.common2.TimeUtil;
import app.dialog.LoadingDialog;
import app.download.BookshelfManager;
import app.download.BookshelfManager.ShelfEntry;
import app.download.SettingsStore;
import app.download.WebPageManager;
import app.photo.ConfirmDialogs;
import app.photo.DirManagerDialog;
import app.photo.DirManagerDialog.DirSelectListener;
import app.util.DisplayOptions;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookshelfController implements OnItemClickListener,
        OnItemLongClickListener, OnClickListener, DirSelectListener {

    /**
     * Callbacks fired at the end of enterEditMode and exitEditMode, after the adapters have
     * already been refreshed.
     */
    public static interface EditListener {
        void onEditEntered();

        void onEditExited();
    }

    /**
     * Kinds of cell in the main list, in list order: ad cells, directory tiles, books, then the
     * single add-book footer; getPositionType picks one from a position.
     */
    public static enum ItemPosition {
        POSITION_AD_VIEW,
        POSITION_DIR,
        POSITION_BOOK,
        POSITION_FOOTER
    }

    /**
     * Choices offered by the fat setting dialog, kept in ascending order because
     * highlightFatOption picks the first entry that is not below the stored value.
     */
    public int[] fatSettingOptions = new int[]{10, 20, 50, 100, 500};
    /**
     * Set by the ad listener when an ad loads and cleared when it closes; together with adLayout
     * it decides hasAdView and so whether ad cells count as headers.
     */
    public boolean adLoaded;
    /**
     * Loaded from the time_span string array; getView indexes it from 0 to 12 by days since the
     * last update, so the array needs at least 13 entries.
     */
    public String timeSpanLabels[];

    public Context context;
    /**
     * The batch task started last; each new delete, move or secret task cancels it before taking
     * its place.
     */
    public AsyncTask<Object, Object, Object> currentTask;
    public EditListener listener;
    public Bookshelf bookshelf;
    /**
     * Current selection keyed by record id; each Position carries the entry, its directory index
     * (-1 on the main list), its index in that list and its area, which SelectionTask uses to
     * route the id.
     */
    public BookshelfSelectBooks selectedBooks;
    public SelectDialog fatDialog;
    public DirManagerDialog moveDialog;
    public LoadingDialog loadingDialog;
    public Animation editBarShowAnim;
    public Animation editBarHideAnim;
    public Animation dirPanelShowAnim;
    public Animation dirPanelHideAnim;

    /**
     * Ad container created once by initAdLayout; its tag holds the FeedAdListener and getView
     * returns it as the first ad cell.
     */
    public RelativeLayout adLayout;
    public PullToRefreshListGridView shelfListView;
    public GridView dirGridView;
    public ViewGroup editBar;
    public ViewGroup dirPanel;
    public ViewGroup editTitleBar;
    public TextView dirNameText;
    public TextView dirDescText;
    public TextView selectAllText;
    public TextView deleteCountText;
    public TextView editTitleText;
    public View settingButton;
    public View deleteButton;
    public View moveButton;
    public View secretButton;
    public View unsecretButton;
    public View editCancelButton;
    /**
     * Area of the open directory, captured by openDir; refreshAdapters compares it with the area
     * now found at dirPosition to tell whether that index still names the same directory.
     */
    public int dirArea;
    public boolean editMode;
    /**
     * 1 for the three-column grid and 2 for the one-column list, as set by applyViewMode; the
     * starting 0 is treated like the grid when rows are inflated and like the list when the ad row
     * span is chosen.
     */
    public int viewMode;
    /**
     * Index of the open directory in the bookshelf, or -1 before any directory has been opened.
     */
    public int dirPosition;
    /**
     * DIR_TYPE_MAIN while the main list is shown; otherwise the kind of the open directory, which
     * switches click handling to the book indices of dirGridView.
     */
    public DIR_TYPE dirType;

    /**
     * The shelf itself arrives later through setBookshelf, so the position helpers and adapters
     * must cope with a null bookshelf until then.
     */
    public BookshelfController(Context context, PullToRefreshListGridView listView,
                               ViewGroup editBar, ViewGroup dirPanel, ViewGroup editTitleBar) {
        this.editMode = false;
        this.viewMode = 0;
        this.dirPosition = -1;
        this.dirArea = 0;
        this.dirType = DIR_TYPE.DIR_TYPE_MAIN;
        this.context = context;
        this.shelfListView = listView;

        // Bound before anything else so the edit bar controls and dirGridView exist before later
        // calls touch them.
        bindPanels(editBar, dirPanel, editTitleBar);

        this.shelfListView.setOnItemClickListener(this);
        this.shelfListView.getRefreshableView().setOnItemLongClickListener(this);
        timeSpanLabels = context.getResources().getStringArray(R.array.time_span);
        selectedBooks = new BookshelfSelectBooks();
        moveDialog = new DirManagerDialog(context, this);

        // Slides the edit bar up from one full height below its place (Y from 1.0 to 0.0 of its
        // own height) over 150 ms.
        editBarShowAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        editBarShowAnim.setDuration(150);

        // The reverse motion: the bar slides from its place down by its full height.
        editBarHideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1.0f);
        editBarHideAnim.setDuration(150);

        // Same upward slide for the directory panel; the background stays transparent while it
        // moves and turns translucent only when the slide ends.
        dirPanelShowAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0);
        dirPanelShowAnim.setDuration(150);
        dirPanelShowAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (BookshelfController.this.dirPanel != null) {
                    BookshelfController.this.dirPanel.setBackgroundResource(R.color.transparent);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (BookshelfController.this.dirPanel != null) {
                    BookshelfController.this.dirPanel.setBackgroundResource(R.color.translucent);
                }
            }
        });

        // Downward slide used by hideDirPanel; the background is cleared to transparent as it
        // starts.
        dirPanelHideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        dirPanelHideAnim.setDuration(150);
        dirPanelHideAnim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (BookshelfController.this.dirPanel != null) {
                    BookshelfController.this.dirPanel.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        // Shown by SelectionTask for the length of a batch; its close control is hidden so it
        // cannot be closed from the dialog while a task runs.
        loadingDialog = new LoadingDialog(context);
        loadingDialog.setMessage("正在处理中...");
        loadingDialog.setCloseVisible(false);
    }

    /**
     * Handles clicks from both the main list and dirGridView. The id comes from the adapter's
     * getItemId and equals the position inside our own adapter, while position may include rows of
     * a wrapping list; a negative id marks such a wrapper row and is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (id < 0) {
            return;
        }

        if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
            position = (int) id;
            switch (getPositionType(position)) {
                case POSITION_BOOK:
                    // 点击了内容
                    position -= getHeaderCount();
                    // position now indexes the main books (position 6 behind 3 ad cells and 2
                    // directory tiles is book 1); the bounds check guards against an index outside
                    // the current books.
                    if (bookshelf == null || position < 0 || position >= bookshelf.getMainBooksSize()) {
                        return;
                    }

                    ShelfEntry book = bookshelf.getMainBooks().get(position);
                    if (book != null) {
                        onBookClicked(view, book, position);
                    }
                    break;
                case POSITION_DIR:
                    if (bookshelf != null) {
                        // Directory tiles follow the ad cells, so subtracting the ad cell count
                        // gives the directory index: position 4 behind 3 ad cells opens directory
                        // 1.
                        openDir(position - getDirHeaderCount());
                    }
                    break;
                case POSITION_FOOTER:
                    // The add-book footer opens the source dialog only outside edit mode.
                    if (!isInEditMode()) {
                        new BookSourceDialog(context).show();
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Inside a directory the id is the book's index in DirBookAdapter, whose ids equal
            // positions.
            if (bookshelf == null) {
                return;
            }

            DirBooks entries = bookshelf.getDir(dirPosition);
            if (entries == null) {
                return;
            }

            int bookPosition = (int) id;
            ShelfEntry book = entries.get(bookPosition);
            if (book == null) {
                return;
            }

            onBookClicked(view, book, bookPosition);
        }
    }

    /**
     * A long press starts edit mode, and on a book also selects it: enterEditMode runs first so
     * onBookClicked sees edit mode and toggles the book into a freshly cleared selection instead
     * of opening it. Ad cells return false, leaving the press unhandled.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        if (id < 0) {
            return false;
        }

        boolean handled = false;
        if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
            position = (int) id;
            ItemPosition positionType = getPositionType(position);

            if (positionType == ItemPosition.POSITION_AD_VIEW) {
                // the ad view does not react to long clicks
            } else if (positionType == ItemPosition.POSITION_BOOK) {
                int contentPosition = position - getHeaderCount();
                if (contentPosition >= 0 && contentPosition < bookshelf.getMainBooksSize()) {
                    ShelfEntry contentInfo = bookshelf.getMainBooks().get(contentPosition);
                    if (contentInfo != null) {
                        enterEditMode();
                        onBookClicked(view, contentInfo, contentPosition);
                    }
                    handled = true;
                }
            } else {
                // Directory tiles and the footer only switch to edit mode.
                enterEditMode();
                handled = true;
            }
        } else {
            DirBooks entries = bookshelf.getDir(dirPosition);
            if (entries != null) {
                ShelfEntry book = entries.get((int) id);
                if (book != null) {
                    enterEditMode();
                    onBookClicked(view, book, (int) id);
                }
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Creates the ad container once and keeps its FeedAdListener in the view's tag, so later calls
     * reuse both; each call then asks the host's FeedAdLoader to load into it. The loaded and
     * closed callbacks flip adLoaded and refresh, which changes the header count and shifts every
     * position after the ad cells.
     */
    public void initAdLayout() {
        if (adLayout == null) {
            adLoaded = false;
            adLayout = new RelativeLayout(context);
            // AbsListView layout params because getView returns this layout directly as a list
            // cell.
            adLayout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            adLayout.setTag(new FeedAdListener() {
                @Override
                public void close() {
                    adLoaded = false;
                    refreshAdapters();
                }

                @Override
                public void onLoaded() {
                    adLoaded = true;
                    refreshAdapters();
                }
            });
        }

        // Only a MainActivity host supplies the loader; with any other context the container
        // exists but nothing is loaded into it.
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            FeedAdLoader manager = activity.getContentManager();
            manager.loadByTimeInterval(activity, 6, adLayout, (FeedAdListener) adLayout.getTag());
        }
    }

    /**
     * Notifies both adapters, unwrapping a HeaderViewListAdapter to reach the BaseAdapter inside,
     * then closes the directory panel if the open directory is gone, has become empty, or its
     * index now names a directory of another area, as after deleting its last book.
     */
    public void refreshAdapters() {
        // 更新主书架
        if (shelfListView != null) {
            ListAdapter adapter = shelfListView.getAdpter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            } else if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }

        // 更新目录书架
        if (dirGridView != null) {
            ListAdapter adapter = dirGridView.getAdapter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            } else if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }

        // 检查更新目录面板
        if (dirType != DIR_TYPE.DIR_TYPE_MAIN && dirPanel != null && dirPanel.getVisibility() == View.VISIBLE) {
            boolean shouldClose = true;
            if (bookshelf != null) {
                DirBooks dir = bookshelf.getDir(dirPosition);
                if (dir != null && dir.size() != 0 && dir.getArea() == dirArea) {
                    shouldClose = false;
                }
            }

            if (shouldClose) {
                hideDirPanel();
            }
        }
    }

    /**
     * Runs calcFatNum on the area 1 directory, if there is one; showFatSetting calls it after
     * storing a new threshold, and bookshelf must already be set.
     */
    public final void refreshFatCount() {
        DirBooks dir = bookshelf.getDirByArea(1);
        if (dir != null) {
            dir.calcFatNum();
        }
    }

    /**
     * Selects the first option not below the stored threshold: a stored 30 selects index 2 (the 50
     * entry); a value above 500 matches nothing and leaves the selection as it was.
     */
    public final void highlightFatOption() {
        int num = SettingsStore.getFatRemoveChapterNum();
        for (int i = 0; i < fatSettingOptions.length; i++) {
            if (fatSettingOptions[i] >= num) {
                if (fatDialog != null) {
                    fatDialog.setSelection(i);
                }
                break;
            }
        }
    }

    /**
     * Keys each entry by record id, so an id already selected is overwritten rather than added
     * twice; the Position keeps the directory index (-1 for the main list), the index in the list
     * and the area flags.
     */
    public final void putSelectedBooks(List<ShelfEntry> entries, int dirPos, int flags) {
        if (entries == null || entries.size() == 0) {
            return;
        }

        for (int i = 0; i < entries.size(); i++) {
            ShelfEntry entry = entries.get(i);
            selectedBooks.put(entry.record.getId(), new Position(entry, dirPos, i, flags));
        }
    }

    /**
     * Acts on the list in view: when all of it is selected, clears the selection for its area (0
     * for the main list), otherwise adds all its books; then refreshes the bar and adapters so
     * checkboxes and the select-all label follow.
     */
    public final void toggleSelectAll() {
        if (!editMode || bookshelf == null) {
            return;
        }

        if (isAllSelected()) {
            if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
                selectedBooks.clear(0);
            } else {
                selectedBooks.clear(dirArea);
            }
        } else {
            if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
                putSelectedBooks(bookshelf.getMainBooks(), -1, 0);
            } else {
                DirBooks dir = bookshelf.getDir(dirPosition);
                if (dir != null) {
                    putSelectedBooks(dir.getBooks(), dirPosition, dir.getArea());
                }
            }
        }

        updateEditBar();
        refreshAdapters();
    }

    /**
     * Does nothing until the edit title bar is bound and edit mode is on. The count covers every
     * selected book across areas; at zero the four action buttons are disabled, and the shown
     * number is capped at 99, so 150 selected books shows 99.
     */
    public void updateEditBar() {
        if (editTitleText == null || !isInEditMode()) {
            return;
        }

        int count = getSelectedCount();
        if (count == 0) {
            deleteButton.setEnabled(false);
            moveButton.setEnabled(false);
            secretButton.setEnabled(false);
            unsecretButton.setEnabled(false);
            deleteCountText.setText(String.valueOf(0));
        } else {
            deleteButton.setEnabled(true);
            moveButton.setEnabled(true);
            secretButton.setEnabled(true);
            unsecretButton.setEnabled(true);
            if (count > 99) {
                count = 99;
            }
            deleteCountText.setText(String.valueOf(count));
        }

        // Label and icon flip between select-all and select-none by isAllSelected for the list in
        // view.
        if (selectAllText != null) {
            if (isAllSelected()) {
                selectAllText.setText(R.string.btn_select_none);
                selectAllText.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_edit_unselect_all, 0, 0);
            } else {
                selectAllText.setText(R.string.btn_select_all);
                selectAllText.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_edit_select_all, 0, 0);
            }
        }
    }

    /**
     * Cells taken by the ad: a whole row of three in the grid, a single row otherwise.
     */
    public final int getDirRowSpan() {
        return viewMode == 1 ? 3 : 1;
    }

    /**
     * 0 until a non-empty shelf is set, so until then the headers are only ad cells.
     */
    public final int getDirCount() {
        return (bookshelf != null && !bookshelf.isEmpty()) ? bookshelf.getDirNum() : 0;
    }

    /**
     * Ad cells are counted only once an ad has loaded into an existing layout.
     */
    public final int getDirHeaderCount() {
        return hasAdView() ? getDirRowSpan() : 0;
    }

    /**
     * Cells before the first book: ad cells plus directory tiles, e.g. grid mode with an ad and 2
     * directories gives 3 + 2 = 5.
     */
    public final int getHeaderCount() {
        return getDirHeaderCount() + getDirCount();
    }

    public int getSelectedCount() {
        if (selectedBooks == null) {
            return 0;
        } else {
            return selectedBooks.size();
        }
    }

    /**
     * Classifies a main-list position. With 3 ad cells, 2 directories and 4 books: 0 to 2 are ad,
     * 3 and 4 directories, 5 to 8 books, and 9, right after the last book, is the footer.
     */
    public final ItemPosition getPositionType(int position) {
        int headerCount = getHeaderCount();
        if (position < headerCount) {
            if (position < getDirHeaderCount()) {
                return ItemPosition.POSITION_AD_VIEW;
            } else {
                return ItemPosition.POSITION_DIR;
            }
        }

        if (position != headerCount + (bookshelf != null ? bookshelf.getMainBooksSize() : 0)) {
            return ItemPosition.POSITION_BOOK;
        } else {
            return ItemPosition.POSITION_FOOTER;
        }
    }

    /**
     * Reads the grid preference into viewMode, sets the column count on both grids and labels the
     * host's menu item with the other mode. inflateItemView chooses the row layout from viewMode
     * only when it inflates, so both lists get new adapters after the mode is set.
     */
    public void applyViewMode() {
        viewMode = Config.bookshelfUseGridView ? 1 : 2;
        if (viewMode == 1) {
            shelfListView.setNumColumns(3);
            if (dirGridView != null) {
                dirGridView.setNumColumns(3);
            }

            if (context instanceof MainActivity) {
                ((MainActivity) context).setFirstMenuItem(R.string.menu_viewmode_list);
            }
        } else {
            shelfListView.setNumColumns(1);
            if (dirGridView != null) {
                dirGridView.setNumColumns(1);
            }

            if (context instanceof MainActivity) {
                ((MainActivity) context).setFirstMenuItem(R.string.menu_viewmode_grid);
            }
        }

        shelfListView.setAdapter(new ShelfAdapter());
        if (dirGridView != null) {
            dirGridView.setAdapter(new DirBookAdapter());
        }
    }

    /**
     * Scrolls to a book by its id: on the main list (area 0) its index is shifted past the header
     * cells, so book 2 behind 5 header cells becomes selection 7; in other areas its directory is
     * opened first so dirGridView holds that directory's books.
     */
    public void scrollToBook(String bookId) {
        if (bookshelf == null || TextUtils.isEmpty(bookId)) {
            return;
        }

        Position pos = bookshelf.findBook(bookId);
        if (pos == null) {
            return;
        }

        if (pos.getArea() == 0) {
            shelfListView.setSelection(pos.getPos() + getHeaderCount());
        } else {
            openDir(pos.getDirNo());
            dirGridView.setSelection(pos.getPos());
        }
    }

    /**
     * dirType is reset before refreshing, so DirBookAdapter reports no books, clicks go back to
     * main-list handling, and refreshAdapters skips its panel check instead of closing the panel
     * again.
     */
    public void hideDirPanel() {
        dirType = DIR_TYPE.DIR_TYPE_MAIN;
        if (dirPanel.getVisibility() != View.GONE) {
            dirPanel.setVisibility(View.GONE);
            dirPanel.startAnimation(dirPanelHideAnim);
        }
        updateEditBar();
        refreshAdapters();
    }

    /**
     * Opens the directory picker with the current shelf; the choice comes back through
     * onDirSelected, which starts the move.
     */
    public final void moveSelectedBooks() {
        if (selectedBooks == null || selectedBooks.size() == 0 || moveDialog == null) {
            return;
        }

        moveDialog.loadBookshelf(bookshelf);
    }

    /**
     * Compares the size of the list in view with selectedBooks.getSelectNum for that list's area
     * (0 for the main list); an empty main list with a select count of 0 counts as all selected.
     */
    public final boolean isAllSelected() {
        boolean selectedAll = false;
        if (bookshelf == null || selectedBooks == null) {
            return false;
        }

        if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
            selectedAll = bookshelf.getMainBooksSize() == selectedBooks.getSelectNum(0);
        } else {
            DirBooks dir = bookshelf.getDirByArea(dirArea);
            if (dir == null) {
                return false;
            }

            selectedAll = dir.size() == selectedBooks.getSelectNum(dirArea);
        }

        return selectedAll;
    }

    /**
     * Replacing the shelf redraws both lists and may close the directory panel if its directory no
     * longer matches.
     */
    public void setBookshelf(Bookshelf bookshelf) {
        this.bookshelf = bookshelf;
        refreshAdapters();
    }

    public void setListener(EditListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the directory at the given index in the panel. Area 0 is not a directory and is
     * ignored; areas 1 to 4 map to their own DIR_TYPE and any other area to DIR_TYPE_NORMAL, so
     * area 3 gives DIR_TYPE_LOCAL. The panel animates in only when hidden, so opening another
     * directory while it shows just swaps the contents.
     */
    public void openDir(int position) {
        if (dirPanel == null || bookshelf == null || position < 0 || position >= bookshelf.getDirNum()) {
            return;
        }

        DirBooks entries = bookshelf.getDir(position);
        if (entries == null) {
            return;
        }

        int area = entries.getArea();
        if (area == 0) {
            return;
        }

        if (area == 1) {
            dirType = DIR_TYPE.DIR_TYPE_FAT;
        } else if (area == 2) {
            dirType = DIR_TYPE.DIR_TYPE_CJ;
        } else if (area == 3) {
            dirType = DIR_TYPE.DIR_TYPE_LOCAL;
        } else if (area == 4) {
            dirType = DIR_TYPE.DIR_TYPE_WEBPAGE;
        } else {
            dirType = DIR_TYPE.DIR_TYPE_NORMAL;
        }

        this.dirPosition = position;
        this.dirArea = area;
        if (dirPanel.getVisibility() != View.VISIBLE) {
            dirPanel.setVisibility(View.VISIBLE);
            dirPanel.startAnimation(dirPanelShowAnim);
        }

        dirNameText.setText(entries.getDirName());
        String dirDesc = entries.getDirDesc();
        // An empty description hides its line instead of leaving a blank one.
        if (TextUtils.isEmpty(dirDesc)) {
            dirDescText.setVisibility(View.GONE);
        } else {
            dirDescText.setText(dirDesc);
            dirDescText.setVisibility(View.VISIBLE);
        }

        // The settings button, whose click opens the fat setting dialog, is shown only for area 1.
        if (area == 1) {
            settingButton.setVisibility(View.VISIBLE);
        } else {
            settingButton.setVisibility(View.GONE);
        }

        updateEditBar();
        refreshAdapters();
    }

    /**
     * In edit mode toggles the book's selection and updates its checkbox in place; the row must
     * carry a ShelfViewHolder tag, otherwise nothing changes. Outside edit mode it opens the book
     * in a way chosen by dirType rather than by the book's own area.
     */
    public final void onBookClicked(View view, ShelfEntry info, int position) {
        if (info == null) {
            return;
        }

        if (editMode) {
            if (view != null && view.getTag() instanceof ShelfViewHolder) {
                String id = info.record.getId();
                ShelfViewHolder holder = (ShelfViewHolder) view.getTag();
                if (selectedBooks.containsKey(id)) {
                    selectedBooks.remove(id);
                    holder.checkBox.setImageResource(R.drawable.ic_checkbox_uncheck_white);
                } else {
                    // Main-list selections use directory -1 and area 0; inside a directory they
                    // take its index and area, which SelectionTask later uses to route the id.
                    int dirNo = -1;
                    int dirFlags = 0;
                    if (dirType != DIR_TYPE.DIR_TYPE_MAIN) {
                        dirNo = dirPosition;
                        dirFlags = bookshelf.getDir(dirNo).getArea();
                    }

                    selectedBooks.put(id, new Position(info, dirNo, position, dirFlags));
                    holder.checkBox.setImageResource(R.drawable.ic_checkbox_checked);
                }

                updateEditBar();
            }
        } else {
            // Local books need a record id that parses as an int, and getCid holds a file path. A
            // missing file removes the book from LocalBookDao and, through a one-entry map with
            // area 3, from the in-memory shelf, then shows a toast and refreshes; a non-numeric id
            // lands in the catch and nothing happens.
            if (dirType == DIR_TYPE.DIR_TYPE_LOCAL) {
                try {
                    int bookId = Integer.valueOf(info.record.getId());
                    String bookPath = info.record.getCid();
                    File file = new File(bookPath);
                    if (!file.exists()) {
                        LocalBookDao.getInstance().deleteBook(bookId);
                        Map<String, Position> map = new HashMap<String, Position>();
                        map.put(String.valueOf(bookId), new Position(info, dirPosition, position, 3));
                        bookshelf.remove(map);
                        Toast.makeText(context, "<" + info.meta.getName() + ">" + context
                                .getString(R.string.message_file_not_exists), Toast.LENGTH_SHORT).show();
                        refreshAdapters();
                    } else {
                        LocalBookReaderActivity.openBookById(context, bookId);
                    }
                } catch (Exception e) {
                    // local book ids that are not numeric are ignored
                }
            } else if (dirType == DIR_TYPE.DIR_TYPE_WEBPAGE) {
                // Web entries keep their address in getCid.
                DiscoverWebViewActivity.openUrl(context, info.record.getCid(), 1);
            } else {
                ContentActivity.launchContent(context, info.record.getId(), info.meta.getSrcInfo());
            }
        }
    }

    public final boolean hasAdView() {
        return adLoaded && adLayout != null;
    }

    /**
     * True until initAdLayout has created the container.
     */
    public boolean isINeedAdLayout() {
        return this.adLayout == null;
    }

    public boolean isInEditMode() {
        return editMode;
    }

    /**
     * Runs only when not yet in edit mode and with an edit bar bound, so a second call keeps the
     * current selection; the old selection is cleared on entry, not on exit. Adapters are
     * refreshed before the listener is told, so checkboxes already show.
     */
    public void enterEditMode() {
        if (!isInEditMode() && editBar != null) {
            selectedBooks.clear();
            editMode = true;
            if (editBar.getVisibility() != View.VISIBLE) {
                editBar.setVisibility(View.VISIBLE);
                editBar.startAnimation(editBarShowAnim);
            }

            if (editTitleBar != null) {
                editTitleBar.setVisibility(View.VISIBLE);
                updateEditBar();
            }

            refreshAdapters();

            if (listener != null) {
                listener.onEditEntered();
            }
        }
    }

    /**
     * Unlike enterEditMode this runs even when edit mode is already off; it dismisses the move
     * picker and leaves selectedBooks filled until the next enterEditMode.
     */
    public void exitEditMode() {
        editMode = false;
        if (editBar != null && editBar.getVisibility() == View.VISIBLE) {
            editBar.setVisibility(View.GONE);
            editBar.startAnimation(editBarHideAnim);
        }

        if (editTitleBar != null) {
            editTitleBar.setVisibility(View.GONE);
        }

        if (moveDialog != null) {
            moveDialog.dismiss();
        }

        refreshAdapters();

        if (listener != null) {
            listener.onEditExited();
        }
    }

    /**
     * Closes the loading dialog and the picker and cancels the current batch task through
     * AppUtil.cancelTask.
     */
    public void dismissDialogs() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (moveDialog != null) {
            moveDialog.dismiss();
        }

        AppUtil.cancelTask(currentTask);
    }

    /**
     * Asks for confirmation, then replaces the current task with a deletion. In the background
     * regular ids are removed together through BookshelfManager and local and web ids one by one;
     * afterwards onSuccess removes the whole selection from the in-memory shelf on the UI thread.
     */
    public final void deleteSelected() {
        if (selectedBooks == null || selectedBooks.size() == 0) {
            return;
        }

        ConfirmDialogs.showConfirmMessage(context, "确定删除已选中的书籍及源文件?", new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppUtil.cancelTask(currentTask);

                currentTask = new SelectionTask() {
                    @Override
                    public void applyBookIds(List<String> bookIds, List<Integer> localBookIds, List<Integer> webBookIds) {
                        if (bookIds.size() > 0) {
                            BookshelfManager.getInstance().removeBooks(bookIds);
                        }
                        if (localBookIds.size() > 0) {
                            for (int bookId : localBookIds) {
                                LocalBookDao.getInstance().deleteBook(bookId);
                            }
                        }
                        if (webBookIds.size() > 0) {
                            for (int bookId : webBookIds) {
                                WebPageManager.getInstance().deletePage(bookId);
                            }
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (bookshelf != null && selectedBooks != null) {
                            bookshelf.remove(selectedBooks.getAll());
                        }
                    }
                };
                AppUtil.executeParallel(currentTask);
            }
        });
    }

    /**
     * Starts a SecretToggleTask for the selection after cancelling the current task; with nothing
     * selected no task starts.
     */
    public final void setSecretForSelected(boolean isSecret) {
        if (selectedBooks == null || selectedBooks.size() == 0) {
            return;
        }

        AppUtil.cancelTask(currentTask);

        currentTask = new SecretToggleTask(BookshelfController.this, isSecret);
        AppUtil.executeParallel(currentTask);
    }

    /**
     * Picker callback: the chosen position is passed to MoveToShelfTask as its target area.
     */
    @Override
    public void onDirSelected(int position) {
        if (selectedBooks == null || selectedBooks.size() == 0) {
            return;
        }

        AppUtil.cancelTask(currentTask);

        currentTask = new MoveToShelfTask(BookshelfController.this, position);
        AppUtil.executeParallel(currentTask);
    }

    /**
     * Builds the dialog on first use with one formatted label per option (Locale.CHINA fixes the
     * number formatting) and reuses it afterwards. Picking an option stores the threshold, moves
     * the highlight, reruns the area 1 count and redraws so fat icons follow the new value. The
     * highlight is set after show on every call so it matches the stored value.
     */
    public final void showFatSetting() {
        if (fatDialog == null) {
            String[] fatOptions = new String[fatSettingOptions.length];
            String template = context.getString(R.string.fat_setting_msg);
            for (int i = 0; i < fatSettingOptions.length; i++) {
                fatOptions[i] = String.format(Locale.CHINA, template, fatSettingOptions[i]);
            }

            fatDialog = new SelectDialog(context,
                    context.getString(R.string.bookshelf_yangfei_dialog_title), fatOptions);
            fatDialog.setItemListener(new SelectDialog.OnItemSelectListener() {
                @Override
                public void onItemSelected(int position) {
                    if (position >= 0 && position < fatSettingOptions.length) {
                        SettingsStore
                                .setFatRemoveChapterNum(fatSettingOptions[position]);
                        highlightFatOption();
                        refreshFatCount();
                        refreshAdapters();
                    }
                }
            });
        }

        fatDialog.show();
        highlightFatOption();
    }

    /**
     * Binds only while at least one of the three panels is still missing; once all three are
     * bound, later calls change nothing. When it does bind, all three fields are replaced together
     * and their child views looked up again.
     */
    public void bindPanels(ViewGroup editBarGroup, ViewGroup dirPanelGroup, ViewGroup editTitleGroup) {
        if (editBar != null && dirPanel != null && editTitleBar != null) {
            return;
        }

        editBar = editBarGroup;
        dirPanel = dirPanelGroup;
        editTitleBar = editTitleGroup;

        initEditBars();
        initDirPanel();
    }

    /**
     * Looks up the edit bar controls and routes their clicks to onClick; each id must exist in the
     * layouts, as the lookups are used without a null check. The bars are made clickable so taps
     * on their empty areas are consumed by the bar itself.
     */
    public final void initEditBars() {
        if (editBar != null) {
            editBar.setClickable(true);

            selectAllText = (TextView) editBar.findViewById(R.id.tv_select_all);
            selectAllText.setOnClickListener(this);

            deleteButton = editBar.findViewById(R.id.tv_delete);
            deleteButton.setOnClickListener(this);
            deleteCountText = (TextView) editBar.findViewById(R.id.tv_delete_num);
            moveButton = editBar.findViewById(R.id.tv_move);
            moveButton.setOnClickListener(this);
            secretButton = editBar.findViewById(R.id.tv_secret);
            secretButton.setOnClickListener(this);
            unsecretButton = editBar.findViewById(R.id.tv_unsecret);
            unsecretButton.setOnClickListener(this);
        }

        if (editTitleBar != null) {
            editTitleBar.setClickable(true);
            editTitleText = (TextView) editTitleBar.findViewById(R.id.tv_edit_head_title);
            editCancelButton = editTitleBar.findViewById(R.id.tv_edit_head_cancel);
            editCancelButton.setOnClickListener(this);
        }
    }

    /**
     * The panel itself takes clicks, and a click on the view with id dir_pannel hides it; the grid
     * inside gets the same item listeners as the main list, a column count from the grid
     * preference and a DirBookAdapter.
     */
    public final void initDirPanel() {
        if (dirPanel != null) {
            dirPanel.setOnClickListener(this);
            dirGridView = (GridView) dirPanel.findViewById(R.id.grid_view_dir_book_list);
            dirGridView.setOnItemClickListener(this);
            dirGridView.setOnItemLongClickListener(this);
            dirGridView.setNumColumns(Config.bookshelfUseGridView ? 3 : 1);
            dirGridView.setAdapter(new DirBookAdapter());
            dirNameText = (TextView) dirPanel.findViewById(R.id.tv_dirname);
            dirDescText = (TextView) dirPanel.findViewById(R.id.tv_dirdesc);
            settingButton = dirPanel.findViewById(R.id.img_view_setting);
            settingButton.setOnClickListener(this);
        }
    }

    /**
     * Dispatches clicks from the edit bars and the directory panel by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_select_all:
                toggleSelectAll();
                break;
            case R.id.tv_delete:
                deleteSelected();
                break;
            case R.id.tv_edit_head_cancel:
                exitEditMode();
                break;
            case R.id.img_view_setting:
                showFatSetting();
                break;
            case R.id.tv_move:
                moveSelectedBooks();
                break;
            case R.id.tv_secret:
                setSecretForSelected(true);
                break;
            case R.id.tv_unsecret:
                setSecretForSelected(false);
                break;
            case R.id.dir_pannel:
                hideDirPanel();
                break;
            default:
                break;
        }
    }

    public boolean isInDirMode() {
        return dirType != DIR_TYPE.DIR_TYPE_MAIN;
    }


    /**
     * Base for batch actions on the selection. In the background it splits the selection by area
     * (3 local, 4 web, anything else regular) into id lists and matching entry lists, then calls
     * applyBookIds and applyBookRecords, both empty here. On the UI thread it calls onSuccess,
     * then exitEditMode. As an inner class, each instance needs an enclosing controller.
     */
    public abstract class SelectionTask extends AsyncTask<Object, Object, Object> {

        @Override
        public void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        public Object doInBackground(Object... params) {
            if (selectedBooks == null) {
                return null;
            }

            // The selection is copied into an array first so the loop works on a fixed snapshot.
            Position[] positions = new Position[selectedBooks.size()];
            selectedBooks.getAll().values().toArray(positions);
            ArrayList<String> bookIds = new ArrayList<String>();
            ArrayList<Integer> localBookIds = new ArrayList<Integer>();
            ArrayList<Integer> webBookIds = new ArrayList<Integer>();
            ArrayList<ShelfEntry> books = new ArrayList<ShelfEntry>();
            ArrayList<ShelfEntry> localBooks = new ArrayList<ShelfEntry>();
            ArrayList<ShelfEntry> webBooks = new ArrayList<ShelfEntry>();

            for (int i = 0; i < positions.length; i++) {
                Position position = positions[i];
                if (position == null) {
                    continue;
                }

                // Integer.valueOf throws for a non-numeric local or web id before anything is
                // added, so the id and entry lists stay aligned and such a book is left out of the
                // batch.
                int dirFlags = position.getArea();
                try {
                    if (dirFlags == 3) {
                        localBookIds.add(Integer.valueOf(position.getBid()));
                        localBooks.add(position.getBook());
                    } else if (dirFlags == 4) {
                        webBookIds.add(Integer.valueOf(position.getBid()));
                        webBooks.add(position.getBook());
                    } else {
                        bookIds.add(position.getBid());
                        books.add(position.getBook());
                    }
                } catch (Exception e) {
                    // entries whose id is not numeric are skipped
                }
            }

            applyBookIds(bookIds, localBookIds, webBookIds);
            applyBookRecords(books, localBooks, webBooks);
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // onSuccess runs before exitEditMode, whose refreshAdapters call then draws the
            // updated shelf.
            loadingDialog.hide();
            onSuccess();
            exitEditMode();
        }

        @Override
        public void onCancelled() {
            // On cancel the in-memory shelf is not touched, but edit mode is still left.
            loadingDialog.hide();
            exitEditMode();
        }

        public void applyBookIds(List<String> books, List<Integer> localBooks, List<Integer> webBooks) {
        }

        public abstract void onSuccess();

        public void applyBookRecords(List<ShelfEntry> books, List<ShelfEntry> localBooks, List<ShelfEntry> webBooks) {
        }
    }

    /**
     * Cached child views of a book row; chapterText and arrowView are found only in the list
     * layout (viewMode 2) and stay null in the grid layout.
     */
    public class ShelfViewHolder {
        public ImageView cover;
        public TextView nameText;
        public TextView chapterText;
        public TextView badge;
        public View secretFlag;
        public View localFlag;
        public ImageView checkBox;
        public ImageView fatIcon;
        public View arrowView;
    }

    /**
     * Shows the books of the open directory by reusing ShelfAdapter's row drawing: every cell is a
     * book, there is one view type, ids equal positions, and the count is 0 while the main list is
     * shown, so the grid empties after hideDirPanel.
     */
    public class DirBookAdapter extends ShelfAdapter {

        @Override
        public ShelfEntry getBook(int position) {
            // Checking against getCount also returns null in main mode, where the count is 0.
            if (bookshelf == null || position >= getCount()) {
                return null;
            }

            DirBooks books = bookshelf.getDir(dirPosition);
            if (books == null) {
                return null;
            }

            return books.get(position);
        }

        @Override
        public ItemPosition getPositionType(int position) {
            return ItemPosition.POSITION_BOOK;
        }

        @Override
        public int getCount() {
            if (bookshelf == null || dirType == DIR_TYPE.DIR_TYPE_MAIN) {
                return 0;
            }

            DirBooks books = bookshelf.getDir(dirPosition);
            if (books == null) {
                return 0;
            }

            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    /**
     * Adapter for the main list; DirBookAdapter builds on it and overrides getBook,
     * getPositionType and the counts.
     */
    public class ShelfAdapter extends BaseAdapter {

        public LayoutInflater inflater;

        public ShelfAdapter() {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Reuses convertView only when it carries a tag, otherwise inflates the list or grid row
         * by viewMode. Every flag, badge and checkbox is reset to GONE because a recycled row
         * still shows its previous book's state; getView then turns on only what applies.
         */
        public final View inflateItemView(View convertView, ViewGroup parent) {
            View view;
            ShelfViewHolder holder;
            if (convertView != null && convertView.getTag() != null) {
                view = convertView;
                holder = (ShelfViewHolder) view.getTag();
            } else {
                holder = new ShelfViewHolder();
                if (viewMode == 2) {
                    view = inflater.inflate(R.layout.listview_bookshelf_item, parent, false);
                    holder.chapterText = (TextView) view.findViewById(R.id.book_newest_chapter);
                    holder.arrowView = view.findViewById(R.id.imgview_right_arrow);
                } else {
                    view = inflater.inflate(R.layout.gridview_bookshelf_item, parent, false);
                }

                holder.nameText = (TextView) view.findViewById(R.id.shelf_book_name_text);
                holder.cover = (ImageView) view.findViewById(R.id.shelf_book_cover_image);
                holder.badge = (TextView) view.findViewById(R.id.to_read_chapter_num);
                holder.secretFlag = view.findViewById(R.id.secret_flag);
                holder.localFlag = view.findViewById(R.id.local_flag);
                holder.checkBox = (ImageView) view.findViewById(R.id.img_view_select);
                holder.fatIcon = (ImageView) view.findViewById(R.id.img_view_fat);
                view.setTag(holder);
            }

            holder.badge.setVisibility(View.GONE);
            holder.secretFlag.setVisibility(View.GONE);
            holder.localFlag.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
            holder.fatIcon.setVisibility(View.GONE);
            if (holder.arrowView != null) {
                holder.arrowView.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Maps a list position to a directory: position 4 behind 3 ad cells is directory 1, and
         * positions outside the tiles give null.
         */
        public final DirBooks getDirBooks(int position) {
            int size = getDirCount();
            if (size == 0 || position < 0) {
                return null;
            }

            position = position - getDirHeaderCount();
            if (position < 0 || position >= size) {
                return null;
            }

            return bookshelf.getDir(position);
        }

        /**
         * Returns the main-list book for a position, excluding header cells and the footer at the
         * last position: with 5 header cells and a count of 10, positions 5 to 8 give books 0 to
         * 3.
         */
        public ShelfEntry getBook(int position) {
            if (bookshelf == null || position < 0) {
                return null;
            }

            int headerCount = getHeaderCount();
            if (position < headerCount || position >= getCount() - 1) {
                return null;
            }

            return bookshelf.getMainBooks().get(position - headerCount);
        }

        public ItemPosition getPositionType(int position) {
            return BookshelfController.this.getPositionType(position);
        }

        @Override
        public int getCount() {
            // One extra cell for the add-book footer.
            int total = getHeaderCount() + 1;
            if (bookshelf != null) {
                total += bookshelf.getMainBooksSize();
            }
            return total;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Type 1 is kept for the cell holding adLayout, whose tag is the ad listener, so it is
         * never handed back as a convertView for a book row; the blank ad fillers carry no tag and
         * share type 0.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0 && hasAdView()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemPosition positionType = getPositionType(position);
            if (positionType == ItemPosition.POSITION_AD_VIEW) {
                // The first ad cell holds the real ad; the others, present in grid mode, are blank
                // views that fill the rest of its row.
                return position == 0 ? adLayout : new View(context);
            }

            View view = inflateItemView(convertView, parent);
            view.setBackgroundResource(R.drawable.clickable);
            ShelfViewHolder holder = (ShelfViewHolder) view.getTag();
            holder.cover.setScaleType(ScaleType.FIT_XY);
            int noCoverDefault = R.drawable.bookcover_web;

            switch (positionType) {
                case POSITION_FOOTER:
                    holder.cover.setScaleType(ScaleType.CENTER);
                    holder.cover.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.plus));
                    // The cover may still have a pending load from a book it showed before;
                    // cancelling it keeps the plus icon from being replaced when that load
                    // finishes.
                    ImageLoader.getInstance().cancelDisplayTask(holder.cover);
                    holder.cover.setBackgroundResource(R.color.bookshelf_background);
                    holder.badge.setVisibility(View.GONE);
                    holder.secretFlag.setVisibility(View.GONE);
                    if (viewMode == 2) {
                        holder.nameText.setText(context.getString(R.string.bookshelf_operator_btn_add_new));
                        holder.chapterText.setText(context.getString(R.string.bookshelf_operator_btn_add_new_detail));
                    } else {
                        holder.nameText.setText("");
                    }
                    return view;
                case POSITION_DIR:
                    DirBooks dir = getDirBooks(position);
                    if (dir == null) {
                        return null;
                    }

                    view.setBackgroundResource(R.color.transparent);
                    holder.nameText.setText(dir.getDirName());
                    // Directory tiles draw up to four covers in one grid drawable, laid out with
                    // the list or the grid dimensions.
                    CoverGridDrawable drawable = new CoverGridDrawable();
                    if (viewMode == 2) {
                        int width = context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForList);
                        int height = context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForList);
                        int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForList);
                        int cellHeight = context.getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForList);
                        drawable.layoutCells(width, height, cellWidth, cellHeight);
                    } else {
                        int width = context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForGrid);
                        int height = context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForGrid);
                        int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForGrid);
                        int cellHeight = context.getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForGrid);
                        drawable.layoutCells(width, height, cellWidth, cellHeight);
                    }
                    // Local and web directories use their fixed cover for each of the first four
                    // books; other directories use each book's own cover.
                    if (dir.getArea() == 3) {
                        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.localbook_cover_txt)).getBitmap();
                        for (int i = 0; i < 4 && i < dir.size(); i++) {
                            drawable.setCover(i, bitmap);
                        }
                    } else if (dir.getArea() == 4) {
                        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.bookcover_web)).getBitmap();
                        for (int i = 0; i < 4 && i < dir.size(); i++) {
                            drawable.setCover(i, bitmap);
                        }
                    } else {
                        for (int i = 0; i < 4 && i < dir.size(); i++) {
                            ShelfEntry book = dir.get(i);
                            // A book without a cover URL gets the web placeholder if it comes from
                            // the web, otherwise an empty cell.
                            if (StringUtils.isEmpty(book.meta.getCover())) {
                                if (book.meta.isFromWeb()) {
                                    drawable.setCover(i, ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.bookcover_web)).getBitmap());
                                } else {
                                    drawable.setCover(i, null);
                                }
                            } else {
                                // Looked up in ImageLoader's memory cache under the key
                                // DisplayOptions builds for this cover view and URL; on a miss the
                                // cell stays empty while an asynchronous load fills cell index and
                                // calls notifyDataSetChanged to redraw the tile.
                                Bitmap cache = ImageLoader.getInstance().getMemoryCache().get(DisplayOptions.buildCacheKey(holder.cover, book.meta.getCover()));
                                if (cache == null) {
                                    drawable.setCover(i, null);
                                    final int index = i;
                                    ImageLoader.getInstance().loadImage(book.meta.getCover(),
                                            DisplayOptions.coverOptions, new ImageLoadingListener() {

                                                @Override
                                                public void onLoadingStarted(String imageUri,
                                                                             View view) {

                                                }

                                                @Override
                                                public void onLoadingFailed(String imageUri,
                                                                            View view, FailReason failReason) {

                                                }

                                                @Override
                                                public void onLoadingComplete(String imageUri,
                                                                              View view, Bitmap loadedImage) {

                                                    drawable.setCover(index, loadedImage);
                                                    notifyDataSetChanged();
                                                }

                                                @Override
                                                public void onLoadingCancelled(String imageUri,
                                                                               View view) {

                                                }
                                            }
                                    );
                                } else {
                                    drawable.setCover(i, cache);
                                }
                            }
                        }
                    }
                    holder.cover.setPadding(0, 0, 0, 0);
                    holder.cover.setImageDrawable(drawable);
                    holder.cover.postInvalidate();
                    if (viewMode == 2) {
                        holder.chapterText.setText(context.getString(
                                R.string.bookshelf_dir_desc_text, dir.size()));
                        holder.arrowView.setVisibility(View.VISIBLE);
                    }

                    // In edit mode the tile shows the select count of its area; otherwise a
                    // positive getUpdateNum shows the fat icon for area 1 and the fixed text badge
                    // for other areas.
                    if (isInEditMode()) {
                        if (selectedBooks != null) {
                            int selectCount = selectedBooks.getSelectNum(dir.getArea());
                            if (selectCount > 0) {
                                holder.badge.setVisibility(View.VISIBLE);
                                holder.badge.setText(String.valueOf(selectCount));
                            }
                        }
                    } else {
                        if (dir.getUpdateNum() > 0) {
                            if (dir.getArea() == 1) {
                                holder.fatIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.badge.setVisibility(View.VISIBLE);
                                holder.badge.setText("新");
                            }
                        }
                    }
                    return view;
                default:
                    // Book cells; every DirBookAdapter cell also ends up here.
                    ShelfEntry book = getBook(position);
                    if (!StringUtils.isEmpty(book.meta.getName())) {
                        holder.nameText.setText(book.meta.getName());
                    } else {
                        holder.nameText.setText(context.getString(R.string.bookshelf_book_was_filter));
                    }

                    // Areas 3 and 4 use fixed covers, an empty cover URL falls back by isFromWeb,
                    // and any other URL is loaded by ImageLoader.
                    if (book.record.getBookshelfArea() == 3) {
                        holder.cover.setImageResource(R.drawable.localbook_cover_txt);
                    } else if (book.record.getBookshelfArea() == 4) {
                        holder.cover.setImageResource(R.drawable.bookcover_web);
                    } else if (StringUtils.isEmpty(book.meta.getCover())) {
                        holder.cover.setImageResource(book.meta.isFromWeb() ? noCoverDefault : R.drawable.no_cover);
                    } else {
                        ImageLoader.getInstance().displayImage(book.meta.getCover(),
                                holder.cover, DisplayOptions.coverOptions);
                    }

                    if (viewMode == 2) {
                        // Local books: reading progress when getCidx is 0 or more, otherwise a
                        // not-read label, followed by the relative time since the last read.
                        if (book.record.getBookshelfArea() == 3) {
                            String progress;
                            if (book.record.getCidx() >= 0) {
                                progress = context.getString(R.string.bookmark_progress,
                                        book.record.getCname());
                            } else {
                                progress = context.getString(R.string.status_book_no_read);
                            }
                            holder.chapterText.setText(progress + "\t\t\t" +
                                    TimeUtil.getRelativeTimeLabel(book.record.getReadTimestamp(), context));
                        } else if (book.record.getBookshelfArea() == 4) {
                            // Web entries show getCid, the same value opened as an address on
                            // click.
                            holder.chapterText.setText(book.record.getCid());
                        } else {
                            StringBuilder builder = new StringBuilder();
                            if (book.record.getBookshelfArea() == 1) {
                                builder.append(context.getString(R.string.bookshelf_yangfei_suc_desc_text, book.getUnreadCount()) + " ");
                            }

                            // Buckets the update age into timeSpanLabels: days 0 to 6 each have
                            // their own label at index days, then under 30, 60, 90, 180 and 365
                            // days map to 7 to 11 and anything older to 12, so an update 45 days
                            // ago appends label 8. A timestamp of 0 skips the age part.
                            if (book.record.getUpdateTimestamp() != 0) {
                                int days = TimeUtil.getDaysSince(book.record.getUpdateTimestamp());
                                if (days == 0) {
                                    builder.append(timeSpanLabels[0]);
                                } else if (days == 1) {
                                    builder.append(timeSpanLabels[1]);
                                } else if (days == 2) {
                                    builder.append(timeSpanLabels[2]);
                                } else if (days == 3) {
                                    builder.append(timeSpanLabels[3]);
                                } else if (days == 4) {
                                    builder.append(timeSpanLabels[4]);
                                } else if (days == 5) {
                                    builder.append(timeSpanLabels[5]);
                                } else if (days == 6) {
                                    builder.append(timeSpanLabels[6]);
                                } else if (days < 30) {
                                    builder.append(timeSpanLabels[7]);
                                } else if (days < 60) {
                                    builder.append(timeSpanLabels[8]);
                                } else if (days < 90) {
                                    builder.append(timeSpanLabels[9]);
                                } else if (days < 180) {
                                    builder.append(timeSpanLabels[10]);
                                } else if (days < 365) {
                                    builder.append(timeSpanLabels[11]);
                                } else {
                                    builder.append(timeSpanLabels[12]);
                                }
                            }

                            // The latest chapter part is appended whether or not an age label was
                            // added.
                            builder.append(" ").append(context.getString(R.string.newest_chapter_tag)).append(book.meta.getSiteLastChapter());
                            holder.chapterText.setText(builder.toString());
                        }
                    }

                    holder.badge.setVisibility(View.GONE);
                    // Update markers appear only outside edit mode, for books not recommended and
                    // whose meta status is not 1. In area 1 the fat icon shows once the unread
                    // count reaches the stored threshold; elsewhere the new flag wins, then unread
                    // counts from 1 to 20 show as a number, so 25 unread shows no badge.
                    if (!isInEditMode() && !book.record.isRecommended() && book.meta.getStatus() != 1) {
                        if (book.record.getBookshelfArea() == 1) {
                            if (book.getUnreadCount() >= SettingsStore.getFatRemoveChapterNum()) {
                                holder.fatIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (book.record.isHasNew()) {
                                holder.badge.setVisibility(View.VISIBLE);
                                holder.badge.setText("新");
                            } else {
                                int unread = book.getUnreadCount();
                                if (unread > 0 && unread <= 20) {
                                    holder.badge.setVisibility(View.VISIBLE);
                                    holder.badge.setText(String.valueOf(unread));
                                }
                            }
                        }
                    }

                    // Cached and secret markers show in and out of edit mode alike.
                    if (BookshelfManager.getInstance().isCached(book.record)) {
                        holder.localFlag.setVisibility(View.VISIBLE);
                    }

                    if (book.record.getSecret()) {
                        holder.secretFlag.setVisibility(View.VISIBLE);
                    }

                    // The checkbox reflects whether the record id is in selectedBooks, for both
                    // adapters.
                    if (editMode) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        if (selectedBooks.containsKey(book.record.getId())) {
                            holder.checkBox.setImageResource(R.drawable.ic_checkbox_checked);
                        } else {
                            holder.checkBox.setImageResource(R.drawable.ic_checkbox_uncheck_white);
                        }
                    }
                    return view;
            }
        }
    }
}
