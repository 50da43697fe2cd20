/*
 * Runs one framed, acknowledged link to an accessory: a watcher thread waits for an accessory,
 * then openSession starts a write loop and an input reader on its streams and reports the
 * connection. Outgoing messages queue for the write loop, which sends each as a data frame with a
 * 7-bit sequence number and waits for an ack, resending up to five times. The input reader checks
 * the sequence numbers of data frames, acks them, hands incoming acks to the write loop and
 * delivers payloads. All listener callbacks go through one queued worker thread. disconnect tears
 * the link down and, while the session is started, begins watching for the next accessory; the
 * session lock guards connection, started and the setup and teardown steps.
 */
package app.accessory.comm;

import app.accessory.comm.SessionListener.ErrorType;
import app.permission.Logger;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommSession {
	/**
	 * Used whenever no listener is set, so the dispatched callbacks can call their listener
	 * without a null check.
	 */
	private static final SessionListener NO_OP_LISTENER = new SessionListener() {
		@Override
		public void onConnected(CommSession session, Map<String, Object> info) {}
		@Override
		public void onDisconnected(CommSession session, Map<String, Object> info) {}
		@Override
		public void onError(CommSession session, ErrorType errorType, Exception e) {}
		@Override
		public void onMessage(CommSession session, byte[] message) {}
	};

	/**
	 * Watches for one accessory per start on its own daemon thread and hands it to openSession;
	 * disconnect starts it again while the session is started.
	 */
	private class AccessoryWatcher {
		private AccessoryListener listener = null;

		private Thread thread = null;
		/**
		 * Judged by the thread alone, so once the loop clears thread or its thread ends, a new
		 * start may begin another watch.
		 */
		public boolean isRunning() {
			if (thread == null) {
				return false;
			}
			return thread.isAlive();
		}

		public synchronized void setAccessoryListener(AccessoryListener listener) {
			this.listener = listener;
		}

		public void start() {
			synchronized(this) {
				log(AccessoryWatcher.class.getName()  + " start() in");
				if (!isRunning()) {
					if (this.listener == null) {
						throw new NullPointerException("Accessory Listener is null.");
					}
					try {
						// If init throws, the error goes to the listener and no thread starts, so
						// isRunning stays false and a later start tries init again.
						this.listener.init();
					} catch (Exception e) {
						log("_accListener.init() error" + e.getMessage());
						callbackDispatcher.onError(self, ErrorType.Unknown, e);
						return;
					}
	
					thread = new Thread(this.loop);
					thread.setName(AccessoryWatcher.class.getName() + " " + getSessionName());
					thread.setDaemon(true);
					thread.start();
				}
			}
		}

		public void stop() {
			log(AccessoryWatcher.class.getName()  + " stop() in");
			if (!isRunning()) {
				return;
			}
			// Only asks the listener to cancel; thread is left as is, and isRunning turns false
			// once that thread ends.
			this.listener.cancel();
		}

		private Runnable loop = new Runnable() {
			public void run() {
				log(getClass().getName() + " in");
				try {
					log("before _accListener.listen() ");
					// Blocks until an accessory arrives; an exception from this call or from
					// openSession ends the watch with a log line and no error callback.
					Accessory connection = listener.waitForAccessory();
					// The watch ends here, so a link that fails at once can start the next one.
					synchronized (AccessoryWatcher.this) {
						thread = null;
					}
	
					// call back
					self.openSession(connection);
				} catch (Exception e) {
					log("_accListener.listen() error or cancel " + e.getMessage());
					return;
				} finally {
					log(getClass().getName() + " out");
				}
			}
		};
	}

	/**
	 * Owns the reader thread of the current link; the thread field marks which reader is current,
	 * and only that reader may disconnect the session when it ends.
	 */
	private class InputHandler {
		private InputStream inputStream = null;

		private Thread thread = null;
		/**
		 * Closing the old stream ends its blocked read, and waiting, with the session lock let go,
		 * lets that reader end, so only one input loop reads at a time.
		 */
		public void start(InputStream input) {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignore) {}
				if (thread != null && thread.isAlive()) {
					try {
						// The old reader sees it was replaced and leaves the new session alone.
						Thread oldThread = thread;
						thread = null;
						while (oldThread.isAlive()) {
							// self.wait is legal here only because start runs inside openSession,
							// which holds the session lock.
							self.wait(10);
						}
					} catch (Exception ignore) {}
				}
			}
			// Set only after the old reader has ended, because that reader's finally closes
			// whatever this field holds; set earlier, it would close the new stream.
			this.inputStream = input;
			thread = new Thread(this.loop);
			thread.setName(InputHandler.class.getName() + " " + getSessionName());
			thread.start();
		}

		private Runnable loop = new Runnable() {
			public void run() {
				log(getClass().getName() + " in");
				// The sequence values are local, so each new reader begins by expecting seq 0.
				FrameReader frameReader = new FrameReader(inputStream);
				int rcvSeq = 0;
				int prvSeq = 0;
				int seq = 0;
				try {
					try {
						for (;;) {
							Frame frame;
							try {
								frame = frameReader.readFrame();
								log(String.format(" receive frame(%s).", frame.toString()));
							} catch (FrameException e) {
								logError(getClass().getName() + " FrameReadException", e);
								callbackDispatcher.onError(self, ErrorType.TypeFrame, e);
								// A frame that fails to parse is reported and skipped, and reading
								// goes on from the same stream.
								continue;
							}
	
							rcvSeq = frame.seq;
	
							switch (frame.type) {
							case 0: {
								// A payload whose length differs from the size field is dropped
								// without an ack, so the sender resends it after its ack timeout.
								if (frame.payload.length != frame.size) {
									log(getClass().getName() + String.format(" DATA ERROR bad Payload size (%d->%d).", 
											frame.payload.length, frame.size));
									callbackDispatcher.onError(self, ErrorType.TypeFrame, null);
									continue;
								}
	
								// The do-while(false) only gives break a place to jump to. A
								// repeat of the last accepted seq whose first two bytes, high byte
								// first, form a listed command is taken as new: with seq 5 and
								// prvSeq 4, a frame with seq 4 sets seq and rcvSeq to 4, so the
								// check below accepts it, moves seq back to 5, acks 5 and delivers
								// it.
								do {
									if (ignoreSeqCmds.size() > 0 && rcvSeq == prvSeq) {
										byte cmd[] = frame.payload;
										if (cmd != null && cmd.length > 1) {
											int command = ((cmd[0] & 0xff) << 8) | (cmd[1] & 0xff);
											if (ignoreSeqCmds.contains(command)) {
												log(getClass().getName() + " ignoreSeqCheckCmds");
												// to fit after if (rcvSeq == seq) below.
												seq = (seq - 1) & 0x7f;
												rcvSeq = seq;
												break;
											}
										}
									}
								} while (false);
	
								// Only the expected seq is accepted; the counter wraps from 127 to
								// 0, so it cycles through 128 values.
								if (rcvSeq == seq) {
									log(getClass().getName() + " rcvSeq == seq");
									prvSeq = seq;
									seq = (seq + 1) & 0x7f; // increment.
									// send ack with the next expected seq
									sendAck(seq);
	
									callbackDispatcher.onMessage(self, frame.payload);
	
									continue;
								} 
								// A repeat of the frame just accepted means its ack was lost, so
								// it is acked again with the same next seq but not delivered
								// twice.
								if (rcvSeq == prvSeq) {
									log(getClass().getName() + " rcvSeq == prvSeq. retry sendAck(seq)");
									sendAck(seq);
									continue;
								}
								// Any other seq ends the link: disconnect closes the input stream
								// this loop reads and, while the session is started, restarts
								// watching.
								log(getClass().getName() + " DATA ERROR bad SEQ.");
								callbackDispatcher.onError(self, ErrorType.TypeSEQ, null);
								// finish input loop.
								disconnect();
								continue;
							}
							case 1: {
								// Acks go to the write loop, which waits for them on its own
								// thread.
								frameWriter.onAck(frame);
								continue;
							}
							}
							/*
							 * This block is when the frame type is other than 0 or 1. Frameprotocol
							 * violation.
							 */
							log(getClass().getName() + " BAD FRAME.");
							callbackDispatcher.onError(self, ErrorType.TypeFrame, null);
						}
					} catch (EOFException e) {
						logError(getClass().getName() + " EOFException", e);
					} catch (IOException e) {
						logError(getClass().getName() + " " + e.getClass().getName() + " " + e.getMessage(), e);
					} catch (Exception e) {
						// Other exceptions are also reported as TypeRx; end of stream and I/O
						// errors only end the loop.
						logError(getClass().getName() + " " + e.getClass().getName() + " " + e.getMessage(), e);
						callbackDispatcher.onError(self, ErrorType.TypeRx, e);
					}
				} finally {
					try {
						inputStream.close();
					} catch (Exception ignore) {
					}
					// Checked under the session lock, so it cannot interleave with openSession or
					// start replacing thread.
					synchronized (self) {
						if (thread == Thread.currentThread()) {
							self.disconnect();
						}
					}
				}
				log(getClass().getName() + " out");
			}
		};

		/**
		 * The ack carries the receiver's next expected seq, which the write loop adopts as the seq
		 * of its next data frame.
		 */
		private void sendAck(int seq) {
			Frame ack = new Frame();
			ack.type = 1;
			ack.seq = (byte)(seq & 0x7f);
			ack.flags = 1;
			ack.size = 0;
			ack.payload = Constants.EMPTY;
			ack.extra = 0;
			self.outputWriter.sendFrame(ack);
		}
	}

	private class OutputHandler {
		private StreamTransport frameEncoder = new StreamTransport();

		/**
		 * Write failures are dropped here; the write loop sees them only as missing acks,
		 * resending up to five times before reporting TypeTx.
		 */
		public void sendFrame(Frame frame) {
			try {
				log(String.format(" send frame(%s).", frame.toString()));
				frameEncoder.writeFrame(frame);
			} catch (IOException ignore) {
			}
		}

		/**
		 * The previous link's output stream, if any, is closed before the new one is set.
		 */
		public void setOutputStream(OutputStream output) {
			OutputStream _old = frameEncoder.getOutputStream();
			if (_old != null) {
				try {
					_old.close();
				} catch (Exception ignore) {}
			}

			frameEncoder.setOutputStream(output);
		}
	}

	/**
	 * Stop-and-wait sender: one message is in flight, and the next is taken from outQueue only
	 * after an ack or five failed tries.
	 */
	private class WriteLoop {

		private final LinkedBlockingQueue<byte[]> outQueue = new LinkedBlockingQueue<byte[]>();
		private final LinkedBlockingQueue<Frame> ackQueue = new LinkedBlockingQueue<Frame>();

		/**
		 * Both markers are compared by reference, so neither can be mistaken for a real message or
		 * ack.
		 */
		private final byte[] stopMarker = new byte[0];

		private final Frame ackMarker = new Frame(); // nodata marker.

		private Thread thread = null;

		/**
		 * -1 matches no seq from 0 to 127, so the first ack after start is always queued.
		 */
		private int lastAckSeq = -1;

		synchronized void clearQueue() {
			outQueue.clear();
		}

		void onAck(Frame frame) {
			// A repeated ack with the same seq, as the input loop sends when it re-acks a resent
			// frame, is dropped so it cannot answer the next frame.
			if (lastAckSeq == frame.seq) {
				log(String.format("ack seq=%d purged.", lastAckSeq));
			} else {
				// receive ACK
				ackQueue.add(frame);
				lastAckSeq = frame.seq;
			}
		}

		void enqueue(byte[] msg) {
			outQueue.add(msg);
		}

		/**
		 * The marker wakes a writer waiting in poll at once instead of after its timeout.
		 */
		synchronized void resetQueues() {
			outQueue.clear();
			ackQueue.clear();
			ackQueue.add(ackMarker);
		}

		synchronized void start() {
			if (thread != null && thread.isAlive()) {
				return;
			}

			// this is the write loop starting point to reset SEQ.
			lastAckSeq = -1;

			thread = new Thread(loop);
			thread.setName(WriteLoop.class.getName() + " " + getSessionName());
			thread.setDaemon(true);
			thread.start();
		}

		synchronized void stop() {
			Thread oldThread = thread;
			// Cleared first so a start after this stop creates a new thread even while the old one
			// is still ending.
			thread = null;
			if (oldThread == null || !oldThread.isAlive()) {
				return;
			}

			// Queues are cleared before the stop marker goes in, so the writer reaches it without
			// sending pending messages.
			resetQueues();
			outQueue.add(stopMarker);
			try {
				// Waits at most one second; the thread is a daemon. A writer that disconnects itself
				// does not wait for itself.
				if (oldThread != Thread.currentThread()) {
					oldThread.join(1000);
				}
			} catch (InterruptedException ignore) {}
		}

		private Runnable loop = new Runnable() {
			public void run() {
				log(getClass().getName() + " in");
				final int MAX_RETRY_COUNT = 5;
				final int RETRY_WAIT_TIMEOUT = 750;

				// Starts at 0 on each run; after that, each ack's seq becomes the seq of the next
				// frame.
				int seq = 0;

				try {
					nextMessage:
					for (;;) {
						byte[] msg = outQueue.take();
						if (msg == stopMarker) {
							break;
						}

						// send msg
						Frame frame = new Frame();
						frame.type = 0;
						frame.flags = 1;
						frame.payload = msg;
						frame.size = msg.length;
						frame.seq = (byte)seq;
						frame.extra = 0;

						// Five tries of up to 750 ms each, so an unanswered frame is reported
						// about 3.75 s after its first send.
						for (int retryCount = 0; retryCount < MAX_RETRY_COUNT; retryCount++) {
							// catch up first.
							ackQueue.clear();
							self.outputWriter.sendFrame(frame);

							long ts = System.currentTimeMillis();
							Frame ack = ackQueue.poll(RETRY_WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
							long tc = System.currentTimeMillis();

							// The marker comes from resetQueues during stop; the writer then
							// returns to outQueue and takes the stop marker.
							if (ack == ackMarker) {
								continue nextMessage; // finish
							}
							if (ack == null) {
								log(String.format("Ack timeout %d[ms]", tc - ts));
								continue;
							}

							// Any real ack ends the wait; its seq is not compared with the
							// frame's.
							seq = ack.seq & 0x7f;
							continue nextMessage; // finish
						}

						log("Ack timeout Retry Count Over");
						// disconnect's stop adds the stop marker and, running on this thread,
						// skips the join, so this loop ends at its next take.
						callbackDispatcher.onError(self, ErrorType.TypeTx, null);
						ackQueue.clear();
						outQueue.clear();
						disconnect();
					}
				} catch (InterruptedException ignore) {
				}
				log(getClass().getName() + " out");
			}
		};

	}

	/**
	 * Synchronized get and set make a listener set on one thread visible to the threads that queue
	 * callbacks.
	 */
	private static class Holder<T> {
		private T value = null;

		public synchronized T getValue() {
			return value;
		}

		public synchronized void setValue(T value) {
			this.value = value;
		}
	}

	/**
	 * Field initializers run before this body, so accessoryWatcher already exists here.
	 */
	public CommSession(AccessoryListener accListener) {
		accessoryWatcher.setAccessoryListener(accListener);
	}

	private final CommSession self = this;

	/**
	 * While true, disconnect starts a new watch after each lost link.
	 */
	private boolean started = false;

	private final AccessoryWatcher accessoryWatcher = new AccessoryWatcher();

	private final InputHandler inputReader = new InputHandler();

	private final OutputHandler outputWriter = new OutputHandler();

	private final WriteLoop frameWriter = new WriteLoop();

	private final CallbackDispatcher callbackDispatcher = new CallbackDispatcher(NO_OP_LISTENER);

	/**
	 * Non-null only while a link is open; every read and write of it happens under the session
	 * lock.
	 */
	private Accessory connection = null;

	private List<Integer> ignoreSeqCmds = new ArrayList<Integer>();

	private String sessionName = "";

	private String logTag = "JKPPComm";

	private void log(String msg) {
		Logger.info(logTag, msg);
	}

	private void logError(String msg, Exception e) {
		Logger.warn(logTag, msg, e);
	}

	/**
	 * One worker thread keeps callbacks in order and off the I/O threads; it ends after a second
	 * idle, so a stopped session leaves no thread behind. The listener is read when the callback
	 * is queued, not when it runs.
	 */
	private class CallbackDispatcher implements SessionListener {
		Holder<SessionListener> listenerHolder = new Holder<SessionListener>();
		private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

		public CallbackDispatcher(SessionListener accListener) {
			this.listenerHolder.setValue(accListener);
			executor.allowCoreThreadTimeOut(true);
		}

		@Override
		public void onConnected(final CommSession session, final Map<String, Object> info) {
			final SessionListener listener = listenerHolder.getValue();
			executor.execute(new Runnable() {
				public void run() {
					try {
						listener.onConnected(session, info);
					} catch (Exception e) {
						onError(getSession().self, ErrorType.Unknown, new ListenerException(e));
					}
				}
			});
		}

		@Override
		public void onDisconnected(final CommSession session, final Map<String, Object> info) {
			final SessionListener listener = listenerHolder.getValue();
			executor.execute(new Runnable() {
				public void run() {
					try {
						listener.onDisconnected(session, info);
					} catch (Exception e) {
						onError(getSession().self, ErrorType.Unknown, new ListenerException(e));
					}
					return;
				}
			});
		}

		/**
		 * If the listener throws while handling a ListenerException, that is only logged, so one
		 * failure leads to at most one extra onError, not a loop.
		 */
		@Override
		public void onError(final CommSession session, final ErrorType type, final Exception e) {
			final SessionListener listener = listenerHolder.getValue();
			executor.execute(new Runnable() {
				public void run() {
					try {
						listener.onError(session, type, e);
					} catch (Exception listenerError) {
						if (e instanceof ListenerException) {
							Logger.error(logTag, "FATAL! didFailWithErrorType Application Handler Error.", listenerError);
						} else {
							onError(getSession().self, ErrorType.Unknown, new ListenerException(listenerError));
						}
					}
				}
			});
		}

		@Override
		public void onMessage(final CommSession session, final byte[] msg) {
			final SessionListener listener = listenerHolder.getValue();
			executor.execute(new Runnable() {
				public void run() {
					try {
						listener.onMessage(session, msg);
					} catch (Exception e) {
						onError(getSession().self, ErrorType.Unknown, new ListenerException(e));
					}
				}
			});
		}

		public void setListener(SessionListener listener) {
			this.listenerHolder.setValue(listener);
		}

		final CommSession getSession() {
			return CommSession.this;
		}
	}

	// Exception on Session listener.
	public static class ListenerException extends Exception {
		public ListenerException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Runs under the session lock, so sendMessage waits on isConnected until setup is done; the
	 * lock is let go only while an old reader ends.
	 */
	private synchronized void openSession(Accessory conn) {
		connection = conn;
		// start writing thread
		frameWriter.start();

		inputReader.start(conn.getInputStream());
		outputWriter.setOutputStream(conn.getOutputStream());
		callbackDispatcher.onConnected(this, conn.getInfo());
	}

	/**
	 * The writer is stopped even when no link is open, which is the case when a reader ends after
	 * stop has already cleared connection.
	 */
	private synchronized void disconnect() {
		// stop writing thread
		frameWriter.stop();

		if (connection == null) {
			return;
		}

		// Cleared before the streams close, so the reader that the close ends finds nothing left
		// to disconnect.
		Accessory conn = connection;
		connection = null;
		try {
			conn.getInputStream().close();
		} catch (Exception ignore) {}
		try {
			conn.getOutputStream().close();
		} catch (Exception ignore) {}
		callbackDispatcher.onDisconnected(this, conn.getInfo());

		// restart listening for the accessory
		if (started) {
			accessoryWatcher.start();
		}
	}

	/**
	 * Drops only messages not yet taken; a frame already waiting for its ack keeps being resent.
	 */
	public void cancel() {
		log("cancel()");
		// drop pending outgoing messages
		frameWriter.clearQueue();
	}

	public void closeSession() {
		log("closeSession()");
		// disconnect checks connection again under the lock, so two racing closes tear the link
		// down only once.
		if (!isConnected()) {
			return;
		}
		disconnect();
	}

	public String getSessionName() {
		return sessionName;
	}

	public synchronized boolean isConnected() {
		return connection != null;
	}

	public void resetListener() {
		callbackDispatcher.setListener(NO_OP_LISTENER);
	}

	/**
	 * The array is queued as given and later becomes the frame payload; false means no link was
	 * open.
	 */
	public boolean sendMessage(byte[] msg) {
		log("sendMessage()");
		if (!isConnected()) {
			return false;
		} else {
			frameWriter.enqueue(msg);
		}
		return true;
	}

	public void setListener(SessionListener listener) {
		if (listener == null) {
			resetListener();
			return;
		}
		callbackDispatcher.setListener(listener);
	}

	public void setIgnoreSeqCmds(Integer[] ignoreSeqCmds) {
		if (ignoreSeqCmds == null || ignoreSeqCmds.length <= 0) {
			this.ignoreSeqCmds = new ArrayList<Integer>();
			return;
		}
		// Arrays.asList wraps the caller's array instead of copying it; each entry is compared
		// with the first two payload bytes, high byte first.
		this.ignoreSeqCmds = Arrays.asList(ignoreSeqCmds);
	}

	/**
	 * If a link is already open, only the flag is set; disconnect begins the watch later.
	 */
	public synchronized void start() {
		if (started) {
			return;
		}

		started = true;
		if (isConnected()) {
			return; // wait.
		}

		if (accessoryWatcher != null && accessoryWatcher.isRunning()) {
			return;
		}

		connection = null;
		accessoryWatcher.start();
	}

	/**
	 * Because connection is cleared here, the reader's later disconnect only stops the write loop:
	 * no onDisconnected is queued and, with started false, no new watch begins.
	 */
	public synchronized void stop() {
		if (!started) {
			return;
		}
		started = false;

		Accessory conn;

		accessoryWatcher.stop();
		conn = connection;
		connection = null;

		if (conn != null) {
			try {
				conn.getOutputStream().close();
			} catch (Exception ignore) {}
			try {
				conn.getInputStream().close();
			} catch (Exception ignore) {}
		}
	}
}
