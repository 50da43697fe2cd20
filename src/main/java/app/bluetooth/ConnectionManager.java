/*
 * Wraps at most one CommSession. A null field means no session; in that state every method except
 * connect does nothing or returns false.
 */
package app.bluetooth;

import app.accessory.comm.AccessoryListener;
import app.accessory.comm.CommSession;
import app.accessory.comm.SessionListener;

public class ConnectionManager {

    private CommSession session = null;

    public boolean isConnected() {
        if (session == null)
            return false;
        return session.isConnected();
    }
    public boolean hasSession() {
        return (session != null);
    }

    public void startListening() {
        if (session == null)
            return;
        session.start();
    }

    public boolean write(byte[] data) {
        if (session == null)
            return false;
        return session.sendMessage(data);
    }

    /**
     * Teardown runs cancel, stop, close and listener reset, then nulls the field so hasSession
     * turns false.
     */
    public void disconnect() {
        if (session == null)
            return;
        session.cancel();
        session.stop();
        session.closeSession();
        session.resetListener();
        session = null;
    }

    public void pause() {
        if (session == null)
            return;
        session.cancel();
    }

    public void connect(AccessoryListener spec, SessionListener listener, Integer[] options) {

        // Throws for a null spec or listener. Options may be null.
        if (spec == null || listener == null)
            throw new IllegalArgumentException();

        // A previous session is stopped but not closed before it is replaced.
        if (session != null)
            session.stop();

        session = new CommSession(spec);
        session.setListener(listener);
        session.setIgnoreSeqCmds(options);
    }
}
