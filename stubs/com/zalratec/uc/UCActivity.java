// Stand-in for the 360 (Qihoo) account SDK's sign-in screen, which is not served: a plain local
// form. A name signs up the first time it is used and must give the same password afterwards;
// accounts are kept in this app's preferences, no server is asked.
package com.zalratec.uc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalratec.activity.BaseActivity;
import com.zalratec.control.UCManager;
import com.zalratec.modal.PersonalInfo;
import com.shuqi.contq4.R;

import org.json.JSONObject;

import app.common2.AppUtil;
import app.util.StringUtils;

public class UCActivity extends BaseActivity implements View.OnClickListener {

    public static final String PREFS = "uc-local-accounts";

    @AutoFind(id = R.id.edit_text_uc_name)
    public EditText nameEdit;
    @AutoFind(id = R.id.edit_text_uc_password)
    public EditText passwordEdit;
    @AutoFind(id = R.id.text_view_uc_login)
    public View loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_uc_login, false);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        QihooAccount account = login(this, name, password);
        if (account == null) {
            Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
            return;
        }
        PersonalInfo info = UCManager.getInstance().getPersonalInfo();
        info.update(account);
        info.setLogin(true);
        setResult(RESULT_OK);
        AppUtil.finishWithAnimation(this);
    }

    /**
     * The account for name, signing it up on first use; null when the password does not match.
     */
    public static QihooAccount login(Context context, String name, String password) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String qid = AppUtil.md5HexOfString("qid:" + name);
        String hash = AppUtil.md5HexOfString(qid + ":" + password);
        String saved = prefs.getString(qid, null);
        if (saved == null) {
            prefs.edit().putString(qid, hash).apply();
        } else if (!saved.equals(hash)) {
            return null;
        }
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("username", name);
        } catch (Exception e) {
            // a plain string always fits
        }
        String t = AppUtil.md5HexOfString(hash + ":" + System.currentTimeMillis());
        return new QihooAccount(name, qid, hash, t, true, userInfo);
    }
}
