/*
 * Turns system broadcasts into start intents for a BleListenerService subclass. An ACL connect
 * starts the service when auto-connect is on. An ACL disconnect of the saved device clears its
 * address and, when reconnect is on, sends ACTION_DISCONNECT. An app update restarts the service
 * if Bluetooth is on. Subclasses choose the service class and both flags on each call, and a null
 * class makes every path do nothing.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.permission.BluetoothHelper;

public abstract class BaseBluetoothReceiver extends BroadcastReceiver {

    /**
     * Returns false when no adapter is available, as well as when the adapter is turned off.
     */
    private boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothHelper.Companion.getAdapter(context);
        return (adapter != null && adapter.isEnabled());
    }
    private void sendDisconnect(Context context) {
        Class<? extends BleListenerService> theClass = getServiceClass(context);
        if (theClass == null)
            return;
        if (!isReconnectEnabled(context))
            return;

        Intent intent = new Intent(context, theClass);
        intent.setAction(BleListenerService.ACTION_DISCONNECT);
        context.startService(intent);
    }
    private void startListeningService(Context context) {
        Class<? extends BleListenerService> theClass = getServiceClass(context);
        if (theClass == null)
            return;
        if (!isAutoConnectEnabled(context))
            return;

        boolean isReconnect = isReconnectEnabled(context);

        Intent intent = new Intent(context, theClass);
        // Without an action, the service's onStartCommand ignores the intent, so listening begins
        // only through onCreate when a new service instance is created. With
        // ACTION_RESTART_LISTENING, a service that is already running also calls startListening.
        if (isReconnect)
            intent.setAction(BleListenerService.ACTION_RESTART_LISTENING);

        // From Android O, a service started from a broadcast must be started as a foreground
        // service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    protected abstract Class<? extends BleListenerService> getServiceClass(Context context);
    protected abstract boolean isReconnectEnabled(Context context);
    protected abstract boolean isAutoConnectEnabled(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action))
            return;

        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            startListeningService(context);
        }
        else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            // Only the saved device counts. Other devices dropping their link are ignored, as is
            // the case where no address is saved. The address match is exact string equality.
            String savedAddress = DeviceAddressStore.getSavedAddress(context);
            if (TextUtils.isEmpty(savedAddress))
                return;

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null)
                return;

            String address = device.getAddress();
            if (TextUtils.isEmpty(address))
                return;

            if (savedAddress.equals(address)) {
                // The address is cleared before the disconnect is sent, whether or not reconnect
                // is enabled.
                DeviceAddressStore.saveAddress(context, null);
                sendDisconnect(context);
            }
        }
        else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            if (isBluetoothEnabled(context)) {
                startListeningService(context);
            }
        }
    }
}
