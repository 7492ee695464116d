/*
 * Builds the header of the personal page by inflating panel_personal_info into this FrameLayout
 * and keeping references to its avatar, name, level, title and experience views. setInfo fills
 * them from a PersonalInfoBase and makes them visible, while showNotLoggedIn hides the extra
 * fields. The overridden setClickable and setOnClickListener restyle and wire the inflated panel
 * rather than this frame, so initViews must run before either is used.
 */
package com.zalratec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.modal.PersonalInfoBase;
import com.shuqi.contq4.R;

import app.util.DisplayOptions;

/**
 * 此组件是我的页的一个部分，包括头像和信息
 */
public class PersonalPanel extends FrameLayout {
	/**
	 * 经验
	 */
	public TextView expText = null;

	/**
	 * 头像图片的View
	 */
	public ImageView headImageView = null;

	/**
	 * 等级View
	 */
	public TextView levelText = null;

	/**
	 * 姓名View
	 */
	public TextView nameText = null;

	/**
	 * 称号
	 */
	public TextView titleText = null;

	/**
	 * 面板的View，用于设置点击背景
	 */
	public View panelView = null;

	public PersonalPanel(Context context) {
		super(context);
		initViews(context, null);
	}

	public PersonalPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute set only reaches the superclass; no info is shown until setInfo is called.
		initViews(context, null);
	}

	public PersonalPanel(Context context, PersonalInfo info) {
		super(context);
		initViews(context, info);
	}

	public PersonalPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, null);
	}

	/**
	 * 将头像ImageView返回
	 */
	public ImageView getHeadImageView() {
		return headImageView;
	}

	/**
	 * 将本控件总的点击事件设置为给定的onClickListener
	 */
	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		// setClickable(true) only restyles the panel; the listener goes on panelView, so taps are
		// handled by the inflated child.
		setClickable(true);
		panelView.setOnClickListener(onClickListener);
	}

	/**
	 * 初始化各控件
	 */
	public final void initViews(Context context, PersonalInfo info) {
		// Inflated with attachToRoot false and then added, so the layout root's params are
		// resolved against this FrameLayout.
		panelView = LayoutInflater.from(context).inflate(
				R.layout.panel_personal_info, this, false);
		addView(panelView);

		headImageView = (ImageView) panelView.findViewById(R.id.img_view_personal);
		nameText = (TextView) panelView.findViewById(R.id.text_view_name);
		levelText = (TextView) panelView.findViewById(R.id.text_view_level);
		titleText = (TextView) panelView.findViewById(R.id.text_view_title);
		expText = (TextView) panelView.findViewById(R.id.text_view_exp);

		setInfo(info);
	}

	/**
	 * 置个人的等级等信息为未登录状态
	 */
	public void showNotLoggedIn() {
		levelText.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
		expText.setVisibility(View.GONE);
		nameText.setText("未登陆");
		headImageView.setImageResource(R.drawable.default_head);
	}

	@Override
	public void setClickable(boolean clickable) {
		// Does not call super, so this frame's own clickable flag is unchanged. Turning it on
		// shows expText again, so calling it after showNotLoggedIn brings the experience line
		// back.
		if (!clickable) {
			panelView.setBackgroundResource(R.color.white);
			panelView.findViewById(R.id.imgview_forward).setVisibility(View.GONE);
			expText.setVisibility(View.GONE);
		} else {
			panelView.setBackgroundResource(R.drawable.clickable_white);
			panelView.findViewById(R.id.imgview_forward).setVisibility(View.VISIBLE);
			expText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置个人的信息
	 */
	public void setInfo(PersonalInfoBase info) {
		if (info == null)
			return;
		// A missing user name falls back to the default_user_name string.
		if (info.getUserName() == null)
			nameText.setText(getResources().getString(R.string.default_user_name));
		else {
			nameText.setText(info.getUserName());
		}

		levelText.setText("LV" + String.valueOf(info.getLevel()));
		levelText.setVisibility(View.VISIBLE);

		titleText.setText("称号:" + info.getTitle());
		titleText.setVisibility(View.VISIBLE);

		// Shows current and next-level experience separated by a slash after the prefix, e.g.
		// 120/200.
		expText.setText("经验:" + info.getExperience() + "/"
				+ info.getNextLevelExp());
		expText.setVisibility(View.VISIBLE);
		if (headImageView != null) {
			// Loaded asynchronously by the Universal Image Loader singleton with avatarOptions.
			ImageLoader.getInstance().displayImage(info.getHeadImg(), headImageView, DisplayOptions.avatarOptions);
		}

	}

}
