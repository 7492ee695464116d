/*
 * Search screen that stacks three fragments in one frame and shows one at a time. The outline
 * fragment shows while the box is empty, the suggest fragment while typing, and the result
 * fragment after a search. A text watcher on the edit box drives the outline/suggest switching.
 * search() checks the trimmed text, then hands it to the result fragment and shows it, and
 * fragmentIndex records which fragment is shown so it survives recreation. An initial word and
 * type can come from the intent and are searched once on the first resume.
 */
package com.zalratec.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.shuqi.contq4.R;
import com.utils.config.Config;

import app.common2.AppUtil;
import app.util.StatusBarUtil;
import app.util.StringUtils;

/**
 * 搜索界面
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {

    @AutoFind(id = R.id.searchView)
    public EditText searchEdit;

    @AutoFind(id = R.id.button_submit)
    public TextView submitButton;

    @AutoFind(id = R.id.img_button_clear)
    public View clearButton;

    @AutoFind(id = R.id.button_back)
    public ImageButton backButton;

    @AutoFind(id = R.id.view_status)
    public View statusView;

    public SearchResultFragment resultFragment;
    public SearchSuggestFragment suggestFragment;
    public SearchOutlineFragment outlineFragment;

    /** 当前显示的fragment索引, 0: 大纲; 1: 建议; 2: 结果; */
    public int fragmentIndex = 0;

    public int searchType;
    public String searchWord;
    public Config.FROM_ENUM searchFrom;

    /**
     * Search types 0 and 1 swap meaning on Config.bookSearchFirst. When it is true, DEFAULT_TYPE
     * is 1 (all books) and ALT_TYPE is 0 (book); when false, DEFAULT_TYPE is 0 (all) and ALT_TYPE
     * is 1 (book).
     */
    public static final int DEFAULT_TYPE = Config.bookSearchFirst ? 1 : 0;
    public static final int ALT_TYPE = DEFAULT_TYPE ^ 1;

    /**
     * Indexed by search type, so entries 0 and 1 follow the same swap as getTypeIcon: with
     * bookSearchFirst true, index 0 is the book label and index 1 the all label.
     */
    public static final int[] SEARCH_TYPE_LABELS = {
            DEFAULT_TYPE != 0 ? R.string.search_book : R.string.search_all,
            Config.bookSearchFirst ? R.string.search_all : R.string.search_book,
            R.string.search_author,
            R.string.search_tag,
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_search, false);

        ((FitSystemWindowsLinearLayout) findViewById(R.id.main_layout)).setFitsListener(this);

        setupListeners();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Fragments are first looked up by tag, so those the fragment manager restored after
        // recreation are reused rather than added a second time.
        resultFragment = (SearchResultFragment) fm.findFragmentByTag("search");
        if (resultFragment == null) {
            resultFragment = new SearchResultFragment();
            ft.add(R.id.frame_layout, resultFragment, "search");
        }

        suggestFragment = (SearchSuggestFragment) fm.findFragmentByTag("suggest");
        if (suggestFragment == null) {
            suggestFragment = new SearchSuggestFragment();
            ft.add(R.id.frame_layout, suggestFragment, "suggest");
        }

        outlineFragment = (SearchOutlineFragment) fm.findFragmentByTag("outline");
        if (outlineFragment == null) {
            outlineFragment = new SearchOutlineFragment();
            ft.add(R.id.frame_layout, outlineFragment, "outline");
        }

        // On a fresh start only the outline fragment is left visible. After recreation,
        // onRestoreInstanceState picks the visible fragment instead.
        if (savedInstanceState == null) {
            ft.hide(resultFragment);
            ft.hide(suggestFragment);
            ft.commitAllowingStateLoss();
        }

        searchWord = getIntent().getStringExtra("search_word");

        searchType = getIntent().getIntExtra("search_type", 0);

        try {
            // The extra is a numeric string used as an ordinal. A missing or non-numeric value
            // throws NumberFormatException and an out-of-range index throws
            // ArrayIndexOutOfBoundsException; both fall back to FROM_OTHER, for example "abc"
            // gives FROM_OTHER.
            searchFrom = Config.FROM_ENUM.values()[Integer.parseInt(getIntent().getStringExtra("search_from"))];
        } catch (Exception e) {
            searchFrom = Config.FROM_ENUM.FROM_OTHER;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                goBack();
                break;
            case R.id.button_submit:
                // -1 keeps the result fragment's current tab.
                submit(-1);
                break;
            case R.id.img_button_clear:
                searchEdit.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        // Returns true for every key, so the back key only goes through goBack.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the index written by onSaveInstanceState; if the key is absent it defaults to 0
        // and shows the outline. Index 2 reruns the search on the current text with the current
        // tab.
        int fragmentIndex = savedInstanceState.getInt("CurFragmentIndex", 0);
        switch (fragmentIndex) {
            case 0:
                showOutlineFragment();
                break;
            case 1:
                showSuggestFragment();
                break;
            case 2:
                search(-1);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!TextUtils.isEmpty(searchWord)) {
            // Setting the text first fires the watcher, which shows suggestions. The search that
            // follows then switches to results, so results end up visible.
            searchEdit.setText(searchWord);
            search(searchType);
            // Cleared so that later resumes do not repeat the intent's search.
            searchWord = "";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("CurFragmentIndex", fragmentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard();
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideKeyboard();
        return super.onTouchEvent(event);
    }

    public final void goBack() {
        // On the results screen, back clears the box, and the text watcher then returns to the
        // outline. From the community entry point, or from any other screen, the activity finishes
        // instead.
        if (fragmentIndex == 2 && searchFrom != Config.FROM_ENUM.FROM_COMMUNITY) {
            searchEdit.setText("");
        } else {
            AppUtil.finishWithAnimation(this);
        }
    }

    public void hideKeyboard() {
        // Acts only when the window's soft input mode is unspecified and some view has focus,
        // because that view's window token is needed to dismiss the keyboard.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED && getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public final void setupListeners() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    showOutlineFragment();
                    clearButton.setVisibility(View.GONE);
                } else {
                    // Passes the result fragment's current tab so suggestions match the type the
                    // results would use.
                    suggestFragment.onKeywordChanged(s.toString(), resultFragment.getCurrentTab());
                    showSuggestFragment();
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(-1);
                    return true;
                }
                return false;
            }
        });

        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    public final void showOutlineFragment() {
        // Skips fragment work once the activity is finishing or the destroyed flag is set.
        if (isFinishing() || destroyed) {
            return;
        }

        // The index is set before the visibility check, so it stays correct even when the fragment
        // is already shown. commitAllowingStateLoss avoids an exception if state was already
        // saved.
        fragmentIndex = 0;

        if (!outlineFragment.isVisible()) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(resultFragment);
            transaction.hide(suggestFragment);
            transaction.show(outlineFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    public final void showResultFragment() {
        if (isFinishing() || destroyed) {
            return;
        }

        fragmentIndex = 2;

        if (!resultFragment.isVisible()) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(suggestFragment);
            transaction.hide(outlineFragment);
            transaction.show(resultFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    public final void showSuggestFragment() {
        if (isFinishing() || destroyed) {
            return;
        }

        fragmentIndex = 1;

        if (!suggestFragment.isVisible()) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(resultFragment);
            transaction.hide(outlineFragment);
            transaction.show(suggestFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Icons follow the same swap as the labels. With bookSearchFirst false, 0 gives the all-books
     * icon and 1 the book icon; with it true, 0 gives the book icon and 1 the all icon. 2 is
     * author and 3 is tag, and any other value, such as -1, gets the book icon.
     */
    public static int getTypeIcon(int type) {
        if (type == ALT_TYPE) {
            return R.drawable.ic_search_book;
        }

        if (type == DEFAULT_TYPE) {
            return R.drawable.ic_search_book_all;
        }

        if (type == 2) {
            return R.drawable.ic_search_author;
        }

        if (type == 3) {
            return R.drawable.ic_search_tag;
        }

        return R.drawable.ic_search_book;
    }

    public final void search(int type) {
        if (StringUtils.isEmpty(searchEdit.getText())) {
            Toast.makeText(this, R.string.search_err_empty, Toast.LENGTH_SHORT).show();
        } else {
            // Length is checked after trimming, so text made only of spaces is rejected as empty.
            // The limit is 15 characters, so a 16-character query is rejected.
            String str = StringUtils.trimSequence(searchEdit.getText().toString()).toString();
            if (StringUtils.isEmpty((CharSequence) str)) {
                Toast.makeText(SearchActivity.this, getString(R.string.search_err_empty), Toast.LENGTH_SHORT).show();
            } else if (str.length() > 15) {
                Toast.makeText(SearchActivity.this, getString(R.string.search_err_too_long), Toast.LENGTH_SHORT).show();
            } else if ("./switchdebug".equals(str)) {
                // This exact query flips the global debug flag instead of searching; a toast
                // appears only when it turns on.
                Config.debug = !Config.debug;
                if (Config.debug) {
                    Toast.makeText(SearchActivity.this, "switched to debug", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A negative type keeps whichever tab the result fragment already has selected.
                if (type >= 0) {
                    resultFragment.selectTab(type);
                }
                resultFragment.performSearch(str);
                showResultFragment();
                hideKeyboard();
            }
        }
    }

    public final void submit(int type) {
        if (StringUtils.isEmpty(searchEdit.getText())) {
            // Checks the raw text with its own message; search() then repeats the check on the
            // trimmed text.
            Toast.makeText(this, getString(R.string.err_content_empty), Toast.LENGTH_SHORT).show();
        } else {
            search(type);
        }
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (statusView != null) {
            ViewGroup.LayoutParams layoutParams = statusView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = insets.top;
                statusView.setLayoutParams(layoutParams);
            }
        }
        return true;
    }

    public void setSearchText(String text) {
        searchEdit.setText(text);
        // Puts the cursor at the end of the new text.
        searchEdit.setSelection(searchEdit.getText().length());
    }

    public void searchWithText(String text, int type) {
        // The text must be set before the search, because search() reads the query from the edit
        // box.
        setSearchText(text);
        search(type);
    }
}
