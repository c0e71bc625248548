package com.ralmevel.nazapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, details and tracks, with the loader that reads and writes it as a
 * JSON file in the app's files folder and the expander that builds its tracks from arrays.
 */
public class Playlist {
	public String id;
	public String name;
	public String title;
	public String artist;
	public String description;
	public String artwork;
	public List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Loads a playlist from, or saves one to, a file in the app's files folder.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.IDLE;
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) return;
			state = LoaderState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					if (isCancelled()) return;
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
				loaded.title = json.optString("title", null);
				loaded.artist = json.optString("artist", null);
				loaded.description = json.optString("description", null);
				loaded.artwork = json.optString("artwork", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					if (isCancelled()) return;
					JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
							track.optString("description", null), track.optString("trackType", null)));
				}
				if (isCancelled()) return;
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** Writes a temporary file and renames it, so a cancelled or failed save leaves the old file. */
		public void save(Context context, String filename) throws IOException {
			if (isCancelled()) return;
			state = LoaderState.SAVING;
			File temp = context.getFileStreamPath(filename + ".tmp");
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("artist", playlist.artist);
				json.put("description", playlist.description);
				json.put("artwork", playlist.artwork);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					if (isCancelled()) return;
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("path", item.path);
					track.put("description", item.description);
					track.put("trackType", item.trackType);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				try (OutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				if (isCancelled()) return;
				if (!temp.renameTo(context.getFileStreamPath(filename))) {
					throw new IOException("Unable to rename " + temp);
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} finally {
				temp.delete();
			}
		}

		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public boolean isLoading() { return state == LoaderState.LOADING; }
		public boolean isSaving() { return state == LoaderState.SAVING; }
		public boolean isCancelled() { return state == LoaderState.CANCELLED; }
		public boolean hasFailed() { return state == LoaderState.FAILED; }
	}

	/**
	 * Builds a playlist with the given id, name and details, and one track per file.
	 */
	public static class PlaylistExpander {
		public String title;
		public String artist;
		public String description;
		public String artwork;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			finished = true;
			return this;
		}

		public Playlist getPlaylist() {
			if (cancelled) return null;
			Playlist playlist = new Playlist(id, name);
			playlist.title = title;
			playlist.artist = artist;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() { cancelled = true; }
		public boolean isCancelled() { return cancelled; }
		public boolean isRunning() { return started && !finished && !cancelled; }
		public boolean isWaiting() { return !started && !cancelled; }
	}
}
