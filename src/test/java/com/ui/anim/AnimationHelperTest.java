/*
 * Checks that AnimationHelper's view animations run to their end when no Activity has been stored.
 * The first animation is driven by hand through getTransformation. The rotation is driven by
 * advancing the main looper's clock. Each is run well past longDuration.
 */
package com.ui.anim;

import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimationHelperTest {

    /** View animations asked to end, before any Activity was stored, end without finishing one. */
    @Test
    public void viewAnimationsWithEndAndNoActivityEnd() {
        View view = new View(RuntimeEnvironment.getApplication());
        AnimationHelper.playDefaultViewAnimationWithEnd(view, true);
        Animation animation = view.getAnimation();
        Transformation t = new Transformation();
        // getTransformation at time 0 starts the animation, and the call ten durations later runs
        // it past its end.
        animation.getTransformation(0, t);
        animation.getTransformation(AnimationHelper.longDuration * 10, t);
        assertTrue(animation.hasEnded());
        AnimationHelper.rotateXView(view, true, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AnimationHelper.longDuration * 10));
        assertEquals(360f, view.getRotationX(), 0f);
    }
}
