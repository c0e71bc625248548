/*
 * Records a finished download in a cache file, in the foreground while it works. For a
 * SET_DOWNLOADED request it takes the map registered under the filename, or reads the file into a
 * new map when none is registered. It sets the entry's path, downloaded flag and DOWNLOADED
 * status, writes the map back and broadcasts SAVED or ERROR with the key.
 */
package com.ralmevel.nazapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the current one and saves that file, in
 * the foreground, and broadcasts the outcome.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action does nothing but leave the foreground.
		if ("com.ralmevel.nazapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			setDownloaded(intent);
		}
		stopForeground(true);
	}

	private void setDownloaded(Intent intent) {
		String filename = intent.getStringExtra("com.ralmevel.nazapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ralmevel.nazapp.extra.KEY");
		String path = intent.getStringExtra("com.ralmevel.nazapp.extra.PATH");
		Intent broadcast;
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				// A map read here has no delete callback or status listener, so files that fit
				// deletes for room are not reported.
				map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
				map.read(file);
			}
			// The path is set first because setDownloaded measures the file at the item's path
			// when its size is still 0.
			map.setFilePath(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(file);
			// SAVED carries the path plus the autoplay flag and intent, so its receiver can start
			// playback; ERROR carries only the key.
			broadcast = new Intent("com.ralmevel.nazapp.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra("com.ralmevel.nazapp.extra.PATH", path);
			broadcast.putExtra("com.ralmevel.nazapp.extra.AUTOPLAY", intent.getBooleanExtra("com.ralmevel.nazapp.extra.AUTOPLAY", false));
			broadcast.putExtra("com.ralmevel.nazapp.extra.AUTOPLAY_INTENT",
					(PendingIntent) intent.getParcelableExtra("com.ralmevel.nazapp.extra.AUTOPLAY_INTENT"));
		} catch (IOException | JSONException e) {
			broadcast = new Intent("com.ralmevel.nazapp.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralmevel.nazapp.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
