/*
 * Looks up the Bluetooth adapter through one shared Companion instance. The public marker
 * constructor only delegates to the private constructor.
 */
package app.permission;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BluetoothHelper {

    public static final BluetoothHelper.Companion Companion = new BluetoothHelper.Companion((DefaultConstructorMarker)null);

    public static final class Companion {

        public final BluetoothAdapter getAdapter(Context context) {
            // Returns null for a null context or when the Bluetooth service is absent, because
            // instanceof is false for null.
            Object service = context != null ? context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
            return service instanceof BluetoothManager ? ((BluetoothManager) service).getAdapter() : null;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
