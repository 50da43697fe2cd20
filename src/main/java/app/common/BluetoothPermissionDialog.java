/*
 * Supplies the activity and the texts that BasePermissionDialog shows when asking for Bluetooth
 * permissions. It also offers a static check of whether any permission in BasePermissionDialog's
 * shared list is still not granted. The static isPermissionMissing forwards to the single
 * Companion instance, which walks that list with ContextCompat and stops at the first permission
 * that is not granted.
 */
package app.common;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.renvetro.kdi02.R;

import app.dialog.BasePermissionDialog;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BluetoothPermissionDialog extends BasePermissionDialog {

	/**
	 * Single holder for the static permission check; the marker constructor it is built through
	 * only calls the private one.
	 */
	public static final Companion Companion = new Companion(null);

	private FragmentActivity activity;

	public BluetoothPermissionDialog(FragmentActivity activity) {
		Intrinsics.checkNotNullParameter(activity, "activity");

		this.activity = activity;
	}

	public static final boolean isPermissionMissing(Context context) {
		return Companion.isAnyPermissionMissing(context);
	}

	@Override
	public FragmentActivity getActivity() {
		return this.activity;
	}

	@Override
	public String getPermissionMessage() {
		// The explanation and the prompt share the same common first line, joined by a newline,
		// and differ only in the second.
		return this.activity.getString(R.string.bt_permission_dialog_message_common) + "\n" +
				this.activity.getString(R.string.bt_permission_dialog_message_app_info);
	}

	@Override
	public String getPositiveButtonText() {
		String string = activity.getString(R.string.bt_permission_OK);
		// Throws if the resource lookup yielded null, so callers get a non-null button label.
		Intrinsics.checkNotNullExpressionValue(string, "activity.getString(R.string.bt_permission_OK)");
		return string;
	}

	@Override
	public String getPromptMessage() {
		return this.activity.getString(R.string.bt_permission_dialog_message_common) + "\n" +
				this.activity.getString(R.string.bt_permission_dialog_message_prompt);
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker defaultConstructorMarker) {
			this();
		}

		/**
		 * Returns true when any permission is missing. It returns false
		 * when every permission is granted or the list is empty.
		 */
		public final boolean isAnyPermissionMissing(Context context) {
			Intrinsics.checkNotNullParameter(context, "context");

			List<String> permissions = BasePermissionDialog.permissions.getPermissions();
			// A List is always a Collection, so this is only an empty-list shortcut that returns
			// false.
			if (permissions instanceof Collection && permissions.isEmpty()) {
				return false;
			}

			Iterator<String> iterator = permissions.iterator();
			while (iterator.hasNext()) {
				// 許可されていない権限がひとつでもあればtrue
				if (ContextCompat.checkSelfPermission(context, iterator.next()) != PackageManager.PERMISSION_GRANTED) {
					return true;
				}
			}

			return false;
		}
	}
}
