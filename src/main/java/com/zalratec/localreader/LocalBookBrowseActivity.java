/*
 * Lets the user browse device storage for text books and archives, tick files and import them into
 * the local book library. The activity owns the current directory and a selection map keyed by
 * list position. Each directory change rebuilds the LocalBookFileAdapter listing and clears the
 * selection, because those positions only hold for one listing. After an import, the callback
 * reloads the imported books from LocalBookDao and hands them to the adapter, so newly imported
 * files lose their checkbox. Tapping an imported file offers to read it, and the back key first
 * clears a selection, then walks up the tree.
 */
package com.zalratec.localreader;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.activity.BaseActivity;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.zalratec.widget.SimpleActionBar;
import com.shuqi.contq4.R;

import app.ad.feed.BottomSelectDialog;
import app.chapter.LocalBookDao;
import app.chapter.LocalBookImporter;
import app.storage2.ConfigStore;
import app.util.StatusBarUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocalBookBrowseActivity extends com.zalratec.activity.BaseActivity implements View.OnClickListener, FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {
    /**
     * Directory shown when the screen opens; goUpWithinRoot refuses to climb above it, so back
     * leaves the screen from here.
     */
    public File rootDir;
    /**
     * Highest directory the parent button can reach; changeDirectory hides that button when the
     * current directory equals it.
     */
    public File topDir;
    public File currentDir;
    /**
     * Selected files keyed by their position in the adapter list; the adapter receives this map's
     * live key set to decide which checkboxes are ticked.
     */
    public HashMap<Integer, File> selectedFiles;
    public LocalBookFileAdapter fileAdapter;
    /**
     * Books already in the library, matched against files by absolute path to tell imported from
     * unimported entries.
     */
    public List<DBLocalBook> localBookList;
    @AutoFind(id = R.id.view_status)
    public View statusView;
    @AutoFind(id = R.id.dir)
    public ListView dirListView;
    @AutoFind(id = R.id.actionbar_head)
    public SimpleActionBar actionBar;
    @AutoFind(id = R.id.current_path)
    public TextView currentPathView;
    @AutoFind(id = R.id.goto_parent_path)
    public View gotoParentView;
    @AutoFind(id = R.id.bottom_tool_view)
    public View bottomToolView;
    @AutoFind(id = R.id.import_view)
    public TextView importView;
    @AutoFind(id = R.id.select_all_view)
    public TextView selectAllView;
    /**
     * Number of unimported files in the current directory, compared with the selection size to
     * choose between selecting all and clearing.
     */
    public int selectedCount;
    public BottomSelectDialog readDialog;

    /**
     * Only success is handled; a failure leaves the selection and the listing as they were.
     */
    public LocalBookImporter.ImportCallback importListener = new LocalBookImporter.ImportCallback() {
        @Override
        public void onFailure(String msg) {
        }

        @Override
        public void onSuccess() {
            //更新书库
            resetSelection();
            // Reloading replaces the list both here and in the adapter, so findImportedBook and
            // the row drawing treat the new books as imported before the count is redone.
            localBookList = LocalBookDao.getInstance().getBooks(false);
            fileAdapter.resetLocalBookList(localBookList);
            fileAdapter.resetDirTextFileNumber();
            selectedCount = fileAdapter.getDirTextFileNumber();
            Toast.makeText(LocalBookBrowseActivity.this, R.string.message_imported_success, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onBackPressed() {
        // While a selection exists the bottom bar is shown, and back clears the selection instead
        // of leaving the directory.
        if (bottomToolView.getVisibility() == View.VISIBLE) {
            selectedCount = fileAdapter.getDirTextFileNumber();
            selectAll(false);
        } else if (!goUpWithinRoot()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.import_view://导入
                importSelectedFiles();
                break;
            case R.id.select_all_view://全选
                selectedCount = fileAdapter.getDirTextFileNumber();
                // Toggles by comparing counts: with 3 unimported files and 1 selected, 3 != 1
                // selects all; pressed again, 3 == 3 clears.
                selectAll(selectedCount != selectedFiles.size());
                break;
            case R.id.goto_parent_path:
                goUpToParent();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_local_book_browser, false);
        ((FitSystemWindowsLinearLayout) findViewById(R.id.main_layout)).setFitsListener(this);

        localBookList = LocalBookDao.getInstance().getBooks(false);
        selectedFiles = new HashMap<>();
        initRootDir();
        setupViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final boolean goUpWithinRoot() {
        // Stops at the start directory or the top limit; false lets onBackPressed fall through to
        // closing the activity.
        if (rootDir.equals(currentDir) || topDir.equals(currentDir)) {
            return false;
        }
        File parent = currentDir.getParentFile();
        if (parent == null)
            return false;
        changeDirectory(parent);
        return true;
    }

    /**
     * Unlike goUpWithinRoot this may climb above rootDir, up to topDir, e.g. from /mnt/sdcard to
     * /mnt.
     */
    public final boolean goUpToParent() {
        if (topDir.equals(currentDir)) {
            return false;
        }
        File parent = currentDir.getParentFile();
        if (parent == null)
            return false;
        changeDirectory(parent);
        return true;
    }

    /**
     * 导入选中的文件
     */
    public final void importSelectedFiles() {
        // Plain files are gathered for one batch import, while each archive gets its own
        // importFile call.
        ArrayList<File> fileList = new ArrayList<>();
        LocalBookImporter importer = new LocalBookImporter();
        // The files are imported in HashMap value order, not list order. Archives go through
        // importFile, which extracts their .txt entries into a group named after the archive.
        for (File f : selectedFiles.values()) {
            // A fixed locale keeps the suffix check independent of the device language.
            String name = f.getName().toLowerCase(Locale.CHINA);
            if (name.endsWith(".zip") || name.endsWith(".rar")) {
                importer.importFile(f, importListener, null);
            } else {
                fileList.add(f);
            }
        }
        if (fileList.size() > 0) {
            importer.importFiles(fileList, importListener);
        }
    }

    public final void initRootDir() {
        // If /mnt/sdcard is a directory, browsing starts there and may climb to /mnt; otherwise it
        // starts in the configured default storage directory with "/" as the limit.
        File sdcard = new File("/mnt/sdcard");
        if (sdcard.exists() && sdcard.isDirectory()) {
            rootDir = sdcard;
            topDir = sdcard.getParentFile();
        } else {
            rootDir = ConfigStore.getDefaultStorageDir();
            topDir = new File("/");
        }
    }

    /**
     * 设置页面视图
     */
    public final void setupViews() {
        gotoParentView.setOnClickListener(this);
        importView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        if (topDir != null) {
            currentDir = rootDir;
            // The constructor lists rootDir at once, so the list is filled before the adapter is
            // attached.
            fileAdapter = new LocalBookFileAdapter(this, currentDir, localBookList);
            dirListView.setAdapter(fileAdapter);
            dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    File f = fileAdapter.getItem(position);
                    // Directories are entered; files either toggle selection or open the read
                    // dialog.
                    if (f.isDirectory()) {
                        changeDirectory(f);
                    } else {
                        onFileItemClicked(view, f, position);
                    }
                }
            });
            currentPathView.setText(currentDir.getAbsolutePath());
            actionBar.addTextButton(R.string.scan_text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LocalBookBrowseActivity.this, LocalBookScanActivity.class);
                    // The scan screen gets the directory being viewed at the moment of the tap,
                    // not the one shown at start.
                    intent.putExtra("scanPath", currentDir.getAbsolutePath());
                    openActivity(intent);
                }
            });
        }
    }

    /**
     * 更新选中状态下的相关ui显示
     */
    public final void updateSelectionUi() {
        bottomToolView.setVisibility(selectedFiles.size() == 0 ? View.GONE : View.VISIBLE);
        importView.setText(getString(R.string.btn_import_number_label, selectedFiles.size()));

        // The count is refreshed before the comparison so the label shows "cancel" exactly when
        // every unimported file is selected.
        selectedCount = fileAdapter.getDirTextFileNumber();
        fileAdapter.setSelectedData(selectedFiles.keySet());
        selectAllView.setText(selectedCount == selectedFiles.size() ? R.string.cancel : R.string.btn_select_all);
    }

    /**
     * 清空选中内容
     */
    public final void resetSelection() {
        selectedFiles.clear();
        bottomToolView.setVisibility(View.GONE);
    }

    /**
     * 更改当前浏览目录
     *
     * @param newDir 新目录
     */
    public final void changeDirectory(File newDir) {
        currentDir = newDir;
        currentPathView.setText(currentDir.getAbsolutePath());
        // setRootFile only rebuilds the data, so notifyDataSetChanged is needed to redraw the
        // rows.
        fileAdapter.setRootFile(currentDir);
        fileAdapter.notifyDataSetChanged();
        gotoParentView.setVisibility(topDir.equals(currentDir) ? View.INVISIBLE : View.VISIBLE);
        // Selection keys are positions in the old listing; kept, they would point at different
        // files in the new directory.
        selectedFiles.clear();
        bottomToolView.setVisibility(View.GONE);
    }

    /**
     * 选中/取消选中文件
     */
    public final void onFileItemClicked(View view, File f, int position) {
        DBLocalBook book = findImportedBook(f);
        if (book != null) {
            // An imported file opens the read dialog only outside selection mode; during a
            // selection the tap does nothing.
            if (bottomToolView.getVisibility() == View.GONE) {
                showReadDialog(book);
            }
            return;
        }

        // The tapped row's checkbox is set directly so it changes at once, without waiting for a
        // full list redraw.
        LocalBookFileAdapter.ViewHolder holder = (LocalBookFileAdapter.ViewHolder) view.getTag();
        if (selectedFiles.containsKey(position)) {
            holder.checkBox.setChecked(false);
            //取消选中
            selectedFiles.remove(position);
        } else {
            holder.checkBox.setChecked(true);
            //选中
            selectedFiles.put(position, f);
        }

        updateSelectionUi();
    }

    /**
     * 全选/取消全选
     */
    public final void selectAll(boolean selectAll) {
        if (selectAll) {
            for (int i = 0; i < fileAdapter.getListData().size(); i++) {
                File f = fileAdapter.getListData().get(i);
                // The adapter puts files before directories, so the first non-file marks the end
                // of the file section.
                if (!f.isFile())
                    break;

                if (findImportedBook(f) != null) {
                    continue;
                }

                //已选中的文件就不需要在放到选中列表
                if (!selectedFiles.containsValue(f)) {
                    // The containsValue check keeps a file already selected from being added
                    // again, and key i matches the adapter position the checkbox is drawn from.
                    selectedFiles.put(i, f);
                }
            }
        } else {
            selectedFiles.clear();
        }

        updateSelectionUi();
        // notifyDataSetChanged redraws every row so each checkbox follows the new selection.
        fileAdapter.setSelectedData(selectedFiles.keySet());
        fileAdapter.notifyDataSetChanged();
    }

    public final DBLocalBook findImportedBook(File file) {
        for (DBLocalBook book : localBookList) {
            // Linear scan by absolute path; returns null when no stored book has this path.
            if (book.getBookPath().equals(file.getAbsolutePath())) {
                return book;
            }
        }

        return null;
    }

    /**
     * 显示阅读dialog
     */
    public final void showReadDialog(final DBLocalBook book) {
        // One-item dialog: index 0 opens the reader for this book's bid.
        readDialog = new BottomSelectDialog(this, new String[]{getString(R.string.read_local_immediate)});
        readDialog.setItemListener(new BottomSelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                switch (index) {
                    case 0:
                        LocalBookReaderActivity.openBookById(LocalBookBrowseActivity.this, book.getBid());
                        break;
                }
            }
        });
        // Cancelling does nothing but close the dialog.
        readDialog.setCancelListener(new BottomSelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
            }
        });
        readDialog.showWithSelection(0);
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (statusView != null) {
            ViewGroup.LayoutParams lp = statusView.getLayoutParams();
            if (lp != null) {
                // The status view takes the height of the top inset so content starts below the
                // status bar.
                lp.height = insets.top;
                statusView.setLayoutParams(lp);
            }
        }
        return true;
    }
}
