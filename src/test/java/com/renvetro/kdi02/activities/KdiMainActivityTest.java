/*
 * Tests the main activity's navigation drawer, the screens its entries open, and the Bluetooth
 * connect permission dialog. start optionally grants the permission before building the activity.
 * open taps a drawer entry and returns the fragment it placed in the content container, or null if
 * it opened none. Without the permission, setup shows a dialog that requests it, and a denial
 * leads to a second prompt.
 */
package com.renvetro.kdi02.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.renvetro.kdi02.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.license.OpenSourceLicenseFragment;
import app.license.SmartLoopAcceptFragment;
import app.license.TermsOfServiceFragment;

/** Main screen: drawer entries, the screens they open, the Bluetooth permission dialog. */
@RunWith(RobolectricTestRunner.class)
public class KdiMainActivityTest {

    /**
     * With granted false, the permission stays missing, so the activity opens its permission
     * dialog.
     */
    static KdiMainActivity start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return Robolectric.buildActivity(KdiMainActivity.class).setup().get();
    }

    /** Taps drawer entry position and returns the fragment it opened over the content. */
    static Fragment open(KdiMainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.main_drawer_list);
        // performItemClick needs the row view, so the adapter builds one for the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idles so the fragment transaction posted by the click has been committed before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_kdi_main);
    }

    @Test
    public void drawerListsFiveEntriesThatOpenTheirScreensAndTheToolbarReturns() throws Exception {
        KdiMainActivity activity = start(true);
        ListView list = activity.findViewById(R.id.main_drawer_list);
        // Five rows: position 0 has an icon, positions 1 to 3 use the plain title row, and
        // position 4 uses the two-line row with a subtitle.
        assertEquals(5, list.getAdapter().getCount());
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.navigation_drawer_item_with_icon_image);
        assertNotNull(icon.getDrawable());
        for (int i = 1; i <= 3; i++) {
            assertEquals(R.id.navigation_drawer_item_normal_title, list.getAdapter().getView(i, null, list).getId());
        }
        View about = list.getAdapter().getView(4, null, list);
        assertEquals(activity.getString(R.string.title_about_application),
                ((TextView) about.findViewById(R.id.navigation_drawer_item_two_line_title)).getText().toString());
        assertNotNull(about.findViewById(R.id.navigation_drawer_item_two_line_sub_title));

        // Entry 0 places no fragment; it starts the purchase information activity instead.
        assertNull(open(activity, 0));
        assertEquals(KdiPurchaseInformationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Each row holds the drawer position, the fragment class expected there, and the id of
        // that screen's toolbar.
        Object[][] screens = {
                {1, TermsOfServiceFragment.class, R.id.terms_of_service_toolbar},
                {2, SmartLoopAcceptFragment.class, R.id.smart_loop_accept_toolbar},
                {3, OpenSourceLicenseFragment.class, R.id.openSourceLicenseToolbar},
        };
        for (Object[] screen : screens) {
            Fragment fragment = open(activity, (Integer) screen[0]);
            assertEquals(screen[1], fragment.getClass());
            // Clicking the toolbar closes the screen; the idle lets the removal commit before the
            // check.
            fragment.requireView().findViewById((Integer) screen[2]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_kdi_main));
        }
        // The terms open view-only: no accept button.
        assertEquals(View.GONE, open(activity, 1).requireView().findViewById(R.id.terms_of_service_button).getVisibility());
        // The back press also removes the open fragment.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_kdi_main));
    }

    @Test
    public void missingPermissionShowsDialogThatRequestsItAndPromptsAfterDenial() {
        // No permission is granted here, so setup ends with the permission dialog showing.
        ActivityController<KdiMainActivity> controller = Robolectric.buildActivity(KdiMainActivity.class).setup();
        KdiMainActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button asks for exactly the connect permission.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        // A denial opens a new dialog whose message ends with the prompt text.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, prompt);
        assertTrue(prompt.isShowing());
        TextView message = prompt.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().endsWith(activity.getString(R.string.bt_permission_dialog_message_prompt)));
        // A resume while the prompt is up adds no dialog over it.
        controller.pause().resume();
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void grantedPermissionShowsNoDialog() {
        // With the permission granted, setup opens no dialog.
        start(true);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
