/*
 * Keeps one accessory session in a Service, relays the session's callbacks to a listener from the
 * subclass, and records the connected device's address in DeviceAddressStore. onCreate takes a
 * partial wake lock when WAKE_LOCK is granted, then calls startListening, which gets a policy and
 * a device spec from the subclass and opens the session through ConnectionManager. Start intents
 * carrying the three action strings restart listening, stop the service or disconnect, and
 * bindCount counts bound clients. When idle, the service stops itself unless a client is bound or
 * the stored policy is keep-alive.
 */
package app.bluetooth;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import app.accessory.bluetooth.BluetoothAccessory;
import app.accessory.comm.AccessoryListener;
import app.accessory.comm.CommSession;
import app.accessory.comm.SessionListener;
import app.permission.Logger;
import app.permission.ValueHolder;

import java.util.Map;

public abstract class BleListenerService extends Service {

    private static final String TAG = BleListenerService.class.getSimpleName();
    /**
     * Each action is the canonical class name plus a suffix, e.g.
     * "app.bluetooth.BleListenerService.REQ_DISCONNECT".
     */
    private static final String ACTION_PREFIX = BleListenerService.class.getCanonicalName() + '.';
    public static final String ACTION_STOP_LISTENING = ACTION_PREFIX + "REQ_STOP_LISTENING";
    public static final String ACTION_RESTART_LISTENING = ACTION_PREFIX + "REQ_RESTART_LISTENING";
    public static final String ACTION_DISCONNECT = ACTION_PREFIX + "REQ_DISCONNECT";

    private PowerManager.WakeLock wakeLock = null;
    private int bindCount = 0;

    private final ConnectionManager session = new ConnectionManager();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Supplies the application context to the BluetoothAccessory built in connectAddress.
     */
    protected final BluetoothAccessory.ContextProvider contextProvider = new BluetoothAccessory.ContextProvider() {
        @Override
        public Context getContext() {
            return getApplicationContext();
        }
    };

    /**
     * Each callback is first forwarded to the listener stored in listenerHolder, and only then is
     * shared state updated.
     */
    private final SessionListener callback = new SessionListener() {

        @Override
        public void onConnected(CommSession origin, Map<String, Object> device) {
            SessionListener listener = listenerHolder.getValue();
            if (listener != null)
                listener.onConnected(origin, device);

            if (device != null) {
                // The address is read from the "Address" key. A null map leaves the saved address
                // unchanged.
                String address = (String) device.get("Address");
                DeviceAddressStore.saveAddress(BleListenerService.this, address);
            }
        }

        @Override
        public void onDisconnected(CommSession origin, Map<String, Object> device) {
            SessionListener listener = listenerHolder.getValue();
            if (listener != null)
                listener.onDisconnected(origin, device);

            DeviceAddressStore.saveAddress(BleListenerService.this, null);
            // The idle check is posted rather than run inline, so it runs on the main thread after
            // this callback returns.
            handler.post(stopIfIdle);
        }

        @Override
        public void onError(CommSession origin, ErrorType type, Exception error) {
            SessionListener listener = listenerHolder.getValue();
            if (listener != null)
                listener.onError(origin, type, error);
        }

        @Override
        public void onMessage(CommSession origin, byte[] data) {
            SessionListener listener = listenerHolder.getValue();
            if (listener != null)
                listener.onMessage(origin, data);
        }
    };

    /**
     * Stops the service after a disconnect unless a client is still bound or the policy is
     * keep-alive.
     */
    private final Runnable stopIfIdle = new Runnable() {
        @Override
        public void run() {
            if (bindCount > 0)
                return;

            ConnectionPolicy policy = policyHolder.getValue();
            if (policy != null && policy.isKeepAlive())
                return;

            stopSelf();
        }
    };

    private final ValueHolder<SessionListener> listenerHolder = new ValueHolder<>();
    private final ValueHolder<ConnectionPolicy> policyHolder = new ValueHolder<>();

    /**
     * Does nothing when the session is not connected. After the session is torn down, the listener
     * is told directly with a null origin and device. startListening then builds a fresh session,
     * because disconnect left none.
     */
    private void onDisconnectRequest() {
        if (!session.isConnected())
            return;

        session.disconnect();

        SessionListener listener = listenerHolder.getValue();
        if (listener != null)
            listener.onDisconnected(null, null);

        startListening();
    }

