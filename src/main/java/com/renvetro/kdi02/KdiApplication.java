/*
 * Creates the app-wide helper objects once per process and keeps a listening service in step with
 * the Bluetooth adapter. onCreate prepares logging, version and preference checks and the objects
 * exposed by the getters, then registers a receiver for adapter state changes. When the adapter
 * turns on, startServer starts the service or, if it is already running, sends it a restart
 * action. When the adapter turns off, stopServer sends a stop action, but only to a running
 * service.
 */
package com.renvetro.kdi02;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.renvetro.kdi02.services.KdiServerService;
import com.renvetro.wrapperbillinglibrary.WrapperBilling;

import app.bluetooth.BleListenerService;

import app.permission.BluetoothHelper;

import app.model.AppInfo;
import app.model.PurchaseApiClient;
import app.model.TlvRecord;

import app.common.AppVersion;
import app.common.Logger;
import app.common.MemoryClassChecker;
import app.common.ServiceChecker;

import app.settings.AppPreferences;

public class KdiApplication extends Application {

    /**
     * Static flag that only changes through setBluetoothOn; the receiver below does not update it.
     */
    private static boolean isBluetoothOn = false;
    private TlvRecord tlvRecord = null;
    private PurchaseApiClient purchaseApiClient = null;
    private AppInfo appInfo = null;

    /**
     * Bluetoothが有効かを確認する
     */
    public static Boolean isBluetoothEnabled(Context context) {
        // A null adapter is treated the same as a disabled one, so callers get false rather than
        // an exception.
        BluetoothAdapter adapter = BluetoothHelper.Companion.getAdapter(context);
        return (adapter != null && adapter.isEnabled());
    }

    public static boolean isBluetoothOn() {
        return isBluetoothOn;
    }

    public static void setBluetoothOn(boolean bluetoothOn) {
        isBluetoothOn = bluetoothOn;
    }

    private void startServer(Context context) {
        boolean serviceRunning = ServiceChecker.isServiceRunning(context, KdiServerService.class);
        Intent intent = new Intent(context, KdiServerService.class);
        // A running service gets the restart action in a new start command instead of a plain
        // start.
        if (serviceRunning) {
            intent.setAction(BleListenerService.ACTION_RESTART_LISTENING);
        }
        // From Android O on, a service started while the app may be in the background must be
        // started with startForegroundService, and the service must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void stopServer(Context context) {

        boolean running = ServiceChecker.isServiceRunning(context, KdiServerService.class);
        // Skipping the intent when the service is not running avoids creating the service only to
        // tell it to stop.
        if (running) {
            Intent intent = new Intent(context, KdiServerService.class);
            intent.setAction(BleListenerService.ACTION_STOP_LISTENING);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    public AppInfo getAppInfo() { return appInfo; }

    public PurchaseApiClient getPurchaseApiClient() { return purchaseApiClient; }

    /////////////////////////////////////////////////////////////////////////////////////
    //
    //  overridden methods
    //
    /////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.install();
        AppVersion.loadVersion(this);
        AppPreferences.checkAppVersion(this);
        MemoryClassChecker.checkMemoryClass(this);
        this.tlvRecord = new TlvRecord();
        purchaseApiClient = new PurchaseApiClient();
        appInfo = new AppInfo();
        appInfo.init(this);
        WrapperBilling.Companion.setLoggingEnabled(false);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered on the Application, so it stays active for the life of the
        // process.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // If the state extra is absent, getInt returns 0, which matches no listed
                    // state and falls through to default.
                    int bt_status = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                    // Only STATE_OFF and STATE_ON trigger work; intermediate states are ignored.
                    // STATE_ON is the last case, so it needs no break.
                    switch (bt_status) {
                        case BluetoothAdapter.STATE_OFF:
                            stopServer(context);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                        case BluetoothAdapter.STATE_CONNECTED:
                        case BluetoothAdapter.STATE_CONNECTING:
                        case BluetoothAdapter.STATE_DISCONNECTED:
                        case BluetoothAdapter.STATE_DISCONNECTING:
                        case BluetoothAdapter.STATE_TURNING_ON:
                        default:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            startServer(context);
                    }
                }
            }
        }, filter);
    }

    public TlvRecord getTlvRecord() {
        return tlvRecord;
    }
}
