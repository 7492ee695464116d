/*
 * Shows a loading dialog only after a delay and, once visible, keeps it up for a minimum time
 * before hiding. show() stamps the request time and posts a delayed show message. hide() and the
 * close button both go through hideAfterMinDelay, which cancels a still-pending show and then
 * either dismisses at once or posts a delayed hide. LoadingHandler runs the Runnable carried by
 * each message, and each Runnable first checks that the owning activity is still alive.
 * showRequested marks a pending or visible show, and dismiss clears it along with every queued
 * message.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.ad.feed.FrameAnimationDrawable;
import app.util.StringUtils;
import app.log.LogHelper;

public class LoadingDialog extends Dialog implements View.OnClickListener {

    public static final String TAG = LoadingDialog.class.getName();

    public FrameAnimationDrawable gifDrawable;
    public TextView infoView;
    public String loadingText;
    public View closeView;
    public boolean closeVisible = true;
    public int showDelay = 500;
    public String messageText;
    public View.OnClickListener closeClickListener;
    /**
     * True from show() until hide, close or dismiss. Because isShowing() stays false during the
     * delay, this flag is what stops a second show() from queueing another message.
     */
    public boolean showRequested = false;
    public long showStartTime = 0;
    private static final int msg_start_show = 100;
    private static final int msg_start_hide = 200;

    /**
     * Created lazily by scheduleStart or scheduleHide, so it binds to the looper of the thread
     * that first schedules; dismiss tolerates it being null.
     */
    public Handler handler;
    public Activity activity;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
        // activity stays null for a non-Activity context, and the lifecycle checks before showing
        // or dismissing are then skipped.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void dismiss() {
        LogHelper.debug(TAG, "dismiss");
        // Clearing the flag and both queued messages means a show still waiting on its delay never
        // appears after dismiss, and a later show() can schedule afresh.
        showRequested = false;
        if (handler != null) {
            if (handler.hasMessages(msg_start_show)) {
                handler.removeMessages(msg_start_show);
            }
            if (handler.hasMessages(msg_start_hide)) {
                handler.removeMessages(msg_start_hide);
            }
            LogHelper.debug(TAG, "clear msg");
        }
        if (getContext() == null) {
            return;
        }
        // Window dismissal is skipped once the activity is finishing or destroyed; isDestroyed
        // needs API 17, hence the level check guarding the call.
        if (activity != null && (activity.isFinishing() || (DeviceInfo.sdkVersion() >= 17 && activity.isDestroyed()))) {
            return;
        }

        super.dismiss();
    }

    @Override
    public void hide() {
        hideAfterMinDelay(false);
    }

    @Override
    public void onClick(View v) {
        // A null view is replaced by a fresh one carrying the close id, so the listener can always
        // recognise the close button by its id.
        if (closeClickListener != null) {
            View view = v;
            if (view == null) {
                view = new View(getContext());
                view.setId(R.id.loading_close);
            }
            closeClickListener.onClick(view);
        }
        // Closing hides immediately, without waiting out the minimum display time.
        hideAfterMinDelay(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // bindViews needs the inflated layout, so it must follow setContentView. loadingText is
        // read before setMessage so that an empty message, or one set before onCreate, falls back
        // to the loading label.
        setContentView(R.layout.dialog_waiting);
        if (gifDrawable == null) {
            gifDrawable = new FrameAnimationDrawable(getContext(), "loading_", 8, 120);
        }

        bindViews();

        loadingText = getContext().getString(R.string.label_loading);

        setMessage(messageText);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // closeView exists only after bindViews, so a setCloseVisible value given earlier takes
        // effect here.
        updateCloseVisibility();

        View view = getWindow().getDecorView();
        if (view != null) {
            view.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void show() {
        LogHelper.debug(TAG, "isShowing():" + isShowing() + ",mIsShow:" + showRequested);
        if (!isShowing() && !showRequested) {
            showRequested = true;
            LogHelper.debug(TAG, "show");
            showStartTime = SystemClock.uptimeMillis();
            scheduleStart();
        }
    }

    // keeps the dialog visible for at least 800 ms after it was requested
    public final void hideAfterMinDelay(boolean immediately) {
        // A show still waiting on its delay is cancelled first, so hiding during the delay means
        // the dialog never appears.
        if (handler != null) {
            if (handler.hasMessages(msg_start_show)) {
                handler.removeMessages(msg_start_show);
                LogHelper.debug(TAG, "clear msg");
            }
        }
        if (showRequested && isShowing()) {
            showRequested = false;
            long now = SystemClock.uptimeMillis();
            // This is the time left to reach 800 ms since the request. Requested at 0 and hidden
            // at 600 gives 200, so the hide is posted 200 ms later. Hidden at 900 gives -100, so
            // the dialog is dismissed at once.
            long count = 800L - (now - showStartTime);
            if (count > 800L)
                count = 800L;
            LogHelper.debug(TAG, String.format("from show cost:%d, steel deplay:%d", now - showStartTime, count));

            if (count > 0 && !immediately) {
                scheduleHide(count);
            } else {
                dismiss();
            }
        } else {
            showRequested = false;
        }
    }

    public final void scheduleStart() {
        if (handler == null) {
            handler = new LoadingHandler();
        }
        Message msg = new Message();
        msg.what = msg_start_show;
        msg.obj = new Runnable() {

            @Override
            @SuppressLint("NewApi")
            public void run() {
                if (getContext() == null) {
                    return;
                }
                if (activity != null
                        && (activity.isFinishing() || (DeviceInfo.sdkVersion() >= 17 && activity.isDestroyed()))) {
                    return;
                }

                // superShow calls Dialog.show directly, because show() would hit the override,
                // which does nothing while showRequested is true. Dialog.show runs onCreate on
                // first display, so gifDrawable exists here.
                superShow();

                if (gifDrawable != null) {
                    LogHelper.debug(TAG, "start gif");
                    gifDrawable.start();
                }
            }
        };
        handler.sendMessageDelayed(msg, showDelay);
    }

    public final void bindViews() {
        if (gifDrawable != null) {
            ImageView view = (ImageView) findViewById(R.id.loading_animation);
            view.setImageDrawable(gifDrawable);
        }
        infoView = (TextView) findViewById(R.id.loading_info);
        closeView = findViewById(R.id.loading_close);
        closeView.setOnClickListener(this);
    }

    public final void scheduleHide(long onceMinShowTime) {
        LogHelper.debug(TAG, "delay hide");
        if (handler == null) {
            handler = new LoadingHandler();
        }
        Message msg = new Message();
        msg.what = msg_start_hide;
        msg.obj = new Runnable() {

            @Override
            @SuppressLint("NewApi")
            public void run() {
                if (getContext() == null) {
                    return;
                }
                if (activity != null
                        && (activity.isFinishing() || (DeviceInfo.sdkVersion() >= 17 && activity.isDestroyed()))) {
                    return;
                }

                if (gifDrawable != null) {
                    gifDrawable.stop();
                    LogHelper.debug(TAG, "stop gif");
                }

                if (isShowing()) {
                    LoadingDialog.this.dismiss();
                }
            }
        };
        handler.sendMessageDelayed(msg, onceMinShowTime);
    }

    public final void superShow() {
        super.show();
    }

    public final void updateCloseVisibility() {
        if (closeVisible) {
            closeView.setVisibility(View.VISIBLE);
        } else {
            closeView.setVisibility(View.GONE);
        }
    }

    public void setCloseVisible(boolean visible) {
        closeVisible = visible;
    }

    public void setOnCloseClickListener(View.OnClickListener listener) {
        closeClickListener = listener;
    }

    public void setShowDelay(int once) {
        showDelay = once;
    }

    public void setMessage(String msg) {
        // An empty or null msg falls back to loadingText. Before onCreate infoView is null, so the
        // text is only stored and then applied in onCreate.
        messageText = StringUtils.isEmpty((CharSequence) msg) ? loadingText : msg;
        if (infoView != null) {
            infoView.setText(messageText);
        }
    }

    public static class LoadingHandler extends Handler {

        public LoadingHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            LogHelper.debug(TAG, "receve msg:" + msg.what);
            switch (msg.what) {
                case msg_start_show:
                case msg_start_hide:
                    if (msg.obj != null) {
                        ((Runnable) msg.obj).run();
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
