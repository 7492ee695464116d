/*
 * Hosts the app's main tabbed screen. It is a ViewPager whose fragments are created from tabTitles
 * and kept in step with a TabIndicator through pageChangeListener, with the bookshelf always at
 * page 0. onCreate wires the action-bar buttons, the hidden-shelf password dialog and the pager.
 * onResume re-finds the bookshelf fragment, rebinds its edit panels and registers updateListener,
 * which onPause removes again. Overflow-menu labels live in menuItems, whose positions must match
 * the click switch in showMenu and the fixed indices 0, 4 and 5 used elsewhere. Feed and native ad
 * loaders, the network receiver and the manage thread are started here and released in onDestroy.
 */
package com.zalratec.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.baidu.mobads.production.BaiduXAdSDKContext;
import com.zalratec.control.WorkPool;
import com.zalratec.localreader.LocalBookBrowseActivity;
import com.zalratec.service.MainService;
import com.zalratec.widget.ControlledViewPager;
import com.zalratec.widget.FitSystemWindowsLayout;
import com.zalratec.widget.TabIndicator;
import com.shuqi.contq4.R;
import com.umeng.commonsdk.UMConfigure;
import com.utils.config.Config;

import app.common2.AppUtil;
import app.common2.NetworkUtil;
import app.config.UrlManager;
import app.download.SettingsStore;
import app.download.UpdateManager;
import app.photo.MessageDialog;
import app.ad.feed.FeedAdLoader;
import app.ad.feed.NativeAdLoader;
import app.ad.feed.PasswordDialog;
import app.reader.ui.IndicatorDialog;
import app.util.StatusBarUtil;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import mutil.OnlineDialog;

/**
 * Main screen: a view pager of tabs (bookshelf, bookstore, tags, web, personal) plus the overflow menu,
 * hidden-shelf password, update prompt and feed ad loaders.
 */
