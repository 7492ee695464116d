/*
 * Shows a bottom-anchored dialog offering a photo from the camera or from the albums, and can also
 * start a square crop. Each choice launches an outside activity with its own request code: 100 for
 * the album pick, 101 for the camera and 103 for the crop. The launch goes through the host set by
 * setHost, or through the dialog's context when no host is set, so results arrive there and not
 * here. Camera and crop output both go to head.jpg in the storage picture directory.
 */
package app.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.storage2.DownloadStorage;

import java.io.File;

public class PhotoSelectorDialog extends Dialog implements View.OnClickListener {
    public TextView albumsView = null;
    public TextView cameraView = null;
    public Context context = null;
    public Object host = null;

    public PhotoSelectorDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void pickFromAlbums() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        startForResult(intent, 100);
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = createOutputUri(intent);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

        startForResult(intent, 101);
    }

    public File getHeadFile() {
        DownloadStorage storage = DownloadStorage.getInstance();
        return new File(storage.getPicDir(), "head.jpg");
    }

    public void initViews() {
        cameraView = (TextView) findViewById(R.id.textview_from_camera);
        albumsView = (TextView) findViewById(R.id.textview_from_albums);

        cameraView.setOnClickListener(this);
        albumsView.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.textview_from_camera:
            takePhoto();
            break;
        case R.id.textview_from_albums:
            pickFromAlbums();
            break;
        default:
            break;
        }
    }

    /**
     * requestWindowFeature has to come before setContentView. The window is then made full width,
     * content height and bottom-aligned. The null background and zero decor padding let the layout
     * reach the screen edges.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_photo_selector);

        initViews();

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.BottomPopupAnimation);

        getWindow().setBackgroundDrawable(null);
        View decorView = getWindow().getDecorView();
        if (decorView != null) decorView.setPadding(0, 0, 0, 0);
    }

    public Uri createOutputUri(Intent intent) {
        return AppUtil.getFileUri(getHeadFile(), intent);
    }

    public void setHost(Object host) {
        this.host = host;
    }

    /**
     * A Fragment or Activity host launches the request and any other host object launches nothing.
     * Without a host, the context is used only if it is an Activity.
     */
    public void startForResult(Intent intent, int request) {
        if (host != null) {
            if (host instanceof Fragment) {
                ((Fragment) host).startActivityForResult(intent, request);
            }

            if (host instanceof Activity) {
                ((Activity) host).startActivityForResult(intent, request);
            }
        } else if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, request);
        }
    }

    /**
     * Converts the file to a URI with AppUtil.getFileUri, passing the crop intent along.
     */
    public void cropFile(File file) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri uri = AppUtil.getFileUri(file, intent);

        startCrop(intent, uri);
    }

    public void cropUri(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        startCrop(intent, uri);
    }

    /**
     * Hides the dialog before launching. The extras ask for a 1:1 crop scaled to 150 by 150 pixels
     * with face detection off. The result is written to the head file's URI instead of being
     * returned in the result intent.
     */
    public final void startCrop(Intent intent, Uri uri) {
        hide();

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createOutputUri(intent));
        intent.putExtra("noFaceDetection", true); // no face detection

        startForResult(intent, 103);
    }

}
