/*
 * Tests two things. First, PermissionHelper's companion maps each permission to a state and
 * combines a list of states into one. Second, PermissionRequester asks only for missing
 * permissions and reports results through its listener. Both run against a bare FragmentActivity
 * whose grants and rationale flags are set through Robolectric shadows.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.permission.PermissionHelper.PermissionState;
import kotlin.Pair;

/** PermissionHelper states and their combination, PermissionRequester request and result. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;
    private static final String SCAN = Manifest.permission.BLUETOOTH_SCAN;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * JUnit builds a new test instance for each method, so every test gets its own activity.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void checksEachPermissionAndCombinesNotGrantedFirstThenRationale() {
        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        // SCAN is not granted but has its rationale flag set, so it maps to
        // NeedShowRequestPermission. AUDIO has neither and maps to NotGranted.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(SCAN, true);
        List<Pair<String, PermissionState>> states = new ArrayList<>();
        // The result is copied into a list so it can be compared whole and sliced below.
        for (Pair<String, PermissionState> state : PermissionHelper.Companion.checkPermissions(Arrays.asList(CONNECT, SCAN, AUDIO), activity)) {
            states.add(state);
        }
        assertEquals(Arrays.asList(new Pair<>(CONNECT, PermissionState.Granted),
                new Pair<>(SCAN, PermissionState.NeedShowRequestPermission),
                new Pair<>(AUDIO, PermissionState.NotGranted)), states);

        PermissionHelper.Companion helper = PermissionHelper.Companion;
        // NotGranted anywhere wins. Otherwise NeedShowRequestPermission wins. Otherwise the result
        // is Granted, and an empty list also counts as Granted.
        assertEquals(PermissionState.NotGranted, helper.combineStates(states));
        assertEquals(PermissionState.NeedShowRequestPermission, helper.combineStates(states.subList(0, 2)));
        assertEquals(PermissionState.Granted, helper.combineStates(states.subList(0, 1)));
        assertEquals(PermissionState.Granted, helper.combineStates(Collections.emptyList()));
    }

    @Test
    public void requesterAsksOnlyWhenMissingAndReportsTheLiveStatusForItsCode() {
        List<String> events = new ArrayList<>();
        // The anonymous subclass supplies the activity through getActivity. 7 is the request code
        // the requester asks with and matches results against.
        PermissionRequester requester = new PermissionRequester(Collections.singletonList(CONNECT), 7) {
            @Override
            public FragmentActivity getActivity() {
                return activity;
            }
        };
        requester.setListener(new PermissionRequester.PermissionListener() {
            @Override public void onRationale() { events.add("rationale"); }
            @Override public void onDenied() { events.add("denied"); }
            @Override public void onGranted() { events.add("granted"); }
        });
        requester.requestPermissions();
        // CONNECT is missing, so requestPermissions asks for it under code 7.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = {CONNECT};
        // A result for code 7 with the permission still missing reports denied. The code 8 result
        // that follows adds no event at all.
        requester.onRequestPermissionsResult(7, asked, new int[] {PackageManager.PERMISSION_DENIED});
        requester.onRequestPermissionsResult(8, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // grantResults are not read: the status is checked again.
        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        // The result array still says denied, yet the listener hears granted.
        requester.onRequestPermissionsResult(7, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("denied", "granted"), events);

        Object last = shadowOf(activity).getLastRequestedPermission();
        requester.requestPermissions(); // granted now: nothing asked
        assertSame(last, shadowOf(activity).getLastRequestedPermission());
    }
}
