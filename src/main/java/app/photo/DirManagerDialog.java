/*
 * Lets the user pick a bookshelf area, or create a new folder, from a three-column grid in a
 * bottom sheet. loadBookshelf rebuilds the dirs list from a Bookshelf and shows the dialog, and
 * the first show runs onCreate, which inflates the layout and sets up the window. The adapter
 * reads the same dirs list and adds one trailing plus cell. Tapping a dir reports its area.
 * Tapping the plus cell or the new-dir button opens an InputDialog; its validator checks the name
 * and calls createDir, which reports the new group id to the same DirSelectListener.
 */
package app.photo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalratec.modal.Bookshelf;
import com.zalratec.widget.GridView;
import com.shuqi.contq4.R;

import app.ad.feed.CoverGridDrawable;
import app.common2.AppUtil;
import app.download.BookshelfManager;
import app.download.DirManager;
import app.util.DisplayOptions;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DirManagerDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private GridView gridView;
    private View newDirButton;
    private DirSelectListener listener;
    /**
     * Grid cells follow this list's order: position i shows dirs.get(i), and position dirs.size()
     * is the plus cell.
     */
    private List<Bookshelf.DirBooks> dirs;
    private InputDialog.InputValidator inputListener;

    public DirManagerDialog(Context context, DirSelectListener listener) {
        super(context, R.style.CustomDialog);
        this.listener = listener;
        this.dirs = new ArrayList<>();
        // Validates the name typed in the InputDialog. Returning false keeps the input dialog open
        // after a toast; returning true closes it once createDir has run. For example, an empty
        // name fails first; a 20-character name fails the length check, while 19 characters pass.
        this.inputListener = new InputDialog.InputValidator() {
            @Override
            public boolean validate(String dirName) {
                if (TextUtils.isEmpty(dirName)) {
                    AppUtil.showToast(getContext(), R.string.err_dir_name_is_empty);
                    return false;
                }

                if (dirName.length() >= 20) {
                    AppUtil.showToast(getContext(), R.string.err_dir_name_too_long);
                    return false;
                }

                createDir(dirName);
                return true;
            }
        };
    }

    /**
     * Called from onCreate, so the views exist only once the dialog has been shown for the first
     * time.
     */
    public void initViews() {
        setContentView(R.layout.dialog_dir_manager);
        gridView = findViewById(R.id.grid_view_dir_list);
        newDirButton = findViewById(R.id.tv_new_dir);
        newDirButton.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(new DirAdapter());
        gridView.setNumColumns(3);
        // Tapping the background view closes the dialog, but only while it is showing.
        findViewById(R.id.dialog_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Opens the name prompt. The grid's plus cell reaches the same prompt through onItemClick.
        if (v.getId() == R.id.tv_new_dir) {

            showNewDirInput();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A dimAmount of 0.5 darkens the activity behind the sheet by half.
        lp.dimAmount = 0.5f;
        onWindowAttributesChanged(lp);
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setWindowAnimations(R.style.BottomPopupAnimation);

        View decorView = getWindow().getDecorView();
        if (decorView != null)
            decorView.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a listener every grid click is ignored, including the plus cell.
        if (listener == null) {
            return;
        }

        // The trailing cell opens the name prompt; every other position reports its dir's area.
        // For example, with three dirs, positions 0 to 2 report areas and position 3 opens the
        // prompt.
        if (position == getDirCount()) {
            showNewDirInput();
        } else {
            listener.onDirSelected(getDir(position).getArea());
        }
    }

    private Bookshelf.DirBooks getDir(int position) {
        // Positions below zero or above the list size give null.
        if (position < 0 || position > this.dirs.size()) {
            return null;
        }
        return this.dirs.get(position);
    }

    public void showNewDirInput() {
        ConfirmDialogs.showInputDialog(getContext(), R.string.notice_please_input_dir_name, inputListener);
    }

    /**
     * addGroup returns the new group id when it is positive. A result of -1 is shown as a
     * duplicate name, and any other non-positive result as a name that is too long. Only a
     * positive id reaches the listener. The input dialog closes even when this fails, because the
     * validator returns true after calling createDir.
     */
    public void createDir(String dirName) {
        int groupId = DirManager.getInstance().addGroup(dirName);

        if (groupId <= 0) {
            if (groupId == -1) {
                AppUtil.showToast(getContext(), R.string.err_dir_name_is_exist);
            } else {
                AppUtil.showToast(getContext(), R.string.err_dir_name_too_long);
            }
        } else {
            if (listener != null) {
                listener.onDirSelected(groupId);
            }
        }
    }

    public void loadBookshelf(Bookshelf bookshelf) {
        // A null bookshelf leaves the list unchanged and the dialog is not shown. Otherwise the
        // list is rebuilt from scratch on every call.
        if (bookshelf == null) {
            return;
        }

        dirs.clear();
        // the main shelf always comes first, then areas 1 and 2 when the shelf has no dir for them
        dirs.add(new Bookshelf.DirBooks(0, bookshelf.getMainBooks()));

        if (!bookshelf.containsArea(1)) {
            // A DirBooks built from an area alone stands for an area the shelf does not contain
            // yet, so the user can still pick it.
            dirs.add(new Bookshelf.DirBooks(1));
        }
        if (!bookshelf.containsArea(2)) {
            dirs.add(new Bookshelf.DirBooks(2));
        }

        // empty dirs and areas 3 and 4 are not offered
        for (int i = 0; i < bookshelf.getDirNum(); i++) {
            Bookshelf.DirBooks dirBooks = bookshelf.getDir(i);
            if (dirBooks != null && dirBooks.size() != 0
                    && dirBooks.getArea() != 3
                    && dirBooks.getArea() != 4) {
                dirs.add(dirBooks);
            }
        }
        // The list is filled before show, so the adapter created in onCreate reads the complete
        // list on its first layout.
        super.show();
    }

    /**
     * Receives either the chosen area or a newly created group id. It is not dismissed here, so
     * closing the dialog is left to the caller.
     */
    public interface DirSelectListener {
        void onDirSelected(int area);
    }

    private int getDirCount() {
        if (this.dirs == null) {
            return 0;
        }

        return this.dirs.size();
    }

    final class DirAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra cell holds the plus entry, so an empty list still shows a single cell.
            return getDirCount() + 1;
        }

        @Override
        public Bookshelf.DirBooks getItem(int position) {
            // The plus cell has no backing dir, so it returns null.
            if (position == getDirCount()) {
                return null;
            }

            return getDir(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view is reused only when its tag holds a ViewHolder; otherwise a new one
            // is inflated and its child lookups are cached in the tag.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = getLayoutInflater().inflate(R.layout.listview_item_dir_manager, parent, false);
                holder = new ViewHolder();
                holder.cover = convertView.findViewById(R.id.dir_cover);
                holder.name = convertView.findViewById(R.id.tv_dir_name);
                holder.bookCount = convertView.findViewById(R.id.tv_dir_book_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // The plus cell shows a centred plus icon. cancelDisplayTask stops any ImageLoader
            // display task registered for this recycled ImageView. The texts are set INVISIBLE, so
            // they still take up layout space.
            if (position == getDirCount()) {
                holder.cover.setScaleType(ImageView.ScaleType.CENTER);
                holder.cover.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.plus));
                ImageLoader.getInstance().cancelDisplayTask(holder.cover);
                holder.cover.setBackgroundResource(R.color.bookshelf_background);
                holder.name.setVisibility(View.INVISIBLE);
                holder.bookCount.setVisibility(View.INVISIBLE);
                return convertView;
            }

            Bookshelf.DirBooks dir = getDir(position);
            if (dir == null) {
                return null;
            }

            Context context = getContext();
            holder.name.setText(dir.getDirName());
            holder.bookCount.setText(context.getString(R.string.bookshelf_dir_desc_text, dir.size()));
            holder.name.setVisibility(View.VISIBLE);
            holder.bookCount.setVisibility(View.VISIBLE);

            // Each bind creates a new composite drawable and sizes its cells from dimension
            // resources, background size first and then child size.
            final CoverGridDrawable drawable = new CoverGridDrawable();
            drawable.layoutCells(
                    context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForGrid),
                    context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForGrid),
                    context.getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForGrid),
                    context.getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForGrid));

            Bitmap cover;
            BookshelfManager.ShelfEntry book;
            // Fills at most the first four books; a dir with two books fills only cells 0 and 1.
            for (int i = 0; i < 4 && i < dir.size(); ++i) {
                book = dir.get(i);
                // A book without a cover URL gets an empty cell.
                if (StringUtils.isEmpty(book.meta.getCover())) {
                    drawable.setCover(i, null);
                } else {
                    // The memory cache is checked with the key DisplayOptions builds for this view
                    // and URL, so a cached cover is drawn at once.
                    cover = ImageLoader.getInstance().getMemoryCache().get(
                            DisplayOptions.buildCacheKey(holder.cover, book.meta.getCover()));
                    if (cover == null) {
                        // On a miss the cell starts empty and the bitmap is fetched
                        // asynchronously. cellIndex is a final copy of i, so the anonymous
                        // listener can capture the cell it was started for.
                        drawable.setCover(i, null);
                        final int cellIndex = i;
                        ImageLoader.getInstance().loadImage(book.meta.getCover(), DisplayOptions.coverOptions, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String url, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String url, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                                // Puts the bitmap into the drawable captured for this bind, then
                                // notifies the adapter so the grid redraws its cells.
                                drawable.setCover(cellIndex, bitmap);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onLoadingCancelled(String url, View view) {

                            }
                        });
                    } else {
                        drawable.setCover(i, cover);
                    }
                }
            }

            // Clearing the padding lets the composite drawable fill the whole cover view.
            holder.cover.setPadding(0, 0, 0, 0);
            holder.cover.setImageDrawable(drawable);
            holder.cover.postInvalidate();

            return convertView;
        }

        private class ViewHolder {
            ImageView cover;
            TextView name;
            TextView bookCount;
        }
    }
}
