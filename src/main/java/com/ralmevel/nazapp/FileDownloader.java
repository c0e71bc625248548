/*
 * Downloads a URL to a local file on the service's worker thread, one queued request at a time.
 * Each stage is reported as a local broadcast whose action ends in DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL request marks its URL from the main thread as soon as
 * it arrives. The running download of that URL stops at its next read, and any earlier queued
 * request for it is answered CANCELLED.
 */
package com.ralmevel.nazapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL to a file over HTTP(S), one request at a time, broadcasting its progress and
 * result; a CANCEL request stops a queued or running download of the same URL.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.ralmevel.nazapp.FileDownloader.action.CANCEL";
	private static final int PROGRESS_STEP = 65536;  // bytes between progress broadcasts

	// URLs to cancel; a CANCEL request clears its mark once the requests queued before it are handled
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// runs on the main thread, before the request is queued
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("com.ralmevel.nazapp.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.ralmevel.nazapp.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Example: a download of a URL is running, another is queued, then a CANCEL for it
			// arrives. The first stops, the second is answered CANCELLED, the CANCEL clears the
			// mark here, and a request queued after it downloads normally.
			cancelled.remove(fromUri);
			return;
		}
		if (cancelled.contains(fromUri)) {
			send(result("CANCELLED", intent));
			return;
		}
		File file = new File(intent.getStringExtra("com.ralmevel.nazapp.extra.TO_PATH"));
		// An existing file is kept and reported DOWNLOADED at once, unless OVERWRITE is set.
		if (!file.exists() || intent.getBooleanExtra("com.ralmevel.nazapp.extra.OVERWRITE", false)) {
			send(result("DOWNLOADING", intent));
			try {
				if (!download(intent, fromUri, file)) {
					// A cancelled or failed download removes the partial file before it is
					// reported.
					file.delete();
					send(result("CANCELLED", intent));
					return;
				}
			} catch (IOException e) {
				file.delete();
				// The message names the URL and the exception's text; DownloadListener hands it on
				// for the player's toast.
				send(result("ERROR", intent).putExtra("com.ralmevel.nazapp.extra.ERROR_MESSAGE",
						getString(R.string.unable_to_download, fromUri, e.getMessage())));
				return;
			}
		}
		// The autoplay flag and intent pass through unchanged to the receiver of DOWNLOADED.
		Intent downloaded = result("DOWNLOADED", intent);
		downloaded.putExtra("com.ralmevel.nazapp.extra.AUTOPLAY", intent.getBooleanExtra("com.ralmevel.nazapp.extra.AUTOPLAY", false));
		downloaded.putExtra("com.ralmevel.nazapp.extra.AUTOPLAY_INTENT",
				(PendingIntent) intent.getParcelableExtra("com.ralmevel.nazapp.extra.AUTOPLAY_INTENT"));
		send(downloaded);
	}

	/** Returns false when the download was cancelled. */
	private boolean download(Intent intent, String fromUri, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			String accept = intent.getStringExtra("com.ralmevel.nazapp.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status other than 200 fails, with the code and reason as the message, for
			// example "404 Not Found".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ralmevel.nazapp.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lower-cased, so
			// "Audio/MPEG; charset=x" is checked as "audio/mpeg".
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException(type);
			}
			// This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
			long totalBytes = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				long reported = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The mark is checked after each read and before writing, so a cancel takes
					// effect within one 8192-byte buffer.
					if (cancelled.contains(fromUri)) {
						return false;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// With full 8192-byte reads, progress goes out at 65536, 131072 and so on.
					// Shorter reads can report a little past a step, and the next step is counted
					// from that value.
					if (progressBytes - reported >= PROGRESS_STEP) {
						reported = progressBytes;
						send(result("PROGRESS", intent).putExtra("com.ralmevel.nazapp.extra.PROGRESS_BYTES", progressBytes)
								.putExtra("com.ralmevel.nazapp.extra.TOTAL_BYTES", totalBytes));
					}
				}
			} finally {
				// The output is closed before the input, and the connection is disconnected
				// whether the copy ends, is cancelled or throws.
				out.close();
				in.close();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private Intent result(String name, Intent request) {
		Intent intent = new Intent("com.ralmevel.nazapp.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast echoes the request's URL, target path and cache filename so its
		// receivers can tell which request it answers.
		intent.putExtra("com.ralmevel.nazapp.extra.FROM_URI", request.getStringExtra("com.ralmevel.nazapp.extra.FROM_URI"));
		intent.putExtra("com.ralmevel.nazapp.extra.TO_PATH", request.getStringExtra("com.ralmevel.nazapp.extra.TO_PATH"));
		intent.putExtra("com.ralmevel.nazapp.extra.AUDIO_CACHE_FILENAME",
				request.getStringExtra("com.ralmevel.nazapp.extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
