/*
 * Makes the status bar transparent and inflates the page through setContentLayout so the @AutoFind
 * fields are filled. A spacer view is then sized from the window insets so the action bar sits
 * below the status bar.
 */
package com.zalratec.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratec.ReaderApplication;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.zalratec.widget.SimpleActionBar;
import com.shuqi.contq4.R;

import app.util.StatusBarUtil;

/**
 * 关于页面: app name and version.
 */
public class AboutActivity extends BaseActivity implements FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {

    @AutoFind(id = R.id.view_status)
    public View statusView;
    @AutoFind(id = R.id.actionbar_head)
    public SimpleActionBar actionBar;
    @AutoFind(id = R.id.text_view_version)
    public TextView versionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_about, false);
        ((FitSystemWindowsLinearLayout) findViewById(R.id.main_layout)).setFitsListener(this);

        // actionBar and versionText are filled by setContentLayout above; used before it they
        // would still be null.
        actionBar.setText(getString(R.string.about));
        versionText.setText("V" + ReaderApplication.getPackageInfo().versionName);
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (statusView != null) {
            ViewGroup.LayoutParams params = statusView.getLayoutParams();
            if (params != null) {
                // The spacer takes the top inset, e.g. 72 px, pushing the content under it down by
                // that much.
                params.height = insets.top;
                statusView.setLayoutParams(params);
            }
        }
        return true;
    }
}
