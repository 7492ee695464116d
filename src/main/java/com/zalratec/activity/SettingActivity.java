/*
 * Settings screen that binds its rows in bindViews and then fills them in initSettings from
 * ReadSetting, Config and SettingsStore, with each control writing changes back at once. Page
 * animation and screen-off time use bottom dialogs whose list index is converted to a stored value
 * in onItemSelected and back in currentAnimationIndex and currentSleepTimeIndex. Those pairs must
 * stay inverse and match the order of their string arrays. Update checks report through
 * updateListener, which is registered in onResume and removed in onPause. Resetting the secret
 * password removes secret records on a background task, and onFitSystemWindows sizes a status-bar
 * spacer to the top inset.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.control.UCManager;
import com.zalratec.setting.ReadSetting;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.zalratec.widget.LineLayout;
import com.zalratec.widget.SwitchButton;
import com.shuqi.contq4.R;
import com.utils.config.Config;

import app.common2.AppUtil;
import app.common2.NetworkUtil;
import app.chapter.LocalBookDao;
import app.download.BookshelfManager;
import app.download.SettingsStore;
import app.download.UpdateManager;
import app.download.WebPageManager;
import app.ad.feed.BottomSelectDialog;
import app.photo.MessageDialog;
import app.util.StatusBarUtil;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity
        implements FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {
    public LineLayout aboutItem = null;
    public LineLayout checkUpdateItem = null;
    public LineLayout infoItem = null;
    public View resetPwdView = null;
    public View logoutView;

    public SwitchButton picOnlyWifiSwitch = null;
    public SwitchButton volumeKeySwitch = null;

    public LineLayout sleepTimeItem;
    public LineLayout pageAnimationItem;

    /**
     * Built on the first reset click and reused afterwards, together with its confirm handler.
     */
    public MessageDialog resetDialog = null;
    public AsyncTask<Object, Object, Boolean> resetTask = null;
    public AsyncTask<Object, Object, Boolean> updateTask = null;

    /**
     * Filled through the AutoFind annotation rather than in bindViews, so it may be null and is
     * checked before use.
     */
    @AutoFind(id = R.id.view_status)
    public View statusBarView;

    public BottomSelectDialog pageAnimationDialog;

    /**
     * Labels in dialog order; position i must mean the same animation in currentAnimationIndex and
     * in the dialog handler.
     */
    public String[] pageAnimationOptions;

    public BottomSelectDialog sleepTimeDialog;

    /**
     * Labels in the order index 0 is one minute, 1 is five minutes and 2 is the zero setting, as
     * the two mapping methods assume.
     */
    public String[] sleepTimeOptions;

    /**
     * Each callback first hides the loading indicator that the update row's click showed.
     */
    public UpdateManager.UpdateListener updateListener = new UpdateManager.UpdateListener() {
        @Override
        public void onUpToDate() {
            hideLoading();
            checkUpdateItem.hideIndicator();
            Toast.makeText(SettingActivity.this, R.string.update_newest, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String msg) {
            hideLoading();
            Toast.makeText(SettingActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onUpdateFound(UpdateManager.UpdateInfo info) {
            hideLoading();
            Intent intent = new Intent(SettingActivity.this, VersionUpdateActivity.class);
            // The version extras are put into the intent by UpdateManager before
            // VersionUpdateActivity opens.
            UpdateManager.getInstance(SettingActivity.this).putVersionExtras(intent);
            openActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_setting, false);
        ((FitSystemWindowsLinearLayout) findViewById(R.id.main_layout)).setFitsListener(this);
        // Views must be bound before initSettings, which uses several of them without null checks.
        bindViews();
        initSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelled only when a task exists and has not finished.
        if (!AppUtil.isTaskFinished(updateTask)) {
            updateTask.cancel(true);
            updateTask = null;
        }

        // Dismissed so its window does not outlive the activity.
        if (resetDialog != null) {
            resetDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        UpdateManager m = UpdateManager.getInstance(this);
        // Removed here so update callbacks do not reach a paused screen; onResume adds it again,
        // so a check started before pausing still ends in this listener.
        m.removeListener(updateListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateManager.getInstance(this).addListener(updateListener);

        // The update indicator is recomputed on every resume, not only in initSettings.
        if (checkUpdateItem != null) {
            UpdateManager m = UpdateManager.getInstance(this);
            if (m.isShowInUpdate()) {
                checkUpdateItem.showIndicator();
            } else {
                checkUpdateItem.hideIndicator();
            }
        }

        // The logout row shows only while the user is logged in, checked again on each resume.
        if (!UCManager.getInstance().getPersonalInfo().isLogin()) {
            logoutView.setVisibility(View.GONE);
        } else {
            logoutView.setVisibility(View.VISIBLE);
        }
    }

    public void bindViews() {
        volumeKeySwitch = (SwitchButton) findViewById(R.id.switch_btn_use_volume_key);
        picOnlyWifiSwitch = (SwitchButton) findViewById(R.id.switch_show_pic_only_in_wifi);
        checkUpdateItem = (LineLayout) findViewById(R.id.line_check_update);
        infoItem = (LineLayout) findViewById(R.id.text_view_info);
        aboutItem = (LineLayout) findViewById(R.id.linelayout_about);
        resetPwdView = findViewById(R.id.text_view_reset_pwd);
        sleepTimeItem = (LineLayout) findViewById(R.id.layout_reader_sleep_time);
        pageAnimationItem = (LineLayout) findViewById(R.id.layout_page_animation);
        logoutView = findViewById(R.id.view_logout);
    }

    /**
     * Returns null when the labels are not loaded yet or the index falls outside the array.
     */
    public final String currentPageAnimationName() {
        int pos = currentAnimationIndex();
        if (pageAnimationOptions != null && pos >= 0 && pos < pageAnimationOptions.length) {
            return pageAnimationOptions[pos];
        }
        return null;
    }

    public final String currentSleepTimeName() {
        int pos = currentSleepTimeIndex();
        if (sleepTimeOptions != null && pos >= 0 && pos < sleepTimeOptions.length) {
            return sleepTimeOptions[pos];
        }
        return null;
    }

    /**
     * Maps Slide to 0, Fangzhen to 1, Shangxia to 2 and None to 3; any other value shows as 0.
     */
    public final int currentAnimationIndex() {
        int type;
        switch (ReadSetting.getInstance().getAnimationType()) {
            case None:
                type = 3;
                break;
            case Shangxia:
                type = 2;
                break;
            case Fangzhen:
                type = 1;
                break;
            case Slide:
                type = 0;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }

    /**
     * Maps 1 minute to index 0, 5 minutes to 1 and 0 to 2; any other stored value, such as 10,
     * also gives 2.
     */
    public final int currentSleepTimeIndex() {
        int items = 2;
        switch (ReadSetting.getInstance().getScreenOffMinutes()) {
            case 0:
                items = 2;
                break;
            case 1:
                items = 0;
                break;
            case 5:
                items = 1;
        }
        return items;
    }

    public void initSettings() {

        if (volumeKeySwitch != null) {
            // The stored state is applied before the listener is attached, so setting it does not
            // write back.
            volumeKeySwitch.setChecked(ReadSetting.getInstance().isUseVolumeKey());
            volumeKeySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    ReadSetting.getInstance().setUseVolumeKey(checked);
                }
            });
        }

        if (picOnlyWifiSwitch != null) {
            // The current value comes from Config, while changes go through SettingsStore.
            picOnlyWifiSwitch.setChecked(Config.showPicOnlyInWifi);
            picOnlyWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    SettingsStore.setShowPicOnlyInWifi(checked);
                }
            });
        }

        Resources resources = getResources();
        // Labels are loaded before setEndText because currentSleepTimeName reads them and would
        // return null otherwise.
        sleepTimeOptions = resources.getStringArray(R.array.toolbar_screen_off_items);
        sleepTimeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSleepTimeDialog();
            }
        });
        sleepTimeItem.setEndText(currentSleepTimeName());

        pageAnimationOptions = resources.getStringArray(R.array.page_animation_items);
        pageAnimationItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPageAnimationDialog();
            }
        });
        pageAnimationItem.setEndText(currentPageAnimationName());

        refreshInfoItem();

        aboutItem.setText(getString(R.string.about));
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aboutItem.startActivityWithAnimation(SettingActivity.this, AboutActivity.class);
            }
        });

        // Row text is the version-check label followed by the installed versionName in parentheses
        // with a leading V.
        checkUpdateItem.setText(getString(R.string.version_check) + "(V"
                + ReaderApplication.getPackageInfo().versionName + ")");
        UpdateManager m = UpdateManager.getInstance(this);
        if (!m.isShowInUpdate()) {
            checkUpdateItem.hideIndicator();
        } else {
            checkUpdateItem.showIndicator();
        }

        checkUpdateItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading stays visible until one of the updateListener callbacks hides it.
                showLoading();
                UpdateManager m = UpdateManager.getInstance(SettingActivity.this);
                m.checkUpdate(false, updateListener, false);
            }
        });

        resetPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When secrets are not hidden, the password is cleared at once with no
                // confirmation and no data removal.
                if (!SettingsStore.isSecretHidden()) {
                    showResetPasswordSuccess();

                    return;
                }

                if (resetDialog == null) {
                    resetDialog = new MessageDialog(SettingActivity.this);
                    resetDialog.setTitle(R.string.alert_title);
                    resetDialog.setMessageRes(R.string.confirm_reset_secret_pwd);
                    resetDialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View confirmView) {
                            // Any earlier reset task is passed to AppUtil.cancelTask before a new
                            // one starts.
                            AppUtil.cancelTask(resetTask);

                            showLoading();
                            resetTask = new AsyncTask<Object, Object, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Object... params) {
                                    // Secret bookshelf records, local books and web pages are
                                    // removed off the main thread; the returned value is not used.
                                    BookshelfManager.getInstance().removeSecretRecords();
                                    LocalBookDao.getInstance().deleteSecretBooks();
                                    WebPageManager.getInstance().deleteSecretPages();
                                    return Boolean.FALSE;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    // Passwords are cleared only after the removal finishes; a
                                    // cancelled task just hides loading and keeps them.
                                    showResetPasswordSuccess();
                                    hideLoading();
                                }

                                @Override
                                protected void onCancelled() {
                                    hideLoading();
                                }
                            };
                            resetTask.execute();
                        }
                    });
                    resetDialog.setCancelButtonRes(R.string.cancel, null);
                }

                resetDialog.show();
            }
        });

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(R.string.logout_notify, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row is hidden right after logout, without waiting for the next
                        // resume.
                        UCManager.getInstance().getPersonalInfo().logout();
                        logoutView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    public void refreshInfoItem() {
        // The row appears only when Config.showNetInfo is set, showing the network type name and
        // opening NetInfoActivity on tap.
        if (Config.showNetInfo) {
            infoItem.setEndText(NetworkUtil.getNetworkTypeName());
            infoItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openActivity(NetInfoActivity.class);
                }
            });
            infoItem.setVisibility(View.VISIBLE);
        } else {
            infoItem.setVisibility(View.GONE);
        }
    }

    /**
     * Besides the toast, this overwrites the stored secret passwords, so both reset paths end
     * here.
     */
    public final void showResetPasswordSuccess() {
        SettingsStore.setSecretPasswords("");
        Toast.makeText(SettingActivity.this, getString(R.string.reset_secret_pwd_suc),
                Toast.LENGTH_SHORT).show();
    }

    public final void showPageAnimationDialog() {
        if (pageAnimationDialog == null) {
            pageAnimationDialog = new BottomSelectDialog(this, pageAnimationOptions);
            pageAnimationDialog.setItemListener(new BottomSelectDialog.OnItemSelectListener() {
                @Override
                public void onItemSelected(int index) {
                    ReadSetting.AnimationType type;
                    // Inverse of currentAnimationIndex; an unknown index falls back to Slide.
                    switch (index) {
                        case 0:
                            type = ReadSetting.AnimationType.Slide;
                            break;
                        case 1:
                            type = ReadSetting.AnimationType.Fangzhen;
                            break;
                        case 2:
                            type = ReadSetting.AnimationType.Shangxia;
                            break;
                        case 3:
                            type = ReadSetting.AnimationType.None;
                            break;
                        default:
                            type = ReadSetting.AnimationType.Slide;
                            break;
                    }

                    ReadSetting.getInstance().setAnimationType(type);
                    // The label is read back from ReadSetting, so it shows what was actually
                    // stored.
                    pageAnimationItem.setEndText(currentPageAnimationName());
                }
            });
        }

        // The dialog opens with the stored animation already selected.
        pageAnimationDialog.showWithSelection(currentAnimationIndex());
    }

    public final void showSleepTimeDialog() {
        if (sleepTimeDialog == null) {
            sleepTimeDialog = new BottomSelectDialog(this, sleepTimeOptions);
            sleepTimeDialog.setItemListener(new BottomSelectDialog.OnItemSelectListener() {
                @Override
                public void onItemSelected(int index) {
                    // Index 0 stores 1 minute, 1 stores 5 and 2 stores 0; any other index keeps
                    // the initial 1.
                    int minutes = 1;
                    switch (index) {
                        case 0:
                            minutes = 1;
                            break;
                        case 1:
                            minutes = 5;
                            break;
                        case 2:
                            minutes = 0;
                            break;
                        default:
                            break;
                    }

                    ReadSetting.getInstance().setScreenOffMinutes(minutes);
                    sleepTimeItem.setEndText(currentSleepTimeName());
                }
            });
        }
        sleepTimeDialog.showWithSelection(currentSleepTimeIndex());
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (statusBarView != null) {
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            if (params != null) {
                // The spacer view takes the height of the top system inset, so content starts
                // below the status bar.
                params.height = insets.top;
                statusBarView.setLayoutParams(params);
            }
        }
        // Returns true in every case, including when the spacer or its layout params are missing.
        return true;
    }
}
