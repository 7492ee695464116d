/*
 * Hosts the bookshelf grid. It loads the shelf through BookshelfManager and hands the result to a
 * BookshelfController, which owns the display and the edit and directory modes. It also reports
 * update counts in the pull-to-refresh header. Loads start from onResume (with a loading dialog)
 * or from the pull callback (without one), and only one load runs at a time because loadTask stays
 * set until a listener callback clears it. Edit-mode callbacks from the controller toggle
 * pull-to-refresh and the activity's pager scrolling, while visibleRefreshPending coordinates
 * setUserVisibleHint and refreshIfVisible so initAdLayout runs once per visibility change.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.modal.Bookshelf;
import com.zalratec.widget.GridView;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshListGridView;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.bookshelf.BookshelfController;
import app.dialog.LoadingDialog;
import app.download.BookshelfManager;
import app.download.SettingsStore;

import java.util.Locale;

public class BookShelfFragment extends Fragment implements PullToRefreshBase.g<GridView>,
        BookshelfController.EditListener {

    private View rootView;
    private Activity activity;
    private Bookshelf bookshelf;
    /**
     * Non-null while a load is in flight; every listener callback in loadBookshelf resets it, and
     * onStop cancels it if it has not finished.
     */
    private AsyncTask loadTask;
    /**
     * Starts true so the first onResume loads; markNeedsReload sets it again for the next resume.
     */
    private boolean needsReload = true;
    /**
     * True only until the first loadBookshelf call, so at most that first call can compute
     * fromRefresh as true.
     */
    private boolean showDialogOnLoad = true;
    /**
     * Held until a load finishes with fromRefresh false, then handed to dispatchMessage and
     * cleared.
     */
    private String pendingMessage = null;
    private LoadingDialog loadingDialog;
    private PullToRefreshListGridView listView = null;
    /**
     * Created in the first onCreateView, so it stays null until the view exists.
     */
    private BookshelfController shelfPresenter = null;
    /**
     * Panels supplied through setContainers; still null here if that was not called before
     * onCreateView builds the controller.
     */
    private ViewGroup topContainer;
    private ViewGroup middleContainer;
    private ViewGroup bottomContainer;
    // Set when setUserVisibleHint has just called initAdLayout, so the next refreshIfVisible skips it once
    private boolean visibleRefreshPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across onDestroyView, so later calls reuse it and the same
        // controller instead of rebuilding them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_book_shelf, container, false);
            listView = (PullToRefreshListGridView) rootView.findViewById(R.id.grid_view_book_list);
            listView.setOnRefreshListener(this);
            shelfPresenter = new BookshelfController(activity, listView, topContainer, middleContainer, bottomContainer);
            shelfPresenter.setListener(this);
            refreshPresenter();
        } else {
            // A cached view may still be attached to the previous container, and Android will not
            // add a view that already has a parent, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads with the loading dialog on the first resume, after markNeedsReload, or whenever
        // there is no shelf or only an empty one.
        if (needsReload || bookshelf == null || bookshelf.isEmpty()) {
            reloadBookshelf();
            needsReload = false;
        }

        // Reset 编辑状态
        if (shelfPresenter == null || !shelfPresenter.isInEditMode()) {
            onEditExited();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shelfPresenter != null) {
            shelfPresenter.dismissDialogs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the skip flag so a refreshIfVisible after the next resume does not skip
        // initAdLayout.
        visibleRefreshPending = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            // initAdLayout runs here only when the view and controller exist and isINeedAdLayout
            // is false; the flag then tells the next refreshIfVisible to skip its own call.
            if (rootView != null && shelfPresenter != null && !shelfPresenter.isINeedAdLayout()) {
                visibleRefreshPending = true;
                shelfPresenter.initAdLayout();
            } else {
                visibleRefreshPending = false;
            }
        }
    }

    @Override
    public void onStop() {
        if (!AppUtil.isTaskFinished(loadTask)) {
            loadTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void a(PullToRefreshBase<GridView> refreshView) {
        // Loads started here pass false, so no dialog is shown, fromRefresh is false and
        // refreshIfVisible is not called afterwards.
        loadBookshelf(false);
    }

    @Override
    public void onEditEntered() {
        // While editing, pulling is disabled and the pager cannot swipe, so a drag can neither
        // start a reload nor switch pages.
        if (listView != null) {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setPagerScrollable(false);
        }
    }

    @Override
    public void onEditExited() {
        if (listView != null) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setPagerScrollable(true);
        }
    }

    /**
     * Does nothing before onCreateView has built the controller.
     */
    public void refreshPresenter() {
        if (shelfPresenter != null) {
            shelfPresenter.applyViewMode();
        }
    }

    /**
     * Stores the panels for a controller not yet built, or binds them straight to an existing one,
     * so it works before or after onCreateView.
     */
    public void setContainers(ViewGroup top, ViewGroup middle, ViewGroup bottom) {
        this.topContainer = top;
        this.middleContainer = middle;
        this.bottomContainer = bottom;
        if (shelfPresenter != null) {
            shelfPresenter.bindPanels(top, middle, bottom);
        }
    }

    /**
     * Returns true when back was consumed: an open directory panel is closed first, otherwise edit
     * mode is exited; false leaves back to the host.
     */
    public boolean handleBackPress() {
        if (shelfPresenter == null) {
            return false;
        }
        if (shelfPresenter.isInDirMode()) {
            shelfPresenter.hideDirPanel();
            return true;
        }
        if (shelfPresenter.isInEditMode()) {
            shelfPresenter.exitEditMode();
            return true;
        }
        return false;
    }

    public void reloadBookshelf() {
        loadBookshelf(true);
    }

    public void markNeedsReload() {
        needsReload = true;
    }

    /**
     * When visible, runs initAdLayout unless setUserVisibleHint just did; in that case it only
     * clears the flag.
     */
    public void refreshIfVisible() {
        if (getUserVisibleHint()) {
            if (visibleRefreshPending) {
                visibleRefreshPending = false;
            } else {
                if (shelfPresenter != null) {
                    shelfPresenter.initAdLayout();
                }
            }
        }
    }

    public void setPendingMessage(String msg) {
        pendingMessage = msg;
    }

    /**
     * Reuses one dialog instance: hideDialog only hides it so it can be shown again, and
     * onDestroyView dismisses it.
     */
    private void showLoadingDialog(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }

        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    private void hideDialog() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

    private void loadBookshelf(boolean showDialog) {
        // Example: the first call from onResume has showDialogOnLoad and showDialog both true, so
        // fromRefresh is true; every later call gets false because the flag was cleared.
        boolean fromRefresh = showDialogOnLoad && showDialog;
        showDialogOnLoad = false;
        // A call while a load is running does nothing, not even showing the dialog; each callback
        // below resets loadTask so the next call can start.
        if (loadTask == null) {
            loadTask = BookshelfManager.getInstance().loadShelfAsync(new BookshelfManager.ShelfLoadListener() {
                @Override
                public void onShelfLoaded(final Bookshelf shelf) {
                    if (showDialog) {
                        hideDialog();
                    }
                    loadTask = null;
                    bookshelf = shelf;
                    // The update count comes from the loaded shelf; the empty and error paths pass
                    // 0.
                    updateBookshelf(fromRefresh, bookshelf.getUpdateNum());
                    if (showDialog) {
                        refreshIfVisible();
                    }
                }

                @Override
                public void onShelfEmpty() {
                    if (showDialog) {
                        hideDialog();
                    }
                    loadTask = null;
                    // An empty result drops any earlier shelf, so the controller is given null and
                    // the next onResume reloads.
                    bookshelf = null;
                    updateBookshelf(fromRefresh, 0);
                }

                @Override
                public void onShelfError(String errorMessage) {
                    if (showDialog) {
                        hideDialog();
                    }
                    loadTask = null;
                    // A cancelled load only ends the pull animation and keeps the current shelf;
                    // any other error shows a toast with the message and redraws with count 0.
                    if (errorMessage.equals("cancelled")) {
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                    } else {
                        Toast.makeText(ReaderApplication.getAppContext(),
                                ReaderApplication.getAppContext().getString(R.string.err_read_bookshelf_from_net)
                                        + "(" + errorMessage + ")",
                                Toast.LENGTH_SHORT).show();
                        updateBookshelf(fromRefresh, 0);
                    }
                }
            }, showDialog, -1, SettingsStore.isSecretHidden());

            // Shown only when a new task was started and the caller asked for the dialog.
            if (showDialog) {
                showLoadingDialog(activity.getString(R.string.bookshelf_is_refreshing));
            }
        }
    }

    private void updateBookshelf(boolean fromRefresh, int updateNum) {
        shelfPresenter.setBookshelf(bookshelf);

        // When h() is true, the header shows the update count, or the no-update text for 0
        // (updateNum 3 formats 3 into the header text), and onRefreshComplete runs one second
        // later.
        if (listView.h()) {
            String headerText = updateNum != 0 ? String.format(Locale.CHINA, "有%d本书更新", updateNum) : "没有更新";
            listView.getLoadingLayoutProxy().setHeaderText(headerText);
            listView.getLoadingLayoutProxy().a();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            }, 1000);
        } else {
            // Otherwise o() is called after 300 ms, and only for the first dialog-backed load.
            if (fromRefresh) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.o();
                    }
                }, 300);
            }
        }

        // A pending message waits past the first dialog-backed load and is consumed once by the
        // next load that finishes.
        if (!fromRefresh && !TextUtils.isEmpty(pendingMessage)) {
            dispatchMessage(pendingMessage);
            pendingMessage = null;
        }
    }

    /**
     * Passes the message to the controller's scrollToBook; it is ignored before the controller
     * exists.
     */
    public void dispatchMessage(String msg) {
        if (shelfPresenter != null) {
            shelfPresenter.scrollToBook(msg);
        }
    }
}
