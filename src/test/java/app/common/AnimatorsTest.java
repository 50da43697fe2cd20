/*
 * Tests the timing of the two animator loops by counting the animations started on a subclassed
 * ImageView while the main looper clock moves on in 10 ms steps. Each test reads the list that
 * play returns, so counts depend on how long each window idles.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.renvetro.kdi02.activities.KdiAppServiceEndActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * FadeAnimator and SlideAnimator loops on an ImageView of a running activity. Robolectric plays
 * each view animation to its end as the clock moves, which runs the animators' listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatorsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(KdiAppServiceEndActivity.class).setup().get();
    private final List<Animation> started = new ArrayList<>();
    /**
     * Records every animation started, including those started from listeners, before the real
     * start runs.
     */
    private final ImageView image = new ImageView(activity) {
        @Override
        public void startAnimation(Animation animation) {
            started.add(animation);
            super.startAnimation(animation);
        }
    };

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the clock run for millis and returns the animations started on the image meanwhile. */
    private List<Animation> play(long millis) {
        started.clear();
        // Idles in 10 ms steps rather than once, so delays and animations scheduled inside the
        // window also run within it.
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            idle(10);
        }
        // A copy, so the next play clearing started does not empty the returned list.
        return new ArrayList<>(started);
    }

    @Test
    public void fadeLoopsInAndOutUntilCancelled() {
        FadeAnimator fade = new FadeAnimator(activity, image);
        fade.startFadeIn();
        // Alpha is 0 before any animation runs.
        assertEquals(0f, image.getAlpha(), 0f);
        assertTrue(play(990).isEmpty()); // 1000 ms wait first
        List<Animation> runs = play(10_000);
        // in at 1000, out at 2000, then every 2500 ms: 8 runs until 10990
        assertEquals(8, runs.size());
        for (Animation run : runs) {
            assertTrue(run instanceof AlphaAnimation);
            assertEquals(500, run.getDuration());
        }
        assertEquals(1f, image.getAlpha(), 0f); // the view's own alpha is restored when fading in

        fade.cancel();
        // cancel clears the running animation and the pending steps, so nothing starts in the next
        // 10 s.
        assertNull(image.getAnimation());
        assertTrue(play(10_000).isEmpty());
    }

    @Test
    public void slideRepeatsAfterEachRunUntilStoppedOrFinished() {
        SlideAnimator slide = new SlideAnimator(activity, image);
        slide.start();
        List<Animation> runs = play(10_000);
        // a run (width * 1000 / 480 ms) then 2000 ms of waiting: 4 runs in 10 s
        assertEquals(4, runs.size());
        // Same formula as the comment above: a 480 px wide display gives 1000 ms.
        long duration = activity.getResources().getDisplayMetrics().widthPixels * 1000L / 480L;
        for (Animation run : runs) {
            assertTrue(run instanceof TranslateAnimation);
            assertEquals(duration, run.getDuration());
        }

        slide.stop();
        assertNull(image.getAnimation());
        assertTrue(play(10_000).isEmpty());

        // A finishing activity ends the loop too.
        activity.finish();
        // Once the activity is finishing, no animation starts within 5 s of start.
        slide.start();
        assertTrue(play(5_000).isEmpty());
    }
}
