/*
 * Shows a four-digit keypad dialog with two modes. If a code is stored, it checks the entry
 * against it; if none is stored, it asks for a new code twice and stores it when both entries
 * match. Subclasses supply storage through checkPassword, savePassword and isPasswordSet, and
 * showDialog picks the mode each time it opens. Each digit tap goes first through the touch
 * listener, which masks the next display slot, then through the click listener, which records the
 * digit in handleDigit; both use pressCount as the position in the current entry. Results go to
 * the PasswordCallback: onSuccess after a correct or newly saved code, onCancel when quit is
 * pressed.
 */
package app.ad.feed;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.log.LogHelper;
import com.shuqi.contq4.R;

/**
 * pass码输入窗口
 */
public abstract class PasswordDialog {

    public Dialog dialog = null;
    public KeypadClickListener clickListener = null;
    public KeypadTouchListener touchListener = null;
    /**
     * Position i holds the button for digit i; handleDigit turns a clicked view id back into its
     * digit by this index.
     */
    public int buttonIds[] = {R.id.btn_password_0,R.id.btn_password_1 ,R.id.btn_password_2 ,R.id.btn_password_3,
            R.id.btn_password_4,R.id.btn_password_5 ,R.id.btn_password_6 ,R.id.btn_password_7,
            R.id.btn_password_8,R.id.btn_password_9};
    public Button digitButtons[] = null;
    /**
     * The four display slots, filled left to right with one asterisk per accepted tap.
     */
    public int numberViewIds[] = {R.id.tv_num_1,R.id.tv_num_2,R.id.tv_num_3,R.id.tv_num_4};
    public TextView digitViews[] = null;
    public TextView clearButton = null;
    public TextView quitButton = null;

    /**
     * Set by showDialog from isPasswordSet; it decides which branch handleDigit takes.
     */
    public boolean firstSetup = false; //是否是首次设置pass
    public StringBuilder password = null; //pass

    /**
     * Where the current press began; ACTION_UP compares against it to decide whether to show an
     * asterisk.
     */
    public int downX = 0;
    public int downY = 0;
    /**
     * Digits entered so far in the current entry (0–3). It also indexes the next display slot and
     * returns to 0 after the fourth digit.
     */
    public int pressCount = 0;
    /**
     * During first setup, true while the second, confirming entry is being typed.
     */
    public boolean confirming = false; //do confirm

    public StringBuilder confirmPassword = null;

    public TextView titleView = null;

    public PasswordCallback callback = null;

    public Context context = null;
    /**
     * Cleared on each ACTION_DOWN on a digit button and set once that button's click has been
     * handled.
     */
    public boolean handled; //按键是否已经触发了点击事件

    public PasswordDialog(Context cxt) {

        this.context = cxt;

        dialog = new Dialog(context, R.style.OperatorBookDialog);
        dialog.setContentView(R.layout.dialog_password);
        Window dialog_window = dialog.getWindow();

        digitViews = new TextView[4];
        for(int i=0; i< digitViews.length; i++){
            digitViews[i] = (TextView) dialog_window.findViewById(numberViewIds[i]);
        }

        clickListener = new KeypadClickListener();
        touchListener = new KeypadTouchListener();

        quitButton = (TextView) dialog_window.findViewById(R.id.btn_password_quit);
        clearButton = (TextView) dialog_window.findViewById(R.id.btn_password_clear);
        quitButton.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);

        digitButtons = new Button[10];
        for(int i=0 ;i< digitButtons.length; i++){
            digitButtons[i] = (Button) dialog_window.findViewById(buttonIds[i]);
            digitButtons[i].setOnClickListener(clickListener);
            // Digit buttons get both listeners, while clear and quit respond only to clicks, so
            // they never mask a slot.
            digitButtons[i].setOnTouchListener(touchListener);
        }

