/*
 * Shows images through Universal Image Loader, but sets a fixed placeholder instead when the
 * device is not on Wi-Fi and the Wi-Fi-only picture setting is on.
 */
package app.common2;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shuqi.contq4.R;
import com.utils.config.Config;

public class ImageDisplayHelper {

    /**
     * Created on the first getInstance call and reused after that.
     */
    public static ImageDisplayHelper instance;
    public static ImageDisplayHelper getInstance(){

        if (instance == null) {
            instance = new ImageDisplayHelper();
        }
        return instance;
    }

    public void displayImage2(String url, ImageView view, DisplayImageOptions options) {

        if (!NetworkUtil.isWifi() && Config.showPicOnlyInWifi) {
            view.setImageResource(R.drawable.default_no_pic);
        } else {
            ImageLoader.getInstance().displayImage(url, view, options);
        }
    }

}
