/*
 * A bottom panel for the text-to-speech settings: a voice role (female or male) and a
 * speaking-speed slider. Both controls read from and write straight to the shared ReadSetting.
 * show() copies the stored values into the controls before the window appears. The listener gets
 * onShown after showing, onHidden from onStop and onExit before the exit button dismisses the
 * dialog.
 */
package app.reader.ui;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.zalratec.setting.ReadSetting;
import com.zalratec.view.IRadioGroup;
import com.shuqi.contq4.R;

/** 语音朗读设置 */
public class AutoSpeakDialog extends Dialog {

    public IRadioGroup roleGroup;
    public SeekBar speedBar;
    /**
     * The position in this array equals the stored role value (female 0, male 1); show() uses the
     * stored role directly as the index into it.
     */
    public static final int[] roleIds = {
            R.id.radio_role_female,
            R.id.radio_role_male,
    };


    // 事件监听
    public Listener listener = null;
    public interface Listener {
        void onExit();
        void onShown();
        void onHidden();
    }
    public void setListener(Listener listener) { this.listener = listener; }

    /**
     * 构造
     * @param context 上下文
     */
    public AutoSpeakDialog(Context context) {
        super(context);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_auto_speak);
        
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        onWindowAttributesChanged(lp);
        
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setWindowAnimations(R.style.BottomPopupAnimation);
        // While the dialog has focus, the volume keys change the media stream, which is the stream
        // speech playback is adjusted by.
        window.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setCanceledOnTouchOutside(true);

        roleGroup = (IRadioGroup) findViewById(R.id.radio_group_role_type);
        roleGroup.setOnCheckedChangeListener(new IRadioGroup.OnRadioCheckedListener() {
            @Override public void onCheckedChanged2(IRadioGroup group, int checkedId) { // 角色选择事件
                // Any checked id other than the two role buttons is stored as 0, the female role.
                int id = 0;
                switch (checkedId) {
                    case R.id.radio_role_female: id = 0; break;
                    case R.id.radio_role_male:   id = 1; break;
                }
                ReadSetting.getInstance().setSpeakRole(id);
            }
        });

        speedBar = (SeekBar) findViewById(R.id.seek_bar_speed);
        speedBar.setProgress(ReadSetting.getInstance().getSpeakSpeed());
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are saved. The setProgress calls in the constructor and in
                // show() also trigger this callback, but with fromUser false, so they never write
                // the value back.
                if (!fromUser) return;
                ReadSetting.getInstance().setSpeakSpeed(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        }); // 语速滑杆事件
        // The listener is null-checked here, so the exit button works even when nothing is
        // registered.
        findViewById(R.id.text_view_exit).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { // 退出
            if (listener != null) listener.onExit();
            dismiss();
        }});

        View view = getWindow().getDecorView();
        if (view != null) view.setPadding(0, 0, 0, 0);
    }

    // 事件转发
    @Override public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) { return super.onKeyDown(keyCode, event); }
    @Override public void onStop() {
        if (listener != null) listener.onHidden();
    }
    @Override
    public void show() {
        // The early return keeps a second show() call from resyncing the controls or firing
        // onShown twice.
        if (isShowing()) return;

        // Controls are synced from the settings before super.show() so the panel never appears
        // with stale values.
        if (speedBar != null)
            speedBar.setProgress(ReadSetting.getInstance().getSpeakSpeed());
        if (roleGroup != null)
            roleGroup.check(roleIds[ReadSetting.getInstance().getSpeakRole()]);

        super.show();

        if (listener != null) listener.onShown();
    }
}