public class MainActivity extends BaseActivity implements
        FitSystemWindowsLayout.OnFitSystemWindowsListener {

    /**
     * Both orders put the bookshelf first, which openBook, onBackPressed and the default tab index
     * 0 rely on. Only the web tab moves: to position 3 when storeTabFirst is true, and to position
     * 1 otherwise. getItem switches on these resource ids, so this array alone decides which
     * fragment sits at which page.
     */
    public static final int[] tabTitles = Config.storeTabFirst ? new int[]{
            R.string.main_tab_bookshelf_name, R.string.main_tab_bookstore,
            R.string.main_tab_tags, R.string.main_tab_web,
            R.string.main_tab_person_name}
            : new int[]{R.string.main_tab_bookshelf_name,
            R.string.main_tab_web, R.string.main_tab_bookstore,
            R.string.main_tab_tags, R.string.main_tab_person_name};

    /**
     * Follows Config.storeTabFirst: 1 when it is true, 2 when it is false.
     */
    public static final int tabMode = Config.storeTabFirst ? 1 : 2;

    /**
     * Placeholder above the content whose height onFitSystemWindows sets to the top system inset.
     */
    @AutoFind(id = R.id.view_status)
    public View statusView;

    /**
     * Time in milliseconds of the last back press that showed the quit hint. It starts at 0, so
     * the first press always shows the hint.
     */
    public long lastBackPressTime;

    @AutoFind(id = R.id.moremenu_indicator)
    public View moreMenuIndicator;
    @AutoFind(id = R.id.viewPager)
    public ControlledViewPager viewPager;
    @AutoFind(id = R.id.tabindicator)
    public TabIndicator tabIndicator;

    public FragmentPagerAdapter pagerAdapter;

    /**
     * Edit-mode containers from this layout. They are handed to the bookshelf fragment in getItem
     * and again in onResume, since a fragment restored by the manager never passes through
     * getItem.
     */
    @AutoFind(id = R.id.edit_pannnel)
    public ViewGroup editPanel;
    @AutoFind(id = R.id.dir_pannel)
    public ViewGroup dirPanel;
    @AutoFind(id = R.id.edit_head)
    public ViewGroup editHead;
    /**
     * Set when the adapter creates the shelf page or, after a restore, when onResume finds it
     * among the manager's fragments. It can be null before either happens, so every use checks it.
     */
    public BookShelfFragment bookShelfFragment;

    /** 隐藏书架 */
    public PasswordDialog passwordHelper;

    /**
     * Created lazily on the first showMenu call and reused for later calls.
     */
    public IndicatorDialog menuDialog;

    /**
     * Labels by menu position. Each index must match its case in the click switch;
     * updateLockMenuItem rewrites slot 4 and setFirstMenuItem rewrites slot 0.
     */
    public int[] menuItems = new int[]{R.string.menu_viewmode_grid,
            R.string.menu_cache_manage, R.string.menu_readrecord,
            R.string.menu_import_local, R.string.menu_lock_hideen,
            R.string.menu_more_setting};

    /**
     * Its network receiver is registered in onCreate and unregistered in onDestroy, and its manage
     * thread is started on every onStart.
     */
    public MainService mainService = new MainService();
    /**
     * Built during instance initialisation with the network state at that moment. Field
     * initialisers run in textual order, so this must stay above the two native loaders that read
     * its force-refresh flag.
     */
    public FeedAdLoader contentManager = new FeedAdLoader(
            NetworkUtil.isNetworkAvailable());

    public NativeAdLoader primaryLoader = new NativeAdLoader(
            contentManager.getForceRefresh());
    public NativeAdLoader secondaryLoader = new NativeAdLoader(
            contentManager.getForceRefresh());

    /**
     * From inside this activity the book opens in place. Otherwise MainActivity is started with
     * tab 0 and the book id, clearing activities stacked above an existing instance.
     */
    public static void openBook(Context who, String bid) {
        if (who instanceof MainActivity) {
            ((MainActivity) who).openBookInShelf(0, bid);
        } else {
            Intent intent = new Intent(who, MainActivity.class);
            intent.putExtra("tabindex", 0);
            intent.putExtra("bookid", bid);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            who.startActivity(intent);
        }
    }

    /**
     * Same dispatch as openBook: switch the page directly when already here, or start MainActivity
     * with only the tab index.
     */
    public static void openTab(Context who, int tabIndex) {
        if (who instanceof MainActivity) {
            ((MainActivity) who).selectTab(tabIndex);
        } else {
            Intent intent = new Intent(who, MainActivity.class);
            intent.putExtra("tabindex", tabIndex);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            who.startActivity(intent);
        }
    }

    /**
     * The bookshelf gets first refusal only while page 0 is current. If it returns false, the
     * double-press-to-quit logic below runs.
     */
    @Override
    public void onBackPressed() {
        // on the bookshelf tab, let the bookshelf handle back first
        if (viewPager != null
                && viewPager.getCurrentItem() == 0
                && bookShelfFragment != null
                && bookShelfFragment.handleBackPress()) {
            return;
        }
        // Example: with the hint shown at t=10000, a press at 11500 is 1500 ms later, not above
        // 2000, so the activity finishes. A press at 12500 is 2500 ms later, so it shows the hint
        // again and restarts the window.
        long time = System.currentTimeMillis();
        if (time - lastBackPressTime > 2000) {
            Toast.makeText(this, R.string.system_quit_hint, Toast.LENGTH_SHORT)
                    .show();
            lastBackPressTime = time;
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        OnlineDialog.show(MainActivity.this, UrlManager.getInstance().getUrl("NOTICE_URL"));

        super.onCreate(savedInstanceState);
        setFullscreen(false);
        StatusBarUtil.applyStatusBarBackground(this,R.color.transparent);
        setContentLayout(R.layout.activity_main, false);
        ((FitSystemWindowsLayout)findViewById(R.id.main_layout)).setFitsListener(this);
        // Creates pagerAdapter, which setAdapter below needs; building the adapter creates no
        // fragment yet.
        initPagerAdapter();

        findViewById(R.id.actionbar_imagebutton_search).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openActivity(SearchActivity.class);
                    }
                });

        findViewById(R.id.actionbar_imagebutton_more).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showMenu();
                    }
                });

        // initPassword
        passwordHelper = new PasswordDialog(this) {

            // An unset stored password never matches, so no input, empty or not, unlocks the shelf
            // while nothing has been saved.
            @Override
            public boolean checkPassword(String password) {
                String record = SettingsStore.getSecretPasswords();
                return !StringUtils.isEmpty(record)
                        && record.equals(password);
            }

            @Override
            public void savePassword(String password) {
                MainActivity.this.showToast(R.string.bookshelf_password_set_succ_hint);
                SettingsStore.setSecretPasswords(password);
            }

            // When no password is stored, it shows the first-set hint as a side effect and reports
            // false.
            @Override
            public boolean isPasswordSet() {
                if (StringUtils.isEmpty(SettingsStore
                        .getSecretPasswords())) {
                    MainActivity.this.showToast(R.string.bookshelf_password_first_set_hint);
                    return false;
                } else {
                    return true;
                }
            }
        };
        // A correct password unhides the shelf, reloads it and switches the lock label back.
        // Cancelling leaves the hidden state as it was.
        passwordHelper.setCallback(new PasswordDialog.PasswordCallback() {

            @Override
            public void onSuccess() {
                MainActivity.this.showToast(R.string.bookshelf_password_login_succ_hint);
                SettingsStore.setSecretHidden(false);
                exitEditMode();
                updateLockMenuItem();
            }

            @Override
            public void onCancel() {
            }
        });

        // Syncs slot 4 of menuItems with the stored hidden state before the menu is ever built.
        updateLockMenuItem();

        tabIndicator.setLineRateInWidth(0.8f);
        tabIndicator.setOneStrRateInWeight(0.3f);
        tabIndicator.setViewPager(viewPager);
        // Titles come from the same tabTitles array as the adapter's pages, so title and page line
        // up by index.
        tabIndicator.setTitle(buildTabItems());
        viewPager.setAdapter(pagerAdapter);
        // Forwards scroll and selection events so the indicator's line follows the pager.
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(0);
        mainService.registerNetworkReceiver(this);

        // Initialises analytics with the app key and channel read from string resources; its
        // logging is switched on only when Config.debug is set.
        UMConfigure.init(this,getString(R.string.umeng_appkey),getString(R.string.channel_simple),
            UMConfigure.DEVICE_TYPE_PHONE,null);

        if(Config.debug)UMConfigure.setLogEnabled(true);



    }

    /**
     * Releases what this activity set up: the feed loader's ads, both native loaders' ads, the
     * network receiver registered in onCreate and the ad SDK context.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        contentManager.destroyAll();
        primaryLoader.destroyAds();
        secondaryLoader.destroyAds();
        mainService.unregisterNetworkReceiver(this);
        BaiduXAdSDKContext.exit();
    }

    /**
     * A missing tabindex falls back to page 0. A missing bookid only switches the tab, because
     * openBookInShelf returns on an empty id.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int index = intent.getIntExtra("tabindex", 0);
        openBookInShelf(index,
                intent.getStringExtra("bookid"));
    }

    /**
     * Removes the listener that onResume registers through checkUpdate, so update callbacks are
     * not handled while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        UpdateManager.getInstance(this).removeListener(updateListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the pager's pages are restored from saved state, getItem is not called, so the
        // field can still be null here. The existing BookShelfFragment is then recovered from the
        // fragment manager.
        if (bookShelfFragment == null) {
            List<Fragment> formers = getSupportFragmentManager().getFragments();
            if (formers != null) {
                for (int i = 0; i < formers.size(); i++) {
                    if (formers.get(i) instanceof BookShelfFragment) {
                        bookShelfFragment = (BookShelfFragment) formers.get(i);
                        break;
                    }
                }

            }
        }

        // Flags the shelf for reload and attaches the current or restored fragment to this
        // activity's edit panels.
        if (bookShelfFragment != null) {
            bookShelfFragment.markNeedsReload();
            bookShelfFragment.setContainers(editPanel, dirPanel, editHead);
        }

        // check update
        UpdateManager.getInstance(this).checkUpdate(true, updateListener,
                updateDialogShown);

        // Shows the more-button dot only while UpdateManager says the settings entry should be
        // flagged.
        if (moreMenuIndicator != null) {
            moreMenuIndicator
                    .setVisibility(UpdateManager.getInstance(this)
                            .shouldShowInSetting() ? View.VISIBLE : View.GONE);
        }
        // Posts a personal-info check to the work pool on every resume, with no extra object
        // attached.
        WorkPool.getInstance().post(
                WorkPool.WorkPoolMsg.CHECK_PERSONAL_INFO, null);

    }

    @Override
    public void onStart() {
        super.onStart();
        mainService.startManageThread();
    }

    /**
     * Does nothing until the shelf fragment exists.
     */
    public final void refreshShelf() {
        if (bookShelfFragment != null) {
            bookShelfFragment.refreshPresenter();
        }
    }

    /** 显示或隐藏书架 */
    public final void toggleBookshelfLock() {
        // Unhiding needs the password dialog, whose success callback clears the flag. Hiding needs
        // no password and takes effect at once, followed by a shelf reload and a label update.
        if (SettingsStore.isSecretHidden()) {
            passwordHelper.showDialog();
        } else {
            SettingsStore.setSecretHidden(true);
            exitEditMode();
            updateLockMenuItem();
        }
    }

    public FeedAdLoader getContentManager() {
        return contentManager;
    }

    public NativeAdLoader getSecondaryLoader() {
        return secondaryLoader;
    }

    public NativeAdLoader getPrimaryLoader() {
        return primaryLoader;
    }

    /**
     * The adapter calls getItem only for a page that has no fragment yet. Each call for the shelf
     * position replaces bookShelfFragment with a new instance wired to the edit panels, and an id
     * not in the switch yields null.
     */
    public final void initPagerAdapter() {
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                switch (tabTitles[position]) {
                    case R.string.main_tab_bookshelf_name:
                        bookShelfFragment = new BookShelfFragment();
                        bookShelfFragment.setContainers(editPanel, dirPanel,
                                editHead);
                        fragment = bookShelfFragment;
                        break;
                    case R.string.main_tab_bookstore:
                        fragment = new BookCategoryFragment();
                        break;
                    case R.string.main_tab_tags:
                        fragment = new BookTagFragment();
                        break;
                    case R.string.main_tab_web:
                        fragment = new BookWebFragment();
                        break;
                    case R.string.main_tab_person_name:
                        fragment = new PersonalFragment();
                        break;
                    default:
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return tabTitles.length;
            }

        };
    }

    public final ArrayList<TabIndicator.TabTitle> buildTabItems() {
        ArrayList<TabIndicator.TabTitle> list = new ArrayList<TabIndicator.TabTitle>();
        for (int i = 0; i < tabTitles.length; i++) {
            list.add(new TabIndicator.TabTitle(tabTitles[i]));
        }
        return list;
    }

    /**
     * Leaving edit mode is done by reloading the shelf; it is a no-op while the fragment is null.
     */
    public final void exitEditMode() {
        if (bookShelfFragment != null) {
            bookShelfFragment.reloadBookshelf();
        }
    }

    /**
     * Example: with the shelf hidden, slot 4 holds the unlock label, and after unhiding it holds
     * the lock label. An already built dialog gets the new text explicitly.
     */
    public final void updateLockMenuItem() {
        menuItems[4] = SettingsStore
                .isSecretHidden() ? R.string.menu_unlock_show
                : R.string.menu_lock_hideen;

        if (menuDialog != null) {
            menuDialog.setItemText(4, menuItems[4]);
        }
    }

    /**
     * Built on the first call only. The window is anchored top-end with x at 0 and y at the
     * action-bar height minus 4dp, so it starts 4dp above the bar's bottom edge, and the
     * background behind it is not dimmed.
     */
    public final void showMenu() {
        if (menuDialog == null) {
            menuDialog = new IndicatorDialog(this, menuItems,
                    R.layout.dialog_select_content);
            LayoutParams wlp = menuDialog.getWindow().getAttributes();
            wlp.width = LayoutParams.WRAP_CONTENT;
            wlp.height = LayoutParams.WRAP_CONTENT;
            wlp.gravity = Gravity.TOP | Gravity.END;
            wlp.x = AppUtil.dpToPx(0);
            wlp.y = getResources().getDimensionPixelSize(R.dimen.actionbar_height)
                    - AppUtil.dpToPx(4);
            wlp.flags &= ~LayoutParams.FLAG_DIM_BEHIND;

            menuDialog.setListener(new IndicatorDialog.ItemClickListener() {

                @Override
                public void onItemClick(int index) {
                    switch (index) {
                        case 0: // 切换书架显示方式
                            // Writes the inverse of Config.bookshelfUseGridView, which the setter
                            // presumably updates before the shelf refresh reads it.
                            if (Config.bookshelfUseGridView) {
                                SettingsStore.setBookshelfGridView(false);
                            } else {
                                SettingsStore.setBookshelfGridView(true);
                            }
                            refreshShelf();
                            // Writes slot 0 to the dialog after the refresh, picking up any label
                            // set through setFirstMenuItem.
                            menuDialog.setItemText(0, menuItems[0]);
                            break;
                        case 1:
                            openActivity(CacheManagerActivity.class);
                            break;
                        case 2: {
                            openActivity(ReadRecordActivity.class);
                            break;
                        }
                        case 3:
                            openActivity(LocalBookBrowseActivity.class);
                            break;
                        case 4:
                            toggleBookshelfLock();
                            break;
                        case 5:
                            // The settings flag is cleared only when the dot on item 5 is on, so
                            // opening settings from the flagged entry removes the dot.
                            if (menuDialog.isIndicatorOn(5)) {
                                UpdateManager.getInstance(MainActivity.this)
                                        .clearShowInSetting("update_show_in_setting");
                            }
                            openActivity(SettingActivity.class);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        // Refreshed on every show, not only when built, so the dot follows the latest update
        // state.
        menuDialog.setIndicator(5, UpdateManager.getInstance(this)
                .shouldShowInSetting());
        menuDialog.show();
    }

    /**
     * control view pager's scrollbility
     *
     * @param scrollble
     */
    public void setPagerScrollable(boolean scrollble) {
        if (viewPager != null) {
            viewPager.setScrollble(scrollble);
        }
    }

    /**
     * Only updates the array; the dialog shows the new label the next time the view-mode item
     * writes slot 0.
     */
    public void setFirstMenuItem(int string) {
        menuItems[0] = string;
    }

    /**
     * Skips setCurrentItem when the requested page is already shown.
     */
    public final void selectTab(int tabIndex) {
        if (viewPager.getCurrentItem() != tabIndex) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    /**
     * Switches pages without animation. A non-empty id goes to the first BookShelfFragment in the
     * fragment manager rather than the field, so a restored fragment receives it even before
     * onResume has looked it up.
     */
    public final void openBookInShelf(int index, String bid) {
        viewPager.setCurrentItem(index, false);
        if (TextUtils.isEmpty(bid)) {
            return;
        }
        List<Fragment> former = getSupportFragmentManager().getFragments();
        if (former != null) {
            for (int i = 0; i < former.size(); i++) {
                if (former.get(i) instanceof BookShelfFragment) {
                    ((BookShelfFragment) former.get(i))
                            .setPendingMessage(bid);
                    break;
                }
            }

        }
    }

    /**
     * Once true, it blocks any further update dialog for this instance. checkUpdate receives its
     * current value on each onResume call.
     */
    public boolean updateDialogShown = false;
    public UpdateManager.UpdateListener updateListener = new UpdateManager.UpdateListener() {

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void onUpdateFound(UpdateManager.UpdateInfo info) {
            // updateType 3 shows a dialog that cannot be cancelled, 4 shows a cancellable one, and
            // 5 starts the update service with no dialog. Other types do nothing, and so do errors
            // and the up-to-date case.
            if (info.updateType == 3) {
                showUpdateDialog(info.description, false);
            } else if (info.updateType == 4) {
                showUpdateDialog(info.description, true);
            } else if (info.updateType == 5) {
				VersionUpdateActivity.startUpdateService(MainActivity.this);
            }
        }

        @Override
        public void onError(String reason) {
        }

        @Override
        public void onUpToDate() {
        }

    };

    /**
     * In the non-cancellable form, confirming opens the update screen with version extras and
     * finishes this activity, and any dismissal also finishes it. The cancellable form adds a
     * cancel button and closes on an outside touch.
     */
    public final void showUpdateDialog(String message, final boolean cancelable) {
        if (updateDialogShown)
            return;
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.update_dialog_title);
        dialog.setMessage(message);
        dialog.setConfirmButton(R.string.system_ok,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this,
                                VersionUpdateActivity.class);
                        UpdateManager.getInstance(MainActivity.this)
                                .putVersionExtras(intent);
                        openActivity(intent);
                        if (!cancelable) {
                            finish();
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(cancelable);
        if (cancelable) {
            dialog.setCancelButtonRes(R.string.system_cancel, null);
        } else {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        dialog.show();
        updateDialogShown = true;
    }

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            tabIndicator.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            tabIndicator.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            tabIndicator.onPageSelected(position);
        }
    };

    /**
     * Sizes the status placeholder to the top inset and returns true, marking the insets as
     * handled.
     */
    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (statusView != null) {
            android.view.ViewGroup.LayoutParams lp = statusView.getLayoutParams();
            if (lp != null) {
                lp.height = insets.top;
                statusView.setLayoutParams(lp);
            }
        }
        return true;
    }

}
