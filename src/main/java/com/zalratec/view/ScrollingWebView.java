/*
 * Extends QihooWebView so that vertical drags on the page collapse or expand a header view above
 * it, fading an overlay and shrinking a title as the header gets shorter; a bottom bar with a
 * convert button is shown or hidden by the same gestures. setup must run first; until it succeeds
 * resizeView stays null, canShrink and canGrow return false, and no resizing happens. onTouchEvent
 * passes each move delta to resizeBy, which clamps the height between minHeight and maxHeight and
 * then drives updateFade and scaleText. showConvert arms the bottom-bar handling on ACTION_UP, and
 * resetState restores the full header and hides the bar.
 */
package com.zalratec.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.DeviceInfo;
import app.util.StringUtils;

/**
 * 滚动的 WebView
 */
public class ScrollingWebView extends QihooWebView {
    /**
     * Updated on every move so that each ACTION_MOVE yields only the delta since the previous
     * event.
     */
    public float lastTouchY = 0;
    /**
     * Kept from ACTION_DOWN so that ACTION_UP can measure the net distance of the whole gesture.
     */
    public float downTouchY = 0;

    public View resizeView;
    public View fadeView;
    public int maxHeight;
    public int minHeight;
    /**
     * One third of maxHeight; across this span below maxHeight the fade goes from none to full.
     */
    public float shrinkRange;

    public TextView titleText;
    public float baseTextSize = 0f;
    public float baseMargin = 0f;

    public View bottomBar;
    public TextView convertButton;
    /**
     * Set only by showConvert and cleared by resetState; while false, ACTION_UP leaves the bottom
     * bar alone.
     */
    public boolean showingTip = false;
    public boolean convertEnabled = false;

    public enum ScrollDirection {
        Narrow,
        Enlarge
    }

    public ScrollingWebView(Context context) {
        super(context);
    }

    public ScrollingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 绑定可伸缩的头部视图；头部高度无效或最小高度越界时不绑定
     */
    public void setup(View resizeView, View fadeView, TextView titleText,
            float titleSize, int titleMargin, int minHeight, View bottom, TextView convert) {
        // Taken from the header's current measured height, so a header that has not been laid out
        // yet (height 0) fails the check below and nothing is bound.
        this.maxHeight = resizeView.getHeight();
        this.minHeight = minHeight;
        this.shrinkRange = this.maxHeight / 3f;

        // Example: a 300 px header gives shrinkRange 100, and minHeight must lie in 0..299;
        // otherwise the view fields stay null.
        if (this.maxHeight <= 0 || this.shrinkRange <= 0 ||
                this.minHeight < 0 || this.minHeight >= this.maxHeight) {
            return;
        }

        this.resizeView = resizeView;
        this.fadeView = fadeView;
        this.titleText = titleText;
        this.baseTextSize = titleSize;
        this.baseMargin = titleMargin;
        this.bottomBar = bottom;
        this.convertButton = convert;
    }

    public boolean isInitialized() {
        return resizeView != null;
    }

    public void resetState() {
        // An offset of maxHeight on a non-negative height always clamps to exactly maxHeight, so
        // the header returns to full size.
        if (canGrow()) {
            resizeBy(maxHeight, ScrollDirection.Enlarge);
        }

        showingTip = false;
        convertEnabled = false;
        if (bottomBar != null) {
            if (bottomBar.getVisibility() == VISIBLE) {
                bottomBar.setVisibility(GONE);
            }
        }
    }

    public void showConvert(boolean enabled, String tip) {
        if (bottomBar == null) {
            return;
        }

        convertEnabled = enabled;
        convertButton.setEnabled(convertEnabled);
        // A non-empty tip wins; otherwise one of two fixed labels is chosen by the enabled flag.
        if (!StringUtils.isEmpty((CharSequence) tip)) {
            convertButton.setText(tip);
        } else if (convertEnabled) {
            convertButton.setText("转码阅读");
        } else {
            convertButton.setText("当前网页无法转码");
        }

        showingTip = true;
        bottomBar.setVisibility(VISIBLE);
    }

    @TargetApi(19)
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getY();
                downTouchY = lastTouchY;

