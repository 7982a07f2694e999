// Stand-in for iwf PhotoPicker's picker screen (not served): a grid of the images the device's media
// store lists (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column "_data"); a tap picks one. With crop
// on, the image is cut to the centred cropX:cropY part and saved as a JPEG in the cache directory. The
// result is RESULT_OK with the path in "CAMEAR_PATH" (null if the image could not be read).
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Unlike the library's picker, which loads thumbnails through Glide, allows several photos and
 * offers a camera tile, this stub decodes thumbnails on the main thread and returns after a single
 * tap.
 */
public class PhotoPickerActivity extends Activity {

    static final String EXTRA_CROP = "CROP";
    static final String EXTRA_CROP_X = "CROP_X";
    static final String EXTRA_CROP_Y = "CROP_Y";
    static final String EXTRA_TOOLBAR_COLOR = "TOOLBAR_COLOR";

    private final ArrayList<String> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                photos.add(cursor.getString(0));
            }
            cursor.close();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("选择图片");
        title.setPadding(32, 32, 32, 32);
        int toolbarColor = getIntent().getIntExtra(EXTRA_TOOLBAR_COLOR, 0);
        if (toolbarColor != 0) {
            title.setBackgroundColor(getResources().getColor(toolbarColor));
        }
        root.addView(title);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Object getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView == null ? new ImageView(PhotoPickerActivity.this) : (ImageView) convertView;
                image.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, 300));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photos.get(position), options);
                options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 300);
                options.inJustDecodeBounds = false;
                image.setImageBitmap(BitmapFactory.decodeFile(photos.get(position), options));
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = photos.get(position);
                if (getIntent().getBooleanExtra(EXTRA_CROP, false)) {
                    path = crop(path);
                }
                setResult(RESULT_OK, new Intent().putExtra(PhotoPicker.KEY_CAMEAR_PATH, path));
                finish();
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private String crop(String path) {
        Bitmap src = BitmapFactory.decodeFile(path);
        if (src == null) {
            return null;
        }
        int x = Math.max(1, getIntent().getIntExtra(EXTRA_CROP_X, 1));
        int y = Math.max(1, getIntent().getIntExtra(EXTRA_CROP_Y, 1));
        int width = Math.max(1, Math.min(src.getWidth(), src.getHeight() * x / y));
        int height = Math.max(1, width * y / x);
        Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - width) / 2,
                (src.getHeight() - height) / 2, width, height);
        File out = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            return null;
        }
        return out.getAbsolutePath();
    }
}
