/*
 * Runs one background thread with its own Looper that handles app events in order: task
 * completions, community notices, a personal-info check and queued Runnables. Each event travels
 * as the ordinal of a WorkPoolMsg plus an optional object, and handleMessage2 maps the ordinal
 * back to the enum. The handler exists only after run starts on that thread, so posts made before
 * then are dropped.
 */
package com.zalratec.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalratec.modal.DBTask;
import com.zalratec.modal.PersonalInfo;

import app.common2.TimeUtil;
import app.download.TaskManager;
import app.log.LogHelper;

import java.util.AbstractMap;

public class WorkPool extends Thread {

	static public final String threadName = WorkPool.class.getName();

	public enum WorkPoolMsg {
		TASK_FINISH,
		INIT_PERSONAL_INFO,
		COMMUNITY_MSG,
		CHECK_PERSONAL_INFO,
		RUNNABLE
	}

	static public WorkPool instance = new WorkPool();
	public Handler handler = null;

	public WorkPool() {
		super(threadName);
	}
	
	static public  WorkPool getInstance()
	{
		return instance;
	}

	@Override
	public void run() {
		// Looper.prepare must come before the Handler, whose no-argument constructor binds to this
		// thread's Looper; loop then blocks for the life of the thread.
		if (Looper.myLooper() == null)
			Looper.prepare();
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					handleMessage2(msg);
				}
			};
		}
		post(WorkPoolMsg.INIT_PERSONAL_INFO, null);
		Looper.loop();
	}

	public void postDelayed(WorkPoolMsg msg, Object arg, int delayMillis) {
		if (handler == null)
			return;
		if (arg == null) {
			handler.sendEmptyMessageDelayed(msg.ordinal(), delayMillis);
			return;
		}

		Message hmsg = Message.obtain();
		hmsg.what = msg.ordinal();
		hmsg.obj = arg;
		handler.sendMessageDelayed(hmsg, delayMillis);
	}

	public void post(WorkPoolMsg msg, Object arg) {
		postDelayed(msg, arg, 0);
	}

	/**
	 * handle msg from community
	 * 
	 * @param msgEntry
	 */
	public final void handleCommunityMsg(AbstractMap.SimpleEntry<Integer, String> msgEntry) {
		// Maps community ids to TaskManager task ids: 1 gives 2, 2 gives 4, 3 or 4 gives 3, and 5
		// or 6 gives 5. Ids 7, 8 and 9 instead zero the post, collect or message count, storing
		// the timestamp held in the entry's value. Other ids are ignored.
		int msgid = (int) msgEntry.getKey();

		switch (msgid) {
		case 1: {
			TaskManager.getInstance().completeTask(2);
			break;
		}
		case 2: {
			TaskManager.getInstance().completeTask(4);
			break;
		}
		case 3:
		case 4: {
			TaskManager.getInstance().completeTask(3);
			break;
		}
		case 5:
		case 6: {
			TaskManager.getInstance().completeTask(5);
			break;
		}
		case 7:
		{
			try{
				// For example, value "123" saves count 0 at timestamp 123; "abc" throws, and
				// nothing is saved or committed.
				int ts = Integer.parseInt(msgEntry.getValue());
				UCManager.getInstance().savePostNum(0, ts);
				UCManager.getInstance().commit();
				break;
			}catch(Exception e){
				// a malformed timestamp is ignored
				break;
			}
		}
		case 8:
		{
			try{
				int ts = Integer.parseInt(msgEntry.getValue());
				UCManager.getInstance().saveCollectNum(0, ts);
				UCManager.getInstance().commit();
				break;
			}catch(Exception e){
				// a malformed timestamp is ignored
				break;
			}
		}
		case 9:
		{
			try{
				int ts = Integer.parseInt(msgEntry.getValue());
				UCManager.getInstance().saveMessageNum(0, ts);
				UCManager.getInstance().commit();
				break;
			}catch(Exception e){
				// a malformed timestamp is ignored
				break;
			}
		}
		}
	}

	public final void handleMessage2(Message msg) {
		LogHelper.debug(threadName, "handle msg:" + msg.what);

		int what = msg.what;
		// Out-of-range ordinals are ignored before values() is indexed; for example, what 5 with
		// five constants is dropped.
		int N = WorkPoolMsg.values().length;
		if (what < 0 || what >= N)
			return;

		WorkPoolMsg xmsg = WorkPoolMsg.values()[msg.what];

		switch (xmsg) {
		case COMMUNITY_MSG: {
			Object obj = msg.obj;
			boolean handled = true;
			if (obj != null && (obj instanceof AbstractMap.SimpleEntry)) {
				handleCommunityMsg((AbstractMap.SimpleEntry<Integer, String>) obj);
			} else {
				handled = false;
			}
			if (!handled) {
				LogHelper.warn(threadName, "err community msg:" + msg.what);
			}
		}
			break;

		case TASK_FINISH: {
			Object obj = msg.obj;
			boolean handled = true;
			if (obj != null && (obj instanceof Integer)) {
				TaskManager.getInstance().completeTask(((Integer) msg.obj));
			} else {
				handled = false;
			}
			if (!handled) {
				LogHelper.warn(threadName, "err job finish msg:" + msg.what);
			}
		}
			return;
		case CHECK_PERSONAL_INFO:
			checkPersonalInfo();
			break;
		case INIT_PERSONAL_INFO:
			break;
		case RUNNABLE: {
			Object obj = msg.obj;
			boolean handled = true;
			// Runs on this worker thread, so a slow Runnable delays every message queued behind
			// it.
			if (obj != null && (obj instanceof Runnable)) {
				((Runnable) obj).run();
			} else {
				handled = false;
			}
			if (!handled) {
				LogHelper.warn(threadName, "err job finish msg:" + msg.what);
			}
			break;
		}
		}
	}

	/**
	 * Posts INIT_PERSONAL_INFO only when a user is logged in, task 0 exists, and TimeUtil reports
	 * a non-zero day count since that task's last completion.
	 */
	public final void checkPersonalInfo() {
		PersonalInfo info = UCManager.getInstance().getPersonalInfo();
		if (!info.isLogin()) {
			return;
		}

		DBTask task = TaskManager.getInstance().getTaskById(0);

		if (task == null) {
			return;
		}
		long days = TimeUtil.getDaysSince(task.getLastCompleteTimestamp());
		if (days == 0) {
			return;
		}

		post(WorkPoolMsg.INIT_PERSONAL_INFO, null);
	}
}