        titleView = (TextView) dialog_window.findViewById(R.id.text_dialog_password_title);
    }

    /**
     * 隐藏
     */
    public void hideDialog(){
        // hide keeps the dialog and its views, so the same instance can be shown again through
        // showDialog.
        dialog.hide();
    }

    /**
     * 显示
     */
    public void showDialog(){

        // Every opening starts from an empty entry. The mode is re-read from storage, so a code
        // saved earlier switches the next opening to login.
        clearInput();

        if(!isPasswordSet()){
            firstSetup = true; //首次设置密码
            titleView.setText(context.getString(R.string.password_window_first_set_hint));
        }else {
            firstSetup = false;
            titleView.setText(context.getString(R.string.password_window_login_hint));
        }
        dialog.show();
    }

    /**
     * Resets the entry state shared by both modes, including leaving confirm mode, but does not
     * change firstSetup or the title text. It runs on each show, from the clear button, and after
     * a failed check or a mismatched confirmation.
     */
    public final void clearInput(){

        confirming = false;

        pressCount = 0;
        if(password != null){
            password.delete(0, password.length());
        }
        if(confirmPassword != null){
            confirmPassword.delete(0, confirmPassword.length());
        }

        for(int i=0 ; i< digitViews.length ; i++){
            digitViews[i].setText("");
        }
    }

    public final void handleDigit(int viewId){

        //转成数字
        int num = 0;
        // An id not found in buttonIds leaves num at 0.
        for(int i=0 ; i< buttonIds.length ; i++){
            if(buttonIds[i] == viewId){
                num = i;
                break;
            }
        }

        LogHelper.debug("debug", "press_num:"+pressCount);

        if(!firstSetup){
            switch (pressCount){
                case 0:
                    // A new builder starts each entry, so digits from an earlier attempt are
                    // discarded even without clearInput.
                    password = new StringBuilder();
                    password.append(num);
                    pressCount++;
                    break;

                case 1:
                    password.append(num);
                    pressCount++;
                    break;

                case 2:
                    password.append(num);
                    pressCount++;
                    break;

                case 3: //登录这里，会比对密码
                    password.append(num);
                    pressCount = 0;
                    // The code is checked only once four digits are in. On success the callback
                    // runs before the dialog hides; on failure everything resets and a toast is
                    // shown.
                    if(checkPassword(password.toString())){
                        if(callback != null){
                            callback.onSuccess();
                        }
                        hideDialog();
                    }else {
                        clearInput();
                        Toast.makeText(context, context.getString(R.string.password_window_login_fail_hint), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }else {
            if(!confirming){
                switch (pressCount){
                    case 0:
                        password = new StringBuilder();
                        password.append(num);
                        pressCount++;
                        break;

                    case 1:
                        password.append(num);
                        pressCount++;
                        break;

                    case 2:
                        password.append(num);
                        pressCount++;
                        break;

                    case 3: //在首次输密码的第四个位置，切换到确事状态
                        password.append(num);
                        pressCount = 0;
                        // The first entry stays in password and the next four taps go to
                        // confirmPassword; only the on-screen slots are blanked.
                        confirming = true;
                        titleView.setText(context.getString(R.string.password_window_second_set_hint));
                        for(int i=0;i<4;i++){
                            digitViews[i].setText("");
                        }
                        break;
                }
            }else { //确认
                switch (pressCount){
                    case 0:
                        confirmPassword = new StringBuilder();
                        confirmPassword.append(num);
                        pressCount++;
                        break;
                    case 1:
                        confirmPassword.append(num);
                        pressCount++;
                        break;
                    case 2:
                        confirmPassword.append(num);
                        pressCount++;
                        break;
                    case 3:

                        confirmPassword.append(num);
                        pressCount = 0;
                        // confirming is left before the comparison. On a mismatch, clearInput
                        // returns the user to the first entry while firstSetup stays true, so both
                        // codes must be typed again.
                        confirming = false;

                        //比对密码是否一致
                        if(confirmPassword.toString().equals(password.toString())){
                            // The code is stored only when both entries match exactly: 1234 then
                            // 1234 stores it, while 1234 then 1243 stores nothing.
                            savePassword(confirmPassword.toString());
                            if(callback != null){
                                callback.onSuccess();
                            }
                            hideDialog();
                        }else {
                            clearInput();
                            Toast.makeText(context, context.getString(R.string.password_window_second_error_hint), Toast.LENGTH_SHORT).show();
                        }

                        break;
                }
            }


        }
    }


    /**
     * 按键事件
     */
    public class KeypadClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){

                case R.id.btn_password_clear:
                    clearInput();
                    break;

                case R.id.btn_password_quit:
                    // The dialog is hidden before onCancel runs.
                    hideDialog();
                    if(callback != null){
                        callback.onCancel();
                    }
                    break;

                default:
                    handleDigit(v.getId());
                    handled = true;
                    break;
            }
        }
    }

    /**
     * 触摸事件
     */
    public class KeypadTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()){

                case MotionEvent.ACTION_DOWN:
                    LogHelper.debug("debug", "down");
                    handled = false;
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    LogHelper.debug("debug", "move");
                    break;

                case MotionEvent.ACTION_OUTSIDE:
                    LogHelper.debug("debug", "outside");
                    break;

                case MotionEvent.ACTION_UP:
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // A tap counts when the release is within 50 px of the press on both axes; for
                    // example, down at (10, 10) and up at (55, 40) qualifies. This only controls
                    // the asterisk, and the click listener records the digit separately. This
                    // listener runs before the button handles the event itself, so the slot
                    // written is pressCount before handleDigit advances it.
                    if(Math.abs(x-downX)<50 && Math.abs(y-downY)<50){//两个事件起止在同一个点上，就认为是个有效的点击事件
                        digitViews[pressCount].setText("*");
                    }
                    LogHelper.debug("debug", "up");
                    break;

                case MotionEvent.ACTION_CANCEL:
                    LogHelper.debug("debug", "cancel");
                    break;

                default:
                    break;
            }

            LogHelper.debug("debug", "other:"+event.getAction());
            // Returning false leaves the event to the button, which keeps its pressed state and
            // still delivers the click.
            return false;
        }
    }

    /**
     * 设置回调
     */
    public void setCallback(PasswordCallback callback){
        // May be null; each place that invokes it checks first.
        this.callback = callback;
    }

    //-----------------------------------------------------------------------------

    public interface  PasswordCallback{

        /**
         * 密码验证或设置成功
         */
        void onSuccess();

        /**
         * 取消
         */
        void onCancel();

    }

    //-----------------------------------------------------------------------------

    /**
     * 检查密码正确性
     * @return boolean
     */
    public abstract boolean checkPassword(String value);

    /**
     * 保存一个新密码
     */
    public abstract void savePassword(String value);

    /**
     * 检查密码是否已经被设置过
     * @return boolean
     */
    public abstract boolean isPasswordSet();

}
