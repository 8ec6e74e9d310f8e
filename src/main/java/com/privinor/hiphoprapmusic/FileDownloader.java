/*
 * Downloads files as a queue: each start intent becomes one HTTP fetch on the IntentService worker
 * thread, so downloads never overlap. onStartCommand sees a cancel request on the main thread and
 * sets the shared volatile flag, which the copy loop in download checks between buffer reads.
 * onHandleIntent resets the flag, records the running URI, has download fill the partial file and
 * rename it, then broadcasts the outcome. broadcast copies the job's extras into each result
 * intent.
 */
package com.privinor.hiphoprapmusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, in the order they were started. The
 * body is written to a partial file next to TO_PATH, which is renamed to TO_PATH only once it is
 * complete. Broadcasts DOWNLOADING when a download begins, then DOWNLOADED (with AUTOPLAY passed
 * on), CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI and TO_PATH. A download starts
 * with an intent that has no action; action CANCEL with FROM_URI stops the running download of
 * that URI.
 */
public class FileDownloader
	extends IntentService
{
	/** The URI being downloaded now, null between downloads. */
	private volatile String running;
	/**
	 * Set on the main thread and read by the worker between reads; it is reset at the start of
	 * every download.
	 */
	private volatile boolean cancelled;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	/** The file a download to the given path is written to until it is complete. */
	static String partialPath (String path)
	{
		// For example, "/x/song.mp3" gives "/x/song.mp3.part".
		return path + ".part";
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// The worker takes one intent at a time, so a CANCEL queued behind the running download
		// would arrive after it ended. It is flagged here on the main thread, where the running
		// download sees it. The intent still reaches onHandleIntent, where it does nothing.
		if (intent != null && "com.privinor.hiphoprapmusic.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String uri = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FROM_URI");
			// A cancel for a URI that is still queued, or has already finished, is ignored.
			if (uri != null && uri.equals(running))
				cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		// Intents that carry any action, CANCEL included, are not downloads and end here.
		if (intent == null || intent.getAction() != null)
			return;
		String uri = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.TO_PATH");
		// Cleared before running is set: a cancel can match this URI only after running names it,
		// so this reset never wipes a cancel meant for this download.
		cancelled = false;
		running = uri;
		broadcast("DOWNLOADING", intent, null);
		File partial = new File(partialPath(toPath));
		try
		{
			// Returns false on cancel; any network, type or file fault arrives as an IOException
			// instead.
			boolean done = download(uri, partial, toPath,
				intent.getStringExtra("com.privinor.hiphoprapmusic.extra.ACCEPT_HEADER"),
				intent.getStringArrayListExtra("com.privinor.hiphoprapmusic.extra.UNACCEPTABLE_MIME_TYPES"));
			broadcast(done ? "DOWNLOADED" : "CANCELLED", intent, null);
		}
		catch (IOException e)
		{
			// The exception names the fault: an HTTP error code, a refused type, a host that
			// cannot be reached, a file that cannot be written.
			broadcast("ERROR", intent, e.toString());
		}
		finally
		{
			// Nothing of a cancelled or failed download is left behind.
			partial.delete();
			// From here on, a cancel for the URI that just finished is ignored.
			running = null;
		}
	}
	
	/** False when the download was cancelled. */
	private boolean download (
		String               uri
	,	File                 partial
	,	String               toPath
	,	String               accept
	,	ArrayList<String>    refusedTypes
	)	throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try
		{
			// Times are in milliseconds: 15 s to connect and 30 s between reads. A lapse throws an
			// IOException subtype, which is broadcast as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Only 2xx passes; a 404, for example, throws "HTTP 404 Not Found for" followed by the
			// URI.
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + uri);
			// The media type without parameters such as charset.
			String type = connection.getContentType();
			// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so refused-type entries
			// must be lowercase and carry no parameters to match.
			type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			if (refusedTypes != null && refusedTypes.contains(type))
				throw new IOException("Refused content type " + type + " for " + uri);
			try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(partial))
			{
				byte[] buffer = new byte[8192];
				// The flag is checked after each read returns, so a cancel stops the copy within
				// one 8 KiB buffer; a read of -1 ends the body.
				for (int count; (count = in.read(buffer)) >= 0 && ! cancelled; )
					out.write(buffer, 0, count);
			}
		}
		finally
		{
			// Runs on success, error or cancel, before the outcome is decided.
			connection.disconnect();
		}
		// A cancel that came after the last read still counts: the complete partial file is
		// discarded, not renamed.
		if (cancelled)
			return false;
		// Once the rename succeeds the partial path no longer exists, so the delete in
		// onHandleIntent's finally has nothing to remove.
		if (! partial.renameTo(new File(toPath)))
			throw new IOException("Unable to move " + partial + " to " + toPath);
		return true;
	}
	
	private void broadcast (String result, Intent job, String message)
	{
		// For example, the action ends in ".broadcast.DOWNLOADED"; receivers filter on the action
		// together with the default category.
		Intent intent = new Intent("com.privinor.hiphoprapmusic.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.FROM_URI",
			job.getStringExtra("com.privinor.hiphoprapmusic.extra.FROM_URI"));
		intent.putExtra("com.privinor.hiphoprapmusic.extra.TO_PATH",
			job.getStringExtra("com.privinor.hiphoprapmusic.extra.TO_PATH"));
		// AUTOPLAY is false when the starting intent did not set it, and it is sent with every
		// result, not only DOWNLOADED.
		intent.putExtra("com.privinor.hiphoprapmusic.extra.AUTOPLAY",
			job.getBooleanExtra("com.privinor.hiphoprapmusic.extra.AUTOPLAY", false));
		if (message != null)
			intent.putExtra("com.privinor.hiphoprapmusic.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
