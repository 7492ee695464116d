/*
 * Serves the user's task records from a database table, pairing each row with the fixed per-task
 * values in taskConfig before use. Rows are read through the DAO and given the pair stored at
 * their id. They are then either finished for a logged-in user, zeroed and written back, or
 * rendered as compact text. Only ids 0 to 5, the indexes of taskConfig, are ever acted on.
 */
package app.download;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zalratec.ReaderApplication;
import com.zalratec.control.UCManager;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.modal.DBTask;
import com.zalratec.modal.PersonalInfo;

import app.common2.TimeUtil;
import app.log.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {

    public static TaskManager instance = null;
    public RuntimeExceptionDao<DBTask, Integer> taskDao;

    public static TaskManager getInstance() {
        if (null == instance) {
            instance = new TaskManager();
        }
        return instance;
    }

    public TaskManager() {
        taskDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getTaskDao();
    }

    /**
     * Six display titles, one per task id, in the same order as taskConfig.
     */
    public final static String[] taskTitles = {"每日登陆", "阅读书籍", "发帖", "回帖", "发书评", "点赞"};

    /**
     * Per-task values passed to DBTask.init, indexed by task id.
     */
    public static final int[][] taskConfig = {{1, 20}, {50, 1}, {2, 10}, {10, 2}, {2, 20}, {10, 1},};

    /**
     * Update failures are logged and swallowed, so callers never see an exception from a failed
     * write.
     */
    public void saveTask(DBTask task) {
        try {
            taskDao.update(task);
        } catch (Exception e) {
            LogHelper.printStack("task", e);
        }
    }

    public DBTask getTaskById(int taskId) {
        return taskDao.queryForId(taskId);
    }

    /**
     * Does nothing unless three things hold: the id indexes taskConfig, the user is logged in, and
     * a row with that id exists. The row gets its config pair through init before finish is called
     * with the user's info.
     */
    public void completeTask(int taskId) {
        if (taskId >= 0 && taskId < taskConfig.length) {
            PersonalInfo info = UCManager.getInstance().getPersonalInfo();
            if (info.isLogin()) {
                DBTask task = taskDao.queryForId(taskId);
                if (task != null) {
                    task.init(taskConfig[taskId][0], taskConfig[taskId][1]);
                    task.finish(info);
                }
            }
        }
    }

    /**
     * Rows whose id falls outside 0..5 are dropped. Each kept row is initialised from its
     * taskConfig pair, so callers get rows already paired with their config values.
     */
    public List<DBTask> getAllTasks() {
        List<DBTask> taskList = taskDao.queryForAll();
        List<DBTask> normal = new ArrayList<DBTask>();
        for (DBTask task : taskList) {
            int id = task.getId();
            if (id >= 0 && id < taskConfig.length) {
                task.init(taskConfig[id][0], taskConfig[id][1]);
                normal.add(task);
            }
        }
        return normal;
    }

    public void resetTasks() {
        List<DBTask> taskList = getAllTasks();
        for (DBTask task : taskList) {
            // Clears completion time, timestamp and day count on every configured task. Because
            // saveTask swallows failures, one failed row does not stop the rest.
            task.setCompleteTime(0);
            task.setCompleteTimestamp(0);
            task.setDays(0);
            saveTask(task);
        }
    }

    @Override
    public String toString() {
        // Produces the current seconds, then '@', then 'id:completeTime:days;' per task, for
        // example 100@0:5:2;1:0:0; for two tasks.
        int currentSeconds = TimeUtil.getCurrentSeconds();
        List<DBTask> taskList = getAllTasks();
        StringBuilder sb = new StringBuilder(String.valueOf(currentSeconds));
        sb.append("@");
        for (DBTask task : taskList) {
            sb.append(task.getId()).append(":");
            sb.append(task.getCompleteTime()).append(":");
            sb.append(task.getDays()).append(";");
        }
        return sb.toString();
    }
}
