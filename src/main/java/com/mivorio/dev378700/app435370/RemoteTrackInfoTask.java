/*
 * Fetches a stream's status page on a background thread, parses its single comma-separated line
 * into a TrackInfo2 and reports back on the main thread. doInBackground stores the stream uri and
 * an error code in fields that onPostExecute reads afterwards, so each instance serves one
 * execution. On failure the listener first gets onError with the uri and the code, then
 * onTrackInfoDownloaded with null.
 */
package com.mivorio.dev378700.app435370;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST v1 status page, scheme://host:port/7.html for the stream uri
 * (params[0]). Its text, once the tags are stripped, is "current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title"; the song title is the rest of
 * the line and may hold commas.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo2> {
	/** Network or IO failure. */
	static final int ERROR_IO = -1;
	/** The server answered with another status than 200. */
	static final int ERROR_HTTP = -2;
	/** The answer is not a 7.html status line. */
	static final int ERROR_PARSE = -3;

	public interface DownloadListener {
		/** @param info the stream's status, or null after onError */
		void onTrackInfoDownloaded(TrackInfo2 info);

		/** @param url the stream uri the task was given */
		void onError(String url, int code);
	}

	private final DownloadListener listener;
	private String url;
	/**
	 * Set only on a failure path, and read by onPostExecute only when the result is null.
	 */
	private int error;

	public RemoteTrackInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... params) {
		url = params[0];
		String text;
		try {
			Uri stream = Uri.parse(url);
			// Keeps the scheme, host and port but replaces the path, so host:8000/live becomes
			// host:8000/7.html. A uri without a port gives -1, which URL takes as the scheme's
			// default port.
			URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// SHOUTCAST v1 serves the status page only to browsers; others get the stream.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// A non-200 answer is never read, and the finally block still disconnects.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_HTTP;
					return null;
				}
				text = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_IO;
			return null;
		}
		TrackInfo2 info = parse(text);
		if (info == null) {
			error = ERROR_PARSE;
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo2 result) {
		if (result == null) {
			listener.onError(url, error);
		}
		listener.onTrackInfoDownloaded(result);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads until the server closes the stream; the 15 s read timeout bounds an answer that
		// stalls.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private static TrackInfo2 parse(String html) {
		// Tags are removed first, then the split stops at 7 fields so commas in the title stay in
		// the last one. For example, "12,1,40,100,9,128,Song, Live" gives the title "Song, Live".
		// Fewer than six commas is a parse error.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		TrackInfo2 info = new TrackInfo2();
		// A single non-numeric field fails the whole answer.
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.setSongTitle(fields[6]);
		return info;
	}
}
