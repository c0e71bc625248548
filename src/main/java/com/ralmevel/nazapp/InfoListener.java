/*
 * Callback contract through which tag reading hands a finished TrackInfo to its client.
 */
package com.ralmevel.nazapp;

/**
 * Told on the main thread when a track's tags have been read.
 */
public interface InfoListener {
	void onInfoReady(TrackInfo info);
}
