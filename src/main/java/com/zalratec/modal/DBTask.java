/*
 * Tracks a daily task's completion count, consecutive-day streak and last completion time in the
 * Task table. exp and maxCompleteTime are not persisted and must be supplied through init() after
 * loading. finish() uses the day span since the last completion to reset the daily count and
 * extend or reset the streak. It then counts one completion and awards experience while under the
 * limit, saving through TaskManager only if something changed.
 */
package com.zalratec.modal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.common2.TimeUtil;
import app.download.TaskManager;

@DatabaseTable(tableName = "Task")
public class DBTask {

    @DatabaseField(defaultValue = "0")
    public int completeTime = 0;

    @DatabaseField(defaultValue = "1")
    public int days = 1;

    /**
     * Not a database field, so a loaded task has 0 experience until init() is called.
     */
    public int exp = 0;

    @DatabaseField(id = true)
    public int id;

    @DatabaseField(defaultValue = "0")
    public int lastCompleteTimestamp = 0;

    /**
     * Not persisted either; defaults to one completion per day until init() sets it.
     */
    public int maxCompleteTime = 1;

    @DatabaseField(defaultValue = "")
    public String taskName = "";

    private int getLastCompletedTimeSpan() {

        return TimeUtil.getDaysSince(lastCompleteTimestamp);
    }

    public void finish(PersonalInfo info) {
        boolean needSave = false;

        int timeSpan = getLastCompletedTimeSpan();
        // A span of 0 means the last completion fell on the same day, so the count and the streak
        // stay as they are.
        if (timeSpan > 0) {

            if (this.completeTime != 0) {
                completeTime = 0;
                needSave = true;
            }

            // Example: days 3 with the last completion one day ago becomes 4; with a span of 3 the
            // streak restarts at 1.
            if (timeSpan == 1) {
                this.days += 1;
                needSave = true;
            } else {
                if (this.days != 1) {
                    days = 1;
                    needSave = true;
                }
            }
        }

        // Example: maxCompleteTime 2 allows the first two calls of a day to count and award exp; a
        // third call changes nothing.
        if (completeTime + 1 <= maxCompleteTime) {
            ++completeTime;
            lastCompleteTimestamp = TimeUtil.getCurrentSeconds();
            info.addExperience(getExp());
            needSave = true;
        }

        if (needSave) {
            TaskManager.getInstance().saveTask(this);
        }
    }

    public int getCompleteTime() {
        // A count from an earlier day reads as 0, even before finish() resets the stored value.
        return (getLastCompletedTimeSpan() == 0) ? completeTime : 0;
    }

    public int getDays() {
        return days;
    }

    public int getExp() {
        return exp;
    }

    public int getId() {
        return id;
    }

    public int getLastCompleteTimestamp() {
        return lastCompleteTimestamp;
    }

    public int getMaxCompleteTime() {
        return maxCompleteTime;
    }

    public String getTaskName() {
        return taskName;
    }

    public void init(int maxCompleteTime, int exp) {
        this.maxCompleteTime = maxCompleteTime;
        this.exp = exp;
    }

    public boolean isCompleted() {
        // True only when the last completion was today and the count has reached maxCompleteTime;
        // an earlier day always yields false.
        boolean isTimeToDo = (getLastCompletedTimeSpan() == 0);
        if (isTimeToDo) {
            if (completeTime >= maxCompleteTime) {
                return true;
            }
        }
        return false;
    }

    public void setCompleteTime(int completeTime) {
        this.completeTime = completeTime;
    }

    public void setCompleteTimestamp(int timestamp) {
        this.lastCompleteTimestamp = timestamp;
    }

    public void setDays(int days) {
        this.days = days;
    }
}
