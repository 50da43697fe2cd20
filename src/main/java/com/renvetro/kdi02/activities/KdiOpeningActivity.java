/*
 * Splash screen that moves on after three seconds or on a tap, choosing its route from two stored
 * flags. If the terms of use have not been accepted, it overlays a TermsOfServiceFragment and
 * waits for that fragment's onDismiss callback. Otherwise it starts the service-end screen when
 * the service-end flag is set, or the main screen when it is not, and then finishes itself. The
 * delayed advance is posted in onResume only while no terms fragment is attached, and it is
 * removed in onPause, so the full delay starts again each time the screen returns to the
 * foreground.
 */
package com.renvetro.kdi02.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renvetro.kdi02.R;

import java.util.HashMap;

import app.license.TermsOfServiceFragment;

import app.settings.AppPreferences;
import app.settings.ViewIds;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class KdiOpeningActivity extends AppCompatActivity implements TermsOfServiceFragment.TermsOfServiceListener {
    private static final String termsFragmentTag = "KdiTermsOfService";
    private static final long splashDelayMillis = 3000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper. The finishing check stops a timer that fires after a tap has
     * already navigated from starting a second activity.
     */
    private final Runnable autoAdvanceRunnable = new Runnable() {
        public final void run() {
            if (isFinishing()) {
                return;
            }
            KdiOpeningActivity.proceedFromOpening(KdiOpeningActivity.this);
        }
    };
    /**
     * Created on the first lookup, and its keys are boxed view ids.
     */
    private HashMap viewCache;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Static bridge that the timer and the click listener use to reach the private navigation
     * method.
     */
    public static final void proceedFromOpening(KdiOpeningActivity activity) {
        activity.navigateOnward();
    }

    private final void navigateOnward() {
        if (!AppPreferences.isTermsOfUseState(this)) {
            // The tag lookup stops repeated timer or tap triggers from stacking a second terms
            // fragment over the first.
            if (!this.isTermsFragmentShown()) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "supportFragmentManager.beginTransaction()");
                fragmentTransaction.add(R.id.opening_full_view, TermsOfServiceFragment.Companion.newInstance(false), KdiOpeningActivity.termsFragmentTag);
                fragmentTransaction.commit();
            }
        } else {
            Intent intent;
            // Once the terms are accepted, the service-end flag takes precedence over the main
            // screen.
            if (AppPreferences.isKdiServiceEnd(this)) {
                intent = new Intent(this, KdiAppServiceEndActivity.class);
            } else {
                intent = new Intent(this, KdiMainActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }

    private final boolean isTermsFragmentShown() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(KdiOpeningActivity.termsFragmentTag);
        return fragment != null && fragment instanceof TermsOfServiceFragment;
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // A null result from findViewById is stored as well, but get then returns null again, so a
        // missing view is looked up afresh on every call.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void onDismiss() {
        // Accepted terms continue the normal route, while closing without accepting ends the
        // splash without opening any other screen.
        if (AppPreferences.isTermsOfUseState(this)) {
            navigateOnward();
        } else {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kdi_opening);
        this.findCachedView(ViewIds.openingRoot).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                // A second tap before the activity has closed must not navigate again.
                if (isFinishing()) {
                    return;
                }
                KdiOpeningActivity.proceedFromOpening(KdiOpeningActivity.this);
            }
        });
    }

    protected void onPause() {
        super.onPause();
        this.handler.removeCallbacks(this.autoAdvanceRunnable);
    }

    protected void onResume() {
        super.onResume();
        // While the terms fragment is showing, navigation waits for onDismiss instead of the
        // timer.
        if (!this.isTermsFragmentShown()) {
            this.handler.postDelayed(this.autoAdvanceRunnable, KdiOpeningActivity.splashDelayMillis);
        }
    }
}
