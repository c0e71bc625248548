/*
 * Lists the stages and outcomes of loading, expanding and saving a playlist, one value for each.
 */
package com.ralmevel.nazapp;

/**
 * Status of the playlist managers' work, kept in their shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
