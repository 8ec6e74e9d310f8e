/*
 * Keeps a map of audio items keyed by URI and drives the helper services that save it, load it and
 * download its files, all through broadcasts. Requests arrive as intents in onStartCommand or as
 * direct calls from bound clients. They are handed to AudioCacheSaver, AudioCacheLoader,
 * FileDownloader or FileDeleter, and the result comes back to one of three receivers that onCreate
 * registers. The receivers update the map and send AudioCache broadcasts. The savingFile,
 * loadingFile and pendingFile fields keep one save and one load in step, so that a load asked for
 * during a save waits until that save ends. Every CacheStore method passes through to the map and
 * returns an empty default once onDestroy has set it to null.
 */
package com.privinor.hiphoprapmusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService
	extends Service
	implements CacheStore
{
	/**
	 * Each receiver is created and registered once in onCreate and unregistered and nulled in
	 * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Outside listener, set through setListener, that receives every state change after it has
	 * been broadcast.
	 */
	private CacheListener listener;
	
	/**
	 * Stays empty until a load completes; onDestroy saves the map back under this name, and save()
	 * ignores an empty name, so nothing is written if nothing was ever loaded.
	 */
	String loadedFileName = "";
	/**
	 * Holds one deferred load only: a second load request during the same save replaces the first,
	 * and only the last name is loaded once the save ends.
	 */
	String pendingFile = "";
	private boolean saving;
	/**
	 * Name of the save in progress, matched against the FILENAME of the saver's replies; a reply
	 * for any other name is ignored. loadingFile plays the same part for the loader.
	 */
	private String savingFile;
	private boolean loading;
	private String loadingFile;
	
	/**
	 * Replaced outright by the map that arrives from the loader, and set to null in onDestroy,
	 * which is why the delegating methods below all check it for null.
	 */
	CacheStore cache = new AudioCacheMap();
	
	private final Handler handler
		= new Handler(); 
	
	/**
	 * Sends the general ERROR broadcast with an empty FILE extra, for failures that have no
	 * message of their own.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.FILE", "");
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * The CacheState travels as its enum name, so receivers rebuild it with CacheState.valueOf.
	 */
	final void broadcastState (String uri, CacheState state)
	{
		Intent intent = new Intent();
		intent.setAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.STATUS", state.name());
		intent.putExtra("com.privinor.hiphoprapmusic.extra.FILE", uri);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * Sends the CANCELLED broadcast with the FILENAME of the save or load that was cancelled.
	 */
	final void broadcastCancelled (String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map parcelled into the intent. A repeat request for
	 * the name already being saved is dropped. A save under a different name while one runs
	 * replaces savingFile, so only the newer save's reply is acted on.
	 */
	final void save(String filename)
	{
		if (filename == null || filename.length() == 0)
			return;
		if (cache == null)
			return;
		if (filename.equals(savingFile))
			return;
		
		Intent intent
			= new Intent(AudioCacheService.this, AudioCacheSaver.class);
		
		intent.putExtra("com.privinor.hiphoprapmusic.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.FILENAME", filename);
		
		saving = true;
		savingFile = filename;
		
		startService(intent);
	}
	
	/**
	 * Like save(), a second request for a file that is still loading is ignored. A request made
	 * while a save runs waits in pendingFile until that save ends.
	 */
	final void load(String filename)
	{
		if (filename == null || filename.length() == 0)
			return;
		if (cache == null)
			return;
		// Checked before saving, so a repeat request for a name already loading is dropped even
		// while a save runs.
		if (filename.equals(loadingFile))
			return;
		// Example: with "a.dat" saving, load("b.dat") only stores "b.dat" in pendingFile; when
		// SAVED for "a.dat" arrives, the saver receiver calls load("b.dat") and clears
		// pendingFile.
		if (saving)
		{
			pendingFile = filename;
			return;
		}
		
		Intent intent
			= new Intent(AudioCacheService.this, AudioCacheLoader.class);
		
		intent.putExtra("com.privinor.hiphoprapmusic.extra.FILENAME", filename);
		
		loading = true;
		loadingFile = filename;
		
		startService(intent);
		
		if (filename.equals(pendingFile))
			pendingFile = "";
	}
	
	/**
	 * Hands bound clients a CacheBinder built on this service, whose CacheStore methods delegate
	 * to the current map.
	 */
	@Override
	public IBinder onBind (Intent intent)
	{
		return new CacheBinder<>(AudioCacheService.this);
	}
	
	/**
	 * Handles the saver's SAVED, CANCELLED and ERROR replies. Each branch first clears the saving
	 * state and then starts any load that waited in pendingFile.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.privinor.hiphoprapmusic.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FILENAME");
				
				// A reply whose name differs from savingFile belongs to an older or unknown save
				// and changes nothing.
				if (filename == null || ! filename.equals(savingFile))
					return;
				
				Intent intent_ = new Intent();
				intent_.setAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.SAVED");
				intent_.addCategory(Intent.CATEGORY_DEFAULT);
				intent_.putExtra("com.privinor.hiphoprapmusic.extra.FILENAME", filename);
				sendBroadcast(intent_);
				
				saving = false;
				savingFile = "";
				
				// Runs only after saving has been cleared; otherwise load() would just put the
				// name back into pendingFile.
				if (pendingFile!=null&&pendingFile.length()>0)
				{
					load(pendingFile);
					pendingFile = "";
				}
			}
			else if ("com.privinor.hiphoprapmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FILENAME");
				
				if (filename == null || ! filename.equals(savingFile))
					return;
				
				broadcastCancelled(filename);
				saving = false;
				savingFile = "";
				if (pendingFile!=null&&pendingFile.length()>0)
				{
					load(pendingFile);
					pendingFile = "";
				}
			}
			else if ("com.privinor.hiphoprapmusic.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FILENAME");
				
				if (filename == null || ! filename.equals(savingFile))
					return;
				
				broadcastError();
				saving = false;
				savingFile = "";
				if (pendingFile!=null&&pendingFile.length()>0)
				{
					load(pendingFile);
					pendingFile = "";
				}
			}
		}
	}
	
	/**
	 * Handles the loader's replies. A successful load swaps in the loaded map; cancel and error
	 * only clear the loading state and report the failure.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.privinor.hiphoprapmusic.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FILENAME");
				
				if (filename == null || ! filename.equals(loadingFile))
					return;
				
				loadedFileName = filename;
				
				// The map comes back parcelled from the loader and replaces the current one, so
				// any items added since the load began are no longer held here.
				cache = (AudioCacheMap) intent.getParcelableExtra(
					"com.privinor.hiphoprapmusic.extra.AUDIO_CACHE");
				
				if (filename.equals(pendingFile))
					pendingFile = "";
				
				// The new map gets the same forwarding listener that onCreate set, so state
				// changes keep being broadcast and passed on after the swap.
				cache.setListener(
					new CacheListener()
					{
						@Override
						public void onStateChanged (final String uri, final CacheState oldState)
						{
							broadcastState(uri, oldState);
							if (listener != null)
								listener.onStateChanged(uri, oldState);
						}
					}
				);
				
				Intent intent_ = new Intent();
				intent_.setAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.LOADED");
				intent_.addCategory(Intent.CATEGORY_DEFAULT);
				intent_.putExtra("com.privinor.hiphoprapmusic.extra.FILENAME", filename);
				
				sendBroadcast(intent_);
				loading = false;
				loadingFile = "";
			}
			else if ("com.privinor.hiphoprapmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FILENAME");
				
				if (filename == null || ! filename.equals(loadingFile))
					return;
				
				broadcastCancelled(filename);
				loading = false;
				loadingFile = "";
			}
			else if ("com.privinor.hiphoprapmusic.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FILENAME");
				
				if (filename == null || ! filename.equals(loadingFile))
					return;
				
				broadcastError();
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * Mirrors FileDownloader's progress into the map. Reports for URIs the map does not hold are
	 * ignored, and so are reports with an empty URI.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (
			Context          context
		,	final Intent     intent
		)
		{
			final String action = intent.getAction();
			
			if ("com.privinor.hiphoprapmusic.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String uri = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FROM_URI");
				
				if (uri == null || uri.length() == 0)
					return;
				if (! cache.hasItem(uri))
					return;
				
				final String writtenfile = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.TO_PATH");
				// Setting the state fires the map's listener, so a STATUS_CHANGE broadcast goes
				// out as well as the DOWNLOADING broadcast below.
				cache.setState(uri, CacheState.DOWNLOADING);
				
				Intent intent_ = new Intent();
				intent_.setAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.DOWNLOADING");
				intent_.addCategory(Intent.CATEGORY_DEFAULT);
				intent_.putExtra("com.privinor.hiphoprapmusic.extra.FROM_URI", uri);
				intent_.putExtra("com.privinor.hiphoprapmusic.extra.TO_PATH", writtenfile);
				sendBroadcast(intent_);
			}
			if ("com.privinor.hiphoprapmusic.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String uri = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FROM_URI");
				
				if (uri == null || uri.length() == 0)
					return;
				if (! cache.hasItem(uri))
					return;
				
				final String writtenfile = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.TO_PATH");
				
				// The downloaded flag is set before the state, so anything that reacts to the
				// state change already finds the item marked downloaded.
				cache.setDownloaded(uri, true);
				cache.setState(uri, CacheState.DOWNLOADED);
				
				// AUTOPLAY is passed through unchanged from the download request, so the receiver
				// of DOWNLOADED can decide whether to start playback.
				final boolean autoplay = intent.getBooleanExtra("com.privinor.hiphoprapmusic.extra.AUTOPLAY", false);
				
				Intent intent_ = new Intent();
				intent_.setAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.DOWNLOADED");
				intent_.addCategory(Intent.CATEGORY_DEFAULT);
				intent_.putExtra("com.privinor.hiphoprapmusic.extra.FROM_URI", uri);
				intent_.putExtra("com.privinor.hiphoprapmusic.extra.TO_PATH", writtenfile);
				intent_.putExtra("com.privinor.hiphoprapmusic.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent_);
			}
			else if ("com.privinor.hiphoprapmusic.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FROM_URI");
				
				if (uri == null || uri.length() == 0)
					return;
				if (! cache.hasItem(uri))
					return;
				
				cache.setState(uri, CacheState.CANCELLED);
			}
			else if ("com.privinor.hiphoprapmusic.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FROM_URI");
				
				if (uri == null || uri.length() == 0)
					return;
				if (! cache.hasItem(uri))
					return;
				
				cache.setState(uri, CacheState.ERROR);
				
				final String error_message
					= intent.getStringExtra("com.privinor.hiphoprapmusic.extra.ERROR_MESSAGE");
				
				// A non-empty message goes out in the FILE extra of the ERROR broadcast; otherwise
				// broadcastError sends FILE as an empty string.
				if (error_message != null && error_message.length() > 0)
				{
					Intent intent_ = new Intent();
					intent_.setAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.ERROR");
					intent_.addCategory(Intent.CATEGORY_DEFAULT);
					intent_.putExtra("com.privinor.hiphoprapmusic.extra.FILE", error_message);
					AudioCacheService.this.sendBroadcast(intent_);
				}
				else
				{
					broadcastError();
				}
			}
		}
	}
	
	/**
	 * Registers the three receivers, each only if it is not already present, and attaches the
	 * forwarding listener to the map.
	 */
	@Override
	public void onCreate()
	{
		// If the field holds the very object in AudioCacheMap.cache, it is swapped for a fresh
		// map, so this service never works on that shared instance.
		if (cache == null || cache == AudioCacheMap.cache)
			cache = new AudioCacheMap();
		
		cache.setListener(
			new CacheListener()
			{
				@Override
				public void onStateChanged (final String uri, final CacheState oldState)
				{
					broadcastState(uri, oldState);
					if (listener != null)
						listener.onStateChanged(uri, oldState);
				}
			}
		);
		
		if (downloaderReceiver == null)
		{
			final IntentFilter filter
				= new IntentFilter("com.privinor.hiphoprapmusic.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.privinor.hiphoprapmusic.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.privinor.hiphoprapmusic.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.privinor.hiphoprapmusic.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			final IntentFilter filter
				= new IntentFilter("com.privinor.hiphoprapmusic.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.privinor.hiphoprapmusic.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.privinor.hiphoprapmusic.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				// The flags are reset right after registering, so the service starts with no save
				// or load in progress.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null)
		{
			final IntentFilter filter
				= new IntentFilter("com.privinor.hiphoprapmusic.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.privinor.hiphoprapmusic.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.privinor.hiphoprapmusic.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * From Android 13 (TIRAMISU) a receiver for non-system broadcasts must declare whether it is
	 * exported; RECEIVER_NOT_EXPORTED restricts these receivers to broadcasts from this app.
	 */
	private void registerAppReceiver (BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * Routes each action to save, load, download or delete. START_NOT_STICKY means the system does
	 * not restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.privinor.hiphoprapmusic.AudioCache.action.START"))
		{
			// starting the service is all this action asks for
		}
		else if (action.equals("com.privinor.hiphoprapmusic.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the same default file name, so a save and a
			// later load with no name refer to the same file.
			if (filename == null || filename.length() == 0)
				filename = "com.privinor.hiphoprapmusic_cache.dat";
			save(filename);
		}
		else if (action.equals("com.privinor.hiphoprapmusic.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.privinor.hiphoprapmusic_cache.dat";
			load(filename);
		}
		else if (action.equals("com.privinor.hiphoprapmusic.AudioCache.action.SET_ITEM"))
		{
			// not handled
		}
		else if (action.equals("com.privinor.hiphoprapmusic.AudioCache.action.DOWNLOAD"))
		{
			//get the params
			String uri =
				intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FROM_URI");
			boolean overwrite =
				intent.getBooleanExtra("com.privinor.hiphoprapmusic.extra.OVERWRITE", false);
			boolean autoplay =
				intent.getBooleanExtra("com.privinor.hiphoprapmusic.extra.AUTOPLAY", false);
			//do the downloading
			download(uri, overwrite, autoplay);
		}
		else if (action.equals("com.privinor.hiphoprapmusic.AudioCache.action.DELETE"))
		{
			String uri =
				intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FROM_URI");
			// The boolean result of delete (and of download above) is dropped here; callers on
			// this path learn the outcome only from the broadcasts.
			delete(uri);
		}
		
		return START_NOT_STICKY;
	}
	
	/**
	 * The receivers are unregistered before the final save, so the saver's reply to that save
	 * reaches no receiver of this instance.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		AudioCacheService.this.save(loadedFileName);
		
		// The listener is detached before the map is dropped, so later changes to that map object
		// send nothing through this service.
		if (cache != null)
			cache.setListener(null);
		
		cache = null;
	}
	
	/**
	 * While the map is null, CacheItem.generator() supplies the returned item instead of a lookup.
	 */
	@Override
	public final CacheItem getItem(String uri)
	{
		return cache != null ? cache.getItem(uri) : CacheItem.generator();
	}
	
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void setProgress (String uri, int progress)
	{
		if (cache != null)
			cache.setProgress(uri, progress);
	}
	
	@Override
	public final void setStateWithProgress (String uri, int progress, CacheState state)
	{
		if (cache != null)
			cache.setStateWithProgress(uri, progress, state);
	}
	
	@Override
	public final void setState (String uri, CacheState state)
	{
		if (cache != null)
			cache.setState(uri, state);
	}
	
	@Override
	public final void setFilePath (String uri, String path)
	{
		if (cache != null)
			cache.setFilePath(uri, path);
	}
	
	@Override
	public final String getCacheDirPath()
	{
		return cache != null ? cache.getCacheDirPath() : "";
	}
	
	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	@Override
	public final boolean hasItem(String uri)
	{
		return cache != null ? cache.hasItem(uri) : false;
	}

	@Override
	public final CacheState getState(String uri)
	{
		return cache != null ? cache.getState(uri) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(String uri)
	{
		return cache != null ? cache.getFilePath(uri) : "";
	}

	@Override
	public final String getPartialPath(String uri)
	{
		return cache != null ? cache.getPartialPath(uri) : "";
	}

	@Override
	public final String generatePath(String uri)
	{
		return cache != null ? cache.generatePath(uri) : "";
	}

	@Override
	public final boolean isDownloaded(String uri)
	{
		return cache != null ? cache.isDownloaded(uri) : false;
	}
	
	/**
	 * Returns false when the map is null, the URI is empty, storage is unavailable or the item is
	 * not marked downloaded. It returns true in every other case, even when the stored path is
	 * empty and nothing changes. A missing file is marked not downloaded at once, while an
	 * existing file is deleted by FileDeleter and its state is updated in the callback.
	 */
	public final boolean delete (final String uri)
	{
		if (cache == null || uri == null || uri.length() == 0)
			return false;
		if (DownloadSettings.isStorageAvailable() && cache.isDownloaded(uri))
		{
			final String filePath = cache.getFilePath(uri);
			if (filePath != null && filePath.length()>0)
			{
				if ((new File(filePath)).exists())
				{
					new FileDeleter
					(
						new FileDeleter.ICallback()
						{
							@Override
							public void onDeleteFinished (boolean success_)
							{
								if (success_)
								{
									// Runs when FileDeleter reports back. The item goes back to
									// READY with no file, like an item that was never downloaded.
									// The service's own methods are used, as the cache is null
									// once the service has been destroyed.
									AudioCacheService.this.setDownloaded(uri, false);
									AudioCacheService.this.setState(uri, CacheState.READY);
									AudioCacheService.this.broadcastDeleted(uri, filePath);
								}
								else
								{
									// On failure the item keeps its downloaded flag and state;
									// only an ERROR broadcast with the URI and a message naming
									// the path goes out.
									AudioCacheService.this.broadcastError(uri, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						}
					)
					.execute(filePath);
				}
				else
				{
					// The file is already gone, so the item is reset at once and no DELETED
					// broadcast is sent.
					cache.setDownloaded(uri, false);
					cache.setState(uri, CacheState.READY);
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true when the file is already cached or a download has been queued, and false when
	 * the map is null, the URI is empty or storage is unavailable.
	 */
	public final boolean download (
		final String     uri
	,	final boolean    overwrite
	,	final boolean    autoplay
	)
	{
		if (cache == null || uri == null || uri.length() == 0)
			return false;
		// Without overwrite, an item marked downloaded whose file still exists is reported as
		// ALREADY_IN_CACHE, with AUTOPLAY passed on, and no download starts. If the file is
		// missing, the code falls through to a new download.
		if (!overwrite)
		{
			if (cache.isDownloaded(uri))
			{
				final String filePath = cache.getFilePath(uri);
				if ((new File(filePath)).exists())
				{
					cache.setState(uri, CacheState.READY);
					AudioCacheService.this.broadcastAlreadyInCache(uri, filePath, autoplay);
					return true;
				}
			}
		}
		
		if (DownloadSettings.isStorageAvailable())
		{
			// QUEUED is set before FileDownloader starts; that service's later DOWNLOADING,
			// DOWNLOADED, CANCELLED or ERROR broadcasts move the state on through the downloader
			// receiver.
			cache.setState(uri, CacheState.QUEUED);
			
			(new File(cache.getCacheDirPath())).mkdirs();
			
			// A new path is generated and stored for every download, so an overwrite may write to
			// a different file from the old one.
			String filename = cache.generatePath(uri);
			
			cache.setFilePath(uri, filename);
			
			Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
			intent.putExtra("com.privinor.hiphoprapmusic.extra.FROM_URI", uri);
			intent.putExtra("com.privinor.hiphoprapmusic.extra.TO_PATH", cache.getFilePath(uri));
			intent.putExtra("com.privinor.hiphoprapmusic.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.privinor.hiphoprapmusic.extra.AUTOPLAY", autoplay);
			// OVERWRITE is always sent as false to the downloader, whatever the overwrite argument
			// was; that argument only decides whether the cache check above is skipped.
			intent.putExtra("com.privinor.hiphoprapmusic.extra.OVERWRITE", false);
		    ArrayList<String> unacceptable_mime_types
	    		=	new ArrayList<String>();
			// A response of type text/html is listed as unacceptable, so FileDownloader is told to
			// reject a web page served in place of audio.
			unacceptable_mime_types.add("text/html");
			intent
    		.putStringArrayListExtra
				("com.privinor.hiphoprapmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
			
			startService(intent);
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Sent after a successful delete, carrying the URI and the removed file's path in TO_PATH.
	 */
	final void broadcastDeleted (String uri, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.FROM_URI", uri);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.TO_PATH", filename);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * Reports an existing file for the URI in the same extras as DOWNLOADED, so receivers can
	 * handle both the same way.
	 */
	final void broadcastAlreadyInCache (String uri, String filename, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.FROM_URI", uri);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.TO_PATH", filename);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.AUTOPLAY", autoplay);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * Unlike the no-argument broadcastError, this one fills FILE with the URI and adds an
	 * ERROR_MESSAGE extra.
	 */
	final void broadcastError (String uri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.privinor.hiphoprapmusic.extra.FILE", uri);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * Returning true makes the system call onRebind instead of onBind when clients bind again
	 * after all have unbound.
	 */
	@Override
	public boolean onUnbind (Intent intent)
	{
		return true;
	}
	
}
