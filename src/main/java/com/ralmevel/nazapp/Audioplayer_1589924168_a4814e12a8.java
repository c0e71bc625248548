/*
 * Runs the album's player screen. On create it registers for the playlist manager's broadcasts and
 * asks the manager to load the saved playlist. It also starts and binds the audio cache service,
 * which it switches to the album's cache file once connected. A tap registers a DownloadListener
 * for the track's URL and asks the cache to download it; TrackLoadCallback then starts
 * AudioService on the file. A long press shows a progress dialog with a 10-second timeout and,
 * when the track is cached, reads its tags on a new thread, posting the result back through the
 * main-thread handler.
 */
package com.ralmevel.nazapp;

import static com.ralmevel.nazapp.Audioplayer_1589924168_a4814e12a8_PlaylistManager.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's start: the album's tracks in a grid; a tap downloads and plays a
 * track, a long press shows its tags.
 */
public class Audioplayer_1589924168_a4814e12a8 extends AppCompatActivity implements ServiceConnection {
	/**
	 * Passed to the playlist manager both to load the playlist and to save it after the first
	 * expansion.
	 */
	static final String PLAYLIST_FILENAME = "playlist_a4814e12a8";
	/**
	 * The cache file the cache service switches to on every connection.
	 */
	static final String CACHE_FILENAME = "audio_cache_a4814e12a8";
	/**
	 * How long the progress dialog waits for track info before it closes with a toast.
	 */
	private static final long INFO_TIMEOUT_MILLISECS = 10000;

	/**
	 * TrackLoadCallback stores this, and LoadCallback's toast reads it right after.
	 */
	String loadErrorMessage;
	/**
	 * The info fields are filled by the info callbacks and combined by updateInfoText into the
	 * info dialog's text.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean infoDialogRequested;

	/**
	 * Bound to the main looper, so results posted from the tag-reading thread run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
	private final TrackAdapter adapter = new TrackAdapter();
	/**
	 * Empty until a playlist broadcast replaces it with the current playlist's tracks.
	 */
	private List<AudioItem> tracks = new ArrayList<>();
	/**
	 * Null until the cache service connects, and null again after it disconnects.
	 */
	private AudioCacheService cacheService;
	/**
	 * The latest scheduled timeout, kept so that a result arriving in time can cancel it.
	 */
	private Runnable infoTimeout;
	private String infoText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		RecyclerView trackView = findViewById(R.id.tracks);
		trackView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackView.setAdapter(adapter);

		// The receiver is registered before the load request is started, so the request's answer
		// cannot arrive before registration.
		IntentFilter filter = new IntentFilter(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
		filter.addAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(this, PLAYLIST_FILENAME));

		// The service is both started and bound, so it keeps running after this activity unbinds.
		Intent cacheIntent = new Intent(this, AudioCacheService.class).setAction("com.ralmevel.nazapp.AudioCache.action.START");
		startService(cacheIntent);
		bindService(cacheIntent, this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(this);
		// Drops pending timeouts and posted info results so they do not run after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast relies on the cache service's binder being a ServiceBinder. Switching the file
		// on every connection keeps the cache on this album's file.
		cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
		cacheService.switchFile(CACHE_FILENAME);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog caches each dialog by ID and calls onCreateDialog only when none is cached.
		// The info text is therefore fixed when dialog 2 is built, and the callbacks remove the
		// dialog first so it is rebuilt with the new text.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	private void loadTrack(AudioItem item) {
		// The listener is registered before the request so no answer to it can be missed.
		new DownloadListener(item.path, new LoadCallback(item)).register(this);
		cacheService.requestDownload(item.path, false, false, null);
	}

	private void showTrackInfo(AudioItem item) {
		showDialog(3);
		// The dialog closes after 10 seconds unless a result cancels this timeout first.
		Runnable timeout = infoTimeout = new TrackInfoTimeout(this);
		handler.postDelayed(timeout, INFO_TIMEOUT_MILLISECS);
		if (!cacheService.hasFile(item.path)) {
			// A track with no downloaded file gets info with empty tags. It is posted rather than
			// run, so it follows the current message.
			handler.post(new UncachedTrackInfo(this, item));
			return;
		}
		String path = cacheService.getFilePath(item.path);
		InfoListener listener = new TrackInfoListener(this, item);
		// Tags are read on a separate thread. A RuntimeException from TrackInfo cancels the
		// delayed timeout and runs it at once, so the failure shows without waiting 10 seconds.
		new Thread(() -> {
			try {
				TrackInfo info = new TrackInfo(path);
				handler.post(() -> listener.onInfoReady(info));
			} catch (RuntimeException e) {
				handler.removeCallbacks(timeout);
				handler.post(timeout);
			}
		}).start();
	}

	static void playTrack(Audioplayer_1589924168_a4814e12a8 activity, AudioItem item, TrackResult result) {
		// Each start makes AudioService replace what it plays with the file path from the result.
		activity.startService(new Intent(activity, AudioService.class).putExtra(AudioService.EXTRA_PATH, result.filePath));
	}

	static void cancelInfoTimeout(Audioplayer_1589924168_a4814e12a8 activity) {
		activity.handler.removeCallbacks(activity.infoTimeout);
	}

	static void updateInfoText(Audioplayer_1589924168_a4814e12a8 activity) {
		// The string resource takes title, artist, album, genre, comment and path as its six
		// arguments, in that order.
		activity.infoText = activity.getString(R.string.track_info_text, activity.infoTitle, activity.infoArtist,
				activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoPath);
	}

	static void removeInfoDialog(Audioplayer_1589924168_a4814e12a8 activity) {
		activity.removeDialog(2);
	}

