/*
 * Turns a failed delete of a merged cache file into an error broadcast naming its path; a
 * successful delete broadcasts nothing.
 */
package com.ralmevel.nazapp;

final class AudioCacheServiceDeleteCallback implements FileDeleteTask.DeleteTaskCallback {

	final AudioCacheService service;
	final String filePath;

	AudioCacheServiceDeleteCallback(AudioCacheService service, final String filePath) {
		this.service = service;
		this.filePath = filePath;
	}

	@Override
	public void onResult(boolean success) {
		if (!success) {
			// The path fills both the file field and the message.
			service.broadcastErrorMessage(filePath, service.getString(R.string.unable_to_delete_file, filePath));
		}
	}
}
