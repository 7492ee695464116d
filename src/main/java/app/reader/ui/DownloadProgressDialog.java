/*
 * A bottom-anchored, full-width dialog that shows chapter download progress: a title for the job
 * status, a progress bar and a percentage label. Callers push updates through setProgress and
 * setStatus after the views have been looked up in the constructor.
 */
package app.reader.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalratec.modal.CacheJob;
import com.shuqi.contq4.R;

/**
 * 章节下载层
 */
public class DownloadProgressDialog extends Dialog{
    public TextView titleView;
    public TextView percentView;
    public ProgressBar progressBar;

    public DownloadProgressDialog(Context context){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_book_downloading);

        titleView=(TextView)findViewById(R.id.text_view_book_downloading);
        percentView=(TextView)findViewById(R.id.text_view_downloading_percent);
        progressBar=(ProgressBar)findViewById(R.id.progress_bar_book_downloading);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The background behind the panel is dimmed only lightly (0.2), so the page stays visible
        // while downloading.
        lp.dimAmount = 0.2f;
        onWindowAttributesChanged(lp);
        window.setBackgroundDrawableResource(R.color.transparent);
        View view = getWindow().getDecorView();
        if (view != null) {
            view.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * The same number drives the bar and the label. For example, 42 sets the bar to 42 and the
     * text to "42%", so the label reads correctly only for values from 0 to 100.
     */
    public void setProgress(int progress){
        progressBar.setProgress(progress);
        percentView.setText(progress+"%");
    }

    /**
     * PAUSE and WAITING have their own titles; every other status falls through to the
     * "downloading" text.
     */
    public void setStatus(CacheJob.Status status){
        switch (status) {
            case PAUSE:
                titleView.setText(getContext().getString(R.string.book_paused));
                break;
            case WAITING:
                titleView.setText(getContext().getString(R.string.book_waiting));
                break;
            default:
                titleView.setText(getContext().getString(R.string.book_downloading));
                break;
        }
    }
}
