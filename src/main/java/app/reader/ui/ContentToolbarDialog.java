/*
 * Runs the reading screen's control overlay as a full-screen, transparent, undimmed dialog on top
 * of ContentActivity. It has a top bar with the title, a reading-mode switch and a menu, and a
 * bottom bar with chapter navigation and a chapter seek bar. Panels for brightness and font
 * settings, for download choices and for download progress take the bottom bar's place. The
 * buttons of the bottom bar and panels forward their clicks and their seek or radio changes to the
 * activity, while the nested ActionBarHolder handles the top bar and reads and writes the shared
 * reader state in DeviceInfo.userInfo and ReadSetting. onCreate must run first, because it builds
 * the views, the animations and the holder that show(), hide() and the panel methods use. A tap
 * outside the bars calls hide(), which fades the panels out and slides the top bar up, and the end
 * of that slide calls the delayed dismiss().
 */
package app.reader.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.activity.BookIntroPage;
import com.zalratec.activity.ContentActivity;
import com.zalratec.activity.DiscoverWebViewActivity;
import com.zalratec.modal.Book;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.setting.ReadSetting;
import com.zalratec.view.IRadioGroup;
import com.zalratec.widget.FitSystemWindowsLayout;
import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.common2.AppUtil;
import app.download.BookCacheManager;
import app.photo.MessageDialog;
import app.readview.PluginDownloadController;
import app.readview.ReadViewButtonBinder;
import app.readview.RotationToggleBinder;
import app.util.ScreenUtils;
import app.util.StatusBarUtil;
import app.util.StringUtils;

public class ContentToolbarDialog extends Dialog implements FitSystemWindowsLayout.OnFitSystemWindowsListener {
    /**
     * Found in initBottomBar; show() makes it visible with the slide-in animation after its 150 ms
     * delay, and hide() or hideAllViews() set it to GONE.
     */
    public View bottomActionBar;

    /**
     * 整个窗口的主 Layout，使用 FitSystemWindowsLayout 实现 fitSystemWindow。
     */
    public View mainLayout;

    /**
     * 顶部视图，用于占位状态栏区域。
     */
    public View statusBarView;
    /**
     * Its range runs from 0 to the chapter count minus one and is reset by updateChapterProgress
     * on every show; user drags go to the activity's seek bar listener.
     */
    public SeekBar chapterSeekBar;
    /**
     * Made visible or gone by updateState, based on the pointIndicatorShown flag at that moment.
     */
    public View pointIndicator;
    public ContentActivity activity;

    /**
     * Created in initBottomBar during onCreate; show() uses it without a null check, so it depends
     * on onCreate having already run.
     */
    public ActionBarHolder actionBarHolder;

    /**
     * Stays null until the first showDownloadingView inflates its stub; updateDownloadProgress
     * does nothing while it is null.
     */
    public View downloadingView = null;

    /**
     * All four are built in initAnimations and are shared by several views; the end listener of
     * slideUpAnimation dismisses the dialog.
     */
    public Animation slideDownAnimation;
    public Animation slideUpAnimation;
    public Animation slideInAnimation;
    public Animation fadeOutAnimation;

    public View contentToolbar;

    /**
     * Created lazily by scheduleDimRestore.
     */
    public FlagResetHandler flagResetHandler = null;

    /**
     * Read only by updateState, so a change shows up on the next show().
     */
    public boolean pointIndicatorShown = false;

    /**
     * The ActionBarHolder constructor assigns this field and the two helper fields below, so all
     * three stay null until that holder exists.
     */
    public ReadViewButtonBinder autoRefreshHelper;

    public RotationToggleBinder rotationHelper;

    public PluginDownloadController autoSpeakHelper;

    /**
     * 下载所有章节/下载当前章节之后章节的视图。
     */
    public View prepareDownloadingView = null;

    /**
     * 系统亮度按钮。
     */
    public TextView systemBrightnessButton = null;

    /**
     * Only stores the activity; every view field stays null until onCreate runs.
     */
    public ContentToolbarDialog(ContentActivity activity) {
        super(activity, R.style.CustomDialog);
        this.activity = activity;
    }

