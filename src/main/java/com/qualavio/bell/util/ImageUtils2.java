package com.qualavio.bell.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualavio.bell.R;

import org.xutils.image.ImageOptions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils2 {

    /**
     * Round avatar, with the app image while loading and when there is none.
     */
    public static ImageOptions createCircleOptions() {
        return new ImageOptions.Builder()
                .setCircular(true)
                .setLoadingDrawableId(R.drawable.app_img)
                .setFailureDrawableId(R.drawable.app_img)
                .build();
    }

    public static ImageOptions avatarImageOptions() {
        return createCircleOptions();
    }

    /**
     * Fetches and decodes the image; blocks, so callers run it off the main thread. Null when it
     * cannot be had.
     */
    public static Bitmap downloadImage(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
