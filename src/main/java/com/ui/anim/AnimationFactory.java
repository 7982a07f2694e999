/*
 * Builds a new tween on each call, so no two calls share one Animation. Every public factory ends
 * in prepare, either through the scale, move and rotate helpers or directly. Pivots are the view's
 * own centre. Slide offsets are fractions of the parent, persistent moves are fractions of the
 * view itself, and createWithOffset uses pixels.
 */
package com.ui.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * The tween animations AnimationHelper plays. Each lasts AnimationHelper.shortDuration; a null
 * interpolator keeps the animation's default. The lettered persistent variants end in a state
 * that AnimationHelper keeps with fill-after: I/J/K/L move the content half its size left, right,
 * up, down; M/N shrink it to half and grow it by half; O/P turn it a quarter turn clockwise and
 * anticlockwise, Q half a turn; R half fades it; S fades it out; T and U fold it flat
 * horizontally and vertically; V turns it a full turn while shrinking it away.
 */
public class AnimationFactory {

    /**
     * Sets no fill-after or repeat. It returns the object it was given, so each helper can wrap a
     * constructor in one expression.
     */
    private static Animation prepare(Animation animation, Interpolator interpolator) {
        animation.setDuration(AnimationHelper.shortDuration);
        if (interpolator != null) animation.setInterpolator(interpolator);
        return animation;
    }

    /**
     * Both axes scale alike about the centre, with pivots at half the view's own width and height;
     * 0 is invisible and 1 is natural size.
     */
    private static Animation scale(float from, float to, Interpolator interpolator) {
        return prepare(new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), interpolator);
    }

    /**
     * The one coordinate type applies to all four values. With RELATIVE_TO_PARENT, -1 is one full
     * parent width to the left; with ABSOLUTE the values are pixels.
     */
    private static Animation move(float fromX, float toX, float fromY, float toY, int type, Interpolator interpolator) {
        return prepare(new TranslateAnimation(type, fromX, type, toX, type, fromY, type, toY), interpolator);
    }

    /**
     * Always starts from 0 degrees; positive angles turn clockwise on screen.
     */
    private static Animation rotate(float to, Interpolator interpolator) {
        return prepare(new RotateAnimation(0f, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), interpolator);
    }

    public static Animation createFadeIn(Interpolator interpolator) {
        return prepare(new AlphaAnimation(0f, 1f), interpolator);
    }

    public static Animation createFadeOut(Interpolator interpolator) {
        return prepare(new AlphaAnimation(1f, 0f), interpolator);
    }

    public static Animation createZoomIn(Interpolator interpolator) {
        return scale(0f, 1f, interpolator);
    }

    public static Animation createZoomOut(Interpolator interpolator) {
        return scale(1f, 0f, interpolator);
    }

    /**
     * Starts one parent width beyond the left edge (-1) and ends at the view's laid-out place (0);
     * the right slides mirror this with +1.
     */
    public static Animation createSlideInLeft(Interpolator interpolator) {
        return move(-1f, 0f, 0f, 0f, Animation.RELATIVE_TO_PARENT, interpolator);
    }

    public static Animation createSlideOutLeft(Interpolator interpolator) {
        return move(0f, -1f, 0f, 0f, Animation.RELATIVE_TO_PARENT, interpolator);
    }

    public static Animation createSlideInRight(Interpolator interpolator) {
        return move(1f, 0f, 0f, 0f, Animation.RELATIVE_TO_PARENT, interpolator);
    }

    public static Animation createSlideOutRight(Interpolator interpolator) {
        return move(0f, 1f, 0f, 0f, Animation.RELATIVE_TO_PARENT, interpolator);
    }

    /**
     * Fades in while growing from 80 % to full size.
     */
    public static Animation createDefault() {
        // The true argument makes the set's interpolator drive both children, so the fade and the
        // scale keep step; the duration that prepare sets on the set also passes to them.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.addAnimation(new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        // These two take no interpolator argument, so passing null leaves the set with its
        // default.
        return prepare(set, null);
    }

    /**
     * Fades out while shrinking to 80 %.
     */
    public static Animation createAlternateDefault() {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(1f, 0f));
        set.addAnimation(new ScaleAnimation(1f, 0.8f, 1f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        return prepare(set, null);
    }

    public static Animation createPersistentI(Interpolator interpolator) {
        // The offset is a fraction of the view's own width, so -0.5 on a 200 px wide view ends 100
        // px to the left.
        return move(0f, -0.5f, 0f, 0f, Animation.RELATIVE_TO_SELF, interpolator);
    }

    public static Animation createPersistentJ(Interpolator interpolator) {
        return move(0f, 0.5f, 0f, 0f, Animation.RELATIVE_TO_SELF, interpolator);
    }

    public static Animation createPersistentK(Interpolator interpolator) {
        // This one moves on the Y axis, where negative means up because screen y grows downwards.
        return move(0f, 0f, 0f, -0.5f, Animation.RELATIVE_TO_SELF, interpolator);
    }

    public static Animation createPersistentL(Interpolator interpolator) {
        return move(0f, 0f, 0f, 0.5f, Animation.RELATIVE_TO_SELF, interpolator);
    }

    public static Animation createPersistentM(Interpolator interpolator) {
        return scale(1f, 0.5f, interpolator);
    }

    public static Animation createPersistentN(Interpolator interpolator) {
        // Scaling to 1.5 about the centre grows each side by a quarter of the size: a 200 px view
        // ends 300 px wide, 50 px past each edge.
        return scale(1f, 1.5f, interpolator);
    }

    public static Animation createPersistentO(Interpolator interpolator) {
        return rotate(90f, interpolator);
    }

    public static Animation createPersistentP(Interpolator interpolator) {
        return rotate(-90f, interpolator);
    }

    public static Animation createPersistentQ(Interpolator interpolator) {
        return rotate(180f, interpolator);
    }

    public static Animation createPersistentR(Interpolator interpolator) {
        return prepare(new AlphaAnimation(1f, 0.5f), interpolator);
    }

    public static Animation createPersistentS(Interpolator interpolator) {
        return prepare(new AlphaAnimation(1f, 0f), interpolator);
    }

    public static Animation createPersistentT(Interpolator interpolator) {
        // Only x goes to 0, about the centre line, so the view narrows to a vertical line while
        // keeping its height.
        return prepare(new ScaleAnimation(1f, 0f, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), interpolator);
    }

    public static Animation createPersistentU(Interpolator interpolator) {
        return prepare(new ScaleAnimation(1f, 1f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), interpolator);
    }

    public static Animation createPersistentV(Interpolator interpolator) {
        // The set hands the caller's interpolator to both children, so the view reaches zero size
        // just as the full turn ends.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        return prepare(set, interpolator);
    }

    /**
     * Moves the content down by offset pixels (a null offset moves it nowhere).
     */
    public static Animation createWithOffset(Interpolator interpolator, Integer offset) {
        // ABSOLUTE reads the values as pixels. The null check comes before unboxing, which would
        // otherwise throw NullPointerException.
        return move(0f, 0f, 0f, offset == null ? 0f : offset, Animation.ABSOLUTE, interpolator);
    }
}
