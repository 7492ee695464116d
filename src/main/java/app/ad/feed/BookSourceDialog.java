/*
 * Shows a full-width bottom sheet with two text options: one opens a tab of MainActivity, the
 * other starts LocalBookBrowseActivity with a transition, and either choice dismisses the sheet.
 * onCreate inflates the layout, then bindViews wires both views to this dialog's onClick, and
 * finally the window is sized, pinned to the bottom and given a transparent background.
 */
package app.ad.feed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalratec.activity.MainActivity;
import com.zalratec.localreader.LocalBookBrowseActivity;
import com.shuqi.contq4.R;

import app.common2.AppUtil;

public class BookSourceDialog extends Dialog implements View.OnClickListener {
    public Context context = null;

    public TextView findBookView = null;
    public TextView importBookView = null;

    public BookSourceDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Must run after setContentView, since findViewById searches the dialog's content; onCreate
     * calls it at that point.
     */
    public void bindViews() {
        findBookView = (TextView)findViewById(R.id.textview_find_book);
        importBookView = (TextView)findViewById(R.id.textview_import_book);
        findBookView.setOnClickListener(this);
        importBookView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.textview_find_book:
                MainActivity.openTab(context, MainActivity.tabMode);
                super.dismiss();
                break;
            case R.id.textview_import_book:
                // Starting an Activity with animation needs an Activity; for any other Context the
                // sheet just closes without navigating.
                if (context instanceof Activity) {
                    Activity activity = (Activity)context;
                    AppUtil.startActivityWithAnimation(activity, LocalBookBrowseActivity.class);
                }
                super.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; Android rejects window features requested after content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置布局
        this.setContentView(R.layout.dialog_footer_selector);


        bindViews();

        // 设置宽度
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // 设置显示位置
        getWindow().setGravity(Gravity.BOTTOM);

        // 设置动画
        getWindow().setWindowAnimations(R.style.BottomPopupAnimation);

        // 设置背景
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        View rootView = getWindow().getDecorView();
        // Clearing the decor view's default padding lets the MATCH_PARENT layout reach the screen
        // edges.
        if (null != rootView) {
            rootView.setPadding(0, 0, 0, 0);
        }
    }

}
