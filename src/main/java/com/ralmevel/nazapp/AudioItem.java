/*
 * Holds one playlist track; the player screen shows its title and uses its path both as the cache
 * key and as the download URL.
 */
package com.ralmevel.nazapp;

/**
 * One track of a playlist: its title, its URL, and the description and track type the playlist
 * gives it.
 */
public class AudioItem {
	public String title;
	public String path;
	public String description;
	public String trackType;

	public AudioItem(String title, String path, String description, String trackType) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.trackType = trackType;
	}
}
