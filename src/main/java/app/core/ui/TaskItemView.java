/*
 * Inflates the task row layout once, holds its four text views, and fills them through setTask.
 * setTask can be called again to show another task in the same view.
 */
package app.core.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalratec.modal.DBTask;
import com.shuqi.contq4.R;

import app.download.TaskManager;
import app.util.StringUtils;

/**
 * 任务列表的一行: task name, today's progress, the experience it gives and whether it is done.
 */
public class TaskItemView {

    public View view;
    public TextView nameText;
    public TextView progressText;
    public TextView expText;
    public TextView stateText;
    public DBTask task;

    public TaskItemView(Activity activity, DBTask task) {
        // The view is inflated with no parent, so the layout_ attributes on the XML root are
        // dropped; the container that adds the view supplies its own.
        view = LayoutInflater.from(activity).inflate(R.layout.view_task_item, null);
        nameText = (TextView) view.findViewById(R.id.text_view_task_name);
        progressText = (TextView) view.findViewById(R.id.text_view_task_progress);
        expText = (TextView) view.findViewById(R.id.text_view_task_exp);
        stateText = (TextView) view.findViewById(R.id.text_view_task_state);
        setTask(task);
    }

    public void setTask(DBTask task) {
        this.task = task;
        String name = task.getTaskName();
        // Stored rows may carry no name; the title table is indexed by task id.
        if (StringUtils.isEmpty(name) && task.getId() >= 0 && task.getId() < TaskManager.taskTitles.length) {
            // The bounds check keeps ids with no entry in the table, including negative ones, from
            // indexing out of range. Such rows show the stored name as it is.
            name = TaskManager.taskTitles[task.getId()];
        }
        nameText.setText(name);
        // Shows completions over the allowed maximum. For example, 3 of 5 shows "3/5".
        progressText.setText(task.getCompleteTime() + "/" + task.getMaxCompleteTime());
        expText.setText("经验+" + task.getExp());
        stateText.setText(task.isCompleted() ? "已完成" : "未完成");
        stateText.setEnabled(!task.isCompleted());
    }

    public View getView() {
        return view;
    }
}
