package com.ui.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view a quarter turn about the vertical axis through (centerX, centerY), moving it back
 * in depth as it goes: away from the viewer (0 to 90 degrees), or with reverse back towards the
 * viewer (90 to 0 degrees).
 */
public class Rotate3dAnimation extends Animation {
    private static final float DEPTH = 300f;

    private final int centerX;
    private final int centerY;
    private final boolean reverse;
    private Camera camera;

    public Rotate3dAnimation(int centerX, int centerY, boolean reverse) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float progress = reverse ? 1f - interpolatedTime : interpolatedTime;
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.translate(0f, 0f, DEPTH * progress);
        camera.rotateY(90f * progress);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
