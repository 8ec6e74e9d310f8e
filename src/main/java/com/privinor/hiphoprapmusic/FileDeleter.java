/*
 * Deletes one file on a background thread and passes the result to a callback on the main thread.
 */
package com.privinor.hiphoprapmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it is gone.
 */
public class FileDeleter
	extends AsyncTask<String, Void, Boolean>
{
	public interface ICallback
	{
		void onDeleteFinished (boolean success);
	}
	
	private final ICallback callback;
	
	public FileDeleter (ICallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground (String... paths)
	{
		// Only the first path is used; false covers both a missing file and one that could not be
		// removed.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute (Boolean success)
	{
		callback.onDeleteFinished(success);
	}
}