    /**
     * Returns early while a session exists, so repeated restart intents never open a second
     * session. A null policy or spec from the subclass throws IllegalStateException.
     */
    private void startListening() {
        if (session.hasSession())
            return;

        ConnectionPolicy policy = getPolicy();
        AccessoryListener accessory = getDeviceSpec();
        if (policy == null || accessory == null)
            throw new IllegalStateException();

        policyHolder.setValue(policy);

        connect(accessory, getListener(), policy, getOptions());
    }

    /**
     * A bound service drops its session but keeps running for its clients. An unbound service
     * stops unless the stored policy is keep-alive.
     */
    private void onStopRequest() {
        if (isBound())
            disconnect();
        else {
            ConnectionPolicy policy = policyHolder.getValue();
            if (policy == null || !policy.isKeepAlive()) {
                stopSelf();
            }
        }
    }

    protected abstract SessionListener getListener();
    protected abstract AccessoryListener getDeviceSpec();
    protected abstract ConnectionPolicy getPolicy();
    /**
     * Null by default; the value is passed on to setIgnoreSeqCmds.
     */
    protected Integer[] getOptions() { return null; }
    protected boolean isBound() {
        return (bindCount != 0);
    }
    /**
     * Cancels the session but keeps the session object, so hasSession stays true and
     * startListening will not replace it.
     */
    protected void stopSession() {
        if (session.isConnected())
            session.pause();
    }

    /**
     * Returns false for null data or when the session is not connected; otherwise returns what the
     * write reports.
     */
    protected boolean sendData(byte[] data) {
        if (data == null)
            return false;

        if (!session.isConnected())
            return false;

        return session.write(data);
    }

    protected boolean connect(AccessoryListener spec, SessionListener listener, ConnectionPolicy policy, Integer[] options) {

        if (spec == null || listener == null || policy == null)
            return false;

        // A policy that is not keep-alive stops the service and refuses to connect. With such a
        // policy, the startListening call in onCreate ends the service at once.
        if (!policy.isKeepAlive()) {
            stopSelf();
            return false;
        }

        // An existing session is not replaced here; the caller must disconnect first.
        if (session.hasSession())
            return false;

        listenerHolder.setValue(listener);
        policyHolder.setValue(policy);

        // Every session reports to the shared callback, which forwards to the listener stored just
        // above.
        session.connect(spec, callback, options);
        session.startListening();

        return true;
    }

    protected boolean connectAddress(
            String address, String name, SessionListener listener, ConnectionPolicy policy) {

        return connect(
                new BluetoothAccessory(address, name, contextProvider),
                listener, policy, null
        );
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.verbose(TAG, "onBind()");
        ++bindCount;
        return null;
    }

    @Override
    public void onCreate() {
        Logger.verbose(TAG, "onCreate()");
        super.onCreate();

        // wakeLock stays null without the permission, and onDestroy checks for null before
        // releasing it.
        wakeLock = null;
        Context context = getApplicationContext();
        if (context.getPackageManager().checkPermission(
                Manifest.permission.WAKE_LOCK, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
        }

        startListening();
    }

    @Override
    public void onDestroy() {
        Logger.verbose(TAG, "onDestroy()");
        super.onDestroy();

        // Removing a pending stopIfIdle stops it from calling stopSelf after the service is
        // destroyed.
        handler.removeCallbacks(stopIfIdle);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (session != null && session.hasSession())
            session.disconnect();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.verbose(TAG, "onRebind()");
        super.onRebind(intent);
        ++bindCount;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service is restarted with a null intent. That intent, and any intent without a
        // known action, is ignored, because onCreate has already started listening.
        if (intent == null)
            return START_STICKY;


        String action = intent.getAction();
        if (TextUtils.isEmpty(action))
            return START_STICKY;

        if (ACTION_RESTART_LISTENING.equals(action))
            startListening();
        else if (ACTION_STOP_LISTENING.equals(action))
            onStopRequest();
        else if (ACTION_DISCONNECT.equals(action))
            onDisconnectRequest();

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.verbose(TAG, "onUnbind()");

        // An unbalanced unbind throws instead of letting the count go negative.
        if (bindCount <= 0)
            throw new IllegalStateException();

        --bindCount;
        // When the last client unbinds, the service stops only if no session is connected and the
        // policy is not keep-alive.
        if (bindCount <= 0 && !session.isConnected()) {

            ConnectionPolicy policy = policyHolder.getValue();
            if (policy == null || !policy.isKeepAlive())
                stopSelf();
        }

        return true;    // Set true to support calling onRebind()
    }

    protected void disconnect() {

        if (session.hasSession()) {
            session.disconnect();
        }

        // The saved address is cleared even when no session existed.
        DeviceAddressStore.saveAddress(this, null);
    }
}