	/** Shows the playlist manager's playlist, making and expanding the album's one on first start. */
	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits three actions, so the else branch handles both LOADED and
			// EXPANDED.
			if ((getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED).equals(intent.getAction())) {
				// With no saved playlist, the album's playlist is built from string resources and
				// made current. The manager is then asked to fill it from the file, title,
				// description and track-type arrays and to save it under PLAYLIST_FILENAME.
				Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
				playlist.title = getString(R.string.playlist_title);
				playlist.artist = getString(R.string.playlist_artist);
				playlist.description = getString(R.string.playlist_description);
				setCurrentPlaylist(playlist);
				startService(new Intent(getActionPrefix() + "action.EXPAND", null, context, Audioplayer_1589924168_a4814e12a8_PlaylistManager.class)
						.putExtra(EXTRA_FILES_RES_ID, R.array.files)
						.putExtra(EXTRA_TITLES_RES_ID, R.array.titles)
						.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions)
						.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
						.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME)
						.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
			} else {
				// The grid holds the manager's track list itself, not a copy.
				tracks = getCurrentPlaylist().tracks;
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Hands a track's load answers to a TrackLoadCallback, then shows the message it kept when the load failed. */
	private final class LoadCallback implements DownloadListener.Callback {
		private final DownloadListener.Callback kept;

		LoadCallback(AudioItem item) {
			kept = new TrackLoadCallback(Audioplayer_1589924168_a4814e12a8.this, item);
		}

		@Override
		public void onTrackLoaded(TrackResult result) {
			kept.onTrackLoaded(result);
		}

		@Override
		public void onLoadResult(String result, int resultCode) {
			// DownloadListener sends only codes -1 and -3, and TrackLoadCallback stores the
			// message for both. The toast therefore shows this answer's text: the error message,
			// or the URL for a cancel.
			kept.onLoadResult(result, resultCode);
			Toast.makeText(Audioplayer_1589924168_a4814e12a8.this, getString(R.string.unable_to_load_track, loadErrorMessage), Toast.LENGTH_LONG).show();
		}
	}

	/** The grid's cells: a track's title; a tap loads it, a long press shows its info. */
	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			holder.itemView.setOnClickListener(view -> loadTrack(item));
			holder.itemView.setOnLongClickListener(view -> {
				showTrackInfo(item);
				return true;
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder {
		TrackHolder(View view) {
			super(view);
		}
	}

	/**
	 * Keeps the activity and track so that a load answer can start playback or store the error
	 * message for the toast.
	 */
	private static final class TrackLoadCallback implements DownloadListener.Callback {
		final Audioplayer_1589924168_a4814e12a8 activity;
		final AudioItem item;

		TrackLoadCallback(Audioplayer_1589924168_a4814e12a8 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(TrackResult result) {
			// Passes the captured item with the result to the outer class.
			Audioplayer_1589924168_a4814e12a8.playTrack(this.activity, this.item, result);
		}

		@Override
		public final void onLoadResult(String result, int resultCode) {
			// Only result codes -3 and -1 store the message; all other codes are ignored.
			if (resultCode == -3 || resultCode == -1) {
				this.activity.loadErrorMessage = result;
			}
		}
	}

	/**
	 * Runs on the main thread, posted from the tag-reading thread.
	 */
	private static final class TrackInfoListener implements InfoListener {
		final AudioItem item;
		final Audioplayer_1589924168_a4814e12a8 activity;

		TrackInfoListener(Audioplayer_1589924168_a4814e12a8 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onInfoReady(TrackInfo info) {
			// Closes dialog 3 before filling the info fields for dialog 2.
			this.activity.removeDialog(3);
			Audioplayer_1589924168_a4814e12a8.cancelInfoTimeout(this.activity);
			this.activity.infoTitle = this.item.title;
			// With null info, artist, album and genre are emptied rather than keeping the previous
			// track's values.
			if (info != null) {
				this.activity.infoArtist = info.artist;
				this.activity.infoAlbum = info.album;
				this.activity.infoGenre = info.genre;
			} else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoGenre = "";
			}
			// The comment is always cleared, with or without info.
			this.activity.infoComment = "";
			// The path shown is the track's URL, not the cached file's path.
			this.activity.infoPath = this.item.path;
			Audioplayer_1589924168_a4814e12a8.updateInfoText(this.activity);
			this.activity.infoDialogRequested = true;
			Audioplayer_1589924168_a4814e12a8.removeInfoDialog(this.activity);
			// All info fields are set before dialog 2 is shown.
			this.activity.showDialog(2);
		}
	}

	/**
	 * Posted when the track has no downloaded file.
	 */
	private static final class UncachedTrackInfo implements Runnable {
		final Audioplayer_1589924168_a4814e12a8 activity;
		final AudioItem item;

		UncachedTrackInfo(Audioplayer_1589924168_a4814e12a8 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same steps as the info-ready callback, but with no track info. Artist, album, genre and
			// comment are always empty.
			this.activity.removeDialog(3);
			Audioplayer_1589924168_a4814e12a8.cancelInfoTimeout(this.activity);
			// Here removeInfoDialog runs before the fields are set, unlike in the info-ready callback.
			Audioplayer_1589924168_a4814e12a8.removeInfoDialog(this.activity);
			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoPath = this.item.path;
			Audioplayer_1589924168_a4814e12a8.updateInfoText(this.activity);
			this.activity.infoDialogRequested = true;
			// Dialog 2 is shown only after every info field is set.
			this.activity.showDialog(2);
		}
	}

	/**
	 * Runs 10 seconds after a long press, or at once when reading the tags throws.
	 */
	private static final class TrackInfoTimeout implements Runnable {
		final Audioplayer_1589924168_a4814e12a8 activity;

		TrackInfoTimeout(Audioplayer_1589924168_a4814e12a8 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Closes the progress dialog and tells the user that no info could be read.
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
