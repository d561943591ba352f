/*
 * Runs MetadataFetchTask against an in-process HTTP server that the JVM proxy properties make the
 * target of every plain-HTTP request, so the station URL reaches it whatever host it names. The
 * server answers /7.html with the page and status each test sets, and any other path with 404.
 * fetch() starts the task and keeps idling the main looper until the listener reports a result,
 * recording every callback in calls in order. The tests check how the comma-separated fields are
 * parsed and which error codes come before a null result.
 */
package com.E.L.I.lab.dev3939.andapps059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads status and page and writes userAgent,
	 * while the test thread does the opposite.
	 */
	private volatile int status = 200;
	private volatile String page;
	private volatile String userAgent;
	private final List<String> calls = new ArrayList<>();
	private StreamMetadata received;

	// Serves the status page as the station's host, through the proxy settings
	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port; the port actually bound is read back below for the proxy
		// setting.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			// Only this path gets the test's page, so the results below show that the task asks
			// for /7.html on the stream's host.
			boolean found = exchange.getRequestURI().getPath().equals("/7.html");
			byte[] body = ("<html><body>" + (found ? page : "Not found") + "</body></html>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(found ? status : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// An empty list means no host skips the proxy, including the loopback host the server
		// listens on.
		System.setProperty("http.nonProxyHosts", "");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void songTitleMayHoldCommas() throws Exception {
		// The first six fields are numbers; everything after the sixth comma, commas included, is
		// the song title.
		page = "3,1,5,32,4,128,Artist, Song, Live";
		fetch();
		assertEquals(Arrays.asList("received"), calls);
		assertEquals(3, received.currentListeners);
		assertEquals(1, received.onlineFlag);
		assertEquals(5, received.peakListeners);
		assertEquals(32, received.maxListeners);
		assertEquals(4, received.uniqueListeners);
		assertEquals(128, received.bitrate);
		assertEquals("Artist, Song, Live", received.getSongTitle());
		assertTrue(userAgent.startsWith("Mozilla/"));
	}

	@Test
	public void errorsComeBeforeTheListenerGetsNull() throws Exception {
		// Only three fields give code -1, and the error carries the text between the body tags
		// without the html wrapper.
		page = "3,1,5";
		fetch();
		assertEquals(Arrays.asList("-1 3,1,5", "received"), calls);
		assertNull(received);
		// A field that is not a number, here the bitrate, is reported the same way as too few
		// fields.
		page = "3,1,5,32,4,fast,Song";
		fetch();
		assertEquals(Arrays.asList("-1 3,1,5,32,4,fast,Song", "received"), calls);
		// A non-200 answer is reported as -3 with the page body.
		status = 503;
		page = "Busy";
		fetch();
		assertEquals(Arrays.asList("-3 Busy", "received"), calls);
		// With the server gone the connection fails: -2 with no html, then a null result.
		server.stop(0);
		fetch();
		assertEquals(Arrays.asList("-2 null", "received"), calls);
		assertNull(received);
	}

	private void fetch() throws Exception {
		calls.clear();
		// Starts from a non-null empty object, so assertNull proves the listener was really called
		// with null.
		received = StreamMetadata.empty();
		new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
			@Override
			public void onStreamMetadataReceived(StreamMetadata metadata) {
				received = metadata;
				calls.add("received");
			}

			@Override
			public void onError(String html, int code) {
				calls.add(code + " " + html);
			}
		}).execute("http://radio.example.net/stream");
		// Up to 250 rounds of 20 ms (about 5 s); idling the main looper runs the callbacks the
		// task posts there.
		for (int i = 0; i < 250 && !calls.contains("received"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
