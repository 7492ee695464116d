/*
 * Scans a folder tree on a background thread for text files, streams each hit to the main thread
 * through a Handler, and lets the user pick files to import or open ones already in the local
 * library. ScanThread walks folders breadth-first and posts each match as a SCAN_UPDATE message.
 * The handler appends matches to the list adapter and refreshes a progress dialog whose trailing
 * dots cycle while scanning. Selections live in selectedFiles, keyed by list position, and the
 * toolbar, import count and select-all label are recomputed from that map after each change. A
 * successful import reloads the book list so imported files stop being selectable.
 */
package com.zalratec.localreader;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.activity.BaseActivity;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.chapter.LocalBookDao;
import app.chapter.LocalBookImporter;
import app.photo.MessageDialog;
import app.util.StatusBarUtil;
import app.ad.feed.BottomSelectDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

// 本地文件扫描
public class LocalBookScanActivity extends BaseActivity
        implements View.OnClickListener, FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {

    /**
     * Handler message codes. classifyFile reuses SCAN_START, SCAN_UPDATE and SCAN_DOTS as its own
     * return values, meaning matching file, folder to descend into, and skip.
     */
    private static final int SCAN_START = 1001;
    private static final int SCAN_UPDATE = 1002;
    private static final int SCAN_DOTS = 1003;
    private static final int SCAN_DONE = 1004;
    private static final int SCAN_SHOW_DIALOG = 1005;

    /**
     * Keys are adapter positions and values the files at those positions; the key set is what the
     * adapter uses to draw checked rows.
     */
    public HashMap<Integer, File> selectedFiles;

    public List<DBLocalBook> bookList;
    public File scanDir;
    public boolean scanning = false;
    /**
     * Holds the hits of the current scan; it is emptied both when a scan starts and when it
     * finishes.
     */
    public ArrayList<File> scannedFiles;
    public ScanThread scanThread;
    public MessageDialog scanDialog;
    @AutoFind(id = R.id.view_status)
    public View statusView;
    @AutoFind(id = R.id.dir)
    public ListView dirList;
    @AutoFind(id = R.id.current_scan_info)
    public TextView scanInfoView;
    @AutoFind(id = R.id.scan_refesh)
    public View refreshView;
    @AutoFind(id = R.id.bottom_tool_view)
    public View bottomToolView;
    @AutoFind(id = R.id.import_view)
    public TextView importView;
    public LocalBookFileAdapter fileAdapter;
    @AutoFind(id = R.id.select_all_view)
    public TextView selectAllView;
    /**
     * Recomputed from the adapter before each comparison with selectedFiles.size(), so the
     * select-all toggle compares against the current list.
     */
    public int totalFileCount;
    public BottomSelectDialog actionDialog;

    /**
     * Created during activity construction, so its messages run on the main thread; the scan
     * thread reaches the views only through it.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCAN_START:
                    scannedFiles.clear();
                    // The refresh button stays hidden while a scan runs, so a second scan cannot
                    // be started on top of it.
                    refreshView.setVisibility(View.GONE);
                    scanInfoView.setText(getString(R.string.scan_result, scannedFiles.size()));
                    startScanThread();
                    // Starts the dot animation; each SCAN_DOTS reschedules itself only while
                    // scanning and the dialog is showing, so the chain ends on its own.
                    messageHandler.sendEmptyMessageDelayed(SCAN_DOTS, 1000);
                    break;
                case SCAN_UPDATE:
                    // Results still queued after the stop button cleared scanning are dropped.
                    if (scanning) {
                        File file = (File)msg.obj;
                        scannedFiles.add(file);
                        fileAdapter.setData(scannedFiles);
                        fileAdapter.notifyDataSetChanged();
                        // Scrolls to the newest hit so the list follows the scan.
                        dirList.setSelection(fileAdapter.getCount() - 1);
                        scanInfoView.setText(getString(R.string.scan_result, scannedFiles.size()));
                        if (scanDialog != null && scanDialog.isShowing()) {
                            scanDialog.setMessage(buildScanMessage());
                        }
                    }
                    break;
                case SCAN_DOTS:
                    if (scanning && scanDialog != null && scanDialog.isShowing()) {
                        scanDialog.setMessage(buildScanMessage());
                        messageHandler.sendEmptyMessageDelayed(SCAN_DOTS, 1500);
                        scanDots++;
                    }
                    break;
                case SCAN_DONE:
                    // Dropping a pending SCAN_SHOW_DIALOG means a scan that ends within 200 ms
                    // never shows the dialog at all.
                    removeMessages(SCAN_SHOW_DIALOG);
                    removeMessages(SCAN_DOTS);
                    if (scanDialog != null && scanDialog.isShowing()) {
                        scanDialog.dismiss();
                    }
                    if (0 == scannedFiles.size()) {
                        Toast.makeText(LocalBookScanActivity.this, R.string.scan_none_message, Toast.LENGTH_SHORT).show();
                    } else {
                        refreshView.setVisibility(View.VISIBLE);
                    }
                    // Cleared only after the empty check, so the toast appears only when this scan
                    // found nothing.
                    scannedFiles.clear();
                    scanDots = 0;
                    break;
                case SCAN_SHOW_DIALOG:
                    showScanDialog();
                    break;
            }
        }
    };
    /**
     * On success the library is reloaded so findBook now sees the imported files, and the
     * selection is cleared.
     */
    public LocalBookImporter.ImportCallback importListener = new LocalBookImporter.ImportCallback() {
        @Override
        public void onSuccess() {
            clearSelectionView();
            bookList = LocalBookDao.getInstance().getBooks(false);
            fileAdapter.resetLocalBookList(bookList);
            fileAdapter.resetDirTextFileNumber();
            totalFileCount = fileAdapter.getDirTextFileNumber();
            Toast.makeText(LocalBookScanActivity.this,
                    R.string.message_imported_success,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(String msg) {
        }
    };

    public FilenameFilter txtFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // Rebuilds the child's path to test whether it is a folder.
            File curFile = new File(dir.getAbsolutePath() + "/" + name);
            // The suffix test is case-sensitive, so only names ending in lowercase ".txt" and
            // folders reach classifyFile, which filters further.
            return name.endsWith(".txt") || curFile.isDirectory();
        }
    };

    /**
     * 显示扫描对话框
     */
    public final void showScanDialog() {
        // Built once and reused by later scans.
        if (scanDialog == null) {
            scanDialog = new MessageDialog(this);
            scanDialog.setTitle(R.string.scan_title);
            scanDialog.setMessageRes(R.string.scan_message);
            scanDialog.setCancelButtonRes(R.string.message_stop,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Setting the cancelled flag stops the worker loops, and clearing
                            // scanning makes the handler ignore hits already queued.
                            if (scanThread != null) {
                                scanThread.cancel();
                                scanning = false;
                            }
                            if (scanDialog != null && scanDialog.isShowing()) {
                                scanDialog.dismiss();
                            }
                            refreshView.setVisibility(View.VISIBLE);
                        }
                    });
            // The dialog cannot be dismissed by back or outside taps, so the stop button is the
            // only way to close it mid-scan.
            scanDialog.setCancelable(false);
        }
        scanDialog.show();
    }

    public int scanDots = 0;
    /**
     * Always appends one dot plus scanDots % 4 more, giving one to four dots; for example scanDots
     * 5 gives 5 % 4 = 1, so two dots.
     */
    public final String buildScanMessage() {
        String result = getString(R.string.scan_message_number, scannedFiles.size());
        StringBuilder builder = new StringBuilder(result);
        builder.append(".");
        for (int i = 0; i < scanDots % 4; i++) {
            builder.append(".");
        }
        return builder.toString();
    }

    public final void startScanThread() {
        // Each scan gets a new thread; the field then points to the newest one, which is the one
        // the stop button cancels.
        scanThread = new ScanThread(scanDir);
        scanThread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_refesh:
                messageHandler.sendEmptyMessageDelayed(SCAN_START, 100);
                break;
            case R.id.import_view:
                importSelected();
                break;
            case R.id.select_all_view:
                totalFileCount = fileAdapter.getDirTextFileNumber();
                // If the count of text files equals the number selected, the tap clears
                // everything; otherwise it selects all. For example, with 3 files and 3 selected,
                // selectAll(false) runs.
                selectAll(totalFileCount != selectedFiles.size());
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the selection toolbar is visible, back clears the selection instead of leaving the
        // screen.
        if (bottomToolView.getVisibility() == View.VISIBLE) {
            totalFileCount = fileAdapter.getDirTextFileNumber();
            selectAll(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 导入选中书籍
     */
    public final void importSelected() {
        ArrayList<File> files = new ArrayList<File>();
        // The files come in HashMap iteration order, not list order.
        files.addAll(selectedFiles.values());
        new LocalBookImporter().importFiles(files, importListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_local_book_scan, false);
        FitSystemWindowsLinearLayout layout = (FitSystemWindowsLinearLayout) findViewById(R.id.main_layout);
        layout.setFitsListener(this);
        Intent intent = getIntent();
        // A missing or empty scanPath closes the screen before any state is set up.
        String scanPath = intent.getStringExtra("scanPath");
        if (!TextUtils.isEmpty(scanPath)) {
            scanDir = new File(scanPath);
            bookList = LocalBookDao.getInstance().getBooks(false);
            selectedFiles = new HashMap<>();
            scannedFiles = new ArrayList<>();
            initViews();
            // Same delayed start as the refresh button, giving the layout time to attach first.
            messageHandler.sendEmptyMessageDelayed(SCAN_START, 100);
        } else {
            AppUtil.finishWithAnimation(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public final void initViews() {
        refreshView.setOnClickListener(this);
        importView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        fileAdapter = new LocalBookFileAdapter(LocalBookScanActivity.this, bookList);
        dirList.setAdapter(fileAdapter);
        dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = fileAdapter.getItem(position);
                // Taps on folders are ignored; only regular files can be selected.
                if (file.isFile()) {
                    toggleFileSelection(view, file, position);
                }
            }
        });
    }

    public final void updateSelectionUi() {
        // The toolbar shows exactly when at least one file is selected.
        bottomToolView.setVisibility(selectedFiles.size() == 0 ? View.GONE : View.VISIBLE);
        importView.setText(getString(R.string.btn_import_number_label, selectedFiles.size()));
        totalFileCount = fileAdapter.getDirTextFileNumber();
        fileAdapter.setSelectedData(selectedFiles.keySet());
        // The label turns into cancel once every text file is selected, matching the toggle in
        // onClick.
        selectAllView.setText(totalFileCount == selectedFiles.size()
                ? R.string.cancel
                : R.string.btn_select_all);
    }

    /**
     * 全选或清空选择（遇到非文件项即停止）
     */
    public final void selectAll(boolean select) {
        if (select) {
            // The loop stops at the first entry that is not a regular file, so entries after it
            // are never selected by select-all.
            for (int i = 0; i < fileAdapter.getListData().size(); i++) {
                File file = (File) fileAdapter.getListData().get(i);
                if (!file.isFile()) {
                    break;
                }
                // Already imported files and files already selected are skipped. Keys are list
                // positions, the same keys toggleFileSelection uses.
                if (findBook(file) == null && !selectedFiles.containsValue(file)) {
                    selectedFiles.put(i, file);
                }
            }
        } else {
            selectedFiles.clear();
        }
        updateSelectionUi();
        fileAdapter.setSelectedData(selectedFiles.keySet());
        fileAdapter.notifyDataSetChanged();
    }

    public final void toggleFileSelection(View view, File file, int position) {
        // A file already in the library is never selected; tapping it offers to open it, but only
        // when no selection is in progress.
        DBLocalBook container = findBook(file);
        if (container != null) {
            if (bottomToolView.getVisibility() == View.GONE) {
                openBookReader(container);
            }
            return;
        }

        // The row's checkbox is set directly through its view holder, so the tap shows at once
        // without redrawing the whole list.
        LocalBookFileAdapter.ViewHolder holder = (LocalBookFileAdapter.ViewHolder) view.getTag();
        if (selectedFiles.containsKey(position)) {
            holder.checkBox.setChecked(false);
            selectedFiles.remove(position);
        } else {
            holder.checkBox.setChecked(true);
            selectedFiles.put(position, file);
        }
        updateSelectionUi();
    }

    public final void clearSelectionView() {
        selectedFiles.clear();
        bottomToolView.setVisibility(View.GONE);
    }

    /**
     * Linear search by exact string match between the stored path and the file's absolute path;
     * null means not yet imported.
     */
    public final DBLocalBook findBook(File file) {
        for (DBLocalBook book : bookList) {
            if (book.getBookPath().equals(file.getAbsolutePath())) {
                return book;
            }
        }
        return null;
    }

    public final void openBookReader(final DBLocalBook book) {
        // A one-item bottom menu; choosing item 0 opens the reader with the book's id.
        actionDialog = new BottomSelectDialog(this, new String[]{getString(R.string.read_local_immediate)});
        actionDialog.setItemListener(new BottomSelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                if (position == 0) {
                    LocalBookReaderActivity.openBookById(LocalBookScanActivity.this, book.getBid());
                }
            }
        });
        actionDialog.showWithSelection(0);
    }


    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (this.statusView != null) {
            ViewGroup.LayoutParams lp = this.statusView.getLayoutParams();
            if (lp != null) {
                lp.height = insets.top;
                this.statusView.setLayoutParams(lp);
            }
        }
        return true;
    }

    /***
     * 扫描小说文件的线程
     */
    public class ScanThread extends Thread {

        public File rootDir;
        /**
         * Checked before each folder and before each entry, so a stop takes effect after the
         * current file at most.
         */
        public boolean cancelled;

        public ScanThread(File sd_root_dir) {
            this.rootDir = sd_root_dir;
            cancelled = false;
        }

        /**
         * A match is a regular file whose name has no "log", does not start with a dot, ends in
         * .txt ignoring case, and is over 10 KB (10240 bytes). A visible folder is queued for
         * scanning, and anything else is skipped. For example, an 8000-byte "notes.txt" is
         * skipped.
         */
        public final int classifyFile(File file) {
            if (file.isFile() && !file.getName().contains("log") && !file.getName().startsWith(".")
                    && file.length() > 1024 * 10 && file.getName().toLowerCase().endsWith(".txt")) {
                return SCAN_START;
            } else if (file.isDirectory()) {
                if (!file.getName().startsWith(".")) {
                    return SCAN_UPDATE;
                }
            }
            return SCAN_DOTS;
        }

        /***
         * BFS遍历文件夹
         */
        public final void scanDirectory(File paramFile) {
            // A FIFO queue gives breadth-first order, so shallow matches are posted before deeper
            // ones.
            LinkedList<File> list = new LinkedList<>();
            list.offer(paramFile);
            while (list.size() != 0 && !cancelled) {
                File dir = list.poll();
                File[] files = dir.listFiles(txtFilter);
                // listFiles returns null for folders that cannot be read; those are skipped rather
                // than ending the scan.
                if (files == null) continue;
                for (int i = 0; i < files.length; i++) {
                    if (cancelled)
                        break;
                    File file = files[i];
                    int result = classifyFile(file);
                    if (result == SCAN_START) {
                        // Each match is posted to the main thread instead of touching the list
                        // from this worker thread.
                        Message message = messageHandler.obtainMessage(SCAN_UPDATE);
                        message.obj = file;
                        messageHandler.sendMessage(message);
                    } else if (result == SCAN_UPDATE) {
                        list.offer(file);
                    }
                }
            }
        }

        @Override
        public void run() {
            // The dialog is requested after 200 ms so that short scans finish without flashing it.
            scanning = true;
            messageHandler.sendEmptyMessageDelayed(SCAN_SHOW_DIALOG, 200);
            scanDirectory(rootDir);
            // SCAN_DONE is sent after a cancel as well, so pending dialog and dot messages are
            // always removed.
            messageHandler.sendEmptyMessage(SCAN_DONE);
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
