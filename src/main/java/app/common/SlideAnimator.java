/*
 * Repeatedly moves an ImageView from its place to one screen width to the right, using a
 * main-looper Handler. start posts the slide at once. When a slide ends, the listener posts the
 * next one after 2000 ms, and stop removes the pending post and detaches the animation. Each run
 * does nothing once the activity is finishing, which also ends the loop.
 */
package app.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SlideAnimator {

	static {
		new Companion(null);
	}

	private final Activity activity;
	private final ImageView image;

	private final Handler handler;

	private final Runnable slideRunnable;
	private final Animation.AnimationListener slideListener;

	public SlideAnimator(Activity activity, ImageView image) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		Intrinsics.checkNotNullParameter(image, "image");

		this.activity = activity;
		this.image = image;

		this.handler = new Handler(
				Looper.getMainLooper());

		this.slideRunnable = new Runnable() {
			@Override
			public final void run() {
				if (getActivity().isFinishing()) {
					return;
				}

				// The duration scales with the screen width so the speed stays constant: a 1080 px
				// screen gives 1080 × 1000 / 480 = 2250 ms, computed in long arithmetic.
				int width = getActivity().getResources().getDisplayMetrics().widthPixels;

				// 幅480pxあたり1000ms
				long duration = ((long) width) * 1000L / 480L;
				// Without fill-after, the image snaps back to its start position when the slide
				// ends, ready for the next pass.
				TranslateAnimation anim = new TranslateAnimation(0f, (float) width, 0f, 0f);
				anim.setDuration(duration);
				anim.setAnimationListener(slideListener);
				getImage().startAnimation(anim);
			}
		};

		this.slideListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Intrinsics.checkNotNullParameter(animation, "animation");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Intrinsics.checkNotNullParameter(animation, "animation");
				handler.postDelayed(slideRunnable, 2 * 1000);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				Intrinsics.checkNotNullParameter(animation, "animation");
			}
		};
	}

	public final Activity getActivity() {
		return this.activity;
	}

	public final ImageView getImage() {
		return this.image;
	}

	public final void start() {
		this.handler.post(this.slideRunnable);
	}

	public final void stop() {
		this.handler.removeCallbacks(this.slideRunnable);
		this.image.setAnimation(null);
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker defaultConstructorMarker) {
			this();
		}
	}
}
