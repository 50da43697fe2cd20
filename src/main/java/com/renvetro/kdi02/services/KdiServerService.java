/*
 * A foreground service whose binder starts, stops and restarts a Bluetooth session through the
 * base class's connect and disconnect. While a session runs, its callbacks record the remote
 * address and a status text, which feed both the notification and the binder's getters. Each
 * incoming message is parsed as a KSP packet and, for known commands, answered through sendData.
 * listening records a successful connect until the next disconnect, and a non-null remoteAddress
 * marks a live link; binder calls, session callbacks and lifecycle methods can run on different
 * threads, hence the volatile fields.
 */
package com.renvetro.kdi02.services;

import android.content.Intent;
import android.os.IBinder;

import com.renvetro.kdi02.R;
import com.renvetro.kdi02.activities.KdiOpeningActivity;

import app.accessory.bluetooth.BluetoothAccessory;
import app.accessory.comm.AccessoryListener;
import app.accessory.comm.CommSession;
import app.accessory.comm.SessionListener;
import app.bluetooth.BleListenerService;
import app.common.ByteArrays;
import app.bluetooth.ConnectionPolicy;
import app.permission.Logger;
import app.common.ServiceChecker;
import app.model.ServiceNotifier;

import ksp.protocol.ByteUtils;
import ksp.protocol.CommandNames;
import ksp.protocol.PacketBuilder;

import java.util.Map;

/**
 * Listens for the navigation unit over Bluetooth RFCOMM, answers its KSP session commands and
 * shows the link state in its foreground notification. Bound clients use IKdiService.
 */
public class KdiServerService extends BleListenerService {

    private static final String TAG = KdiServerService.class.getSimpleName();

    /** getServerState values. */
    public static final int STATE_STOPPED = 0;
    /**
     * CONNECTED wins over LISTENING whenever a remote address is known.
     */
    public static final int STATE_LISTENING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Compared against the command field at the start of each packet in onKspPacket.
     */
    private static final int KSP_CMD_CONNECT = 1;
    private static final int KSP_CMD_GET_SYSTEM_STATUS = 5;
    private static final int KSP_CMD_EVENT_PROBE_INFO_UPLOAD = 273;
    private static final int KSP_CMD_CANCEL = 4095;
    private static final int KSP_CMD_ECHO_REQUEST = 32767;
    /** Every KSP packet starts with the 8-byte header PacketBuilder writes. */
    private static final int KSP_HEADER_SIZE = 8;

    private ServiceNotifier notifier = null;
    /**
     * Set only once super.connect reports success; cleared by disconnect and onDestroy.
     */
    private volatile boolean listening = false;
    /**
     * Taken from the Address entry of the connect info; null means no link.
     */
    private volatile String remoteAddress = null;
    /**
     * Empty until onCreate sets the startup text; updateStatus changes it afterwards.
     */
    private volatile String statusMessage = "";

    /**
     * Keep-alive is on, and the same instance is returned on every getPolicy call.
     */
    private final ConnectionPolicy policy = new ConnectionPolicy(true);

    private final SessionListener listener = new SessionListener() {
        @Override
        public void onConnected(CommSession session, Map<String, Object> info) {
            // If the info map is null or has no Address entry, remoteAddress stays null and the
            // state still reads as listening.
            remoteAddress = (info != null) ? (String) info.get("Address") : null;
            updateStatus(R.string.status_bar_txt_connected);
        }

        @Override
        public void onDisconnected(CommSession session, Map<String, Object> info) {
            remoteAddress = null;
            updateStatus(R.string.status_bar_txt_waiting);
        }

        @Override
        public void onError(CommSession session, ErrorType errorType, Exception e) {
            // Errors are only logged; link state changes come through onConnected and
            // onDisconnected.
            Logger.warn(TAG, "session error " + errorType, e);
        }

        @Override
        public void onMessage(CommSession session, byte[] message) {
            // Runs on the session's callback thread, so replies are built and passed to sendData
            // from there.
            onKspPacket(message);
        }
    };

    private final IKdiService.Stub binder = new IKdiService.Stub() {
        @Override
        public void start() {
            // If the base connect refuses to start, listening is left as it was.
            startSession();
        }

        @Override
        public void stop() {
            disconnect();
        }

        @Override
        public void restart() {
            disconnect();
            startSession();
        }

        @Override
        public int getServerState() {
            return KdiServerService.this.getServerState();
        }

        /** An RFCOMM link has no port. */
        @Override
        public int getPort() {
            return 0;
        }

        @Override
        public boolean isRunning() {
            // Stays true while a unit is connected, since only disconnect and onDestroy clear it.
            return listening;
        }

        @Override
        public String getServerAddress() {
            return remoteAddress;
        }

        @Override
        public String getStatusMessage() {
            return statusMessage;
        }

        /** At most one unit is connected at a time. */
        @Override
        public int getConnectionCount() {
            return (remoteAddress != null) ? 1 : 0;
        }

        /** Drops the messages waiting to be sent; the link stays up. */
        @Override
        public void reset() {
            stopSession();
        }
    };

