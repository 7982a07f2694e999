/*
 * Starts view animations on a given View or on the root view of an Activity's content, and can
 * finish an Activity once an animation ends. Most methods get an Animation from AnimationFactory
 * or build a Rotate3dAnimation, optionally attach the shared end listener, then set and start it
 * on the target view. The two rotateX methods instead drive the view's rotationX property through
 * an ObjectAnimator. All state is static: each call overwrites currentAnimation or objectAnimator,
 * and the Activity variants store their Activity in a field that both end listeners read only when
 * an animation finishes. So a View variant called with end set finishes whichever Activity an
 * Activity variant stored last, and finishes nothing if none has been stored.
 */
package com.ui.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

/**
 * Declared abstract and made only of static members, so callers use it through the class name and
 * every caller shares the same fields.
 */
public abstract class AnimationHelper {

    /**
     * Duration in milliseconds (600 is 0.6 s) that the rotate3d, rotateX and persist methods pass
     * to setDuration when they are called; assigning a new value changes later calls only, since
     * each animation was given the number when it was built.
     */
    public static long shortDuration = 600l;
    public static long longDuration = 1000l;

    /**
     * Holds the Animation most recently built by any method; each call replaces it, so it refers
     * only to the latest animation even while earlier ones are still running.
     */
    private static Animation currentAnimation;
    /**
     * Holds the ObjectAnimator from the latest rotateX call, replaced on each call in the same
     * way.
     */
    private static ObjectAnimator objectAnimator;
    /**
     * Written only by the Activity variants and read by both end listeners when an animation
     * finishes; it keeps its value after that Activity finishes until another Activity variant
     * replaces it.
     */
    private static Activity activity;
    private static View view;

