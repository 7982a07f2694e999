// Stand-in for Hyphenate's EMCallSurfaceView (the intercom SDK needs native code that can't load here): the view
// the remote video is drawn on. No video stream exists here, so it stays a plain SurfaceView; getRenderer()
// gives the view itself, whose dispose() has nothing to release.
package com.hyphenate.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class EMCallSurfaceView extends SurfaceView {

    public EMCallSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EMCallSurfaceView getRenderer() {
        return this;
    }

    public void dispose() {
    }
}
