package app.permission;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;

import t1.e_2;
import u1.h_2;

import z1.g_2;

public final class PermissionHelper {
   public static final PermissionHelper.Companion Companion = new PermissionHelper.Companion((g_2)null);

   public static enum PermissionState {
      Granted,
      NeedShowRequestPermission,
      NotGranted;

   }

   public static final class Companion {
      // Any NotGranted wins, then any NeedShowRequestPermission, otherwise Granted.
      public final PermissionHelper.PermissionState combineStates(Iterable<? extends e_2<String, ? extends PermissionHelper.PermissionState>> statesList) {
         boolean anyNotGranted = false;
         // statesList is walked twice, so it must be re-iterable. Empty input yields Granted.
         for (e_2<String, ? extends PermissionHelper.PermissionState> state : statesList) {
            if (state.d() == PermissionHelper.PermissionState.NotGranted) {
               anyNotGranted = true;
               break;
            }
         }

         if (anyNotGranted) {
            return PermissionHelper.PermissionState.NotGranted;
         }

         boolean anyNeedShow = false;
         for (e_2<String, ? extends PermissionHelper.PermissionState> state : statesList) {
            if (state.d() == PermissionHelper.PermissionState.NeedShowRequestPermission) {
               anyNeedShow = true;
               break;
            }
         }

         return anyNeedShow ? PermissionHelper.PermissionState.NeedShowRequestPermission : PermissionHelper.PermissionState.Granted;
      }

      /**
       * One entry per input permission, in input order. The list is built eagerly, so later
       * changes to the input are not reflected.
       */
      public final Iterable<e_2<String, PermissionHelper.PermissionState>> checkPermissions(Iterable<String> permissions, Activity activity) {
         Collection<e_2<String, PermissionHelper.PermissionState>> destination = new ArrayList<>(h_2.h(permissions, 10));

         for (String permission : permissions) {
            destination.add(new e_2<>(permission, PermissionHelper.Companion.checkPermission(permission, activity)));
         }

         return destination;
      }

      public final PermissionHelper.PermissionState checkPermission(String permission, Activity activity) {
         // Both values are fetched before branching, even when the first alone decides.
         int selfPermission = s.a_2.a(activity, permission);
         boolean showRationale = r.a_2.i(activity, permission);
         // Zero maps to Granted whatever showRationale says. Any other value gives
         // NeedShowRequestPermission when showRationale is true, else NotGranted.
         if (selfPermission != 0) {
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

      public Companion(g_2 $constructor_marker) {
         this();
      }
   }
}
