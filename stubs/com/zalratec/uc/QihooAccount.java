// Stand-in for the 360 (Qihoo) account SDK's account value, which is not served: accounts are
// kept on the phone by the local sign-in form (UCActivity), no server is asked.
package com.zalratec.uc;

import org.json.JSONObject;

/**
 * A signed-in account: ids, the q/t tokens and the profile fields of userInfo.
 */
public class QihooAccount {

    public String userId;
    public String qid;
    public String q;
    public String t;
    public boolean isDefault;
    public JSONObject userInfo;

    public QihooAccount(String userId, String qid, String q, String t, boolean isDefault, JSONObject userInfo) {
        this.userId = userId;
        this.qid = qid;
        this.q = q;
        this.t = t;
        this.isDefault = isDefault;
        this.userInfo = userInfo;
    }

    public final String info(String key) {
        return userInfo == null ? "" : userInfo.optString(key, "");
    }

    public String getUserName() {
        return info("username");
    }

    public String getNickName() {
        return info("nickname");
    }

    public String getMail() {
        return info("mail");
    }

    public String getPhone() {
        return info("phone");
    }

    public String getHeadImg() {
        return info("headimg");
    }
}
