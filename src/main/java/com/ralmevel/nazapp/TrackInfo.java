/*
 * Reads artist, album and genre once, in the constructor, and releases the retriever afterwards
 * whether or not the reading succeeded.
 */
package com.ralmevel.nazapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags, read from its file with MediaMetadataRetriever; a missing tag is empty.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String genre;

	public TrackInfo(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An exception from setDataSource propagates out of the constructor after release, so
			// no TrackInfo is built for a file that cannot be opened.
			retriever.setDataSource(path);
			artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// An absent tag comes back as null and is turned into the empty string here.
		return value == null ? "" : value;
	}
}
