/*
 * Loads a named cache file on the service's worker thread, one request at a time. It reads the
 * file's JSON into a new map capped by the cache service's size, registers that map under the
 * filename, and sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.ralmevel.nazapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into an AudioCacheMap, registers it with the
 * cache service and broadcasts the outcome.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ralmevel.nazapp.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "LOADED";
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// The map is registered only after read succeeds, so a file that fails partway
				// registers nothing.
				AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
				map.read(file);
				AudioCacheService.putCacheMap(filename, map);
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.ralmevel.nazapp.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralmevel.nazapp.extra.FILENAME", filename);
		// The request's MERGE_AND_DELETE flag is echoed, false when absent, for the broadcast's
		// receiver to act on.
		broadcast.putExtra("com.ralmevel.nazapp.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.ralmevel.nazapp.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
