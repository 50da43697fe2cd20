/*
 * Fills in the hooks of the Bluetooth broadcast receiver: automatic connection is allowed only
 * after the terms of use are accepted, and reconnection only while KdiServerService is already
 * running.
 */
package com.renvetro.kdi02.receivers;

import android.content.Context;

import com.renvetro.kdi02.services.KdiServerService;

import app.bluetooth.BaseBluetoothReceiver;
import app.bluetooth.BleListenerService;

import app.settings.AppPreferences;

import app.common.ServiceChecker;

public class KdiBroadcastReceiver extends BaseBluetoothReceiver {

    @Override
    protected boolean isAutoConnectEnabled(Context context) {
        // 利用規約の同意状態を判定
        return AppPreferences.isTermsOfUseState(context);
    }

    @Override
    protected Class<? extends BleListenerService> getServiceClass(Context context) {
        // The running-service check below uses this same class.
        return KdiServerService.class;
    }

    @Override
    protected boolean isReconnectEnabled(Context context) {
        // サービスが起動中かを判定
        return ServiceChecker.isServiceRunning(context, getServiceClass(context));
    }
}
