/*
 * Makes an ImageView pulse by chaining alpha animations through a main-looper Handler. startFadeIn
 * hides the image and after 1000 ms runs a 500 ms fade-in. That listener waits 500 ms and posts a
 * 500 ms fade-out, whose listener waits 1000 ms and posts the fade-in again, so one cycle takes
 * 2500 ms. The loop runs until cancel removes the pending posts or a runnable finds the activity
 * finishing.
 */
package app.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FadeAnimator {

	static {
		new Companion(null);
	}

	private final Activity activity;
	private final ImageView image;

	/**
	 * Bound to the main looper, so each animation step starts on the UI thread whichever thread
	 * calls startFadeIn.
	 */
	private final Handler handler;

	private final Runnable fadeOutRunnable;
	private final Runnable fadeInRunnable;
	private final Animation.AnimationListener fadeOutListener;
	private final Animation.AnimationListener fadeInListener;

	public FadeAnimator(Activity activity, ImageView image) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		Intrinsics.checkNotNullParameter(image, "image");

		this.activity = activity;
		this.image = image;

		this.handler = new Handler(
				Looper.getMainLooper());

		// Refers to listener fields that are assigned further down; this works because the
		// runnable only runs after the constructor has finished.
		this.fadeOutRunnable = new Runnable() {
			@Override
			public final void run() {
				// Ends the loop once the activity is finishing, so no new animation starts on a
				// view that is going away.
				if (getActivity().isFinishing()) {
					return;
				}

				AlphaAnimation anim = new AlphaAnimation(1f, 0f);
				anim.setDuration(500);
				// Keeps the end alpha after the animation ends, so the image stays hidden during
				// the 1000 ms pause.
				anim.setFillAfter(true);
				anim.setAnimationListener(fadeOutListener);
				getImage().startAnimation(anim);
			}
		};

		this.fadeInRunnable = new Runnable() {
			@Override
			public final void run() {
				if (getActivity().isFinishing()) {
					return;
				}

				AlphaAnimation anim = new AlphaAnimation(0f, 1f);
				anim.setDuration(500);
				anim.setFillAfter(true);
				anim.setAnimationListener(fadeInListener);
				getImage().startAnimation(anim);
			}
		};

		// フェードアウト
		this.fadeOutListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Intrinsics.checkNotNullParameter(animation, "animation");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Intrinsics.checkNotNullParameter(animation, "animation");
				handler.postDelayed(fadeInRunnable, 1000);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				Intrinsics.checkNotNullParameter(animation, "animation");
			}
		};

		// フェードイン
		this.fadeInListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Intrinsics.checkNotNullParameter(animation, "animation");
				// startFadeIn set the view's alpha to 0, and an AlphaAnimation is combined with
				// that alpha, so without this reset the fade-in would stay invisible.
				getImage().setAlpha(1f);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Intrinsics.checkNotNullParameter(animation, "animation");
				handler.postDelayed(fadeOutRunnable, 500);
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

	public final void startFadeIn() {
		this.image.setAlpha(0f);
		this.handler.postDelayed(this.fadeInRunnable, 1000);
	}

	// 停止
	public final void cancel() {
		// Both posts are removed because either one may be pending, depending on which pause the
		// loop is in.
		this.handler.removeCallbacks(this.fadeInRunnable);
		this.handler.removeCallbacks(this.fadeOutRunnable);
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
