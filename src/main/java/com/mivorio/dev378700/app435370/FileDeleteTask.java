/*
 * Deletes the given paths on an AsyncTask background thread and reports one combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev378700.app435370;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread; the result is true when every file was deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			// &= goes on after a failure, so every path is tried; one file that fails to delete or
			// is missing makes the result false.
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
