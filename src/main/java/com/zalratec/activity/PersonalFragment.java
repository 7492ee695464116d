/*
 * Shows the personal-center screen: a profile panel, a logout entry, an update red dot and, when
 * logged in, a list of download tasks. onCreate caches the activity, an AvatarPicker and the
 * PersonalInfo from UCManager before onCreateView binds the views, so the picker already exists
 * when bindViews hands it the head image. Each onResume redraws the login-dependent parts and the
 * update dot. Confirming logout in the dialog redraws them at once. Task item views are kept in
 * taskViews across refreshes and reattached to taskContainer each time.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalratec.control.UCManager;
import com.zalratec.modal.DBTask;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.uc.UCActivity;
import com.zalratec.view.PersonalPanel;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.photo.MessageDialog;
import app.download.TaskManager;
import app.download.UpdateManager;
import app.reader.ui.AvatarPicker;
import app.core.ui.TaskItemView;

import java.util.List;

/**
 * 个人中心.
 *
 */
public class PersonalFragment extends Fragment implements View.OnClickListener{


	/** 用户个人信息view */
	public PersonalPanel personalPanel;
	/** 个人信息数据 */
	public PersonalInfo personalInfo;
	public Activity activity;

	/** 头像选择器 */
	public AvatarPicker helper;

	/** 退出登录 */
	public View logoutView;
	/** 软件更新红点 */
	public View pointIndicator;
	/** 任务列表标题 */
	public View taskHeadView;
	/** 任务列表 */
	public LinearLayout taskContainer;
	/** 下载任务视图 */
	public TaskItemView taskViews[];

	public PersonalFragment() {
		String[] reqLoginPages = new String[]{
				LoginType.Follow,
				LoginType.Collection,
				LoginType.ReviewPublished,
				LoginType.ReviewComment,
				LoginType.ReviewStar
		};
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates without attaching, since the Fragment host adds the returned view itself;
		// bindViews must run before bindListeners because the listeners go on the views it looks
		// up.
		View view = inflater.inflate(R.layout.fragment_personal, container, false);

		bindViews(view);
		bindListeners();

		return view;
	}


	@Override
	public void onDestroyView() {
		// Detaches the cached task item views so that, when the view is rebuilt, loadTasks can add
		// the same TaskItemView views to the new container; a view still attached to a parent
		// cannot be added to another.
		taskContainer.removeAllViews();
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onCreateView, so these fields are set before bindViews uses helper
		// and before any click reads personalInfo.
		activity = getActivity();
		helper = new AvatarPicker(activity, this);
		personalInfo = UCManager.getInstance().getPersonalInfo();
	}
	@Override
	public void onResume() {
		super.onResume();

		refreshLoginState();

		updateIndicator();
	}


	/**
	 * 绑定控件
	 *
	 * @param view 主view
	 */
	public final void bindViews(View view){
		pointIndicator = view.findViewById(R.id.point_indicator);

		personalPanel = (PersonalPanel) view.findViewById(R.id.layout_personal_info);

		taskHeadView = view.findViewById(R.id.layout_task_head);
		taskContainer = (LinearLayout) view.findViewById(R.id.layout_task);

		helper.setAvatarView(personalPanel.getHeadImageView());

		logoutView = view.findViewById(R.id.text_view_logout);
	}

	/**
	 * 注册控件监听接口
	 */
	public final void bindListeners(){
		personalPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				// The choice is made on each click, so it follows the current login state: profile
				// editing when logged in, the login screen otherwise.
				if (personalInfo.isLogin()) {
					intent = new Intent(activity, PersonalInfoActivity.class);
				} else {
					intent = new Intent(activity, UCActivity.class);
				}
				AppUtil.startActivityWithAnimation(activity, intent);
			}
		});

		logoutView.setOnClickListener(this);
	}

	/**
	 * 刷新软件更新的红点.<br/>
	 */
	public void updateIndicator() {
		// Skips the update check while no indicator view is bound.
		if (pointIndicator == null)
			return;

		boolean showIndi = false;

		showIndi = UpdateManager.getInstance(getActivity()).shouldShowInSetting();

		pointIndicator.setVisibility(showIndi ? View.VISIBLE : View.GONE);
	}

	/**
	 * 更新个人详情信息和登录状态<br/>
	 */
	public void refreshLoginState() {
		if (personalInfo.isLogin()) {
			// 登录后显示个人信息
			personalPanel.setInfo(UCManager.getInstance().getPersonalInfo());
			// The head image opens the avatar picker only while logged in; the else branch removes
			// this listener again.
			personalPanel.getHeadImageView().setOnClickListener(this);

			logoutView.setVisibility(View.VISIBLE);

			loadTasks();
		} else {
			// 未登录显示登录按钮
			personalPanel.showNotLoggedIn();
			personalPanel.getHeadImageView().setOnClickListener(null);

			logoutView.setVisibility(View.GONE);

			hideTasks();
		}

	}

	/** 加载下载任务列表  */
	public final void loadTasks() {
		taskHeadView.setVisibility(View.VISIBLE);
		// Cleared first because the loop re-adds every view, including reused ones that would
		// otherwise still have this parent.
		taskContainer.removeAllViews();

		List<DBTask> tasks = TaskManager.getInstance().getAllTasks();

		// Reuses the array only when the task count is unchanged; a different count gives a fresh
		// array of nulls, so every item view is recreated. For example, 3 tasks followed by 3
		// tasks reuses the three views through setTask, while 3 followed by 4 builds four new
		// views.
		if (taskViews == null || tasks.size() != taskViews.length) {
			taskViews = new TaskItemView[tasks.size()];
		}
		for (int i = 0;i < tasks.size();++i) {
			DBTask task = tasks.get(i);
			if (taskViews[i] == null) {
				taskViews[i] = new TaskItemView(activity, task);
			} else {
				taskViews[i].setTask(task);
			}
			taskContainer.addView(taskViews[i].getView());
		}
	}

	public final void hideTasks() {
		taskHeadView.setVisibility(View.GONE);
		taskContainer.removeAllViews();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 请求码500不交给头像选择器处理
		if (requestCode != 500) {
			helper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_view_personal:
				helper.show();
				break;
			case R.id.text_view_logout:
				MessageDialog logoutDialog = new MessageDialog(getActivity());
				logoutDialog.setMessageRes(R.string.logout_notify);
				logoutDialog.setTitle(R.string.alert_title);
				logoutDialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 退出登录
						UCManager.getInstance().getPersonalInfo().logout();
						// Only the confirm button logs out; refreshLoginState then redraws the
						// panel, logout entry and task list from the new state.
						refreshLoginState();
					}
				});
				logoutDialog.setCancelButtonRes(R.string.cancel, null);
				logoutDialog.show();
				break;
		}
	}

	/**
	 * Holds string keys for pages grouped under login; the constructor collects all five into a
	 * local array.
	 */
	static class LoginType {
		/** 关注 */
		public static final String Follow = "follow";
		/** 收藏 */
		public static final String Collection = "collection";
		/** 我发表的 */
		public static final String ReviewPublished = "static-item-publish";
		/** 我评论的 */
		public static final String ReviewComment = "static-item-reply";
		/** 我赞过的 */
		public static final String ReviewStar = "static-item-favor";

	}


}
