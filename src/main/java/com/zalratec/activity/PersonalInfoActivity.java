/*
 * Shows and edits the logged-in user's profile: avatar, nickname, mail, sex and phone. refreshInfo
 * reads all of these fresh from UCManager's PersonalInfo. Name edits go out to EditorActivity with
 * request code 200 and come back through onActivityResult, which sends a changed, non-empty name
 * to updateName. Sex is picked in a bottom dialog and written straight to PersonalInfo, while
 * avatar picking and its results are handed to AvatarPicker. onCreate must create avatarHelper
 * before initViews, and run initViews before refreshInfo, since each step uses the objects the
 * previous one made.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratec.control.UCManager;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.widget.CircleImageView;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.log.LogHelper;
import app.dialog.LoadingDialog;
import app.reader.ui.AvatarPicker;
import app.util.StatusBarUtil;
import app.util.StringUtils;
import app.ad.feed.BottomSelectDialog;

public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener, FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {
	public static final String className = PersonalInfoActivity.class.getName();

	@AutoFind(id = R.id.view_status)
	public View statusView;
	
	public CircleImageView avatarView;
	public TextView nameView, nameView2, mailView, sexView, phoneView;

	public AvatarPicker avatarHelper;
	public BottomSelectDialog sexDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);

		setContentLayout(R.layout.activity_personal_info, false);
		FitSystemWindowsLinearLayout myLayout = findViewById(R.id.main_layout);
		myLayout.setFitsListener(this);

		sexDialog = new BottomSelectDialog(this, getResources().getStringArray(R.array.sex_select));
		// The choices are 男, 女 in that order; PersonalInfo keeps 1 for male and 2 for female.
		sexDialog.setItemListener(new BottomSelectDialog.OnItemSelectListener() {
			@Override
			public void onItemSelected(int index) {
				UCManager.getInstance().getPersonalInfo().setSex(index + 1);
				refreshInfo();
			}
		});

		avatarHelper = new AvatarPicker(this, this);

		initViews();
		refreshInfo();

		loadingDialog = new LoadingDialog(this);
	}

	@Override
	public boolean onFitSystemWindows(Rect insets) {
		if (statusView != null) {
			ViewGroup.LayoutParams params = statusView.getLayoutParams();
			if (params != null) {
				params.height = insets.top;
				statusView.setLayoutParams(params);
			}
		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismissing the dialog keeps its window from outliving the activity.
		if (sexDialog != null) {
			sexDialog.dismiss();
		}
	}

	public void initViews() {
		findViewById(R.id.layout_personal_name).setOnClickListener(this);
		findViewById(R.id.layout_personal_head).setOnClickListener(this);
		findViewById(R.id.layout_personal_sex).setOnClickListener(this);
		findViewById(R.id.layout_personal_phone).setOnClickListener(this);
		findViewById(R.id.layout_modify_pwd);
		
		nameView = findViewById(R.id.text_view_personal_name);
		nameView2 = findViewById(R.id.text_view_personal_name2);
		mailView = findViewById(R.id.text_view_personal_mail);
		sexView = findViewById(R.id.text_view_personal_sex);
		phoneView = findViewById(R.id.text_view_personal_phone);

		avatarView = findViewById(R.id.img_view_personal_head);

		avatarHelper.setAvatarView(avatarView);
	}
	
	/**
	 * Reads every field from UCManager on each call rather than from a cached PersonalInfo, so a
	 * sex chosen in the dialog shows up on the refresh that follows it.
	 */
	public void refreshInfo() {
		avatarHelper.refreshAvatar();

		nameView.setText(UCManager.getInstance().getPersonalInfo().getUserName());
		nameView2.setText(UCManager.getInstance().getPersonalInfo().getUserName());
		mailView.setText(UCManager.getInstance().getPersonalInfo().getMail());
		sexView.setText(UCManager.getInstance().getPersonalInfo().getSex());
		phoneView.setText(UCManager.getInstance().getPersonalInfo().getPhone());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		PersonalInfo info = UCManager.getInstance().getPersonalInfo();
		// Every result except request 203 needs a logged-in user; without one the screen shows a
		// toast and finishes.
		if (requestCode != 203 && !info.isLogin()) {
			showToast(R.string.notlogin);
			finish();
		}
		
		switch (requestCode) {
			case 200:
				// 修改昵称
				if (data != null) {
					// The name is trimmed before the comparison, so " Bob " against a current name
					// "Bob" sends no request.
					String name = data.getStringExtra("data").trim();
					if (!StringUtils.isEmpty(name) && !name.equals(info.getUserName())) {
						updateName(name);
					}
				}
				break;

			case 203:
				// 更新Q，T，缺失时退出登录状态
				if (resultCode == 1 && data != null) {
					String q = data.getStringExtra("Q");
					String t = data.getStringExtra("T");
					if (!TextUtils.isEmpty(q) && !TextUtils.isEmpty(t)) {
						info.setQ(q);
						info.setT(t);
					} else {
						info.setLogin(false);
						finish();
					}
				}
				break;

			case 202:
				// 绑定手机号
				if (resultCode == 1) {
					// 绑定成功，Q，T更新到本地
					if (data != null) {
						info.setQ(data.getStringExtra("Q"));
						info.setT(data.getStringExtra("T"));
					}
				} else if(resultCode == 2) {
					// 绑定失败
					String errorNo = data.getStringExtra("errno");
					String errorMessage= data.getStringExtra("errmsg");
					showToast(R.string.err_bind_phone_fail);
					LogHelper.debug(className, "errorNo:" + errorNo + " errorMessage:" + errorMessage);
				}
				// 继续交给头像选择器处理
			default:
				// Reached by request 202 and by every code not listed above, so the avatar picker
				// sees all results except 200 and 203.
				avatarHelper.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	public AsyncTask updateTask = null;

	/**
	 * 更新昵称
	 *
	 * @param name 新昵称
	 */
	public final void updateName(final String name) {
		loadingDialog.show();
		// Cancels any earlier nickname request still held in updateTask, so a new edit replaces
		// it.
		AppUtil.cancelTask(updateTask);

		updateTask = UCManager.getInstance().updateNickName(name, new UCManager.LoginCallback() {

			@Override
			public void onSuccess() {
				// On success only the two name labels are set here; this method does not write
				// PersonalInfo.
				loadingDialog.hide();

				// 更新昵称
				nameView.setText(name);
				nameView2.setText(name);
			}

			@Override
			public void onFailure(UCManager.ResultCode code, String errMsg) {
				loadingDialog.hide();

				// A duplicate-name code gets its own text, OTHER_ERR shows the server's message
				// when it has one, and every other case falls back to the generic failure text.
				if (code == UCManager.ResultCode.DUPED_ERR) {
					showToast(R.string.modify_name_duped);
				} else if (code == UCManager.ResultCode.OTHER_ERR && !StringUtils.isEmpty(errMsg)){
					showToast(errMsg);
				} else {
					showToast(R.string.modify_name_fail);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

		PersonalInfo info = UCManager.getInstance().getPersonalInfo();
		if (!info.isLogin()) {
			showToast(R.string.notlogin);
			finish();
		}

		switch (v.getId()) {
			case R.id.layout_personal_head:
				// 修改头像
				avatarHelper.show();
				break;
			case R.id.layout_personal_name:
				// 修改昵称
				EditorActivity.start(PersonalInfoActivity.this, 200, getString(R.string.modify_name), nameView.getText().toString(), 1, 14);
				break;
			case R.id.layout_personal_phone:
				if (StringUtils.isEmpty(info.getPhone())) {
					// TODO: 绑定手机号
				} else {
					// 更换手机号
				}
				break;
			case R.id.layout_personal_sex:
				// 修改性别
				sexDialog.show();
				break;
		}
	}

}