    @Override
    public void dismiss() {
        // Closing is postponed by 100 ms through a Handler bound to the calling thread's looper;
        // each call posts its own runnable.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissNow();
            }
        }, 100);
    }

    /**
     * Closes at once, skipping the 100 ms delay of dismiss().
     */
    public final void dismissNow() {
        super.dismiss();
    }

    @Override
    public void hide() {
        // Each view is hidden and faded only if it is not already GONE, so a second hide() starts
        // no extra fade.
        if (bottomActionBar != null && bottomActionBar.getVisibility() != View.GONE) {
            bottomActionBar.setVisibility(View.GONE);
            bottomActionBar.startAnimation(fadeOutAnimation);
        }

        if (contentToolbar != null && contentToolbar.getVisibility() != View.GONE) {
            contentToolbar.setVisibility(View.GONE);
            contentToolbar.startAnimation(fadeOutAnimation);
        }

        if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
            downloadingView.setVisibility(View.GONE);
            downloadingView.startAnimation(fadeOutAnimation);
        }

        if (prepareDownloadingView != null && prepareDownloadingView.getVisibility() != View.GONE) {
            prepareDownloadingView.setVisibility(View.GONE);
            prepareDownloadingView.startAnimation(fadeOutAnimation);
        }

        // The top bar goes through the holder, whose slide-up animation calls dismiss() when it
        // ends.
        if (actionBarHolder != null) {
            actionBarHolder.hideBottomBar();
        }
    }

    /**
     * 显示正在下载标签的视图。
     */
    public void showDownloadingView() {
        // Does nothing while the dialog is not showing, so panels are only revealed inside a
        // visible overlay.
        if (!isShowing()) {
            return;
        }

        hideAllViews();

        // A ViewStub can be inflated only once, so the inflated view is kept in the field and is
        // only made visible again on later calls.
        if (downloadingView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.stub_downloading);
            downloadingView = viewStub.inflate();
        } else if (downloadingView.getVisibility() == View.GONE) {
            downloadingView.setVisibility(View.VISIBLE);
        }

        downloadingView.setAnimation(slideInAnimation);
    }

    public void showToolbarContent() {
        if (!isShowing()) {
            return;
        }

        hideAllViews();

        // contentToolbar is set by initBrightnessPanel during onCreate.
        contentToolbar.setVisibility(View.VISIBLE);
        contentToolbar.startAnimation(slideInAnimation);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because the window feature cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        StatusBarUtil.applyDialogStatusBarBackground(this, R.color.transparent, true);
        StatusBarUtil.applyNotchModeToWindow(getWindow());
        setContentView(R.layout.dialog_content_bar);

        statusBarView = findViewById(R.id.view_status);
        mainLayout = findViewById(R.id.main_layout);

        ((FitSystemWindowsLayout) mainLayout).setFitsListener(this);

        initAnimations();
        // initBottomBar needs mainLayout assigned above, because it attaches the outside-tap
        // listener to it.
        initBottomBar();

        Window window = getWindow();

        // A full-size window with a dim amount of 0 covers the screen without darkening the page
        // behind it; onWindowAttributesChanged applies the changed attributes.
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.dimAmount = 0.f;
        onWindowAttributesChanged(attrs);

        window.setBackgroundDrawableResource(R.color.transparent);
        /**
         * 将 dialog 的全屏幕 padding 置为零
         */
        View root = getWindow().getDecorView();
        if (root != null) {
            root.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Keys other than back, or any key when no activity is attached, get the default dialog
        // handling.
        if (activity == null || keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        // Back closes the overlay at once through super.dismiss(), without the 100 ms delay. The
        // key then goes on to the activity, so one press both closes the overlay and runs the
        // activity's own back handling, whose return value is used.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            super.dismiss();
        }

        return activity.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        // super.show() comes first, because on the first show Dialog runs onCreate, which creates
        // the actionBarHolder used on the next line.
        super.show();
        // The top bar and all panels are hidden right away, so nothing stays visible during the
        // 150 ms before the runnable reveals the bars.
        actionBarHolder.root.setVisibility(View.GONE);

        hideAllViews();

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // updateState ends by making the top bar visible with the slide-down animation.
                actionBarHolder.updateState();
                bottomActionBar.setVisibility(View.VISIBLE);
                bottomActionBar.startAnimation(slideInAnimation);

                // The title is only replaced when the book meta is valid; otherwise the text from
                // the last show stays.
                if (DeviceInfo.userInfo.isBookMetaValid()) {
                    ActionBarHolder holder = actionBarHolder;
                    if (holder != null) {
                        holder.setTitle(DeviceInfo.userInfo.getBookMeta().getName());
                    }
                }

                updateChapterProgress();
            }
        }, 150);
    }

    public final void initAnimations() {
        // Moves from 110% of its own height above its place down to its place, so the top bar
        // enters from a little beyond its own height.
        slideDownAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.1f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideDownAnimation.setDuration(150);

        // Moves from its place up by its full height; when the animation ends, the listener calls
        // dismiss(), which closes the dialog 100 ms later.
        slideUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        slideUpAnimation.setDuration(150);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Moves from one full height below its place up into it; used for the bottom bar and the
        // panels.
        slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideInAnimation.setDuration(150);

        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
    }

    public final void initBrightnessPanel() {
        contentToolbar = findViewById(R.id.toolbar_content);
        // Consuming every touch keeps taps on the panel from reaching mainLayout, whose click
        // would hide the overlay.
        contentToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.button_inc_font).setOnClickListener(activity);
        findViewById(R.id.button_dec_font).setOnClickListener(activity);
        findViewById(R.id.button_inc_spacing_multi).setOnClickListener(activity);
        findViewById(R.id.button_dec_spacing_multi).setOnClickListener(activity);
        findViewById(R.id.button_font_setting).setOnClickListener(activity);

        findViewById(R.id.button_read_setting).setOnClickListener(activity);

        rotationHelper = new RotationToggleBinder();
        rotationHelper.bind(findViewById(R.id.button_rotaion), activity);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar_brightness);
        seekBar.setOnSeekBarChangeListener(activity);
        // The range is 0 to 242. The stored brightness is only applied when it is 0 or more; a
        // negative value leaves the thumb where it was.
        seekBar.setMax(255 - 13);

        int brightness = ReadSetting.getInstance().getBrightness();

        if (brightness >= 0) {
            seekBar.setProgress(brightness);
        }

        systemBrightnessButton = (TextView) findViewById(R.id.button_system_brightness);
        systemBrightnessButton.setOnClickListener(activity);
        // Starts from the stored setting; setSystemBrightnessSelected keeps the button and the
        // setting in step afterwards.
        systemBrightnessButton.setSelected(ReadSetting.getInstance().isSystemBrightness());

        IRadioGroup radioGroup = (IRadioGroup) findViewById(R.id.read_mode_radio_group);
        // The check happens before the listener is attached, so this first selection is not
        // reported to the activity.
        radioGroup.check(ReadSetting.getInstance().getColorMode().id);
        radioGroup.setOnCheckedChangeListener(activity);
        radioGroup.setSameCheckedEnable(true);
    }

    public final void initBottomBar() {
        bottomActionBar = findViewById(R.id.layout_bottom_actionbar);

        bottomActionBar.findViewById(R.id.button_pre_chapter).setOnClickListener(activity);
        bottomActionBar.findViewById(R.id.button_next_chapter).setOnClickListener(activity);
        bottomActionBar.findViewById(R.id.button_chapter_list).setOnClickListener(activity);
        bottomActionBar.findViewById(R.id.button_change_source).setOnClickListener(activity);
        bottomActionBar.findViewById(R.id.button_setting).setOnClickListener(activity);
        bottomActionBar.findViewById(R.id.btn_download).setOnClickListener(activity);

        // Its range and position are set later by updateChapterProgress.
        chapterSeekBar = (SeekBar) bottomActionBar.findViewById(R.id.button_chapter_seekbar);
        chapterSeekBar.setOnSeekBarChangeListener(activity);

        pointIndicator = bottomActionBar.findViewById(R.id.point_indicator);

        TextView modeButton = (TextView) bottomActionBar.findViewById(R.id.button_mode);
        modeButton.setOnClickListener(activity);
        // 夜间模式下显示切换到日间的图标，反之亦然
        Drawable icon = ContextCompat.getDrawable(getContext(), ReadSetting.getInstance().isNightTheme() ?
                R.drawable.content_mode_icon_day : R.drawable.content_mode_icon_night);
        modeButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        modeButton.setText(ReadSetting.getInstance().isNightTheme() ? R.string.tab_btn_day_mode : R.string.tab_btn_night_mode);

        // Consumes touches for the same reason as the brightness panel: taps on the bar must not
        // reach mainLayout.
        bottomActionBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        View barLayout = findViewById(R.id.layout_top_actionbar);
        // Building the holder also creates autoRefreshHelper and autoSpeakHelper.
        actionBarHolder = new ActionBarHolder(barLayout);

        barLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Taps that no bar or panel consumes land here and close the overlay, but only while it is
        // showing.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing())
                    hide();
            }
        });

        initBrightnessPanel();
    }

    public void updateChapterProgress() {
        // Does nothing before onCreate has found the seek bar.
        if (chapterSeekBar == null) return;

        Book.ChapterList list = DeviceInfo.userInfo.getChapterList();

        // With no chapter list the range is 0 to 0. Otherwise, for example, 20 chapters give a
        // range of 0 to 19, and the thumb moves to the current chapter index reported by the
        // activity's manager.
        if (list == null) {
            chapterSeekBar.setMax(0);
            chapterSeekBar.setProgress(0);
        } else {
            chapterSeekBar.setMax(list.size() - 1);
            chapterSeekBar.setProgress(activity.getManager().getChapterIndex());
        }
    }

    public void scheduleDimRestore() {
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Dimming is switched off at once; FlagResetHandler turns it back on after 800 ms.
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        onWindowAttributesChanged(attrs);

        if (flagResetHandler == null) {
            flagResetHandler = new FlagResetHandler();
        }
        // Removing pending messages first restarts the countdown: calls at 0 ms and 500 ms bring
        // dimming back at 1300 ms, not 800 ms.
        flagResetHandler.removeMessages(50);
        flagResetHandler.sendEmptyMessageDelayed(50, 800);
    }

    public final void hideAllViews() {
        // Hides with no animation, and checks each view for null because the stub views may not be
        // inflated yet and onCreate may not have run.
        if (prepareDownloadingView != null) {
            prepareDownloadingView.setVisibility(View.GONE);
        }
        if (downloadingView != null) {
            downloadingView.setVisibility(View.GONE);
        }

        if (bottomActionBar != null) {
            bottomActionBar.setVisibility(View.GONE);
        }

        if (contentToolbar != null) {
            contentToolbar.setVisibility(View.GONE);
        }
    }

    public void dismissAndRelease() {
        // Closes at once and releases the helpers; both helpers are checked for null because they
        // only exist once the top-bar holder has been built.
        super.dismiss();

        if (autoRefreshHelper != null) {
            autoRefreshHelper.unbind();
        }

        if (autoSpeakHelper != null) {
            autoSpeakHelper.dismissDialog();
        }
    }

    /**
     * 正在下载视图显示时隐藏整个工具栏。
     */
    public void hideIfDownloadingShown() {
        // The whole overlay is hidden only while the download progress view is on screen.
        if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
            hide();
        }
    }

    public void setPointIndicatorShown(boolean shown) {
        // Only stores the flag; updateState applies it on the next show().
        pointIndicatorShown = shown;
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        /**
         * 顶部状态栏 view 根据状态栏的厚度来设置自身厚度。
         */
        if (statusBarView != null) {
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            if (params != null) {
                params.height = insets.top;
                statusBarView.setLayoutParams(params);
            }
        }

        /**
         * 主 view 对 dialog 整体进行 fitWindows，即留出底部和右侧系统布局的空边。
         */
        if (mainLayout != null) {
            mainLayout.setPadding(0, 0, insets.right, insets.bottom);
        }
        return true;
    }


    public void updateDownloadProgress(int downloadProgress, CacheJob.Status downloadStatus) {
        // Does nothing until showDownloadingView has inflated the view.
        if (downloadingView == null) return;

        ProgressBar progressView = (ProgressBar) downloadingView.findViewById(R.id.progress_bar_book_downloading);
        progressView.setProgress(downloadProgress);

        TextView textView = (TextView) downloadingView.findViewById(R.id.text_view_downloading_percent);
        textView.setText(downloadProgress + "%");

        // For example, progress 40 with status PAUSE gives a bar at 40, the text "40%" and the
        // paused label; any status other than PAUSE or WAITING keeps the downloading label.
        String status = getContext().getString(R.string.book_downloading);

        switch (downloadStatus) {
            case PAUSE:
                status = getContext().getString(R.string.book_paused);
                break;
            case WAITING:
                status = getContext().getString(R.string.book_waiting);
                break;
            default:
                break;
        }

        textView = (TextView) downloadingView.findViewById(R.id.text_view_book_downloading);
        textView.setText(status);
    }

    public void setSystemBrightnessSelected(boolean selected) {
        // Acts only once the brightness panel exists and only when the state really changes, and
        // then also saves the new choice in ReadSetting.
        if (systemBrightnessButton != null && selected != systemBrightnessButton.isSelected()) {
            systemBrightnessButton.setSelected(selected);
            ReadSetting.getInstance().setSystemBrightness(selected);
        }
    }

    /**
     * 显示下载所有章节/后面章节的视图
     */
    public void showPrepareDownloading(String tips) {
        // Does nothing while the dialog is not showing, like showDownloadingView.
        if (!isShowing()) {
            return;
        }
        hideAllViews();

        if (prepareDownloadingView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.stub_prepare_downloading);
            prepareDownloadingView = viewStub.inflate();
        } else if (prepareDownloadingView.getVisibility() == View.GONE) {
            prepareDownloadingView.setVisibility(View.VISIBLE);
        }

        prepareDownloadingView.startAnimation(slideInAnimation);

        // Labels and listeners are set again on every call; each setOnClickListener replaces the
        // previous listener.
        final TextView button = (TextView) prepareDownloadingView.findViewById(R.id.button_download_all);
        button.setOnClickListener(activity);
        button.setText(activity.getString(R.string.download_all_book));

        final TextView button2 = (TextView) prepareDownloadingView.findViewById(R.id.button_download_after);
        button2.setText(activity.getString(R.string.download_book_from_this_chapter));
        button2.setOnClickListener(activity);

        final TextView textView = prepareDownloadingView.findViewById(R.id.text_view_tip);

        // A null tip hides the tip line; any other text is shown.
        if (tips != null) {
            textView.setText(tips);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * An inner, non-static class, so it can reach the dialog's window. Message 50 turns
     * FLAG_DIM_BEHIND back on; other message codes are ignored.
     */
    public class FlagResetHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 50) {
                WindowManager.LayoutParams windowParams = getWindow().getAttributes();
                windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                onWindowAttributesChanged(windowParams);
            }
        }
    }

    /**
     * Controls the top bar. It switches between local and update reading modes, opens the overflow
     * menu, clears and reloads the book cache, and shows the current chapter's source URL when the
     * book has no cached meta. It reads and changes the shared read record in DeviceInfo.userInfo.
     */
    public class ActionBarHolder implements View.OnClickListener,
            IRadioGroup.OnRadioCheckedListener {
        /**
         * Positions 0, 1 and 2 match the menu ids handled in showMenu; entry 0 is replaced by the
         * delete label while a bookmark exists.
         */
        public int[] actionTitles = new int[]{R.string.message_bookmark_add, R.string.intro_page_name, R.string.source};
        public View root;
        public TextView titleView;
        public IRadioGroup modeRadioGroup;

        public View sourceUrlWrapper;
        public TextView sourceUrlText;

        /**
         * Built on the first showMenu and reused after that.
         */
        public ContentMenuDialog menuDialog;

        public ActionBarHolder(View root) {
            this.root = root;
            titleView = (TextView) root.findViewById(R.id.text_title_on_actionbar);
            modeRadioGroup = (IRadioGroup) root.findViewById(R.id.local_mode_radio_group);
            modeRadioGroup.setOnCheckedChangeListener(this);

            sourceUrlWrapper = root.findViewById(R.id.source_url_wrapper);
            sourceUrlWrapper.setOnClickListener(this);

            sourceUrlText = root.findViewById(R.id.source_url);

            root.findViewById(R.id.btn_back_actionbar).setOnClickListener(this);
            root.findViewById(R.id.btn_menu_actionbar).setOnClickListener(this);
            root.findViewById(R.id.btn_clean_cached_data).setOnClickListener(this);
            root.findViewById(R.id.btn_recache_book).setOnClickListener(this);

            // These assign the outer dialog's fields, which dismissAndRelease later releases.
            autoRefreshHelper = new ReadViewButtonBinder();
            autoRefreshHelper.bind(root.findViewById(R.id.btn_auto_refresh), activity);

            autoSpeakHelper = new PluginDownloadController();
            autoSpeakHelper.bind(root.findViewById(R.id.btn_auto_speak), activity);

            menuDialog = null;
        }

        public final void showCacheGuide() {
            // Puts a full-screen guide image over the dialog; a tap removes it from its parent.
            // The setting is cleared afterwards, so updateState does not show the guide again.
            final ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.novel_cache_guide);
            imageView.setBackgroundResource(R.color.translucent);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                }
            });
            // -1 for both sizes means MATCH_PARENT.
            addContentView(imageView, new WindowManager.LayoutParams(-1, -1));

            ReadSetting.getInstance().setShowCacheGuide(false);
        }

        public final void recacheBook() {
            // Both callback paths hide the loading indicator again.
            activity.showLoading();

            BookCacheManager.LoadCallback callback = new BookCacheManager.LoadCallback<Book.BookInfo>() {
                @Override
                public void onSuccess(Book.BookInfo bookInfo, boolean loadFromCache, int totalChapter) {
                    activity.hideLoading();

                    // A null result or an empty chapter list is reported with the same
                    // network-failure message as onFailure.
                    if (bookInfo == null || bookInfo.isChapterListEmpty()) {
                        activity.showMessage(activity.getString(R.string.recached_failed_as_network));
                        hide();
                    } else {
                        DeviceInfo.userInfo.updateBookInfo(bookInfo);

                        // The record leaves local mode before the update button is checked. If
                        // that check reaches onCreateChanged2's update-mode branch, isLocalMode()
                        // is already false, so no second reload happens.
                        DeviceInfo.userInfo.getReadRecord().updateLocalMode(false);
                        setLocalModeChecked(false);

                        // Called with a null hint.
                        activity.showCacheHint((String) null);
                    }
                }

                @Override
                public void onFailure(int error) {
                    activity.hideLoading();
                    activity.showMessage(activity.getString(R.string.recached_failed_as_network));
                    hide();
                }
            };

            // Loads asynchronously, using the current source, read record and book info.
            BookCacheManager.getInstance().loadRecordBookInfoAsync(DeviceInfo.userInfo.mCurSrcInfo,
                    DeviceInfo.userInfo.getReadRecord(), DeviceInfo.userInfo.getBookInfo(), callback);
        }

        public void updateState() {
            // The record can be null, and then the radio buttons are left as they are.
            DBReadRecord record = DeviceInfo.userInfo.getReadRecord();

            if (record != null) {
                boolean localMode = record.isLocalMode();
                // onCheckedChanged2 only acts when the checked mode differs from the record, so
                // matching the buttons to the record starts no mode switch.
                setLocalModeChecked(localMode);
            }

            root.startAnimation(slideDownAnimation);

            // Without a record or cached book meta, the title is plain and cannot be clicked, and
            // the source URL row shows instead of the mode switch.
            if (record == null || !BookCacheManager.getInstance().hasBookMeta(DeviceInfo.userInfo.mCurBookId)) {
                titleView.setCompoundDrawables(null, null, null, null);
                titleView.setOnClickListener(null);

                Book.ChapterMeta meta = activity.getManager().getCurrentChapter();

                // When there is no current chapter, the URL row keeps its earlier text and
                // visibility.
                if (meta != null) {
                    sourceUrlText.setText(meta.url);
                    sourceUrlWrapper.setVisibility(View.VISIBLE);
                }
            } else {
                Drawable leftIcon = ContextCompat.getDrawable(activity, R.drawable.actionbar_down);
                // A down arrow on the end side marks the title as a toggle for the mode group; the
                // click is handled in onClick.
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, leftIcon, null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5));
                titleView.setOnClickListener(this);

                // 竖屏且设置允许时显示缓存使用指南
                Configuration config = getContext().getResources().getConfiguration();
                if (ReadSetting.getInstance().isShowCacheGuide() && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    showCacheGuide();
                }

                sourceUrlWrapper.setVisibility(View.GONE);
            }

            if (pointIndicatorShown) {
                pointIndicator.setVisibility(View.VISIBLE);
            } else {
                pointIndicator.setVisibility(View.GONE);
            }

            // The bar becomes visible only after its content is set up.
            root.setVisibility(View.VISIBLE);
        }

        public final void toggleModeGroup() {
            // A GONE group is opened and gets the up arrow; an open group is closed and gets the
            // down arrow.
            if (modeRadioGroup.getVisibility() == View.GONE) {
                Drawable leftIcon = ContextCompat.getDrawable(activity, R.drawable.actionbar_up);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, leftIcon, null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5));
                modeRadioGroup.setVisibility(View.VISIBLE);
            } else {
                Drawable leftIcon = ContextCompat.getDrawable(activity, R.drawable.actionbar_down);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, leftIcon, null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5));
                modeRadioGroup.setVisibility(View.GONE);
            }
        }

        public final void showMenu() {
            // Built once: the menu is pinned to the top end corner, 2 dp above the bottom of the
            // action bar's height, with no dimming behind it.
            if (menuDialog == null) {
                menuDialog = new ContentMenuDialog(activity, actionTitles, R.layout.dialog_select_content_2);
                WindowManager.LayoutParams attrs = menuDialog.getWindow().getAttributes();
                attrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
                attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
                attrs.gravity = Gravity.END | Gravity.TOP;
                attrs.x = AppUtil.dpToPx(0);
                attrs.y = activity.getResources().getDimensionPixelSize(R.dimen.actionbar_height) - AppUtil.dpToPx(2);
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                menuDialog.setItemClickListener(new ContentMenuDialog.MenuItemListener() {
                    @Override
                    public void onMenuItemClick(int menuId) {
                        // The overlay is hidden before the chosen action runs.
                        hide();
                        switch (menuId) {
                            case 0: {
                                activity.addOrRemoveBookmark();
                                break;
                            }
                            case 1: {
                                BookIntroPage.launch(activity, DeviceInfo.userInfo.mCurBookId, DeviceInfo.userInfo.mCurSrcInfo);
                                break;
                            }
                            case 2: {
                                Book.ChapterMeta meta = activity.getManager().getCurrentChapter();
                                if (meta != null) {
                                    DiscoverWebViewActivity.openUrlDefault(activity, meta.url);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
            }

            // Refreshed on every show, so item 0 reads delete while a bookmark exists for the
            // current position and add otherwise.
            menuDialog.setItemText(0, activity.findCurrentBookmark() == null ? actionTitles[0] : R.string.message_bookmark_delete);

            menuDialog.show();
        }

        @Override
        public void onClick(View v) {
            if (v == root) {
                toggleModeGroup();
            } else {
                switch (v.getId()) {
                    case R.id.btn_back_actionbar: {
                        activity.exitActivity();
                        break;
                    }
                    case R.id.btn_clean_cached_data: {
                        showCleanCacheDialog();
                        break;
                    }
                    case R.id.btn_menu_actionbar: {
                        showMenu();
                        break;
                    }
                    case R.id.btn_recache_book: {
                        recacheBook();
                        break;
                    }
                    case R.id.text_title_on_actionbar: {
                        toggleModeGroup();
                        break;
                    }
                    case R.id.source_url_wrapper: {
                        // The URL text is the one updateState filled in from the current chapter;
                        // an empty string opens nothing.
                        String url = sourceUrlText.getText().toString();
                        if (!StringUtils.isEmpty(url)) {
                            DiscoverWebViewActivity.openUrlDefault(activity, url);
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        public final void showCleanCacheDialog() {
            final MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(activity.getString(R.string.alert_title));
            dialog.setMessage(activity.getString(R.string.clean_cache_check_message));
            dialog.setConfirmButtonText(activity.getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming closes the mode group first.
                    toggleModeGroup();

                    // Only when cached meta exists is the local record reset and the update-mode
                    // button checked; the cleaned message and hide() follow in either case.
                    if (BookCacheManager.getInstance().hasBookMeta(DeviceInfo.userInfo.mCurBookId)) {
                        BookCacheManager.getInstance().resetLocalRecord(DeviceInfo.userInfo.mCurBookId, DeviceInfo.userInfo.mCurSrcInfo);
                        setLocalModeChecked(false);
                    }

                    activity.showMessage(activity.getString(R.string.cache_has_cleaned));
                    hide();
                }
            });
            // A null listener for cancel.
            dialog.setCancelButtonText(activity.getString(R.string.cancel), null);
            dialog.show();
        }

        public void hideBottomBar() {
            // The top bar is hidden with the slide-up animation, whose end listener dismisses the
            // dialog.
            root.setVisibility(View.GONE);
            root.startAnimation(slideUpAnimation);

            // An open mode group is closed so the next show() starts with it collapsed.
            if (modeRadioGroup.getVisibility() == View.VISIBLE) {
                toggleModeGroup();
            }
        }

        @Override
        public void onCheckedChanged2(IRadioGroup group, int checkedId) {
            switch (checkedId) {
                // Switching to local mode only acts when the record is not local yet. Without
                // cached book meta the overlay hides and shows a hint, and the record stays in
                // update mode.
                case R.id.rb_local_mode: {
                    if (!DeviceInfo.userInfo.getReadRecord().isLocalMode()) {
                        if (!BookCacheManager.getInstance().hasBookMeta(DeviceInfo.userInfo.mCurBookId)) {
                            hide();
                            activity.showCacheHint(activity.getString(R.string.download_before_go_to_local_mode));
                        } else {
                            DeviceInfo.userInfo.getReadRecord().updateLocalMode(true);
                            activity.showMessage(activity.getString(R.string.in_local_mode));
                            activity.reloadBook();
                            hide();
                        }
                    }

                    break;
                }
                case R.id.rb_update_mode: {
                    // Switching to update mode only acts when the record is currently local; it
                    // then saves the change, reloads the book and hides the overlay.
                    if (DeviceInfo.userInfo.getReadRecord().isLocalMode()) {
                        DeviceInfo.userInfo.getReadRecord().updateLocalMode(false);
                        activity.showMessage(activity.getString(R.string.in_update_mode));
                        activity.reloadBook();
                        hide();
                    }

                    break;
                }

                default: {
                    break;
                }
            }
        }

        public void setLocalModeChecked(boolean isLocalMode) {
            // For example, true checks the local-mode button and false checks the update-mode
            // button.
            int radioButtonId = isLocalMode ? R.id.rb_local_mode : R.id.rb_update_mode;
            RadioButton radioButton = (RadioButton) modeRadioGroup.findViewById(radioButtonId);
            radioButton.setChecked(true);
        }

        public void setTitle(CharSequence title) {
            titleView.setText(title);
        }
    }
}
