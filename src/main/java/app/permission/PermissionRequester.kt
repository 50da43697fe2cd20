/*
 * Wraps one list of permissions and one request code for a FragmentActivity that the subclass
 * supplies. requestPermissions asks the system only on API 23 and above and only while the
 * combined state is not Granted. The activity forwards the result to onRequestPermissionsResult,
 * which rechecks the current state and tells the listener denied or granted.
 */
package app.permission

import android.os.Build
import androidx.fragment.app.FragmentActivity
import app.permission.PermissionHelper.PermissionState

/**
 * The PermissionRequester is a simpler way to manage Permissions in the FragmentActivity.
 */
abstract class PermissionRequester {

    private var permissions: List<String>
    private var listener: PermissionListener? = null
    private val requestCode: Int

    /**
     * PermissionListener is call back to monitor changes in permission status
     */
    interface PermissionListener {
        fun onRationale()
        fun onDenied()
        fun onGranted()
    }

    open fun requestPermissions() {
        // Below API 23 nothing is requested.
        if (getPermissionStatus() != PermissionState.Granted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getActivity().requestPermissions(permissions.toTypedArray(), requestCode)
            }
        }
    }

    abstract fun getActivity(): FragmentActivity

    open fun getPermissionStatus(): PermissionState {
        // Checks each permission against the activity and folds the results into one state through
        // PermissionHelper.
        val permissionStates = (PermissionHelper.Companion as PermissionHelper.Companion).checkPermissions(permissions, getActivity())
        return (PermissionHelper.Companion as PermissionHelper.Companion).combineStates(permissionStates)
    }

    constructor(permissionList: List<String>, requestCode: Int) {
        this.permissions = permissionList
        this.requestCode = requestCode
    }

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes are ignored; the decision comes from a fresh status
        // check of all permissions.
        if (requestCode == this.requestCode) {
            return if (getPermissionStatus() != PermissionState.Granted) {
                notifyDenied()
            } else {
                notifyGranted()
            }
        }

    }

    open fun setListener(listener: PermissionListener) {
        this.listener = listener
    }

    protected fun notifyRationale() {
        // Without a listener nothing is notified.
        if (listener != null) {
            listener!!.onRationale()
        }
    }

    protected fun notifyDenied() {
        if (listener != null) {
            listener!!.onDenied()
        }
    }

    protected fun notifyGranted() {
        if (listener != null) {
            listener!!.onGranted()
        }
    }
}
