/*
 * Shows the reader's overlay toolbar as a dialog over LocalBookReaderActivity. A top bar holds the
 * back, title and bookmark buttons, a bottom bar holds chapter navigation, a chapter seek bar and
 * a mode button, and a settings panel covers font, spacing, brightness, rotation and color mode.
 * Most controls send their clicks, seek bar changes and radio changes to the activity, which acts
 * on them. show hides the panels, then after 200 ms slides the bars in and refreshes the bookmark
 * icon and seek bar. hide fades the bottom panels and slides the top bar out, and the end of that
 * slide triggers dismiss, which closes the dialog 100 ms later.
 */
package app.chapter;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.readview.PluginDownloadController;
import app.readview.ReadViewButtonBinder;
import app.readview.RotationToggleBinder;
import app.util.StatusBarUtil;

import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.localreader.modal.DBLocalBookChapter;
import com.zalratec.setting.ReadSetting;
import com.zalratec.view.IRadioGroup;
import com.zalratec.widget.FitSystemWindowsLayout;
import com.shuqi.contq4.R;

import java.util.List;

public class ReaderToolbarDialog extends Dialog implements FitSystemWindowsLayout.OnFitSystemWindowsListener {

    public LocalBookReaderActivity activity;

    public View bottomBar;

    public View topBar;

    public Animation topInAnimation;

    public Animation topOutAnimation;

    public Animation bottomInAnimation;

    public Animation fadeOutAnimation;

    public View statusView;

    public SeekBar chapterSeekBar;

    public ImageView bookmarkButton;

    public ReadViewButtonBinder autoRefreshBinder;

    public PluginDownloadController autoSpeakController;

    public RotationToggleBinder rotationBinder;

    public TextView systemBrightnessButton = null;

    public View toolbarContent;

    public View mainLayout;

    public ReaderToolbarDialog(LocalBookReaderActivity fBReader) {
        super(fBReader, R.style.CustomDialog);
        this.activity = fBReader;
    }

