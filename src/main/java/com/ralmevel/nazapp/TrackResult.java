/*
 * Immutable pair tying a source URL to the path of its downloaded copy.
 */
package com.ralmevel.nazapp;

/**
 * A loaded track: the URL it was downloaded from and its local file.
 */
public class TrackResult {
	public final String url;
	public final String filePath;

	public TrackResult(String url, String filePath) {
		this.url = url;
		this.filePath = filePath;
	}
}
