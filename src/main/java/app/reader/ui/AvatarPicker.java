package app.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalratec.control.UCManager;

import app.photo.PhotoSelectorDialog;
import app.util.DisplayOptions;

/**
 * 头像选择器
 */
public class AvatarPicker {

    public PhotoSelectorDialog helper;


    // 对应的展示控件
    public ImageView avatarView = null;

    /**
     * 构造方法
     * @param context 上下文
     * @param host Activity或Fragment对象,用做容器
     */
    public AvatarPicker(Context context, Object host) {
        // Host is passed to the selector, which is expected to be an Activity or Fragment that
        // receives the results.
        helper = new PhotoSelectorDialog(context);
        helper.setHost(host);
        Looper looper;
        // The looper found here is not stored or used. For a Fragment host, getActivity must be
        // non-null or this throws.
        if (host instanceof Activity) looper = ((Activity) host).getMainLooper();
        else if (host instanceof Fragment) looper = ((Fragment) host).getActivity().getMainLooper();
    }

    /**
     * 处理从相册/拍照中返回的结果
     * @param requestCode 请求代码
     * @param resultCode 操作结果代码
     * @param data 数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) return; // 出错了！

        // 根据请求类型执行相应操作
        switch (requestCode) {
            // 100, 101 and 103 are the request codes this picker handles; other codes are ignored.
            case 100: // 从相册返回
                if (data != null) helper.cropUri(data.getData()); // 剪切头像
                break;
            case 101: // 从拍照中返回
                // The camera result is read from the head file, so the intent data is not needed
                // here.
                helper.cropFile(helper.getHeadFile()); // 剪切头像
                break;
            case 103: // 剪切完成: the crop was written to the head file
                String uri = Uri.fromFile(helper.getHeadFile()).toString();
                // Same file every time, so the loader's copies of the old picture are dropped.
                MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getDiskCache());
                UCManager.getInstance().getPersonalInfo().setHeadImg(uri);
                refreshAvatar();
                break;
        }
    }

    /** 刷新展示控件中的头像 */
    public void refreshAvatar() {
        // Nothing happens until setAvatarView has been called.
        if (avatarView == null) return;
        ImageLoader.getInstance().displayImage(
                UCManager.getInstance().getPersonalInfo().getHeadImg(),
                avatarView,
                DisplayOptions.avatarOptions);
    }

    /** 显示头像选择器 */
    public void show() {
        helper.show();
    }

    /** 设置对应展示控件 */
    public void setAvatarView(ImageView avatarView) {
        this.avatarView = avatarView;
    }
}
