/*
 * Plain holder for a task's name, experience reward and status, where status is STATUS_TODO or
 * STATUS_DONE. Values are stored as given, without checks.
 */
package com.zalratec.modal;

public class TaskInfo {
	
	
	public static final int STATUS_TODO = 0;
	public static final int STATUS_DONE = 1;
	public int mTaskStatus;
	public String mTaskName;
	public int mTaskExp;

/**
 * statues is not checked against the two status constants.
 */
public TaskInfo(String taskName, int experience, int statues) {
		mTaskName = taskName;
		mTaskExp = experience;
		mTaskStatus = statues;
	}
	public int getmTaskExp() {
		return mTaskExp;
	}

	public String getmTaskName() {
		return mTaskName;
	}

	public int getmTaskStatus() {
		return mTaskStatus;
	}

	public void setmTaskExp(int mTaskExp) {
		this.mTaskExp = mTaskExp;
	}

	public void setmTaskName(String mTaskName) {
		this.mTaskName = mTaskName;
	}

	public void setmTaskStatus(int mTaskStatus) {
		this.mTaskStatus = mTaskStatus;
	}
}