    /**
     * This single listener is shared by every Animation that is asked to end. It finishes whatever
     * the activity field holds when the animation ends, not when it started. A later call that
     * stores a different Activity therefore redirects which one gets finished; while none has been
     * stored, nothing is finished.
     */
    private static Animation.AnimationListener animationEndListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            if (activity != null) activity.finish();
        }
    };

    /**
     * Animator-side twin of the listener above, attached by the rotateX methods; it also reads the
     * activity field at end time rather than at start time.
     */
    private static Animator.AnimatorListener animatorEndListener = new Animator.AnimatorListener() {
        public void onAnimationStart(Animator animator) {
        }

        public void onAnimationRepeat(Animator animator) {
        }

        public void onAnimationEnd(Animator animator) {
            if (activity != null) activity.finish();
        }

        // Does nothing here, but under the Animator contract a cancelled animator also reports
        // onAnimationEnd afterwards, so cancelling a rotateX animation that was given this
        // listener still finishes the stored Activity.
        public void onAnimationCancel(Animator animator) {
        }
    };

    /**
     * Stores the Activity first because getContentView below reads the field and the end listener
     * reads it again when the fade finishes; e.g. fadeInActivity(a, true, i) fades in a's root
     * content view and then calls a.finish().
     */
    public static void fadeInActivity(Activity activity, boolean end, Interpolator interpolator) {
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createFadeIn(interpolator);
        // The listener is attached only when end is true; with end false this call does not finish
        // the Activity itself, although an earlier animation still running with the listener will
        // finish the Activity stored here.
        if (end) currentAnimation.setAnimationListener(animationEndListener);
        // getContentView is evaluated twice, and both calls return the same first child of the
        // content frame, so the animation is set and started on one view.
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    /**
     * Takes no end flag, so no listener is attached, and the activity field is left untouched.
     */
    public static void fadeInView(View view, Interpolator interpolator) {
        AnimationHelper.view = view;
        currentAnimation = AnimationFactory.createFadeIn(interpolator);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Same steps as fadeInActivity with the factory's fade-out; with end true the content plays
     * the fade-out and the Activity closes only after it ends, because finish() runs from
     * onAnimationEnd.
     */
    public static void fadeOutActivity(Activity activity, boolean end, Interpolator interpolator) {
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createFadeOut(interpolator);
        if (end) currentAnimation.setAnimationListener(animationEndListener);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    /**
     * View counterpart of fadeOutActivity; nothing is finished when it ends.
     */
    public static void fadeOutView(View view, Interpolator interpolator) {
        AnimationHelper.view = view;
        currentAnimation = AnimationFactory.createFadeOut(interpolator);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Same steps as fadeInActivity with the zoom-in Animation from the factory.
     */
    public static void zoomInActivity(Activity activity, boolean end, Interpolator interpolator) {
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createZoomIn(interpolator);
        if (end) currentAnimation.setAnimationListener(animationEndListener);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void zoomInView(View view, Interpolator interpolator) {
        AnimationHelper.view = view;
        currentAnimation = AnimationFactory.createZoomIn(interpolator);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Zoom-out counterpart; with end false the Activity stays open after the animation.
     */
    public static void zoomOutActivity(Activity activity, boolean end, Interpolator interpolator) {
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createZoomOut(interpolator);
        if (end) currentAnimation.setAnimationListener(animationEndListener);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void zoomOutView(View view, Interpolator interpolator) {
        AnimationHelper.view = view;
        currentAnimation = AnimationFactory.createZoomOut(interpolator);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * The four slide Activity variants follow the fadeInActivity sequence and differ only in which
     * factory method builds the Animation.
     */
    public static void slideInLeftActivity(Activity activity, boolean end, Interpolator interpolator) {
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createSlideInLeft(interpolator);
        if (end) currentAnimation.setAnimationListener(animationEndListener);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    /**
     * The slide View variants likewise differ only by factory method and never finish an Activity.
     */
    public static void slideInLeftView(View view, Interpolator interpolator) {
        AnimationHelper.view = view;
        currentAnimation = AnimationFactory.createSlideInLeft(interpolator);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    public static void slideOutLeftActivity(Activity activity, boolean end, Interpolator interpolator) {
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createSlideOutLeft(interpolator);
        if (end) currentAnimation.setAnimationListener(animationEndListener);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void slideOutLeftView(View view, Interpolator interpolator) {
        AnimationHelper.view = view;
        currentAnimation = AnimationFactory.createSlideOutLeft(interpolator);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    public static void slideInRightActivity(Activity activity, boolean end, Interpolator interpolator) {
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createSlideInRight(interpolator);
        if (end) currentAnimation.setAnimationListener(animationEndListener);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void slideInRightView(View view, Interpolator interpolator) {
        AnimationHelper.view = view;
        currentAnimation = AnimationFactory.createSlideInRight(interpolator);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    public static void slideOutRightActivity(Activity activity, boolean end, Interpolator interpolator) {
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createSlideOutRight(interpolator);
        if (end) currentAnimation.setAnimationListener(animationEndListener);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void slideOutRightView(View view, Interpolator interpolator) {
        AnimationHelper.view = view;
        currentAnimation = AnimationFactory.createSlideOutRight(interpolator);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Attaches no listener, yet still overwrites the activity field; if an earlier animation with
     * the end listener is still running, its end now finishes this Activity instead of the one
     * that started it.
     */
    public static void playDefaultActivityAnimation(Activity activity) {
        // No interpolator is passed here, so the easing is whatever the factory gives the default
        // Animation.
        currentAnimation = AnimationFactory.createDefault();
        AnimationHelper.activity = activity;
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    /**
     * Leaves the activity field alone and attaches no listener, so it only animates the view.
     */
    public static void playDefaultViewAnimation(View view) {
        currentAnimation = AnimationFactory.createDefault();
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Uses createAlternateDefault instead of createDefault and, unlike
     * playDefaultActivityAnimation, can attach the end listener.
     */
    public static void playDefaultActivityAnimationWithEnd(Activity activity, boolean end) {
        currentAnimation = AnimationFactory.createAlternateDefault();
        AnimationHelper.activity = activity;
        if (end) currentAnimation.setAnimationListener(animationEndListener);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    /**
     * Stores no Activity, so with end true it finishes whatever was stored last: after
     * persistActivityI(a, false, i), playDefaultViewAnimationWithEnd(v, true) finishes a when v's
     * animation ends; if no Activity variant ever ran, nothing is finished.
     */
    public static void playDefaultViewAnimationWithEnd(View view, boolean end) {
        currentAnimation = AnimationFactory.createAlternateDefault();
        if (end) currentAnimation.setAnimationListener(animationEndListener);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Builds the Rotate3dAnimation directly rather than through the factory, pivoting at the
     * middle of the default display, and sets its duration and interpolator here.
     */
    public static void rotate3dActivity(Activity activity, boolean end, Interpolator interpolator) {
        AnimationHelper.activity = activity;

        /**
         * Get the center of the display
         */
        final int centerX = AnimationHelper.activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
        // Integer division truncates: a 1080 by 1920 display gives a pivot of (540, 960), and a
        // width of 1081 still gives 540.
        final int centerY = AnimationHelper.activity.getWindowManager().getDefaultDisplay().getHeight() / 2;

        /**
         * Create the 3D rotation around the pivot; the end listener finishes the Activity
         */
        Rotate3dAnimation rotation = new Rotate3dAnimation(centerX, centerY, false);
        // Without an interpolator the Animation keeps its own default easing.
        if (interpolator != null) rotation.setInterpolator(interpolator);
        // Length comes from shortDuration as it stands at this call, 600 ms unless reassigned.
        rotation.setDuration(shortDuration);
        // Stored only after being configured, so currentAnimation holds the fully set-up rotation.
        currentAnimation = rotation;

        if (end) currentAnimation.setAnimationListener(animationEndListener);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    /**
     * Takes its pivot from the view's own position instead of the display, and stores no Activity.
     */
    public static void rotate3dView(View view, boolean end, Interpolator interpolator) {
        /**
         * Pivot point for the rotation, derived from the View's position
         */
        final int centerX = view.getLeft() + view.getWidth() / 2;
        // Adds half the size to the left and top edges, giving the view's centre in its parent's
        // coordinates: left 100 and width 300 give x = 250; before layout all four values are 0,
        // so the pivot is (0, 0).
        final int centerY = view.getTop() + view.getHeight() / 2;

        /**
         * Create the 3D rotation around the pivot; the end listener finishes the Activity
         */
        Rotate3dAnimation rotation = new Rotate3dAnimation(centerX, centerY, false);
        if (interpolator != null) rotation.setInterpolator(interpolator);
        rotation.setDuration(shortDuration);
        currentAnimation = rotation;

        if (end) currentAnimation.setAnimationListener(animationEndListener);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Differs from rotate3dActivity only in passing true as the third constructor argument of
     * Rotate3dAnimation.
     */
    public static void rotate3dReverseActivity(Activity activity, boolean end, Interpolator interpolator) {
        AnimationHelper.activity = activity;

        /**
         * Get the center of the display
         */
        final int centerX = AnimationHelper.activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
        // Same display-centre pivot as rotate3dActivity, truncated the same way.
        final int centerY = AnimationHelper.activity.getWindowManager().getDefaultDisplay().getHeight() / 2;

        /**
         * Create the 3D rotation around the pivot; the end listener finishes the Activity
         */
        Rotate3dAnimation rotation = new Rotate3dAnimation(centerX, centerY, true);
        if (interpolator != null) rotation.setInterpolator(interpolator);
        rotation.setDuration(shortDuration);
        currentAnimation = rotation;

        if (end) currentAnimation.setAnimationListener(animationEndListener);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    /**
     * Differs from rotate3dView only in passing true to Rotate3dAnimation; the pivot is computed
     * the same way.
     */
    public static void rotate3dReverseView(View view, boolean end, Interpolator interpolator) {
        /**
         * Pivot point for the rotation, derived from the View's position
         */
        final int centerX = view.getLeft() + view.getWidth() / 2;
        final int centerY = view.getTop() + view.getHeight() / 2;

        /**
         * Create the 3D rotation around the pivot; the end listener finishes the Activity
         */
        Rotate3dAnimation rotation = new Rotate3dAnimation(centerX, centerY, true);
        if (interpolator != null) rotation.setInterpolator(interpolator);
        rotation.setDuration(shortDuration);
        currentAnimation = rotation;

        if (end) currentAnimation.setAnimationListener(animationEndListener);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Returns the root of the layout placed in the Activity's content frame, the first child of
     * the android.R.id.content ViewGroup; every Activity variant animates this view rather than
     * the whole window.
     */
    public static View getContentView(Activity activity) {
        ViewGroup group = (ViewGroup) activity.findViewById(android.R.id.content);
        // When the content frame has no child yet, for instance before setContentView, getChildAt
        // returns null and the Animation callers' setAnimation call throws a NullPointerException.
        return group.getChildAt(0);
    }

    /**
     * Uses a property animator instead of a view Animation, so the view's rotationX is really
     * changed: over 600 ms it goes from -180 to 0 degrees, leaving the view flat at the end.
     */
    public static void rotateXActivity(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;

        objectAnimator = ObjectAnimator.ofFloat(getContentView(activity), "rotationX", -180, 0);
        if(interpolator != null) objectAnimator.setInterpolator(interpolator);
        objectAnimator.setDuration(shortDuration);
        // addListener adds to this freshly created animator only, so the end listener fires when
        // this rotation ends.
        if(end) objectAnimator.addListener(animatorEndListener);

        // The set holds just this one animator; start() on the set starts it.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);
        animatorSet.start();
    }

    /**
     * Spins the view one full turn, from 0 to 360 degrees, over shortDuration.
     */
    public static void rotateXView(View view, boolean end, Interpolator interpolator){
        // rotationX stays at 360 after the end, which looks the same as 0; because explicit start
        // and end values are given, a repeat call starts again from 0 rather than from 360.
        objectAnimator = ObjectAnimator.ofFloat(view, "rotationX", 0, 360);
        if(interpolator != null) objectAnimator.setInterpolator(interpolator);
        objectAnimator.setDuration(shortDuration);
        if(end) objectAnimator.addListener(animatorEndListener);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);
        animatorSet.start();
    }

    /**
     * Duration is forced to shortDuration and fill-after is set, so the content keeps the
     * Animation's final transform once it ends instead of snapping back.
     */
    public static void persistActivityI(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentI(interpolator);
        // Set after the factory call, so this value replaces any duration the factory gave.
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        // Fill-after only changes how the view is drawn; a view Animation does not move its layout
        // bounds, so touches still land where the view was laid out.
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    /**
     * View counterpart with the same duration and fill-after; it stores no Activity.
     */
    public static void persistViewI(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentI(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Same steps as persistActivityI with createPersistentJ.
     */
    public static void persistActivityJ(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentJ(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistViewJ(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentJ(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Same steps as persistActivityI with createPersistentM.
     */
    public static void persistActivityM(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentM(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistViewM(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentM(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Same steps as persistViewI with createPersistentN.
     */
    public static void persistViewN(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentN(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    public static void persistActivityN(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentN(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    /**
     * The persist Activity variants from here on repeat persistActivityI step for step and differ
     * only in the factory method called.
     */
    public static void persistActivityK(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentK(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    /**
     * Each persist View variant likewise repeats persistViewI with its own factory method.
     */
    public static void persistViewK(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentK(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    public static void persistActivityL(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentL(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistViewL(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentL(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    public static void persistActivityO(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentO(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistViewO(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentO(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    public static void persistActivityP(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentP(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistViewP(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentP(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    public static void persistActivityQ(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentQ(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistViewQ(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentQ(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    public static void persistActivityR(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentR(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistViewR(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentR(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * A later call on the same content view replaces this Animation, so its fill-after transform
     * no longer applies once another animation starts there.
     */
    public static void persistActivityS(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentS(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistViewS(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentS(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Unlike the persist methods it leaves the duration to the factory and sets fill-after only
     * together with the end listener; with end false the content returns to its untransformed look
     * when the Animation ends. The offset is passed to the factory as given.
     */
    public static void animateActivityWithOffset(Activity activity, boolean end, Interpolator interpolator, Integer offset){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createWithOffset(interpolator, offset);
        // Keeping the last frame here means the content holds its final transform instead of
        // redrawing untransformed while the Activity finishes.
        if(end) {
            currentAnimation.setAnimationListener(animationEndListener);
            currentAnimation.setFillAfter(true);
        }
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistActivityT(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentT(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistViewT(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentT(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    public static void persistActivityU(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentU(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistViewU(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentU(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * Last persist Activity variant; like the others it relies on shortDuration and keeps the
     * final frame whether or not end is set.
     */
    public static void persistActivityV(Activity activity, boolean end, Interpolator interpolator){
        AnimationHelper.activity = activity;
        currentAnimation = AnimationFactory.createPersistentV(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        getContentView(AnimationHelper.activity).setAnimation(currentAnimation);
        getContentView(AnimationHelper.activity).startAnimation(currentAnimation);
    }

    public static void persistViewV(View view, boolean end, Interpolator interpolator){
        currentAnimation = AnimationFactory.createPersistentV(interpolator);
        currentAnimation.setDuration(shortDuration);
        if(end) currentAnimation.setAnimationListener(animationEndListener);
        currentAnimation.setFillAfter(true);
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }

    /**
     * View counterpart of animateActivityWithOffset; the view keeps its final frame only when end
     * is true.
     */
    public static void animateViewWithOffset(View view, boolean end, Interpolator interpolator, Integer offset){
        currentAnimation = AnimationFactory.createWithOffset(interpolator, offset);
        if(end) {
            currentAnimation.setAnimationListener(animationEndListener);
            currentAnimation.setFillAfter(true);
        }
        view.setAnimation(currentAnimation);
        view.startAnimation(currentAnimation);
    }
}