                break;
            case MotionEvent.ACTION_MOVE:
                float yOffset = ev.getY() - lastTouchY;
                lastTouchY = ev.getY();
                // A finger moving up gives a negative offset and shrinks the header; moving down
                // grows it.
                if (yOffset < 0) {
                    if (canShrink()) {
                        resizeBy(yOffset, ScrollDirection.Narrow);

                        if (DeviceInfo.sdkVersion() >= 19) {
                            // cancelPendingInputEvents exists from API 19; it drops deferred
                            // clicks or long presses so that the collapsing drag does not also
                            // count as a tap.
                            this.cancelPendingInputEvents();
                        }
                    }
                } else if (yOffset > 0) {
                    if (canGrow()) {
                        resizeBy(yOffset, ScrollDirection.Enlarge);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                if (showingTip) {
                    // While converting is possible and more than 100 of scroll remain, the bar is
                    // kept visible whatever the gesture; otherwise a net drag of more than 5 px
                    // decides, and smaller drags leave it unchanged.
                    if (convertEnabled && getScrollRemaining() > 100) {
                        if (bottomBar.getVisibility() == GONE) {
                            bottomBar.setVisibility(VISIBLE);
                        }
                    } else {
                        float touchYOffset = ev.getY() - downTouchY;
                        if (touchYOffset > 5) {
                            // show the bottom bar
                            if (bottomBar.getVisibility() == GONE) {
                                bottomBar.setVisibility(VISIBLE);
                            }
                        } else if (touchYOffset < -5) {
                            // hide the bottom bar
                            if (bottomBar.getVisibility() == VISIBLE) {
                                bottomBar.setVisibility(GONE);
                            }
                        }
                    }
                }

                break;
        }

        // The event is always passed on, so the page still scrolls while the header resizes.
        return super.onTouchEvent(ev);
    }

    public final boolean canShrink() {
        if (resizeView == null) {
            return false;
        }

        return resizeView.getHeight() > minHeight;
    }

    public final boolean canGrow() {
        if (resizeView == null) {
            return false;
        }

        return resizeView.getHeight() < maxHeight;
    }

    /**
     * 缩小或放大
     *
     * @param yOffset      纵向偏移量
     * @param scrollDirect 滚动方向
     */
    public final void resizeBy(float yOffset, ScrollDirection scrollDirect) {
        ViewGroup.LayoutParams params = resizeView.getLayoutParams();
        // Example with max 300 and min 60: height 100 with offset -70 gives 30, which is clamped
        // up to 60.
        params.height = resizeView.getHeight() + (int) yOffset;
        if (params.height < minHeight) {
            params.height = minHeight;
        } else if (params.height > maxHeight) {
            params.height = maxHeight;
        } else if (params.height < 0) {
            params.height = 0;
        }

        resizeView.setLayoutParams(params);

        updateFade(params.height);
        // The title scales only below maxHeight - shrinkRange; with max 300 and range 100, height
        // 150 gives a factor of 150 / 200 = 0.75.
        if (params.height < maxHeight - shrinkRange) {
            scaleText(params.height / (maxHeight - shrinkRange));
        }
    }

    public final void updateFade(int height) {
        float factor = fadeRatio(height);
        if (factor == 1f) {
            // completely be faded
            if (fadeView.getVisibility() == VISIBLE) {
                fadeView.setVisibility(GONE);
            }
        } else {
            if (fadeView.getVisibility() == GONE) {
                fadeView.setVisibility(VISIBLE);
                // When the overlay reappears the title returns to full size, undoing any earlier
                // shrink.
                scaleText(1f);
            }
            // Alpha runs opposite to the ratio: a ratio of 0.5 leaves the overlay half
            // transparent.
            fadeView.setAlpha(1f - factor);
        }
    }

    public final void scaleText(float factor) {
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * factor);
        ViewGroup.MarginLayoutParams marginParams =
                (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();
        if (marginParams == null) {
            marginParams =
                    new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        marginParams.leftMargin = marginParams.rightMargin = (int) (baseMargin * factor);

        titleText.setLayoutParams(marginParams);
    }

    /**
     * Exact max and min heights short-circuit; otherwise the ratio is linear and capped: with max
     * 300 and range 100, height 250 gives 0.5 and height 150 gives 1.5, capped to 1.
     */
    public final float fadeRatio(int height) {
        if (height == maxHeight) {
            return 0f;
        } else if (height == minHeight) {
            return 1f;
        }

        float ratio = (maxHeight - height) / shrinkRange;
        return ratio > 1f ? 1f : ratio;
    }
}
