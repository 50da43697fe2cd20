/*
 * Routes log calls from the three loggers into a list sink and checks, through ShadowLog, what
 * also reaches android.util.Log. The sink holds "tag: message" strings, and throwables go only to
 * Log.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.renvetro.wrapperbillinglibrary.WrapperBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** app.common.Logger with its LogSink, app.permission.Logger and logging.Logger. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	private final List<String> sink = new ArrayList<>();

	@Before
	public void setUp() {
		// The delegate is static, so tearDown resets it and the billing flag to keep them from
		// carrying into other tests.
		Logger.setDelegate(sink::add);
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		Logger.setDelegate(null);
		WrapperBilling.Companion.setLoggingEnabled(false);
	}

	@Test
	public void permissionLoggerReachesAndroidLogAndSinkAfterInstall() {
		// install connects app.permission.Logger to this logger; the test expects the line to
		// reach both Log and the sink.
		Logger.install();
		app.permission.Logger.debug("CommSession", "connected");

		assertEquals(Arrays.asList("CommSession: connected"), sink);
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("CommSession").get(0);
		assertEquals(Log.DEBUG, item.type);
		assertEquals("connected", item.msg);
	}

	@Test
	public void throwableGoesOnlyToLog() {
		Logger.install();
		Exception cause = new Exception("boom");
		app.permission.Logger.error("Ble", "failed", cause);

		// The sink line carries no trace of the exception, while the Log entry keeps the same
		// Throwable instance.
		assertEquals(Arrays.asList("Ble: failed"), sink);
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("Ble").get(0);
		assertEquals(Log.ERROR, item.type);
		assertSame(cause, item.throwable);
	}

	@Test
	public void billingLoggingSwitchesLoggingOutput() {
		WrapperBilling.Companion.setLoggingEnabled(false);
		// With output off, info returns 0 and writes nothing.
		assertEquals(0, logging.Logger.info("Billing", "off"));
		assertFalse(logging.Logger.getConfig().isEnabled());
		assertTrue(sink.isEmpty());

		// Enabling billing logging turns logging.Logger output back on, and that output reaches
		// the sink.
		WrapperBilling.Companion.setLoggingEnabled(true);
		logging.Logger.info("Billing", "on");
		assertTrue(logging.Logger.getConfig().isEnabled());
		assertEquals(Arrays.asList("Billing: on"), sink);
	}
}
