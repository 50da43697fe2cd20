/*
 * Classifies an Activity's runtime permissions into three states and folds a list of results into
 * one state. checkPermissions pairs each permission name with the state from checkPermission, and
 * combineStates reduces those pairs to a single state. Everything is reached through the shared
 * Companion instance; the marker constructor only delegates to the private constructor.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionHelper {
   public static final PermissionHelper.Companion Companion = new PermissionHelper.Companion((DefaultConstructorMarker)null);

   /**
    * NeedShowRequestPermission marks a denied permission for which the system reports that a
    * rationale should be shown.
    */
   public static enum PermissionState {
      Granted,
      NeedShowRequestPermission,
      NotGranted;

   }

   public static final class Companion {
      // Any NotGranted wins, then any NeedShowRequestPermission, otherwise Granted.
      public final PermissionHelper.PermissionState combineStates(Iterable<? extends Pair<String, ? extends PermissionHelper.PermissionState>> statesList) {
         // Example: [Granted, NeedShowRequestPermission] gives NeedShowRequestPermission, and an
         // empty list gives Granted. The list may be walked twice, so it must be iterable more
         // than once.
         boolean anyNotGranted = false;
         for (Pair<String, ? extends PermissionHelper.PermissionState> state : statesList) {
            if (state.getSecond() == PermissionHelper.PermissionState.NotGranted) {
               anyNotGranted = true;
               break;
            }
         }

         if (anyNotGranted) {
            return PermissionHelper.PermissionState.NotGranted;
         }

         boolean anyNeedShow = false;
         for (Pair<String, ? extends PermissionHelper.PermissionState> state : statesList) {
            if (state.getSecond() == PermissionHelper.PermissionState.NeedShowRequestPermission) {
               anyNeedShow = true;
               break;
            }
         }

         return anyNeedShow ? PermissionHelper.PermissionState.NeedShowRequestPermission : PermissionHelper.PermissionState.Granted;
      }

      public final Iterable<Pair<String, PermissionHelper.PermissionState>> checkPermissions(Iterable<String> permissions, Activity activity) {
         // The initial capacity is the input's size when the input is a collection, otherwise 10.
         // Results keep the input order.
         Collection<Pair<String, PermissionHelper.PermissionState>> states = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(permissions, 10));

         for (String permission : permissions) {
            states.add(new Pair<>(permission, PermissionHelper.Companion.checkPermission(permission, activity)));
         }

         return states;
      }

      public final PermissionHelper.PermissionState checkPermission(String permission, Activity activity) {
         int selfPermission = ContextCompat.checkSelfPermission(activity, permission);
         boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
         // A granted permission is Granted whatever the rationale flag says. Otherwise, the
         // rationale flag chooses NeedShowRequestPermission over NotGranted.
         if (selfPermission != PackageManager.PERMISSION_GRANTED) {
            if (showRationale) {
               return PermissionHelper.PermissionState.NeedShowRequestPermission;
            } else {
               return PermissionHelper.PermissionState.NotGranted;
            }
         } else {
            return PermissionHelper.PermissionState.Granted;
         }
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
