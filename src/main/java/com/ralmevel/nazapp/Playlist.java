package com.ralmevel.nazapp;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SKELETON: to be written.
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

	public static class PlaylistLoader {
		public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.IDLE;
		public long timestamp;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
		}

		public void load(Context context, String filename) throws IOException {
		}

		public void save(Context context, String filename) throws IOException {
		}

		public Playlist createPlaylist(Context context) {
			return null;
		}

		public boolean isLoading() { return state == LoaderState.LOADING; }
		public boolean isSaving() { return state == LoaderState.SAVING; }
		public boolean isCancelled() { return state == LoaderState.CANCELLED; }
		public boolean hasFailed() { return state == LoaderState.FAILED; }
	}

	public static class PlaylistExpander {
		public String title;
		public String artist;
		public String description;
		public String artwork;

		public PlaylistExpander(String id, String name) {
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			return this;
		}

		public Playlist getPlaylist() { return null; }
		public void cancel() { }
		public boolean isCancelled() { return false; }
		public boolean isRunning() { return false; }
		public boolean isWaiting() { return false; }
	}
}
