/*
 * Saves the cache map registered under the requested filename into that file of the app's files
 * folder, holding foreground status while it works. Each start enters the foreground before its
 * request is queued. The worker thread then writes the map as JSON, broadcasts SAVED or ERROR with
 * the filename, and leaves the foreground, removing the notification.
 */
package com.ralmevel.nazapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under a filename to that file of the app's files folder, in
 * the foreground, and broadcasts the outcome.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ralmevel.nazapp.extra.FILENAME");
		String result = "SAVED";
		try {
			AudioCacheService.getCacheMap(filename).write(getFileStreamPath(filename));
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.ralmevel.nazapp.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralmevel.nazapp.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}

	/** The notification of the cache file services, on the cache service's channel. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
	}
}
