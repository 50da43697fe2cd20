/*
 * Opens one Bluetooth RFCOMM link per cycle and wraps it as an Accessory. init picks the role from
 * the address: with no address it opens a listening server socket, and with an address the connect
 * happens later. waitForAccessory then blocks on accept or connect, and cancel, called from
 * another thread, closes whichever socket is blocking. The socket fields are only touched under
 * the object's lock, while the blocking calls run outside it.
 */
package app.accessory.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import app.accessory.comm.Accessory;
import app.accessory.comm.AccessoryListener;
import app.permission.BluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An AccessoryListener over Bluetooth RFCOMM (serial port profile). With no address it listens and
 * accepts one link (the navigation unit connects to the phone); with an address it connects to
 * that device.
 */
public class BluetoothAccessory implements AccessoryListener {

	/**
	 * Gives the Context used to reach the Bluetooth adapter.
	 */
	public interface ContextProvider {
		Context getContext();
	}

	/** Standard serial-port UUID. */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Null selects the listening role in both init and waitForAccessory.
	 */
	private final String address;
	/**
	 * Used only as the service record name of the listening socket.
	 */
	private final String name;
	private final ContextProvider contextProvider;

	/**
	 * Set by init; the connecting path of waitForAccessory uses it, so init must run first.
	 */
	private BluetoothAdapter adapter = null;
	private BluetoothServerSocket serverSocket = null;
	private BluetoothSocket socket = null;

	public BluetoothAccessory(String address, String name, ContextProvider contextProvider) {
		this.address = address;
		this.name = name;
		this.contextProvider = contextProvider;
	}

	/**
	 * Throws when there is no enabled adapter; without an address it opens the server socket here.
	 */
	@Override
	public synchronized void init() throws IOException {
		adapter = BluetoothHelper.Companion.getAdapter(contextProvider.getContext());
		if (adapter == null || !adapter.isEnabled()) {
			throw new IOException("Bluetooth is not available");
		}
		if (address == null) {
			serverSocket = adapter.listenUsingRfcommWithServiceRecord(name, SERIAL_PORT_UUID);
		}
	}

	@Override
	public Accessory waitForAccessory() throws IOException {
		BluetoothSocket link;
		BluetoothServerSocket server;
		// Only the read is locked: accept blocks, and holding the lock through it would keep
		// cancel from closing the socket.
		synchronized (this) {
			server = serverSocket;
		}
		if (server != null) {
			try {
				link = server.accept();
			} finally {
				// One link per wait; the next wait starts with a fresh init().
				server.close();
			}
		} else {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			link = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			// Published before connect, so a cancel during the blocking connect can close it and
			// make connect throw.
			synchronized (this) {
				socket = link;
			}
			// Any running device discovery is stopped before the connect starts.
			adapter.cancelDiscovery();
			link.connect();
		}
		return new SocketAccessory(link);
	}

	/**
	 * Ends a blocked accept or connect by closing its socket.
	 */
	@Override
	public synchronized void cancel() {
		// Each close has its own try, so a failure closing the server socket still lets the client
		// socket be closed.
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException ignore) {}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignore) {}
	}

	/**
	 * Takes both streams and the remote device's address and name once, when the link is handed
	 * out.
	 */
	private static class SocketAccessory implements Accessory {
		private final InputStream input;
		private final OutputStream output;
		/**
		 * Returned as is by getInfo; it stays empty when the socket reports no remote device.
		 */
		private final Map<String, Object> info = new HashMap<String, Object>();

		SocketAccessory(BluetoothSocket socket) throws IOException {
			input = socket.getInputStream();
			output = socket.getOutputStream();
			BluetoothDevice device = socket.getRemoteDevice();
			if (device != null) {
				info.put("Address", device.getAddress());
				info.put("Name", device.getName());
			}
		}

		@Override
		public InputStream getInputStream() {
			return input;
		}

		@Override
		public OutputStream getOutputStream() {
			return output;
		}

		@Override
		public Map<String, Object> getInfo() {
			return info;
		}
	}
}
