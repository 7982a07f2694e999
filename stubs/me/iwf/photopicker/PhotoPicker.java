// Stand-in for iwf PhotoPicker's PhotoPicker and its builder in one class (not served): builder(),
// setPhotoCount, setPreviewEnabled, setCrop, setCropXY, setCropColors, start(Activity). The code picks 1
// photo with no preview, which is all the stand-in does: PhotoPickerActivity answers the request (code
// 101 with crop on, 233 without) with the path of the picked (and cropped) image in "CAMEAR_PATH".
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

public class PhotoPicker {

    public static final int REQUEST_CODE = 233;
    public static final int CROP_CODE = 101;
    public static final String KEY_CAMEAR_PATH = "CAMEAR_PATH";

    private final Intent intent = new Intent();
    private boolean crop;

    public static PhotoPicker builder() {
        return new PhotoPicker();
    }

    public PhotoPicker setPhotoCount(int photoCount) {
        return this;
    }

    public PhotoPicker setPreviewEnabled(boolean previewEnabled) {
        return this;
    }

    public PhotoPicker setCrop(boolean crop) {
        this.crop = crop;
        intent.putExtra(PhotoPickerActivity.EXTRA_CROP, crop);
        return this;
    }

    public PhotoPicker setCropXY(int cropX, int cropY) {
        intent.putExtra(PhotoPickerActivity.EXTRA_CROP_X, cropX);
        intent.putExtra(PhotoPickerActivity.EXTRA_CROP_Y, cropY);
        return this;
    }

    public PhotoPicker setCropColors(int toolbarColor, int statusBarColor) {
        intent.putExtra(PhotoPickerActivity.EXTRA_TOOLBAR_COLOR, toolbarColor);
        return this;
    }

    public void start(Activity activity) {
        intent.setClass(activity, PhotoPickerActivity.class);
        activity.startActivityForResult(intent, crop ? CROP_CODE : REQUEST_CODE);
    }
}
