/*
 * Shows the two-dimensional code layout over a transparent status bar background.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.view.View;

import com.shuqi.contq4.R;

import app.util.StatusBarUtil;

public class TwoDimenCodeActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_twodimencode, false);

        View view = findViewById(R.id.content);
        // Tapping anywhere on the content view closes the screen.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
