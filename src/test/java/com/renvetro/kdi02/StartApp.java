/*
 * Launches the app the way the launcher would and prints what is on screen. It first prints the
 * launcher activity. After a 3-second wait on the main looper, it prints the activity that was
 * started next, or the same activity again if none was. print walks the decor view tree depth
 * first and skips hidden branches.
 */
package com.renvetro.kdi02;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android does, under Robolectric: the Application from the manifest, then the
 * manifest's launcher activity, and prints what the screen shows. Not a test: README's start command
 * runs it alone (surefire leaves it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's launcher activity. Its class is loaded
        // by name and checked to be an Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        print(activity);
        // The splash moves on by itself after 3 s.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // null means nothing was started during the wait, so the first activity is printed again
        // to show its state afterwards.
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            print(Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get());
        } else {
            print(activity);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with text print that text. Other views print their class and id name. Views
        // with neither print nothing, but their children are still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && view.getResources() != null) {
            // getResourceEntryName throws when the id has no resource entry; catching the
            // exception only drops that one line.
            try {
                System.out.println(indent + view.getClass().getSimpleName() + " #"
                        + view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // a framework view without a named id
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level deeper adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
