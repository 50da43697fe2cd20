/*
 * Sends system broadcasts to the app and checks which KdiServerService start, if any, each one
 * causes. Nothing starts before the terms are accepted. After that a plain start comes first, and
 * a restart-listening request follows once the service is running. A package update starts the
 * service only with Bluetooth on, and an ACL disconnect of the saved device asks the service to
 * disconnect and clears the address.
 */
package com.renvetro.kdi02.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.renvetro.kdi02.KdiApplication;
import com.renvetro.kdi02.services.KdiServerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.BleListenerService;
import app.bluetooth.DeviceAddressStore;
import app.settings.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class KdiBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Broadcasts as the system would and returns the service start it caused, if any. */
    private Intent broadcast(Intent intent) {
        // Cleared first so the returned intent can only come from this broadcast; idling lets the
        // receiver run.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private Intent aclDisconnected(String address) {
        return new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    @After
    public void tearDown() {
        // Resets the static Bluetooth flag so its value does not carry into the next test.
        KdiApplication.setBluetoothOn(false);
    }

    @Test
    public void aclConnectStartsTheServiceInTheForegroundOnceTermsAreAccepted() {
        assertNull(broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)));

        AppPreferences.setTermsOfUseState(app, true);
        Intent start = broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertEquals(KdiServerService.class.getName(), start.getComponent().getClassName());
        // A null action marks a plain start, unlike the listener actions asserted later.
        assertNull(start.getAction());
        // Running the start command makes the service post its foreground notification and mark
        // itself running for the next broadcast.
        KdiServerService service = Robolectric.buildService(KdiServerService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Running now (the service set the flag), so the next connect asks it to listen again.
        assertEquals(BleListenerService.ACTION_RESTART_LISTENING,
                broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)).getAction());
        // After an update the service is started only with Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertNull(broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertNotNull(broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
    }

    @Test
    public void aclDisconnectOfTheSavedDeviceClearsItAndDisconnects() {
        // Set so the receiver treats Bluetooth as on while handling the disconnects.
        KdiApplication.setBluetoothOn(true);
        DeviceAddressStore.saveAddress(app, "00:11:22:33:44:55");

        // Another device's disconnect starts nothing and keeps the saved address.
        assertNull(broadcast(aclDisconnected("66:77:88:99:AA:BB")));
        assertEquals("00:11:22:33:44:55", DeviceAddressStore.getSavedAddress(app));

        assertEquals(BleListenerService.ACTION_DISCONNECT, broadcast(aclDisconnected("00:11:22:33:44:55")).getAction());
        assertNull(DeviceAddressStore.getSavedAddress(app));
    }
}
