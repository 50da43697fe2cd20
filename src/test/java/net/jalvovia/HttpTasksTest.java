/*
 * Tests the HTTP task classes against a local HttpServer that records each request it sees and
 * answers by path: /slow waits on a latch, /fail returns 500 and everything else returns 200 "ok".
 * Tasks run in the background and deliver through the main looper, so awaitDelivery idles that
 * looper while polling a Recorder callback. The tests cover GET and POST encoding, an explicit
 * POST body, status codes against retries after timeouts, cancel, and a parser that throws.
 */
package net.jalvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.loader.RequestLoaders;
import app.loader.ResponseParser;
import net.rentarex.HttpTask;
import net.rentarex.ResultCallback;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Requests the local server saw: method, raw query, body, X-Test header. */
	private final List<String> seen = new CopyOnWriteArrayList<>();

	/**
	 * Keeps /slow handlers waiting until counted down; stopServers counts it down so blocked
	 * handler threads can finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	private HttpServer local;

	private String base;

	/** Records what parseResponse got (status and body) and what onResult delivered. */
	private static class Recorder implements ResultCallback<String> {
		/**
		 * Volatile because the flags are set on other threads and polled by the test thread in
		 * awaitDelivery and cancelDropsTheResult.
		 */
		volatile boolean parsed;
		volatile boolean delivered;
		String result;

		@Override
		public String parseResponse(HttpTask task, HttpURLConnection connection, byte[] response) {
			parsed = true;
			try {
				// A null connection yields a null result; the timeout test expects exactly that
				// after its retries run out, so it is how an unanswered request reaches the
				// parser.
				return connection == null ? null
					: connection.getResponseCode() + " " + new String(response, StandardCharsets.UTF_8);
			} catch (IOException e) {
				return e.toString();
			}
		}

		@Override
		public void onResult(HttpTask task, String response) {
			delivered = true;
			result = response;
		}
	}

	@Before
	public void startLocalServer() throws IOException {
		local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets each blocked /slow request wait on its own thread while other
		// requests and retries are still served.
		local.setExecutor(Executors.newCachedThreadPool());
		local.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Record fields are separated by spaces; a missing query or X-Test header appears as
			// the word null.
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " "
				+ exchange.getRequestHeaders().getFirst("X-Test"));
			if (path.equals("/slow")) {
				await(release);
			}
			// /fail returns status 500 with the body RET=200, so the Recorder result shows whether
			// the status code was kept apart from the body.
			reply(exchange, path.equals("/fail") ? 500 : 200, path.equals("/fail") ? "RET=200" : "ok");
		});
		local.start();
		base = "http://127.0.0.1:" + local.getAddress().getPort();
	}

	@After
	public void stopServers() {
		release.countDown();
		local.stop(0);
		ApiServer.stop();
	}

	@Test
	public void productListThroughRequestLoadersFromReplacementServer() throws Exception {
		// With ApiServer started, the product_list request is expected to answer 200 with a body
		// that ResponseParser splits into fields, the fourth echoing the serial parameter.
		ApiServer.start();
		Recorder recorder = new Recorder();
		HttpGetTask<?> task = RequestLoaders.LoaderHolder.instance.loadGetTask(context,
			"https://api.server.example/app/product_list", recorder);
		task.addParam("maker", "06");
		task.addParam("model", "NV-200");
		task.addParam("serial", "SN0001");
		task.addParam("os", "2");
		task.addParam("ver", "2");
		// No retries, so the request is made exactly once.
		task.setMaxRetries(0);
		task.execute();
		awaitDelivery(recorder);

		assertTrue(recorder.result.startsWith("200 "));
		// substring(4) drops the "200 " prefix the Recorder puts before the body.
		List<String> list = ResponseParser.parsePurchaseResponse(recorder.result.substring(4).getBytes());
		assertEquals("100", list.get(0));
		assertEquals("kdi_voice_pack,kdi_retired_pack,kdi_map_update", list.get(1));
		assertFalse(list.get(2).isEmpty());
		assertEquals("SN0001", list.get(3));
	}

	@Test
	public void getSendsParamsInQueryAndHeaders() {
		Recorder recorder = new Recorder();
		HttpTask task = net.rentarex.TaskFactory.createGetTask(context, base + "/get", recorder);
		task.addParam("q", "a b&c");
		task.addHeader("X-Test", "h1");
		task.execute();
		awaitDelivery(recorder);

		assertEquals("200 ok", recorder.result);
		assertEquals(1, seen.size());
		assertTrue(seen.get(0).startsWith("GET "));
		assertTrue(seen.get(0).endsWith(" h1"));
		// Field 1 of the record is the raw query; decoding it must give back the parameter with
		// its space and ampersand.
		assertEquals("q=a b&c", URLDecoder.decode(seen.get(0).split(" ")[1], StandardCharsets.UTF_8));
	}

	@Test
	public void postSendsEncodedParamsOrTheExplicitBody() {
		Recorder recorder = new Recorder();
		HttpTask task = net.rentarex.TaskFactory.createPostTask(context, base + "/post", recorder);
		task.addParam("k", "v w");
		task.addHeader("X-Test", "h2");
		task.execute();
		awaitDelivery(recorder);

		Recorder raw = new Recorder();
		HttpPostTask<?> rawTask = RequestLoaders.LoaderHolder.instance.loadPostTask(context, base + "/post", raw);
		// The explicit body replaces the parameters: the record shows only the JSON and a null
		// query, so the parameter went neither into the body nor into the URL.
		rawTask.addParam("ignored", "1");
		rawTask.setRequestBody("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
		rawTask.execute();
		awaitDelivery(raw);

		assertEquals("200 ok", recorder.result);
		// POST parameters travel form-encoded in the body, with the space as +, and the query
		// stays null.
		assertEquals("POST null k=v+w h2", seen.get(0));
		assertEquals("POST null {\"a\":1} null", seen.get(1));
	}

	@Test
	public void errorStatusIsParsedOnceWhileNoAnswerIsRetriedMaxRetriesTimes() {
		Recorder failed = new Recorder();
		HttpGetTask<String> task = new HttpGetTask<>(context, base + "/fail", failed);
		task.setMaxRetries(2);
		task.execute();
		awaitDelivery(failed);
		// An HTTP 500 is still an answer: it is parsed once and not retried, so the server sees
		// one request although two retries are allowed.
		assertEquals("500 RET=200", failed.result);
		assertEquals(1, seen.size());

		seen.clear();
		Recorder slow = new Recorder();
		HttpPostTask<String> post = new HttpPostTask<>(context, base + "/slow", slow);
		// The timeout is expected to expire while /slow is held, so with two retries the server
		// sees 1 + 2 = 3 requests before parseResponse gets no connection.
		post.setTimeouts(300);
		post.setMaxRetries(2);
		post.execute();
		awaitDelivery(slow);
		assertTrue(slow.parsed);
		assertNull(slow.result);
		assertEquals(3, seen.size());
	}

	@Test
	public void cancelDropsTheResult() throws InterruptedException {
		Recorder recorder = new Recorder();
		HttpGetTask<String> task = new HttpGetTask<>(context, base + "/slow", recorder);
		task.execute();
		// Polls for up to about 5 seconds until the server has seen the request, so the task is
		// cancelled while its request is in flight.
		for (int i = 0; i < 500 && seen.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(task.isRunning());
		task.cancel();
		assertFalse(task.isRunning());
		// The reply is released only after cancel, and the looper is idled for about half a second
		// so that a late result would show up in the flags.
		release.countDown();
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(recorder.parsed);
		assertFalse(recorder.delivered);
	}

	@Test
	public void runtimeExceptionInTheBackgroundIsDeliveredAsFailure() {
		// The parser throws on the background thread; the test expects a null result delivered and
		// the task no longer running.
		Recorder recorder = new Recorder() {
			@Override
			public String parseResponse(HttpTask task, HttpURLConnection connection, byte[] response) {
				throw new IllegalStateException("unparsable");
			}
		};
		HttpGetTask<String> task = new HttpGetTask<>(context, base + "/get", recorder);
		task.execute();
		awaitDelivery(recorder);
		assertNull(recorder.result);
		assertFalse(task.isRunning());
	}

	/**
	 * Polls up to 1000 times, about 10 seconds, idling the main looper each round because the
	 * result is posted there from the background thread.
	 */
	private static void awaitDelivery(Recorder recorder) {
		for (int i = 0; i < 1000 && !recorder.delivered; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("no result delivered", recorder.delivered);
	}

	private static void await(CountDownLatch latch) {
		try {
			// The boolean result is ignored: after 5 seconds the handler replies whether or not
			// the latch was released.
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException ignored) {
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
