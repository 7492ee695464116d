/*
 * Builds a diagnostic page as one HTML string and shows it in a single TextView through
 * Html.fromHtml. It lists device ABIs, API level, user id and shelf fill, then the version and
 * size of each config manager. After that comes one entry per item from Statistic, either a
 * network-state change or a request with its status code and time. Request paths and query
 * parameters appear only in debug builds, and tapping the text opens the tag-list screen with a
 * fixed query.
 */
package com.zalratec.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zalratec.control.UCManager;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.Statistic;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.shuqi.contq4.R;
import com.utils.config.Config;

import app.common2.AppUtil;
import app.common2.TimeUtil;
import app.config.AdConfigManager;
import app.config.BookCategoryManager;
import app.config.ListRuleManager;
import app.config.RuleManager;
import app.config.UrlManager;
import app.config.WapRuleManager;
import app.config.WebConfigManager;
import app.common.DeviceInfo;
import app.download.BookshelfManager;
import app.util.StatusBarUtil;
import app.util.StringUtils;

import java.util.List;

import proto.ReaderConfig;

public class NetInfoActivity extends BaseActivity implements
        FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {
    /**
     * Its height is set to the top system inset in onFitSystemWindows.
     */
    @AutoFind (id = R.id.view_status)
    public View statusView;

    @AutoFind (id = R.id.textview_basic)
    public TextView basicInfoText;



    /**
     * Same inset handling as the main screen: the placeholder takes the status bar's height and
     * the insets are marked handled.
     */
    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (statusView != null) {
            android.view.ViewGroup.LayoutParams lp = statusView.getLayoutParams();
            if (lp != null) {
                lp.height = insets.top;
                statusView.setLayoutParams(lp);
            }
        }
        return true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_netinfo, false);
        ((FitSystemWindowsLinearLayout)findViewById(R.id.main_layout)).setFitsListener(this);
        // Runs once at creation, so the text is a snapshot that does not refresh while the screen
        // stays open.
        populateInfo();

    }

    public void populateInfo() {
        // Each item carries a request URL, a status code and a time; the loop below formats them.
        List<Statistic.NetRequestInfo> list = Statistic.getInstance()
                .toArray();
        StringBuilder sb = new StringBuilder();
        sb.append("<h6>支持cpu类型:</h6>");
        // Skips empty ABI entries and puts each remaining one on its own line.
        for(String abi : AppUtil.getSupportedAbis()) {
            if(!StringUtils.isEmpty(abi))
                sb.append(abi+"<br>");
        }
        sb.append("<h6>当前apilevel:</h6>" + DeviceInfo.sdkVersion());
        sb.append("<h6>用户uid:</h6>" + UCManager.getUniqueId());
        // Shown as count/capacity, using the record count for area -1 and Config.shelfCapacity.
        sb.append("<h6>当前书架:</h6>"
                + BookshelfManager.getInstance().countRecordsByArea(-1) + "/"
                + Config.shelfCapacity);
        sb.append("<h6>分类配置版本:</h6>"
                + BookCategoryManager.getInstance().getVersion()
                + "  size:"
                + BookCategoryManager.getInstance().getTags().size());
        sb.append("<h6>规则配置版本:</h6>"
                + RuleManager.getInstance().getVersion()
                + "  size:"
                + RuleManager.getInstance().getRules().size());
        sb.append("<h6>列表规则版本:</h6>"
                + ListRuleManager.getInstance().getVersion()
                + "  size:"
                + ListRuleManager.getInstance().getRulesByHost().size()
                + "  secondary size:"
                + ListRuleManager.getInstance().getRulesBySecondaryHost()
                .size());
        sb.append("<h6>WAP规则版本:</h6>"
                + WapRuleManager.getInstance().getVersion()
                + "  size:"
                + WapRuleManager.getInstance().getRules().size());
        sb.append("<h6>WEB规则版本:</h6>"
                + WebConfigManager.getInstance().getVersion()
                + "  size:"
                + WebConfigManager.getInstance().getTags().size());

        sb.append("<h6>链接配置版本:</h6>" + UrlManager.getInstance().getVersion());

        sb.append("<h6>AD配置版本:</h6>" + AdConfigManager.getInstance().getVersion()
                + "  size:" + AdConfigManager.getInstance().getAdPlaces().size());

        sb.append("<h6>最近100条网络请求:</h6>");

        for (Statistic.NetRequestInfo info : list) {
            // NETSTATUS marks a network-state entry whose status code holds a CacheJob.NetType
            // value instead of an HTTP code. None shows in red, Wi-Fi in green, and any other
            // value in black as mobile data.
            if("NETSTATUS".equals(info.requestUrl)) {
                sb.append("<b>网络状态变更为：</b>");
                if(info.statuCode == CacheJob.NetType.NONE.getValue()) {
                    sb.append("<font color=red>无网络");
                } else if(info.statuCode == CacheJob.NetType.WIFI.getValue()) {
                    sb.append("<font color=green>WIFI");
                } else sb.append("<font color=black>数据网络");
                sb.append("</font><br>时间："+ TimeUtil.formatDateTime(info.time)+"<br><br>");
                continue;
            }
            // Null URLs are skipped because the split below calls indexOf on the URL.
            if (info.requestUrl == null)
                continue;
            // Example: "a/b?x=1" gives type "a/b" and params "x=1". A URL with no '?', or with '?'
            // at index 0, stays whole as the type with empty params.
            int qpos = info.requestUrl.indexOf("?");
            String type;
            String params;
            if (qpos <= 0) {
                type = info.requestUrl;
                params = "";
            } else {
                type = info.requestUrl.substring(0, qpos);
                params = info.requestUrl.substring(qpos + 1);
            }


            if(Config.debug) sb.append("<b>请求:" + type+"</b><br>");
            else sb.append("<b>请求 </b><br>");
            sb.append("返回码：");
            // Codes 200 to 299 show in green; every other value, including 0, shows in red.
            if(info.statuCode >= 200 && info.statuCode < 300) {
                sb.append("<font color=green>");
            } else sb.append("<font color=red>");
            String date = TimeUtil.formatDateTime(info.time);
            // Drops the last nine characters of the formatted time, so a 19-character string keeps
            // its first 10. The formatted string must have at least nine characters for substring
            // to succeed.
            date = date.substring(0, date.length() - 3 - 6);
            sb.append(info.statuCode + "</font>"
                    + "  时间："
                    + date + "<br>");
            // Query parameters are added only in debug builds and only when present.
            if(Config.debug && !StringUtils.isEmpty(params)) {
                sb.append("<small>"+params+"</small>");
            }
            sb.append("<br><br>");

        }

        basicInfoText.setText(Html.fromHtml(sb.toString()));

        // A tap opens the tag list with the fixed query built here.
        basicInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderConfig.Item.Builder builder = ReaderConfig.Item.newBuilder();
                builder.setQuery("玄幻");
                BookTagsListActivity.launch(NetInfoActivity.this, builder.build());
            }
        });

    }
}