    /**
     * The top bar enters from -1.1 to 0 on y and leaves from 0 to -1.0, and the bottom panels
     * enter from 1.0 to 0, each over 300 ms. The end of the top-out slide calls dismiss, so hiding
     * the bars is what closes the dialog.
     */
    public final void initAnimations() {
        this.topInAnimation = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, -1.1f, 1, 0.0f);
        this.topInAnimation.setDuration(300L);
        this.topOutAnimation = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, -1.0f);
        this.topOutAnimation.setDuration(300L);
        this.topOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ReaderToolbarDialog.this.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        this.bottomInAnimation = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 1.0f, 1, 0.0f);
        this.bottomInAnimation.setDuration(300L);
        this.fadeOutAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.fade_out);
    }

    /**
     * Uses mainLayout, so onCreate must set it before calling this.
     */
    public final void initActionBars() {
        this.bottomBar = findViewById(R.id.layout_bottom_actionbar);
        this.bottomBar.findViewById(R.id.button_pre_chapter).setOnClickListener(this.activity);
        this.bottomBar.findViewById(R.id.button_next_chapter).setOnClickListener(this.activity);
        this.bottomBar.findViewById(R.id.button_chapter_list).setOnClickListener(this.activity);
        this.bottomBar.findViewById(R.id.button_setting).setOnClickListener(this.activity);
        this.chapterSeekBar = (SeekBar) this.bottomBar.findViewById(R.id.button_chapter_seekbar);
        this.chapterSeekBar.setOnSeekBarChangeListener(this.activity);
        TextView textView = (TextView) this.bottomBar.findViewById(R.id.button_mode);
        textView.setOnClickListener(this.activity);
        // The mode button shows the theme one would switch to: in night theme it shows the day
        // icon and day-mode text, otherwise the night ones.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), ReadSetting.getInstance().isNightTheme() ? R.drawable.content_mode_icon_day : R.drawable.content_mode_icon_night), null, null);
        textView.setText(ReadSetting.getInstance().isNightTheme() ? R.string.tab_btn_day_mode : R.string.tab_btn_night_mode);
        // Consuming every touch on the bar keeps taps on it from reaching mainLayout, whose click
        // hides the toolbar.
        this.bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        this.bookmarkButton = (ImageView) findViewById(R.id.btn_bookmark);
        this.bookmarkButton.setOnClickListener(this.activity);
        this.topBar = findViewById(R.id.layout_top_actionbar);
        this.topBar.findViewById(R.id.btn_back_actionbar).setOnClickListener(this.activity);
        ((TextView) this.topBar.findViewById(R.id.text_title_on_actionbar)).setText(this.activity.getBookName());
        this.topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        //初始化自动翻页按钮
        this.autoRefreshBinder = new ReadViewButtonBinder();
        this.autoRefreshBinder.bind(findViewById(R.id.btn_auto_refresh), this.activity);
        //初始化自动听书
        this.autoSpeakController = new PluginDownloadController();
        this.autoSpeakController.bind(findViewById(R.id.btn_auto_speak), this.activity);
        // A tap on the layout outside the touch-consuming bars and panel hides the toolbar.
        this.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ReaderToolbarDialog.this.isShowing()) {
                    ReaderToolbarDialog.this.hide();
                }
            }
        });
        initSettingPanel();
    }

    /**
     * Shows the bookmarked icon when the activity finds a bookmark for the current position.
     */
    public void refreshBookmarkIcon() {
        this.bookmarkButton.setImageResource(this.activity.findCurrentBookmark() != null ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
    }

    public final void initSettingPanel() {
        this.toolbarContent = findViewById(R.id.toolbar_content);
        this.toolbarContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        findViewById(R.id.button_inc_font).setOnClickListener(this.activity);
        findViewById(R.id.button_dec_font).setOnClickListener(this.activity);
        findViewById(R.id.button_inc_spacing_multi).setOnClickListener(this.activity);
        findViewById(R.id.button_dec_spacing_multi).setOnClickListener(this.activity);
        findViewById(R.id.button_font_setting).setOnClickListener(this.activity);
        findViewById(R.id.button_read_setting).setOnClickListener(this.activity);
        //初始化屏幕方向
        this.rotationBinder = new RotationToggleBinder();
        this.rotationBinder.bind(findViewById(R.id.button_rotaion), this.activity);
        //亮度
        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar_brightness);
        seekBar.setOnSeekBarChangeListener(this.activity);
        // Sets the brightness seek bar's range; a stored brightness below zero leaves the bar at
        // its default position.
        seekBar.setMax(242);
        int brightness = ReadSetting.getInstance().getBrightness();
        if (brightness >= 0) {
            seekBar.setProgress(brightness);
        }
        (this.systemBrightnessButton = (TextView) findViewById(R.id.button_system_brightness)).setOnClickListener(this.activity);
        //跟随系统开关
        this.systemBrightnessButton.setSelected(ReadSetting.getInstance().isSystemBrightness());
        IRadioGroup iRadioGroup = (IRadioGroup) findViewById(R.id.read_mode_radio_group);
        iRadioGroup.check(ReadSetting.getInstance().getColorMode().id);
        iRadioGroup.setOnCheckedChangeListener(this.activity);
        iRadioGroup.setSameCheckedEnable(true);
    }

    /**
     * Max is the last chapter index, so seek bar positions map one to one onto chapter indexes:
     * with 12 chapters the range is 0 to 11, and no chapters gives a range of just 0. Returns
     * early if called before initActionBars.
     */
    public void updateChapterSeekBar() {
        if (this.chapterSeekBar == null) {
            return;
        }
        List<DBLocalBookChapter> chapters = this.activity.getBookController().getChapters();
        if (chapters == null || chapters.size() == 0) {
            this.chapterSeekBar.setMax(0);
            this.chapterSeekBar.setProgress(0);
        } else {
            this.chapterSeekBar.setMax(chapters.size() - 1);
            this.chapterSeekBar.setProgress(this.activity.getBookController().getChapterIndex());
        }
    }

    /**
     * Does nothing unless the dialog is showing; otherwise it replaces the bottom bar with the
     * settings panel and slides the panel up.
     */
    public void showContentBar() {
        if (!isShowing()) {
            return;
        }
        hideBottomPanels();
        this.toolbarContent.setVisibility(View.VISIBLE);
        this.toolbarContent.startAnimation(this.bottomInAnimation);
    }

    /**
     * Each view is animated only if it is not already gone, so repeated calls do not restart
     * animations. The dialog closes only through the top bar's out-animation, so if the top bar is
     * already gone this does not close it.
     */
    @Override
    public void hide() {
        if (this.bottomBar != null && this.bottomBar.getVisibility() != View.GONE) {
            this.bottomBar.setVisibility(View.GONE);
            this.bottomBar.startAnimation(this.fadeOutAnimation);
        }
        if (this.toolbarContent != null && this.toolbarContent.getVisibility() != View.GONE) {
            this.toolbarContent.setVisibility(View.GONE);
            this.toolbarContent.startAnimation(this.fadeOutAnimation);
        }
        if (this.topBar != null && this.topBar.getVisibility() != View.GONE) {
            this.topBar.setVisibility(View.GONE);
            this.topBar.startAnimation(this.topOutAnimation);
        }
    }

    /**
     * Delays the real close by 100 ms through dismissSuper, letting the fade and slide animations
     * run first.
     */
    @Override
    public void dismiss() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReaderToolbarDialog.this.dismissSuper();
            }
        }, 100L);
    }

    /**
     * Lets the delayed runnable reach the Dialog's own dismiss, since the override above only
     * schedules it.
     */
    public final void dismissSuper() {
        super.dismiss();
    }

    /**
     * Order matters here. The layout must be set before statusView and mainLayout are looked up,
     * and mainLayout must be set before initActionBars uses it. Then the window's width and height
     * are set, dimming is zeroed, the background is made transparent and decor padding is removed.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(1);
        StatusBarUtil.applyDialogStatusBarBackground((Dialog) this, R.color.transparent, true);
        StatusBarUtil.applyNotchModeToWindow(getWindow());
        setContentView(R.layout.localbook_dialog_content_bar);
        this.statusView = findViewById(R.id.view_status);
        this.mainLayout = findViewById(R.id.main_layout);
        ((FitSystemWindowsLayout) this.mainLayout).setFitsListener(this);
        initAnimations();
        initActionBars();
        Window window = getWindow();
        //宽、高，属性设置
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = -1;
        attributes.height = -1;
        attributes.dimAmount = 0.0f;
        onWindowAttributesChanged(attributes);
        window.setBackgroundDrawableResource(R.color.transparent);
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            decorView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int i2, @NonNull KeyEvent keyEvent) {
        // For key code 4 the dialog closes at once, skipping the delayed close, and the key event
        // goes on to the activity, whose result is returned.
        if (this.activity != null && i2 == 4) {
            if (i2 == 4 && isShowing()) {
                super.dismiss();
            }
            return this.activity.onKeyDown(i2, keyEvent);
        }
        return super.onKeyDown(i2, keyEvent);
    }

    /**
     * The bars start hidden and appear 200 ms after showing; the settings panel stays hidden until
     * showContentBar.
     */
    @Override
    public void show() {
        super.show();
        this.topBar.setVisibility(View.GONE);
        hideBottomPanels();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ReaderToolbarDialog.this.bookmarkButton.setImageResource(ReaderToolbarDialog.this.activity.findCurrentBookmark() != null ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
                ReaderToolbarDialog.this.topBar.startAnimation(ReaderToolbarDialog.this.topInAnimation);
                ReaderToolbarDialog.this.topBar.setVisibility(View.VISIBLE);
                ReaderToolbarDialog.this.bottomBar.setVisibility(View.VISIBLE);
                ReaderToolbarDialog.this.bottomBar.startAnimation(ReaderToolbarDialog.this.bottomInAnimation);
                ReaderToolbarDialog.this.updateChapterSeekBar();
            }
        }, 200L);
    }

    public final void hideBottomPanels() {
        this.bottomBar.setVisibility(View.GONE);
        this.toolbarContent.setVisibility(View.GONE);
    }

    /**
     * Closes immediately without the delay, then unbinds the auto page-turn binder and dismisses
     * the speech controller's dialog.
     */
    public void dismissAndStopControllers() {
        super.dismiss();
        if (this.autoRefreshBinder != null) {
            this.autoRefreshBinder.unbind();
        }
        if (this.autoSpeakController != null) {
            this.autoSpeakController.dismissDialog();
        }
    }

    /**
     * The status spacer takes the top inset as its height and the main layout takes the right and
     * bottom insets as padding; returning true marks the insets as handled.
     */
    @Override
    public boolean onFitSystemWindows(Rect rect) {
        ViewGroup.LayoutParams layoutParams;
        if (this.statusView != null && (layoutParams = this.statusView.getLayoutParams()) != null) {
            layoutParams.height = rect.top;
            this.statusView.setLayoutParams(layoutParams);
        }
        if (this.mainLayout != null) {
            this.mainLayout.setPadding(0, 0, rect.right, rect.bottom);
        }
        return true;
    }

    /**
     * Sets the icon from the given state instead of asking the activity.
     */
    public void setBookmarked(boolean z) {
        this.bookmarkButton.setImageResource(z ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
    }
}
