/*
 * Holds one keep-alive flag fixed at construction; KdiServerService builds its instance with true.
 */
package app.bluetooth;

/**
 * Tells BleListenerService whether to stay up while nothing is bound or connected.
 */
public class ConnectionPolicy {

    private final boolean keepAlive;

    public ConnectionPolicy(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }
}
