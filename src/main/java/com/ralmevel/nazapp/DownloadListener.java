/*
 * Waits among the audio cache's local broadcasts for the final answer about one URL. It sees every
 * DOWNLOADED, ALREADY_IN_CACHE, ERROR and STATUS_CHANGE broadcast and ignores those for other
 * URLs. On the first matching final one it unregisters itself and calls its callback, so each
 * listener answers at most once.
 */
package com.ralmevel.nazapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Listens on the local broadcast manager for the audio cache's answers about one URL, hands the
 * final one to its callback and unregisters.
 */
public class DownloadListener extends BroadcastReceiver {
	public interface Callback {
		void onTrackLoaded(TrackResult result);
		void onLoadResult(String result, int resultCode);
	}

	private final String url;
	private final Callback callback;

	public DownloadListener(String url, Callback callback) {
		this.url = url;
		this.callback = callback;
	}

	/**
	 * Must be called before the request it waits for, or a quick answer goes unheard.
	 */
	public void register(Context context) {
		IntentFilter filter = new IntentFilter("com.ralmevel.nazapp.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.ralmevel.nazapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.ralmevel.nazapp.AudioCache.broadcast.ERROR");
		filter.addAction("com.ralmevel.nazapp.AudioCache.broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String file = intent.getStringExtra("com.ralmevel.nazapp.extra.FILE");
		if ("com.ralmevel.nazapp.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.ralmevel.nazapp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// A finished download is matched on FROM_URI, and its TO_PATH, the cached file, is
			// passed on.
			if (!url.equals(intent.getStringExtra("com.ralmevel.nazapp.extra.FROM_URI"))) {
				return;
			}
			// Unregistering before the callback keeps a repeated broadcast from calling it a
			// second time.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			callback.onTrackLoaded(new TrackResult(url, intent.getStringExtra("com.ralmevel.nazapp.extra.TO_PATH")));
		} else if ("com.ralmevel.nazapp.AudioCache.broadcast.ERROR".equals(action)) {
			// A download error carries its message in FILE; one with ERROR_MESSAGE names its URL in FILE.
			String message = intent.getStringExtra("com.ralmevel.nazapp.extra.ERROR_MESSAGE");
			// Without ERROR_MESSAGE there is no URL to match, so the error is taken as this
			// listener's.
			if (message == null) {
				message = file;
			} else if (!url.equals(file)) {
				return;
			}
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			callback.onLoadResult(message, -1);
		} else if (url.equals(file) && CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra("com.ralmevel.nazapp.extra.STATUS"))) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			callback.onLoadResult(url, -3);
		}
	}
}
