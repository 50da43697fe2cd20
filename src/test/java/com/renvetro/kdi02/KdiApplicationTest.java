/*
 * Tests what KdiApplication sets up when Robolectric creates it from the manifest: the stored app
 * version, logging that starts disabled, and a logger that writes to the Android log. It also
 * tests how Bluetooth adapter state broadcasts start KdiServerService or send it listening
 * actions. The static Bluetooth-on flag decides which of these happens, and it is reset at the
 * end.
 */
package com.renvetro.kdi02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renvetro.kdi02.services.KdiServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.bluetooth.BleListenerService;
import app.common.AppVersion;
import app.settings.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class KdiApplicationTest {

    /**
     * Sends the adapter state broadcast and idles so the application's receiver runs. It then
     * returns the next service start the application asked for, or null if there was none.
     */
    private Intent bluetoothState(KdiApplication kdi, int state) {
        kdi.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(kdi).getNextStartedService();
    }

    @Test
    public void onCreateSetsUpTheAppAndBluetoothStateDrivesTheService() {
        // onCreate has already run by the time this cast succeeds, so the version and logging
        // assertions check its effects.
        KdiApplication kdi = (KdiApplication) RuntimeEnvironment.getApplication();
        assertEquals(AppVersion.formatVersion(), AppPreferences.getAppVersion(kdi));
        assertFalse(logging.Logger.getConfig().isEnabled());
        app.permission.Logger.debug("KdiApplicationTest", "installed");
        // The debug call reaches the Android log, which ShadowLog captures per tag.
        assertEquals("installed", ShadowLog.getLogsForTag("KdiApplicationTest").get(0).msg);

        KdiApplication.setBluetoothOn(false);
        // With the flag false, STATE_ON starts KdiServerService with an intent that has no action.
        Intent start = bluetoothState(kdi, BluetoothAdapter.STATE_ON);
        assertEquals(KdiServerService.class.getName(), start.getComponent().getClassName());
        assertNull(start.getAction());
        // Turning off with no running service sends nothing; other states are ignored.
        assertNull(bluetoothState(kdi, BluetoothAdapter.STATE_OFF));
        assertNull(bluetoothState(kdi, BluetoothAdapter.STATE_TURNING_ON));

        KdiApplication.setBluetoothOn(true);
        // With the flag true, STATE_ON asks the service to restart listening and STATE_OFF asks it
        // to stop.
        assertEquals(BleListenerService.ACTION_RESTART_LISTENING, bluetoothState(kdi, BluetoothAdapter.STATE_ON).getAction());
        assertEquals(BleListenerService.ACTION_STOP_LISTENING, bluetoothState(kdi, BluetoothAdapter.STATE_OFF).getAction());
        // Resets the static flag so later tests do not inherit true.
        KdiApplication.setBluetoothOn(false);
    }
}
