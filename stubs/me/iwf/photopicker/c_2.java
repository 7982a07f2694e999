// Stand-in for iwf PhotoPicker's PhotoPreview and its builder under the obfuscated name c_2 (not
// served): a() builder, a(ArrayList) setPhotos, a(boolean) setShowDeleteButton (only false is used, so
// no delete button), a(Activity) start: PhotoPagerActivity shows the photos full screen.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class c_2 {

    private final Intent intent = new Intent();

    public static c_2 a() {
        return new c_2();
    }

    public c_2 a(ArrayList<String> photos) {
        intent.putStringArrayListExtra(PhotoPagerActivity.EXTRA_PHOTOS, photos);
        return this;
    }

    public c_2 a(boolean showDeleteButton) {
        return this;
    }

    public void a(Activity activity) {
        intent.setClass(activity, PhotoPagerActivity.class);
        activity.startActivity(intent);
    }
}
