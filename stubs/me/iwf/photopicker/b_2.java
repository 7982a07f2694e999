// Stand-in for iwf PhotoPicker's PhotoPicker and its builder under the obfuscated name b_2 (not served):
// a() builder, a(int) setPhotoCount, c(boolean) setPreviewEnabled, e(boolean) setCrop, a(int, int)
// setCropXY, b(int, int) setCropColors, a(Activity) start. The code picks 1 photo with no preview, which
// is all the stand-in does: PhotoPickerActivity answers the request (code 101 with crop on, 233 without)
// with the path of the picked (and cropped) image in "CAMEAR_PATH".
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

public class b_2 {

    public static final int REQUEST_CODE = 233;
    public static final int CROP_CODE = 101;
    public static final String KEY_CAMEAR_PATH = "CAMEAR_PATH";

    private final Intent intent = new Intent();
    private boolean crop;

    public static b_2 a() {
        return new b_2();
    }

    public b_2 a(int photoCount) {
        return this;
    }

    public b_2 c(boolean previewEnabled) {
        return this;
    }

    public b_2 e(boolean crop) {
        this.crop = crop;
        intent.putExtra(PhotoPickerActivity.EXTRA_CROP, crop);
        return this;
    }

    public b_2 a(int cropX, int cropY) {
        intent.putExtra(PhotoPickerActivity.EXTRA_CROP_X, cropX);
        intent.putExtra(PhotoPickerActivity.EXTRA_CROP_Y, cropY);
        return this;
    }

    public b_2 b(int toolbarColor, int statusBarColor) {
        intent.putExtra(PhotoPickerActivity.EXTRA_TOOLBAR_COLOR, toolbarColor);
        return this;
    }

    public void a(Activity activity) {
        intent.setClass(activity, PhotoPickerActivity.class);
        activity.startActivityForResult(intent, crop ? CROP_CODE : REQUEST_CODE);
    }
}
