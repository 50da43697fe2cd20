/*
 * Runs a permission flow for a host activity: an explaining dialog whose button starts the
 * request, and a follow-up message when the request is denied. Subclasses supply the activity and
 * the texts. The host must pass its permission results to onRequestPermissionsResult, since that
 * is the only way the outcome reaches the requester built here.
 */
package app.dialog;

import android.Manifest;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.renvetro.kdi02.R;

import java.util.Collections;
import java.util.List;

import app.permission.PermissionRequester;

/**
 * Asks for the Bluetooth runtime permissions: the permission message with the positive button,
 * then the request through PermissionRequester, and the prompt message after a denial.
 */
public abstract class BasePermissionDialog {

	/**
	 * The one Permissions instance, as its constructor is private.
	 */
	public static final Permissions permissions = new Permissions();

	private static final int requestCode = 1;

	private PermissionRequester requester;
	/**
	 * Holds whichever dialog was shown last, the first one or the prompt.
	 */
	private AlertDialog dialog;

	public abstract FragmentActivity getActivity();

	public abstract String getPermissionMessage();

	public abstract String getPositiveButtonText();

	public abstract String getPromptMessage();

	public void show() {
		// onResume calls this each time, so a dialog already on screen is not shown twice.
		if (this.dialog != null && this.dialog.isShowing()) {
			return;
		}
		this.dialog = new AlertDialog.Builder(getActivity())
				.setMessage(getPermissionMessage())
				.setPositiveButton(getPositiveButtonText(), (dialogInterface, which) -> requestPermissions())
				.show();
	}

	private void requestPermissions() {
		final FragmentActivity activity = getActivity();
		// A new requester is built on each button press and replaces the last one, so results go
		// to the latest request.
		this.requester = new PermissionRequester(permissions.getPermissions(), requestCode) {
			@Override
			public FragmentActivity getActivity() {
				return activity;
			}
		};
		// Only a denial has a visible effect; rationale and grant do nothing here.
		this.requester.setListener(new PermissionRequester.PermissionListener() {
			@Override
			public void onRationale() {
			}

			@Override
			public void onDenied() {
				showPrompt();
			}

			@Override
			public void onGranted() {
			}
		});
		this.requester.requestPermissions();
	}

	/**
	 * The host activity passes its permission results on to here.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Null until the button has been pressed once, so any earlier results are dropped.
		if (this.requester != null) {
			this.requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void showPrompt() {
		// The prompt takes over the dialog field, so a show() while the prompt is on screen
		// returns early.
		this.dialog = new AlertDialog.Builder(getActivity())
				.setMessage(getPromptMessage())
				.setPositiveButton(R.string.OK, null)
				.show();
	}

	public static final class Permissions {
		private Permissions() {
		}

		/**
		 * Bluetooth runtime permissions exist from API 31; below that the list is empty.
		 */
		public final List<String> getPermissions() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				return Collections.singletonList(Manifest.permission.BLUETOOTH_CONNECT);
			}
			return Collections.emptyList();
		}
	}
}
