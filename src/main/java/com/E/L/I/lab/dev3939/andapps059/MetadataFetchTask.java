package com.E.L.I.lab.dev3939.andapps059;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page (/7.html on the stream's server).
 */
class MetadataFetchTask extends MetadataTask<String, StreamMetadata> {
	// Error codes for onError: -1 the page doesn't hold the seven fields (html = its text),
	// -2 the page couldn't be fetched (html = null), -3 the server answered other than
	// 200 OK (html = the text of its answer).
	static final int ERROR_UNPARSABLE = -1;
	private static final int ERROR_IO = -2;
	static final int ERROR_HTTP = -3;

	// SHOUTcast servers send the stream itself instead of the page to clients that aren't browsers.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0 Mobile Safari/537.36";
	// The page is a few hundred bytes; more than this is not a status page.
	private static final int MAX_PAGE_BYTES = 64 * 1024;

	interface ResultListener {
		// metadata is null when the page couldn't be read, after onError
		void onStreamMetadataReceived(StreamMetadata metadata);

		void onError(String html, int code);
	}

	private final ResultListener listener;
	private String errorHtml;
	private int errorCode;

	MetadataFetchTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int status = connection.getResponseCode();
			InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream()
					: connection.getErrorStream();
			String text = in != null ? stripTags(read(in, charsetOf(connection.getContentType()))) : "";
			if (status != HttpURLConnection.HTTP_OK) {
				return fail(text, ERROR_HTTP);
			}
			StreamMetadata metadata = parse(text);
			return metadata != null ? metadata : fail(text, ERROR_UNPARSABLE);
		} catch (IOException e) {
			return fail(null, ERROR_IO);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (errorCode != 0) {
			listener.onError(errorHtml, errorCode);
		}
		listener.onStreamMetadataReceived(metadata);
	}

	private StreamMetadata fail(String html, int code) {
		errorHtml = html;
		errorCode = code;
		return null;
	}

	// CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
	// the song title may itself hold commas.
	private static StreamMetadata parse(String text) {
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.onlineFlag = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}

	private static String stripTags(String html) {
		return html.replaceAll("<[^>]*>", "").trim();
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			int index = contentType.toLowerCase().indexOf("charset=");
			if (index != -1) {
				return contentType.substring(index + 8).split(";")[0].trim().replace("\"", "");
			}
		}
		return "UTF-8";
	}

	private static String read(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString(charset);
		} finally {
			in.close();
		}
	}
}
