/*
 * Runs KdiServerService against Robolectric's Bluetooth shadows, with the test acting as the
 * navigation unit. The service listens on an RFCOMM socket, and the test connects a device to it.
 * The test writes framed KSP requests into the socket's input and reads the service's frames from
 * its output. Data frames (type 0) are acked (type 1) with the next sequence number, and a
 * repeated sequence is acked but not processed again. Bound clients read and restart the session
 * through IKdiService. Frame reads run on their own executor, so a frame that never arrives fails
 * after five seconds instead of blocking.
 */
package com.renvetro.kdi02.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.accessory.comm.Frame;
import app.accessory.comm.FrameReader;
import app.accessory.comm.StreamTransport;
import app.bluetooth.BleListenerService;
import app.bluetooth.DeviceAddressStore;

/** The navigation unit's side of the RFCOMM link is played by the test through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KdiServerServiceTest.RecordingAdapter.class)
public class KdiServerServiceTest {

    /** Records the server sockets the app opens (the adapter shadow keeps no list of them). */
    @Implements(BluetoothAdapter.class)
    public static class RecordingAdapter extends ShadowBluetoothAdapter {
        /**
         * Static because Robolectric creates the shadow itself, and blocking so unitConnects can
         * wait for the socket to appear. setUp clears it so each test starts empty.
         */
        static final LinkedBlockingQueue<BluetoothServerSocket> opened = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // The inherited shadow creates the socket; recording it lets the test connect a device
            // to it.
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            opened.add(socket);
            return socket;
        }
    }

    private static final String UNIT = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single thread for frame reads, shut down after each test.
     */
    private final ExecutorService unitReader = Executors.newSingleThreadExecutor();
    private ServiceController<KdiServerService> controller;
    /**
     * Frames written here go into the socket's input feeder, which is what the service reads.
     */
    private StreamTransport toApp;
    /**
     * Parses the frames the service writes into the socket's output sink.
     */
    private FrameReader fromApp;

    @Before
    public void setUp() {
        RecordingAdapter.opened.clear();
        // The permission is granted and the adapter enabled before create, since the service
        // starts listening from create.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildService(KdiServerService.class).create();
    }

    @After
    public void tearDown() {
        // Destroys the service each test and interrupts any frame read still pending.
        controller.destroy();
        unitReader.shutdownNow();
    }

    /** The unit connects to the socket the service listens on. */
    private void unitConnects() throws Exception {
        // poll waits up to 5 s for the next listening socket, and deviceConnected simulates the
        // unit's incoming connection and returns the linked socket.
        BluetoothServerSocket server = RecordingAdapter.opened.poll(5, TimeUnit.SECONDS);
        BluetoothSocket link = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(UNIT));
        toApp = new StreamTransport();
        toApp.setOutputStream(shadowOf(link).getInputStreamFeeder());
        fromApp = new FrameReader(shadowOf(link).getOutputStreamSink());
        // The service saves the unit's address once it takes the link. Polling for it (up to 500 ×
        // 10 ms) shows the session is up before any frame is sent.
        for (int i = 0; i < 500 && !UNIT.equals(DeviceAddressStore.getSavedAddress(app)); i++)
            Thread.sleep(10);
        assertEquals(UNIT, DeviceAddressStore.getSavedAddress(app));
    }

    private void send(int type, int seq, byte... payload) throws IOException {
        Frame frame = new Frame();
        frame.type = (byte) type;
        frame.seq = (byte) seq;
        // Every frame carries flags 1 and a size equal to its payload length; the helpers below
        // use type 0 for data and type 1 for acks.
        frame.flags = 1;
        frame.payload = payload;
        frame.size = payload.length;
        toApp.writeFrame(frame);
    }

    /** Sends a KSP request (8-byte header: command, id, 0, 0x0000, 0x0001) in data frame seq. */
    private void request(int seq, int command, int id) throws IOException {
        // Example: command 0x7fff with id 8 gives the bytes 7f ff 08 00 00 00 00 01.
        send(0, seq, new byte[] {(byte) (command >> 8), (byte) command, (byte) id, 0, 0, 0, 0, 1});
    }

    private Frame next() throws Exception {
        // The timed get turns a frame the service never sends into a TimeoutException after 5 s.
        return unitReader.submit(fromApp::readFrame).get(5, TimeUnit.SECONDS);
    }

    private void expectAck(int seq) throws Exception {
        // An ack carries the sequence number expected next, one past the acked data frame: request
        // seq 0 is answered by ack seq 1.
        Frame ack = next();
        assertEquals(1, ack.type);
        assertEquals(seq, ack.seq);
    }

    /** Reads the app's data frame, checks it and acks it. */
    private void expectReply(int seq, int... bytes) throws Exception {
        Frame data = next();
        assertEquals(0, data.type);
        assertEquals(seq, data.seq);
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            expected[i] = (byte) bytes[i];
        assertArrayEquals(expected, data.payload);
        // Acks the reply the same way, seq + 1, so the service sees it delivered.
        send(1, seq + 1);
    }

    @Test
    public void unitGetsAcksAndSessionReplies() throws Exception {
        // Create alone has already posted the foreground notification.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        unitConnects();

        request(0, 0x0001, 7);  // KSP_CMD_CONNECT
        expectAck(1);
        // A reply sets the command's high bit, so 0x0001 becomes 0x80 0x01, and echoes the id and
        // remaining header bytes; RETURN_CONNECT appends one byte.
        expectReply(0, 0x80, 0x01, 7, 0, 0, 0, 0, 1, 1);
        request(1, 0x7fff, 8);  // KSP_CMD_ECHO_REQUEST
        expectAck(2);
        // 0x7fff with the high bit set gives 0xff 0xff.
        expectReply(1, 0xff, 0xff, 8, 0, 0, 0, 0, 1);
        request(2, 0x0005, 9);  // KSP_CMD_GET_SYSTEM_STATUS: state 2 (connected) and the status text
        expectAck(3);
        Frame status = next();
        byte[] text = "Connected to the navigation unit".getBytes("US-ASCII");
        // The status reply holds the 8-byte header, the state byte at index 8, the text from index
        // 9 and one more byte, so its length is 9 + text + 1.
        assertEquals(9 + text.length + 1, status.payload.length);
        assertEquals(0x80, status.payload[0] & 0xff);
        assertEquals(0x05, status.payload[1]);
        assertEquals(9, status.payload[2]);
        assertEquals(2, status.payload[8]);
        assertEquals("Connected to the navigation unit", new String(status.payload, 9, text.length, "US-ASCII"));
    }

    @Test
    public void repeatedSeqIsAckedAgainButDeliveredOnce() throws Exception {
        unitConnects();
        request(0, 0x0001, 7);
        expectAck(1);
        expectReply(0, 0x80, 0x01, 7, 0, 0, 0, 0, 1, 1);
        request(0, 0x0001, 7);  // our ack was "lost": the unit repeats seq 0
        // The duplicate is acked again with seq 1, but no second reply follows.
        expectAck(1);
        request(1, 0x7fff, 8);
        expectAck(2);
        // The next reply is the echo's, not a second RETURN_CONNECT.
        expectReply(1, 0xff, 0xff, 8, 0, 0, 0, 0, 1);
    }

    @Test
    public void disconnectRequestDropsTheLinkAndListensAgain() throws Exception {
        unitConnects();
        // startCommand delivers the disconnect action to the service that is already created.
        controller.withIntent(new Intent(BleListenerService.ACTION_DISCONNECT)).startCommand(0, 2);
        // Dropping the link makes the service open a new listening socket.
        assertNotNull(RecordingAdapter.opened.poll(5, TimeUnit.SECONDS));
        IKdiService client = IKdiService.Stub.asInterface(controller.get().onBind(new Intent(IKdiService.class.getName())));
        assertEquals(KdiServerService.STATE_LISTENING, client.getServerState());
        assertNull(client.getServerAddress());
    }

    @Test
    public void boundClientReadsTheSessionAndRestartsIt() throws Exception {
        KdiServerService service = controller.get();
        // Only the IKdiService action returns a binder; any other action gets null.
        assertNull(service.onBind(new Intent("other")));
        IKdiService client = IKdiService.Stub.asInterface(service.onBind(new Intent(IKdiService.class.getName())));
        assertTrue(client.isRunning());
        assertEquals(KdiServerService.STATE_LISTENING, client.getServerState());
        assertEquals(0, client.getConnectionCount());

        unitConnects();
        assertEquals(KdiServerService.STATE_CONNECTED, client.getServerState());
        assertEquals(1, client.getConnectionCount());
        assertEquals(UNIT, client.getServerAddress());
        assertEquals("Connected to the navigation unit", client.getStatusMessage());

        // restart drops the session, clears the saved address and listens again on a fresh socket.
        client.restart();
        assertEquals(KdiServerService.STATE_LISTENING, client.getServerState());
        assertNull(client.getServerAddress());
        assertNull(DeviceAddressStore.getSavedAddress(app));
        assertNotNull(RecordingAdapter.opened.poll(5, TimeUnit.SECONDS));

        // While bound, stop-listening (Bluetooth off) only drops the session.
        controller.withIntent(new Intent(BleListenerService.ACTION_STOP_LISTENING)).startCommand(0, 2);
        assertFalse(client.isRunning());
        assertEquals(KdiServerService.STATE_STOPPED, client.getServerState());
    }
}
