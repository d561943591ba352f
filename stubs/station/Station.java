/*
 * Answers every path through one handler on loopback; the listener counts shared by /stream and
 * the status page are guarded by the instance lock.
 */
package station;

/*
 * Stand-in for the radio station that the app's track lists name at radio.example.net, which
 * can't be reached here. It serves on loopback what the app asks that host for: the remote
 * playlist (/playlist.m3u, /playlist.pls), audio files (/audio/<name>.wav, made as tones), the
 * live stream (/stream, an endless tone) and the stream's SHOUTcast-style status page (/7.html)
 * with the listener counts it keeps itself. Point the app at it with the Java properties
 * http.proxyHost=localhost and http.proxyPort=<port>. Run alone: java station.Station [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class Station {
	static final String HOST = "http://radio.example.net";
	static final int SAMPLE_RATE = 8000;
	static final int MAX_LISTENERS = 32;
	static final int BITRATE = 64;
	static final String[] SONGS = {"Morning News", "Evening Jazz", "Night Talk"};
	static final long SONG_MILLIS = 60000;
	static final long STREAM_MILLIS = 600000;

	private final HttpServer server;
	private final long startTime = System.currentTimeMillis();
	private final Set<String> uniqueListeners = new HashSet<>();
	private int currentListeners;
	private int peakListeners;

	public Station(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "station");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
	}

	public Station start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Sets the Java proxy properties so that the app's HTTP requests to the station reach this server. */
	public Station useAsProxy() {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		System.setProperty("http.nonProxyHosts", "");
		return this;
	}

	public synchronized String getSongTitle() {
		return SONGS[(int) ((System.currentTimeMillis() - startTime) / SONG_MILLIS % SONGS.length)];
	}

	/**
	 * Stream status is always 1 here, unlike a SHOUTcast server, which reports 0 when no source is
	 * connected.
	 */
	synchronized String statusLine() {
		return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
				+ "," + BITRATE + "," + getSongTitle();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/playlist.m3u")) {
				StringBuilder m3u = new StringBuilder("#EXTM3U\n");
				for (String song : SONGS) {
					m3u.append("#EXTINF:-1,").append(song).append('\n').append(songUrl(song)).append('\n');
				}
				send(exchange, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/playlist.pls")) {
				StringBuilder pls = new StringBuilder("[playlist]\n");
				for (int i = 0; i < SONGS.length; i++) {
					pls.append("File").append(i + 1).append('=').append(songUrl(SONGS[i])).append('\n');
					pls.append("Title").append(i + 1).append('=').append(SONGS[i]).append('\n');
				}
				pls.append("NumberOfEntries=").append(SONGS.length).append("\nVersion=2\n");
				send(exchange, 200, "audio/x-scpls", pls.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", ("<html><body>" + statusLine() + "</body></html>")
						.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
				send(exchange, 200, "audio/wav", wav(path.hashCode(), SAMPLE_RATE));
			} else {
				send(exchange, 404, "text/html", "<html><body>Not found</body></html>"
						.getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		String client = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(client);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", "Example Radio");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] second = wav(440, SAMPLE_RATE);
			out.write(second);
			// The stream ends after ten minutes, unlike a live station's.
			long end = System.currentTimeMillis() + STREAM_MILLIS;
			while (System.currentTimeMillis() < end) {
				out.write(second, 44, second.length - 44);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private static String songUrl(String song) {
		return HOST + "/audio/" + song.toLowerCase().replace(' ', '_') + ".wav";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	/** One second of an 8-bit mono tone as a WAV file. */
	static byte[] wav(int seed, int samples) {
		double frequency = 220 + Math.floorMod(seed, 440);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeAscii(out, "RIFF");
		writeInt(out, 36 + samples);
		writeAscii(out, "WAVEfmt ");
		writeInt(out, 16);
		writeShort(out, 1);
		writeShort(out, 1);
		writeInt(out, SAMPLE_RATE);
		writeInt(out, SAMPLE_RATE);
		writeShort(out, 1);
		writeShort(out, 8);
		writeAscii(out, "data");
		writeInt(out, samples);
		for (int i = 0; i < samples; i++) {
			out.write(128 + (int) (60 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
		}
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		writeShort(out, v & 0xffff);
		writeShort(out, v >>> 16);
	}

	private static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >>> 8) & 0xff);
	}

	public static void main(String[] args) throws IOException {
		Station station = new Station(args.length > 0 ? Integer.parseInt(args[0]) : 8000).start();
		System.out.println("Station stand-in on localhost:" + station.getPort());
	}
}
