/*
 * Streams one HTTP GET into a file. A non-200 answer or a listed MIME type is rejected before any
 * byte is written. Bytes are copied in reads of up to 8192 bytes. Progress is reported whenever at
 * least getBufferSize() bytes have arrived since the last report, and once more at the end. The
 * file is deleted unless that final report returns false, so a cancelled, failed or thrown
 * download leaves no file.
 */
package com.mivorio.dev378700.app435370;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL into a file; a failed or cancelled download leaves no file. */
public final class HttpDownloader {

	public interface Listener {
		/** Called every getBufferSize() bytes and at the end; returning true cancels. */
		boolean onProgress(long progressBytes);

		/** The Content-Length, or -1 when the server sends none. */
		void setTotalBytes(long totalBytes);

		int getBufferSize();
	}

	private HttpDownloader() {
	}

	/**
	 * Throws IOException on a network error, an answer other than 200 and a Content-Type in
	 * unacceptableMimeTypes; its message tells which.
	 */
	public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
			Listener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException(url + ": " + code + " " + connection.getResponseMessage());
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Example: "Text/HTML; charset=UTF-8" becomes "text/html" before the lookup.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType))
					throw new IOException(url + ": unacceptable content type " + mimeType);
			}
			listener.setTotalBytes(connection.getContentLength());
			int step = listener.getBufferSize();

			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					// Example: with a step of 65536 and full 8192-byte reads, reports fall at
					// 65536, 131072 and so on; a step of 0 reports after every read.
					if (bytes - reported >= step) {
						reported = bytes;
						// A cancel returns at once with complete still false, so the finally block
						// deletes the partial file.
						if (listener.onProgress(bytes))
							return;
					}
				}
				// The final report always goes out, even right after an in-loop report, and it can
				// still cancel and delete the finished file.
				complete = !listener.onProgress(bytes);
			} finally {
				in.close();
				out.close();
				if (!complete)
					to.delete();
			}
		} finally {
			// Disconnects even when an exception or a cancel leaves early.
			connection.disconnect();
		}
	}
}
