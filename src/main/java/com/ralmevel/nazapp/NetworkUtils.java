package com.ralmevel.nazapp;

/**
 * SKELETON: to be written.
 */
final class NetworkUtils {
	static boolean isAvailable() {
		return true;
	}
}
