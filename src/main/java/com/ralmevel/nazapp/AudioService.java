/*
 * Plays one local audio file per start request through a fresh MediaPlayer, releasing any earlier
 * player first so a new start replaces what is playing.
 */
package com.ralmevel.nazapp;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: plays the local audio file each start names, one at a time.
 */
public class AudioService extends Service {
	static final String EXTRA_PATH = "com.ralmevel.nazapp.extra.PATH";

	/** The playlist the service plays from, handed over by the playlist manager. */
	static volatile Playlist playlist;

	MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can be started but not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		release();
		player = new MediaPlayer();
		// The player releases itself when the track ends; a failure to open or prepare the file
		// releases it at once.
		player.setOnCompletionListener(mediaPlayer -> release());
		try {
			player.setDataSource(intent.getStringExtra(EXTRA_PATH));
			// prepare is synchronous, so the main thread waits here until the file is ready.
			player.prepare();
			player.start();
		} catch (IOException e) {
			release();
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
