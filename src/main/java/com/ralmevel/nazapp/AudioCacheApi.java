package com.ralmevel.nazapp;

import android.app.PendingIntent;

/**
 * The calls of the audio cache service, for the clients that bind it.
 */
public interface AudioCacheApi {
	// SKELETON: the cache helper lists the public calls here
}
