package com.ralmevel.nazapp;

/**
 * SKELETON: to be written.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String genre;
}
