/*
 * Lists the available fonts, each row with one action button that downloads the font, applies it,
 * or marks it as in use. onCreate builds a FontAdapter over FontManager's font list, and the
 * adapter registers a download callback when it is constructed, which onDestroy releases. Button
 * clicks go to FontAdapter.onClick, which either switches the font or starts a download. Progress
 * reports flow from the callback through updateProgress straight into the visible row's button,
 * and selectedFontName keeps the chosen font so rebinding rows marks the right one as in use.
 */
package com.zalratec.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.setting.ReadSetting;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.common2.NetworkUtil;
import app.download.DownloadProviderHelper;
import app.download.FontManager;
import app.download.FontManager.DownloadCallback;
import app.download.FontManager.DownloadProgress;
import app.download.FontManager.FontInfo;
import app.util.StatusBarUtil;

import java.util.List;

public class FontSettingActivity extends BaseActivity implements FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {

    @AutoFind(id = R.id.font_setting_list)
    public ListView fontList;
    @AutoFind(id = R.id.view_status)
    public View statusView;

    public FontAdapter fontAdapter;

    /**
     * Same inset handling as the editor screen: statusView's height becomes the top inset, so the
     * list starts below the transparent status bar.
     */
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_font_setting, false);
        FitSystemWindowsLinearLayout mainLayout = (FitSystemWindowsLinearLayout) findViewById(R.id.main_layout);
        mainLayout.setFitsListener(this);

        // The adapter receives the ListView itself because updateProgress edits visible rows in
        // place.
        fontAdapter = new FontAdapter(this, FontManager.getInstance().getFontList(), fontList);
        fontList.setAdapter(fontAdapter);
        // A full-width, 2-pixel footer acts as a divider under the last font.
        View footer = new View(FontSettingActivity.this);
        footer.setBackgroundResource(R.color.color_ebebeb);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2));
        fontList.addFooterView(footer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the callback registered in the adapter constructor, so progress reports stop
        // reaching this screen's views.
        if (fontAdapter != null) {
            fontAdapter.release();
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
     * Binds each FontInfo to a row and serves as the click listener for the row buttons, each of
     * which carries its FontInfo in its tag.
     */
    public class FontAdapter extends BaseAdapter implements View.OnClickListener {
        public Context context;
        public LayoutInflater inflater;
        public List<FontInfo> fonts;
        public ListView listView;
        /**
         * The button currently showing the in-use state, kept so that it can be turned back into a
         * use button when another font is picked.
         */
        public TextView selectedView;
        public DownloadCallback downloader;
        /**
         * Starts as the reader's saved typeface and is compared against FontInfo.fileName, not the
         * display name.
         */
        public String selectedFontName;

        public FontAdapter(Context context, List<FontInfo> data, ListView listView) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.fonts = data;
            this.listView = listView;
            // Every progress report is forwarded to updateProgress, which locates the matching row
            // itself.
            downloader = new DownloadCallback(this.context, this.fonts) {
                @Override
                public void onProgress(FontInfo font, DownloadProgress progress) {
                    updateProgress(font, progress);
                }
            };
            downloader.register();
            selectedFontName = ReadSetting.getInstance().getTypeface();
        }

        public void release() {
            downloader.unregister();
        }

        @Override
        public int getCount() {
            return fonts.size();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.font_setting_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.font_icon);
                holder.nameView = (TextView) view.findViewById(R.id.font_name);
                holder.sizeView = (TextView) view.findViewById(R.id.font_size);
                holder.button = (TextView) view.findViewById(R.id.btn);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            FontInfo font = getItem(position);
            holder.icon.setImageResource(font.iconResId);
            holder.nameView.setText(font.name);
            String fontSize;
            // The built-in "default" font shows a fixed string instead of a formatted byte count.
            if ("default".equals(font.fileName)) {
                fontSize = context.getString(R.string.more_setting_font_default_size);
            } else {
                fontSize = AppUtil.formatFileSize(font.size);
            }
            holder.sizeView.setText(fontSize);
            holder.button.setTag(font);

            // Button state is decided in order: the selected font; then usable fonts (the built-in
            // one or any font FontManager reports as partially valid); then fonts with a tracked
            // download; and otherwise a download button.
            if (font.fileName.equals(selectedFontName)) {
                setInUseButton(holder.button);
                selectedView = holder.button;
            } else if ("default".equals(font.fileName) || FontManager.getInstance().isPartiallyValid(font)) {
                setUseButton(holder.button);
            } else {
                // An id of -1 means no download is tracked. A tracked id whose progress query
                // returns null also falls back to the download button.
                long id = downloader.getDownloadId(font);
                if (id == -1) {
                    setDownloadButton(holder.button);
                } else {
                    DownloadProgress progress = FontManager.getInstance().queryProgress(downloader.getDownloadId(font));
                    if (progress == null) {
                        setDownloadButton(holder.button);
                    } else {
                        setProgressButton(holder.button, progress);
                        updateProgress(font, progress);
                    }
                }
            }
            return view;
        }

        @Override
        public void onClick(View v) {
            FontInfo font = (FontInfo) v.getTag();
            if (font == null) {
                return;
            }
            if (v instanceof TextView) {
                if ("default".equals(font.fileName) || FontManager.getInstance().isPartiallyValid(font)) {
                    app.util.FontManager.changeFont(font.fileName);
                    TextView button = (TextView) v;
                    setInUseButton(button);
                    if (selectedView != null && selectedView != button) {
                        setUseButton(selectedView);
                    }
                    selectedFontName = font.fileName;
                    selectedView = button;
                } else {
                    if (!NetworkUtil.isNetworkAvailable()) {
                        AppUtil.showToast(context, R.string.err_net);
                        return;
                    }
                    // When the system download provider is disabled, the user is sent to its
                    // settings and nothing is queued.
                    if (!DownloadProviderHelper.isProviderEnabled(context)) {
                        AppUtil.showToast(context, R.string.more_setting_plugin_downloadmanager_enable);
                        DownloadProviderHelper.openProviderSettings(context);
                        return;
                    }
                    FontManager.getInstance().ensureDownloaded(font, downloader);
                    // The button shows 0% with its listener removed, so the same download can't be
                    // started again from it.
                    setProgressButton((TextView) v, null);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public FontInfo getItem(int position) {
            return fonts.get(position);
        }

        /**
         * Only visible rows are updated. getChildAt counts from the first visible position, so
         * with rows 3 to 8 on screen, font 5 maps to child 2. Fonts that are missing from the list
         * or scrolled off screen are skipped until getView redraws them. A null progress or -1
         * downloaded bytes counts as a failed download.
         */
        public final void updateProgress(FontInfo font, DownloadProgress progress) {
            int position = fonts.indexOf(font);
            if (position == -1) {
                return;
            }

            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            if ((position > last) || (position < first)) {
                return;
            }

            View child = listView.getChildAt(position - first);
            if (child == null) {
                return;
            }
            ViewHolder holder = (ViewHolder) child.getTag();
            if (progress == null || progress.downloadedBytes == -1) {
                AppUtil.showToast(context, R.string.download_fail);
                setDownloadButton(holder.button);
            } else if (progress.downloadedBytes == progress.totalBytes) {
                // success
                setUseButton(holder.button);
            } else {
                // progress
                int percent = (int) (progress.downloadedBytes * 100.0f / progress.totalBytes);
                holder.button.setText(percent + "%");
            }
        }

        public final void setUseButton(TextView button) {
            button.setText("启用");
            button.setBackgroundResource(R.drawable.font_bg_use);
            button.setTextColor(ContextCompat.getColor(context, R.color.app_main_color));
            button.setOnClickListener(this);
        }

        /**
         * The in-use state drops the click listener, so the active font can't be reapplied.
         */
        public final void setInUseButton(TextView button) {
            button.setText("使用中");
            button.setBackgroundResource(R.color.transparent);
            button.setTextColor(ContextCompat.getColor(context, R.color.color_999));
            button.setOnClickListener(null);
        }

        public final void setDownloadButton(TextView button) {
            button.setText("下载");
            button.setBackgroundResource(R.drawable.font_bg_download);
            button.setTextColor(ContextCompat.getColor(context, R.color.color_999));
            button.setOnClickListener(this);
        }

        /**
         * A null progress shows 0%, as right after a click. The click listener stays removed while
         * the download runs.
         */
        public final void setProgressButton(TextView button, DownloadProgress progress) {
            if (progress == null) {
                button.setText("0%");
            } else {
                button.setText((int) (progress.downloadedBytes * 100.0f / progress.totalBytes) + "%");
            }
            button.setBackgroundResource(R.drawable.font_bg_use);
            button.setTextColor(ContextCompat.getColor(context, R.color.app_main_color));
            button.setOnClickListener(null);
        }

        public class ViewHolder {
            public ImageView icon;
            public TextView nameView;
            public TextView sizeView;
            public TextView button;
        }
    }
}
