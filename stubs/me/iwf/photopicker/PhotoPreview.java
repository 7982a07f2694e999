// Stand-in for iwf PhotoPicker's PhotoPreview and its builder in one class (not served): builder(),
// setPhotos(ArrayList), setShowDeleteButton(boolean) (only false is used, so no delete button),
// start(Activity): PhotoPagerActivity shows the photos full screen.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class PhotoPreview {

    private final Intent intent = new Intent();

    public static PhotoPreview builder() {
        return new PhotoPreview();
    }

    public PhotoPreview setPhotos(ArrayList<String> photos) {
        intent.putStringArrayListExtra(PhotoPagerActivity.EXTRA_PHOTOS, photos);
        return this;
    }

    public PhotoPreview setShowDeleteButton(boolean showDeleteButton) {
        return this;
    }

    public void start(Activity activity) {
        intent.setClass(activity, PhotoPagerActivity.class);
        activity.startActivity(intent);
    }
}