    private int getServerState() {
        // For example, a link up gives 2; no link after a successful connect gives 1; after
        // disconnect, 0.
        if (remoteAddress != null)
            return STATE_CONNECTED;
        return listening ? STATE_LISTENING : STATE_STOPPED;
    }

    private void startSession() {
        // getDeviceSpec builds a new BluetoothAccessory each time, so every session starts with
        // its own sockets.
        connect(getDeviceSpec(), getListener(), getPolicy(), getOptions());
    }

    private void updateStatus(int textRes) {
        statusMessage = getString(textRes);
        // The null check covers a call before onCreate has built the notifier.
        if (notifier != null)
            notifier.updateStatus(R.drawable.icon_status, statusMessage);
    }

    /**
     * Answers the session commands PacketBuilder has replies for, echoing the id byte of the
     * request header. Other commands are only logged.
     */
    private void onKspPacket(byte[] packet) {
        // Anything shorter than the header is dropped without a reply.
        if (packet == null || packet.length < KSP_HEADER_SIZE) {
            Logger.warn(TAG, "short KSP packet", null);
            return;
        }
        // The id byte is read unsigned, so a byte of 0xFF gives 255 rather than -1.
        int command = ByteUtils.bytesToUint16(packet);
        int id = packet[2] & 0xff;
        Logger.debug(TAG, "received " + CommandNames.COMMAND_NAMES.get(command) + " id=" + id);

        byte[] reply;
        switch (command) {
            case KSP_CMD_CONNECT:
                reply = PacketBuilder.buildReturnConnect(id);
                break;
            case KSP_CMD_ECHO_REQUEST:
                reply = PacketBuilder.buildEchoResponse(id);
                break;
            case KSP_CMD_GET_SYSTEM_STATUS:
                // The reply reports the current state and status text, for example 2 and the
                // connected text while linked.
                reply = PacketBuilder.buildReturnSystemStatus(id, getServerState(), statusMessage);
                break;
            case KSP_CMD_CANCEL:
                reply = PacketBuilder.buildReturnCancel(id);
                break;
            case KSP_CMD_EVENT_PROBE_INFO_UPLOAD: {
                // The reply carries back the 4-byte value that follows the event's header.
                long value = 0;
                // A packet of fewer than 12 bytes is still answered, with 0 as the value.
                if (packet.length >= KSP_HEADER_SIZE + 4) {
                    value = ByteUtils.bytesToLong(ByteArrays.copyRange(packet, KSP_HEADER_SIZE, 4));
                }
                reply = PacketBuilder.buildReturnProbeInfoUpload(id, value);
                break;
            }
            default:
                Logger.info(TAG, "unanswered command " + command);
                // Unknown commands get no reply.
                return;
        }
        sendData(reply);
    }

    @Override
    protected SessionListener getListener() {
        return listener;
    }

    /**
     * Listens for the unit: no address, so the unit connects to the phone.
     */
    @Override
    protected AccessoryListener getDeviceSpec() {
        // The app name becomes the service record name of the listening socket.
        return new BluetoothAccessory(null, getString(R.string.app_name), contextProvider);
    }

    @Override
    protected ConnectionPolicy getPolicy() {
        return policy;
    }

    @Override
    protected boolean connect(AccessoryListener spec, SessionListener listener, ConnectionPolicy policy, Integer[] options) {
        boolean started = super.connect(spec, listener, policy, options);
        if (started)
            listening = true;
        return started;
    }

    @Override
    protected void disconnect() {
        // The base teardown runs first, then the local state is reset.
        super.disconnect();
        // An explicit disconnect tears the session down without an onDisconnected callback.
        listening = false;
        remoteAddress = null;
        // The waiting text is shown even if no link existed.
        updateStatus(R.string.status_bar_txt_waiting);
    }

    /**
     * Counts the bind as the base class does; only the IKdiService action gets the binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        // Any other action gets null, so such clients are given no interface.
        if (IKdiService.class.getName().equals(intent.getAction()))
            return binder;
        return null;
    }

    @Override
    public void onCreate() {
        // Started with startForegroundService, so the notification is shown first.
        notifier = new ServiceNotifier(this, KdiOpeningActivity.class);
        // statusMessage carries the startup text until the first session callback or disconnect.
        statusMessage = getString(R.string.status_bar_txt_app_during_startup);
        notifier.show();
        // The running flag is raised before the base onCreate and lowered first in onDestroy.
        ServiceChecker.setRunningState(true);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        ServiceChecker.setRunningState(false);
        super.onDestroy();
        listening = false;
        remoteAddress = null;
        // The notification is hidden last, after the base teardown and the state reset.
        if (notifier != null)
            notifier.hide();
    }
}
