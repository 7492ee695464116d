/*
 * Single-field editor screen that another activity opens for a result. start packs a title,
 * initial text, input type and length limit into the intent, and onCreate reads them back and
 * wires the cancel, save, clear and keyboard-done controls. Typed text flows from the EditText
 * through validateInput into the "data" extra of a RESULT_OK intent, while cancel finishes without
 * setting a result. The status bar is made transparent, and onFitSystemWindows sizes a spacer view
 * to the top inset.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.util.StatusBarUtil;
import app.util.StringUtils;

/**
 * Implements the fit-system-windows listener so that, once onCreate calls setFitsListener, the
 * layout reports window insets to onFitSystemWindows.
 */
public class EditorActivity extends BaseActivity implements FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {

    /**
     * Each field is tagged with its view id in activity_editor, and onCreate uses them right after
     * setContentLayout without calling findViewById itself.
     */
    @AutoFind(id = R.id.actionbar_content)
    public TextView titleText;
    @AutoFind(id = R.id.edit_text_content)
    public EditText editText;
    @AutoFind(id = R.id.text_view_cancel)
    public View cancelView;
    @AutoFind(id = R.id.text_view_save)
    public View saveView;
    @AutoFind(id = R.id.img_button_clear)
    public View clearButton;
    @AutoFind(id = R.id.view_status)
    public View statusView;

    public int maxLength = 0;    // 最大字数，如果值为0，则不限制

    /**
     * The extra keys written here ("title", "content", "type", "len") must match the ones onCreate
     * reads. For example, TYPE_CLASS_PHONE with 11 gives a field that rejects more than 11
     * characters or a non-phone string.
     */
    public static void start(Activity context, int requestCode, String title, String content, int inputType, int maxLength) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("type", inputType);
        intent.putExtra("len", maxLength);
        AppUtil.startActivityForResultWithAnimation(context, intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent status bar and the fits listener below let the layout extend under the
        // status bar while statusView takes up its height.
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_editor, false);
        FitSystemWindowsLinearLayout mainLayout = (FitSystemWindowsLinearLayout) findViewById(R.id.main_layout);
        mainLayout.setFitsListener(this);

        final String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        // A missing "type" extra falls back to plain text, and a missing "len" falls back to 0,
        // which validateInput treats as no limit.
        int inputType = getIntent().getIntExtra("type", InputType.TYPE_CLASS_TEXT);
        maxLength = getIntent().getIntExtra("len", 0);

        titleText.setText(title);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.finishWithAnimation(EditorActivity.this);
            }
        });
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        editText.setInputType(inputType);
        // Shows the clear button only while the field holds text. The watcher also fires for the
        // initial setText below, so prefilled content shows the button from the start.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The keyboard's done action saves, just as the save view does. Returning true consumes
        // it, and other actions fall through to default handling.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    save();
                    return true;
                } else {
                    return false;
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        // The cursor is placed after the last character so that typing appends to the prefilled
        // text. A null content leaves the field empty.
        if (content != null) {
            editText.setText(content);
            editText.setSelection(content.length());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The input type is re-read from the EditText, which holds the value set in onCreate. If
     * validation fails, validateInput has already shown a toast and the screen stays open for
     * correction.
     */
    public void save() {
        String input = editText.getText().toString();
        int inputType = editText.getInputType();
        if (!validateInput(input, inputType, maxLength)) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("data", editText.getText().toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Checks run in order, and the first failure shows its toast and returns false: empty, then
     * too long, then phone or email format. The phone test masks the class bits and the email test
     * masks the variation bits, so TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS reaches
     * only the email test.
     */
    public boolean validateInput(CharSequence text, int inputType, int maxLength) {
        if (StringUtils.isEmpty(text)) {
            Toast.makeText(this, getString(R.string.err_input_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        // The comparison is >, so with maxLength 10, text of exactly 10 characters is accepted
        // and 11 or more are rejected.
        if (maxLength != 0 && text.length() > maxLength) {
            String tips = AppUtil.format(getString(R.string.err_input_too_long, maxLength));
            Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
            return false;
        }
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
            if (!StringUtils.isPhoneNumber(text)) {
                Toast.makeText(this, getString(R.string.err_format), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if ((inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
            if (!StringUtils.isEmail(text)) {
                Toast.makeText(this, getString(R.string.err_format), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (statusView != null) {
            ViewGroup.LayoutParams lp = statusView.getLayoutParams();
            if (lp != null) {
                lp.height = insets.top;
                statusView.setLayoutParams(lp);
            }
        }
        return true;
    }
}
