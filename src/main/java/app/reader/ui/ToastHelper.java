/*
 * Shows a custom toast with a title and a message near the bottom of the screen, reusing one
 * static Toast and its views across calls. The first call inflates the layout with the given
 * context and shows it. Later calls only replace the texts and show it again. A repeated message
 * is re-shown only if the clock has moved on since the previous repeat. cancelToast hides the
 * toast and drops every static reference, so the next call builds a fresh one.
 */
package app.reader.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.common2.AppUtil;
import com.shuqi.contq4.R;

/**
 * 自定义toast,默认显示时间为 Toast.LENGTH_LONG = 1
 */
public class ToastHelper {
    // 公共Toast
    public static Toast toast;
    /**
     * The inflated layout and its two text views are kept so later calls can change the texts
     * without inflating again.
     */
    public static View toastView;
    public static TextView titleView;
    public static TextView infoView;

    /**
     * 显示Toast
     * @param context 上下文
     * @param title Toast标题
     * @param info Toast信息
     */
    public static void showToast(Context context, String title, String info){
        // Any exception thrown while building or showing the toast is caught and ignored, so
        // callers are never interrupted.
        try {
            if(toast==null){
                // The toast holds the context passed on the first call until cancelToast clears
                // it.
                toast = new Toast(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                toastView = inflater.inflate(R.layout.view_toast_bg,null);
                toastView.setBackgroundResource(R.color.transparent);
                titleView = (TextView) toastView.findViewById(R.id.view_toast_title_txt);
                infoView = (TextView) toastView.findViewById(R.id.view_toast_info_txt);
                titleView.setText(title);
                infoView.setText(info);
                toast.setDuration(Toast.LENGTH_LONG);

                // Spans the screen width, raised 130 dp above the bottom edge, converted to pixels
                // by AppUtil.dpToPx.
                toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 0, AppUtil.dpToPx(130.0F));

                toast.setView(toastView);
                toast.show();

            }
            //如果提示内容相同, 仅在距上次提示的时间间隔大于0时重复提示
            else{
                // For a repeated message, lastShownTime is updated on every call, so the next
                // comparison is always against the latest repeat.
                if(info.equals(lastInfo)){              //如果提示信息相同
                    long currentTime = System.currentTimeMillis();

                    if(currentTime-lastShownTime>0L){
                        titleView.setText(title);
                        infoView.setText(info);
                        toast.show();
                    }
                    lastShownTime = currentTime;
                }
                else{                                   //提示信息不同，则需要重新装填信息
                    // A new message is stored as lastInfo but lastShownTime is left as it was.
                    lastInfo = info;
                    titleView.setText(title);
                    infoView.setText(info);
                    toast.show();
                }
            }
        }catch(Exception e){}
    }

    public static String lastInfo;             //上一次提示的内容
    public static long lastShownTime;          //上一次提示的时间

    // 取消Toast的显示
    public static void cancelToast(){
        if (toast != null) {
            toast.cancel();

            // Clearing all four statics makes the next showToast take the creation branch again.
            toast = null;
            toastView = null;
            titleView = null;
            infoView = null;
        }
    }
}
