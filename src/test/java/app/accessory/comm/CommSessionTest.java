/*
 * Drives a CommSession against a fake unit over in-memory pipes. Frames written through toApp
 * reach the session, and fromApp reads back on unitReader the frames the session writes. A
 * queue-backed AccessoryListener lets each test choose the link every wait returns. The session
 * listener turns callbacks into strings, which event() polls in order.
 */
package app.accessory.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.permission.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Frame protocol rules of CommSession over an in-memory link; the test plays the unit. */
public class CommSessionTest {

    /**
     * event() waits up to 5 s for the next entry, so a missing callback fails an assert as null
     * instead of hanging the run.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * readFrame blocks, so it runs here under a timeout; shutdownNow in tearDown interrupts a read
     * still waiting.
     */
    private final ExecutorService unitReader = Executors.newSingleThreadExecutor();
    private final StreamTransport toApp = new StreamTransport();
    /**
     * take() blocks until a test adds a link, which is how a reconnect is held back or allowed.
     */
    private final LinkedBlockingQueue<Accessory> links = new LinkedBlockingQueue<>();
    private Accessory unitLink;
    private FrameReader fromApp;
    private CommSession session;

    @Before
    public void connect() throws Exception {
        PipedOutputStream unitOut = new PipedOutputStream();
        // One pipe per direction, each with a 4096-byte buffer; a writer blocks once its buffer is
        // full and unread.
        final PipedInputStream appIn = new PipedInputStream(unitOut, 4096);
        PipedInputStream unitIn = new PipedInputStream(4096);
        final PipedOutputStream appOut = new PipedOutputStream(unitIn);
        toApp.setOutputStream(unitOut);
        fromApp = new FrameReader(unitIn);
        unitLink = link(appIn, appOut);
        links.add(unitLink);
        session = new CommSession(new AccessoryListener() {
            public void init() {}
            public Accessory waitForAccessory() throws IOException {
                try {
                    return links.take();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            public void cancel() {}
        });
        session.setListener(new SessionListener() {
            public void onConnected(CommSession s, Map<String, Object> info) { events.add("connected " + info.get("Address")); }
            public void onDisconnected(CommSession s, Map<String, Object> info) { events.add("disconnected"); }
            public void onError(CommSession s, ErrorType type, Exception e) { events.add("error " + type); }
            public void onMessage(CommSession s, byte[] message) { events.add("message " + message[0] + "," + message[1]); }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        // on its own thread, so a session that stays locked fails its test instead of hanging the run
        Thread stopper = new Thread(session::stop);
        stopper.start();
        stopper.join(5000);
        unitReader.shutdownNow();
        // Drops any log delegate a test set, so its delay cannot slow later tests.
        Logger.setDelegate(null);
    }

    private static Accessory link(final InputStream in, final OutputStream out) {
        return new Accessory() {
            public InputStream getInputStream() { return in; }
            public OutputStream getOutputStream() { return out; }
            public Map<String, Object> getInfo() { return Collections.<String, Object>singletonMap("Address", "unit"); }
        };
    }

    /** Blocks in read until closed, then fails a moment later, as a slow socket does. */
    private static class SlowClosingInput extends InputStream {
        private final CountDownLatch closed = new CountDownLatch(1);

        public int read() throws IOException {
            try {
                closed.await();
                // The pause lets closeSession return and the next link connect before this read
                // fails.
                Thread.sleep(300);
            } catch (InterruptedException ignore) {}
            throw new IOException("closed");
        }

        public void close() {
            closed.countDown();
        }
    }

    private void start(Integer... ignoreSeqCmds) throws Exception {
        // Must be set before start; then waits for the first link's connected event, whose address
        // is unit.
        session.setIgnoreSeqCmds(ignoreSeqCmds);
        session.start();
        assertEquals("connected unit", event());
    }

    private String event() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    private void send(int type, int seq, byte... payload) throws IOException {
        Frame frame = new Frame();
        frame.type = (byte) type;
        frame.seq = (byte) seq;
        frame.payload = payload;
        frame.size = payload.length;
        toApp.writeFrame(frame);
    }

    private Frame next() throws Exception {
        return unitReader.submit(fromApp::readFrame).get(5, TimeUnit.SECONDS);
    }

    /**
     * An ack is a type-1 frame carrying the next seq the session expects, not the seq it
     * acknowledges.
     */
    private void expectAck(int seq) throws Exception {
        Frame ack = next();
        assertEquals(1, ack.type);
        assertEquals(seq, ack.seq);
    }

    @Test
    public void seqWrapsAfter127() throws Exception {
        start();
        // The ack after 127 is (127 + 1) & 0x7f = 0, so the following seq 0 frame counts as new,
        // not as a repeat.
        for (int seq = 0; seq < 128; seq++) {
            send(0, seq, (byte) 0, (byte) seq);
            expectAck((seq + 1) & 0x7f);
            assertEquals("message 0," + (byte) seq, event());
        }
        send(0, 0, (byte) 1, (byte) 1);
        expectAck(1);
        assertEquals("message 1,1", event());
    }

    @Test
    public void repeatedSeqIsDeliveredAgainOnlyForIgnoreSeqCmds() throws Exception {
        // The listed command 0x1234 goes out as payload bytes 0x12 and 0x34, which onMessage
        // prints as 18,52.
        start(0x1234);
        send(0, 0, (byte) 0x00, (byte) 0x05);
        expectAck(1);
        send(0, 0, (byte) 0x00, (byte) 0x05);  // a repeat: acked again, not delivered
        expectAck(1);
        send(0, 1, (byte) 0x12, (byte) 0x34);
        expectAck(2);
        send(0, 1, (byte) 0x12, (byte) 0x34);  // a repeat of a listed command: delivered again
        expectAck(2);
        // Events are read only after all four frames, so an extra "message 0,5" would shift the
        // order and fail here.
        assertEquals("message 0,5", event());
        assertEquals("message 18,52", event());
        assertEquals("message 18,52", event());
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void badFramesAreReportedAndAWrongSeqEndsTheLink() throws Exception {
        start();
        // A size field with its top bit set: only the 7 header bytes are consumed and reading goes on.
        toApp.getOutputStream().write(new byte[] {0, 0, 1, (byte) 0x80, 0, 0, 0});
        toApp.getOutputStream().flush();
        // A bad header gives an error but no disconnect; the link stays usable, as the next frames
        // show.
        assertEquals("error TypeFrame", event());
        send(2, 0);  // unknown frame type
        assertEquals("error TypeFrame", event());
        send(0, 0, (byte) 0, (byte) 1);
        expectAck(1);
        assertEquals("message 0,1", event());
        send(0, 5, (byte) 0, (byte) 1);  // neither the expected seq (1) nor a repeat (0)
        assertEquals("error TypeSEQ", event());
        // No ack follows the seq error; the link ends with a disconnected event.
        assertEquals("disconnected", event());
    }

    @Test
    public void closingWhileTheReaderBlocksLetsTheLinkFoundAtOnceOpen() throws Exception {
        // The slow link goes first, and unitLink is queued only after start, so the session cannot
        // take it before closeSession.
        links.clear();
        links.add(link(new SlowClosingInput(), new ByteArrayOutputStream()));
        start();
        links.add(unitLink);
        session.closeSession();
        assertEquals("disconnected", event());
        // This reconnect happens while the old reader still sleeps, so the old reader's late
        // IOException must not close unitLink or report on it.
        assertEquals("connected unit", event());
        // the old reader ends without touching the new link
        send(0, 0, (byte) 0, (byte) 1);
        expectAck(1);
        assertEquals("message 0,1", event());
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aLinkThatFailsAtOnceStillWatchesForTheNext() throws Exception {
        // the watcher thread is slow to end after it opened the session
        Logger.setDelegate((Logger.LogDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Logger.LogDelegate.class}, (proxy, method, args) -> {
                    // Only the log call whose message ends with "AccessoryWatcher$1 out" is
                    // delayed; every delegate call returns 0.
                    if (String.valueOf(args[1]).endsWith("AccessoryWatcher$1 out"))
                        Thread.sleep(300);
                    return 0;
                }));
        links.clear();
        // This link reads end of stream at once, so the session disconnects right after
        // connecting, with unitLink already queued.
        links.add(link(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()));
        links.add(unitLink);
        start();
        assertEquals("disconnected", event());
        assertEquals("connected unit", event());
    }

    @Test
    public void missingAckIsRetriedThenReported() throws Exception {
        start();
        session.sendMessage(new byte[] {0, 1});
        // No ack is ever sent, so the same frame, seq 0 with two payload bytes, is written five
        // times in all.
        for (int i = 0; i < 5; i++) {
            Frame data = next();
            assertEquals(0, data.type);
            assertEquals(0, data.seq);
            assertEquals(2, data.size);
        }
        assertEquals("error TypeTx", event());
        assertEquals("disconnected", event());
    }
}
