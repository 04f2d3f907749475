/*
 * Keeps an index of cached audio items and drives the services that download files, save the index
 * and load it. It forwards every CacheStore call to the current map. Downloads, saves and loads
 * run in other services started by intents. Their results come back as broadcasts to three inner
 * receivers, which update the map and send this service's own broadcasts. The saving and loading
 * fields, loadedFile and pendingFile are shared between the receivers and the start methods. They
 * make switching to another cache file save the current one first and load the new one only after
 * that save reports back.
 */
package com.Daltalin.NancyAjram;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.Daltalin.NancyAjram.CacheItem.DownloadStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as both a started and a bound service; bound callers reach the map through the CacheStore
 * methods below, and started callers send the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy, which is why every
	 * delegating method checks for null before use.
	 */
	private CacheStore cacheMap = new AudioCacheMap();
	/**
	 * In-process observer; it is called after the STATUS_CHANGE broadcast for the same change has
	 * been sent.
	 */
	private CacheListener listener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * A save result is acted on only if its filename equals savingFile, and saveCache skips a file
	 * that is already being saved.
	 */
	private boolean saving;
	private String savingFile;
	/**
	 * Same matching rule as the saving pair, applied to loader results and loadCache.
	 */
	private boolean loading;
	private String loadingFile;

	/**
	 * Empty until the first LOADED result; onDestroy and requestCacheLoad both treat it as the
	 * file to save the current map to.
	 */
	private String loadedFile = "";
	/**
	 * Load deferred by requestCacheLoad until the save of loadedFile reports back; empty means
	 * nothing is waiting.
	 */
	private String pendingFile = "";

	/**
	 * Turns downloader progress into item status changes and rebroadcasts under this service's
	 * action names; URIs the map does not hold are ignored, so no entries are created here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Daltalin.NancyAjram.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromURI = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && cacheMap.hasItem(fromURI)) {
					String toFilePath = intent.getStringExtra("com.Daltalin.NancyAjram.extra.TO_PATH");

					cacheMap.setItemStatus(fromURI, DownloadStatus.DOWNLOADING);
					Intent intentSend = new Intent();
					intentSend.setAction("com.Daltalin.NancyAjram.AudioCache.broadcast.DOWNLOADING");
					intentSend.addCategory(Intent.CATEGORY_DEFAULT);
					intentSend.putExtra("com.Daltalin.NancyAjram.extra.FROM_URI", fromURI);
					intentSend.putExtra("com.Daltalin.NancyAjram.extra.TO_PATH", toFilePath);
					sendBroadcast(intentSend);
				}
			}

			if ("com.Daltalin.NancyAjram.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromURI = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && cacheMap.hasItem(fromURI)) {
					String toFilePath = intent.getStringExtra("com.Daltalin.NancyAjram.extra.TO_PATH");

					// The flag is set to true before the status becomes DOWNLOADED; deleteAudio
					// sets it back to false once the file is gone.
					cacheMap.setItemFlag(fromURI, true);
					cacheMap.setItemStatus(fromURI, DownloadStatus.DOWNLOADED);
					// The autoplay choice made when the download was requested travels through the
					// downloader and is copied onto the rebroadcast, defaulting to false.
					boolean autoplay =  intent.getBooleanExtra("com.Daltalin.NancyAjram.extra.AUTOPLAY", false);
					Intent intentSend = new Intent();
					intentSend.setAction("com.Daltalin.NancyAjram.AudioCache.broadcast.DOWNLOADED");
					intentSend.addCategory(Intent.CATEGORY_DEFAULT);
					intentSend.putExtra("com.Daltalin.NancyAjram.extra.FROM_URI", fromURI);
					intentSend.putExtra("com.Daltalin.NancyAjram.extra.TO_PATH", toFilePath);
					intentSend.putExtra("com.Daltalin.NancyAjram.extra.AUTOPLAY", autoplay);
					sendBroadcast(intentSend);
				}
			} else if ("com.Daltalin.NancyAjram.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && cacheMap.hasItem(fromURI)) {
					cacheMap.setItemStatus(fromURI, DownloadStatus.CANCELLED);
				}
			} else if ("com.Daltalin.NancyAjram.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && cacheMap.hasItem(fromURI)) {
					cacheMap.setItemStatus(fromURI, DownloadStatus.ERROR);
					// With a message, the error is forwarded together with the URI; with none,
					// broadcastError sends a generic error whose FILE extra is empty.
					String error = intent.getStringExtra("com.Daltalin.NancyAjram.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						Intent intentSend = new Intent();
						intentSend.setAction("com.Daltalin.NancyAjram.AudioCache.broadcast.ERROR");
						intentSend.addCategory(Intent.CATEGORY_DEFAULT);
						intentSend.putExtra("com.Daltalin.NancyAjram.extra.ERROR_MESSAGE", error);
						intentSend.putExtra("com.Daltalin.NancyAjram.extra.FILE", fromURI);
						sendBroadcast(intentSend);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Each of the three outcomes clears the saving state and then starts any deferred load, so a
	 * new cache file is read only after the current one has been written or the write has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Daltalin.NancyAjram.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FILENAME");
				// Results for any file other than the one this service is saving are dropped, so a
				// stale or foreign save cannot clear the current state.
				if (file != null && file.equals(savingFile)) {
					Intent intentSend = new Intent();
					intentSend.setAction("com.Daltalin.NancyAjram.AudioCache.broadcast.SAVED");
					intentSend.addCategory(Intent.CATEGORY_DEFAULT);
					intentSend.putExtra("com.Daltalin.NancyAjram.extra.FILENAME", file);
					sendBroadcast(intentSend);
					saving = false;
					savingFile = "";
					// Example: with loadedFile "a.dat", requestCacheLoad("b.dat") sets pendingFile
					// to "b.dat" and saves "a.dat"; when SAVED for "a.dat" arrives here,
					// loadCache("b.dat") starts and pendingFile is cleared.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.Daltalin.NancyAjram.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.Daltalin.NancyAjram.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Installs the deserialized map on success; cancellation and error only clear the loading
	 * state and leave loadedFile and the map unchanged.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Daltalin.NancyAjram.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					loadedFile = file;
					// The parcel extra must hold an AudioCacheMap for this cast; the previous map
					// and the listener it carried are discarded.
					cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.Daltalin.NancyAjram.extra.AUDIO_CACHE");
					if (file.equals(pendingFile)) {
						pendingFile = "";
					}
					// The new map arrives without the service's listener, so the same
					// broadcast-then-forward listener installed in onCreate is attached again.
					cacheMap.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String uri, DownloadStatus status) {
							broadcastStatus(uri, status);
							if (listener != null) {
								listener.onStatusChanged(uri, status);
							}
						}
					});
					Intent intentSend = new Intent();
					intentSend.setAction("com.Daltalin.NancyAjram.AudioCache.broadcast.LOADED");
					intentSend.addCategory(Intent.CATEGORY_DEFAULT);
					intentSend.putExtra("com.Daltalin.NancyAjram.extra.FILENAME", file);
					sendBroadcast(intentSend);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.Daltalin.NancyAjram.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.Daltalin.NancyAjram.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent i) {
		// Each bind gets a new ServiceBinder wrapping this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind rather than onBind when clients bind again
		// after all have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// A null map or the EMPTY instance is replaced with a fresh map before the listener is
		// attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap();
		}

		// Every status change in the map becomes a STATUS_CHANGE broadcast and then a call to the
		// optional listener.
		cacheMap.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String uri, DownloadStatus status) {
				broadcastStatus(uri, status);
				if (listener != null) {
					listener.onStatusChanged(uri, status);
				}
			}
		});

		// The null checks register each receiver at most once per service instance; onDestroy
		// unregisters it and nulls the field.
		if (downloaderReceiver == null) {

			final IntentFilter filter = new IntentFilter("com.Daltalin.NancyAjram.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Daltalin.NancyAjram.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Daltalin.NancyAjram.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Daltalin.NancyAjram.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.Daltalin.NancyAjram.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Daltalin.NancyAjram.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Daltalin.NancyAjram.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.Daltalin.NancyAjram.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Daltalin.NancyAjram.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Daltalin.NancyAjram.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the start action; each branch reads its own extras.
		String action = intent.getAction();

		if (action.equals("com.Daltalin.NancyAjram.AudioCache.action.START")) {
			// started, nothing to do
		} else if (action.equals("com.Daltalin.NancyAjram.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FILENAME");
			// A missing or empty filename falls back to the default cache file name; the load
			// branch below does the same.
			if (file == null || file.length() == 0) {
				file = "com.Daltalin.NancyAjram_cache.dat";
			}

			saveCache(file);
		} else if (action.equals("com.Daltalin.NancyAjram.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FILENAME");
			if (file == null || file.length() == 0) {
				file = "com.Daltalin.NancyAjram_cache.dat";
			}

			loadCache(file);
		} else if (action.equals("com.Daltalin.NancyAjram.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.Daltalin.NancyAjram.AudioCache.action.DOWNLOAD")) {
			String fromURI = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Daltalin.NancyAjram.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.Daltalin.NancyAjram.extra.AUTOPLAY", false);
			downloadItem(fromURI, overwrite, autoplay);
		} else if (action.equals("com.Daltalin.NancyAjram.AudioCache.action.DELETE")) {
			String fromURI = intent.getStringExtra("com.Daltalin.NancyAjram.extra.FROM_URI");
			deleteAudio(fromURI);
		}

		// Not sticky: if the process is killed, Android does not restart the service until a new
		// start intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered and their state reset before the final save is requested, so
		// the save's result broadcast is not handled by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// When nothing was ever loaded, loadedFile is empty and saveCache returns without starting
		// the saver.
		saveCache(loadedFile);

		if (cacheMap != null) {
			cacheMap.setListener(null);
		}

		// With the map null, the delegating methods return their defaults and the start methods do
		// nothing.
		cacheMap = null;
	}

	/**
	 * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
	 * apps are not delivered to it; older versions use plain registration.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private final Handler mainHandler = new Handler();

	/**
	 * Passes the whole map to the saver as a parcelable extra, so cacheMap must be an
	 * AudioCacheMap at this point; an empty name or a file already being saved is skipped.
	 */
	private void saveCache(String file) {
		if (file != null && file.length() > 0) {
			if (cacheMap != null && !file.equals(savingFile)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				intent.putExtra("com.Daltalin.NancyAjram.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
				intent.putExtra("com.Daltalin.NancyAjram.extra.FILENAME", file);
				saving = true;
				savingFile = file;
				startService(intent);
			}
		}
	}

	/**
	 * The loader receives only the filename; the map comes back in the LOADED broadcast. Starting
	 * the pending file here also clears pendingFile so it is not loaded twice.
	 */
	void loadCache(String file) {
		if (file != null && file.length() > 0) {
			if (cacheMap != null && !file.equals(loadingFile)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.Daltalin.NancyAjram.extra.FILENAME", file);
				loading = true;
				loadingFile = file;
				startService(intent);
				if (file.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * With no cache loaded, the file is loaded at once. A different file is deferred behind a save
	 * of the current one. Requesting the file that is already loaded cancels any pending switch.
	 */
	public void requestCacheLoad(String file) {
		if (file.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(file);
			} else if (!file.equals(loadedFile)) {
				pendingFile = file;
				saveCache(loadedFile);
			} else {
				pendingFile = "";
			}
		}
	}

	@Override
	public CacheItem getItem(String uri) {
		if (cacheMap != null) {
			return cacheMap.getItem(uri);
		}
		return CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		if (cacheMap != null) {
			return cacheMap.getCachePath();
		}
		return "";
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItemProgress(String uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setItemProgress(uri, progress);
		}
	}

	@Override
	public void setItemProgressAndStatus(String uri, int progress, DownloadStatus status) {
		if (cacheMap != null) {
			cacheMap.setItemProgressAndStatus(uri, progress, status);
		}
	}

	@Override
	public void setItemStatus(String uri, DownloadStatus status) {
		if (cacheMap != null) {
			cacheMap.setItemStatus(uri, status);
		}
	}

	@Override
	public void setItemPath(String uri, String path) {
		if (cacheMap != null) {
			cacheMap.setItemPath(uri, path);
		}
	}

	@Override
	public void setItemFlag(String uri, boolean deleteFlag) {
		if (cacheMap != null) {
			cacheMap.setItemFlag(uri, deleteFlag);
		}
	}

	@Override
	public boolean hasItem(String uri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(uri);
		}
		return false;
	}

	@Override
	public boolean isCached(String uri) {
		if (cacheMap != null) {
			return cacheMap.isCached(uri);
		}
		return false;
	}

	@Override
	public DownloadStatus getStatus(String uri) {
		if (cacheMap != null) {
			return cacheMap.getStatus(uri);
		}
		return DownloadStatus.NONE;
	}

	@Override
	public String getFilePath(String uri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(uri);
		}
		return "";
	}

	@Override
	public String getItemName(String uri) {
		if (cacheMap != null) {
			return cacheMap.getItemName(uri);
		}
		return "";
	}

	@Override
	public String generateFileName(String uri) {
		if (cacheMap != null) {
			return cacheMap.generateFileName(uri);
		}
		return "";
	}

	/**
	 * Only sends CANCEL to the downloader; the item's status changes later, when the downloader's
	 * CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public void cancelDownload(final String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0) {
			DownloadStatus status = cacheMap.getStatus(uri);
			// only a running download can be cancelled
			if (status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING) {
				Intent cancel = new Intent("com.Daltalin.NancyAjram.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.Daltalin.NancyAjram.extra.FROM_URI", uri);
				startService(cancel);
			}
		}
	}

	/**
	 * Returns true when the file is already cached and present on disk, or when a download was
	 * started. Returns false for a null map, an empty URI or no connection.
	 */
	public boolean downloadItem(String uri, boolean overwrite, boolean autoplay) {
		boolean result = false;

		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {
				// a cached file still on disk is reported instead of downloaded again
				if (!overwrite && cacheMap.isCached(uri)) {
					String toFilePath = cacheMap.getFilePath(uri);
					// A cached entry whose file is missing from disk falls through and is
					// downloaded again.
					if ((new File(toFilePath)).exists()) {
						cacheMap.setItemStatus(uri, DownloadStatus.READY);
						Intent intentSend = new Intent();
						intentSend.setAction("com.Daltalin.NancyAjram.AudioCache.broadcast.ALREADY_IN_CACHE");
						intentSend.addCategory(Intent.CATEGORY_DEFAULT);
						intentSend.putExtra("com.Daltalin.NancyAjram.extra.FROM_URI", uri);
						intentSend.putExtra("com.Daltalin.NancyAjram.extra.TO_PATH", toFilePath);
						intentSend.putExtra("com.Daltalin.NancyAjram.extra.AUTOPLAY", autoplay);
						sendBroadcast(intentSend);
						return true;
					}
				}

				// Offline, nothing is queued and the status is left unchanged.
				if (ConnectionChecker.isConnected()) {
					cacheMap.setItemStatus(uri, DownloadStatus.QUEUED);

					// Creates the cache directory if needed so the downloader can write into it;
					// the result of mkdirs is not checked.
					File toDir = new File(cacheMap.getCachePath());
					toDir.mkdirs();
					// The generated name is stored as the item's path first, and the downloader's
					// destination is then read back from the map with getFilePath.
					String fileName = cacheMap.generateFileName(uri);
					cacheMap.setItemPath(uri, fileName);

					Intent i = new Intent(this, FileDownloader.class);
					i.putExtra("com.Daltalin.NancyAjram.extra.FROM_URI", uri);
					i.putExtra("com.Daltalin.NancyAjram.extra.TO_PATH", cacheMap.getFilePath(uri));
					i.putExtra("com.Daltalin.NancyAjram.extra.ACCEPT_HEADER", "audio/*");
					i.putExtra("com.Daltalin.NancyAjram.extra.AUTOPLAY", autoplay);
					i.putExtra("com.Daltalin.NancyAjram.extra.OVERWRITE", false);

					// Together with the audio Accept header, listing text/html as unacceptable is
					// passed to the downloader with the request.
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					i.putStringArrayListExtra("com.Daltalin.NancyAjram.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					startService(i);
					result = true;
				}
			}	
		}


		return result;
	}

	/**
	 * Returns true whenever the item is cached and a connection exists, even when the path is
	 * empty or the delete has not finished yet; the outcome is reported later by broadcast.
	 */
	public boolean deleteAudio(final String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0) {

			if (ConnectionChecker.isConnected()) {
				boolean isCached = cacheMap.isCached(uri);
				if (isCached) {

					final String path = cacheMap.getFilePath(uri);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							// The delete runs in FileDeleteTask and reports back through this
							// callback, which either resets the item or broadcasts an error naming
							// the URI.
							FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleted(boolean deleted) {
									if (deleted) {
										// onDestroy may have dropped the map while the delete ran.
										if (cacheMap != null) {
											cacheMap.setItemFlag(uri, false);
											cacheMap.setItemStatus(uri, DownloadStatus.READY);
										}
										Intent intentSend = new Intent();
										intentSend.setAction("com.Daltalin.NancyAjram.AudioCache.broadcast.DELETED");
										intentSend.addCategory(Intent.CATEGORY_DEFAULT);
										intentSend.putExtra("com.Daltalin.NancyAjram.extra.FROM_URI", uri);
										intentSend.putExtra("com.Daltalin.NancyAjram.extra.TO_PATH", path);
										sendBroadcast(intentSend);
									} else {
										// The message is built from a string resource formatted
										// with the file path.
										String error = getString(R.string.unable_to_delete_file, path);
										Intent intentSend = new Intent();
										intentSend.setAction("com.Daltalin.NancyAjram.AudioCache.broadcast.ERROR");
										intentSend.addCategory(Intent.CATEGORY_DEFAULT);
										intentSend.putExtra("com.Daltalin.NancyAjram.extra.ERROR_MESSAGE", error);
										intentSend.putExtra("com.Daltalin.NancyAjram.extra.FILE", uri);
										sendBroadcast(intentSend);
									}
								}
							});
							delete.execute(path);
						} else {
							// The file is already gone, so the item is reset at once and no
							// DELETED broadcast is sent.
							cacheMap.setItemFlag(uri, false);
							cacheMap.setItemStatus(uri, DownloadStatus.READY);
						}
					}
					return true;

				}
			}
		}

		return false;
	}

	/**
	 * Reports the cancelled save or load under the FILENAME extra, not FILE as the error and
	 * status broadcasts do.
	 */
	void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.Daltalin.NancyAjram.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Daltalin.NancyAjram.extra.FILENAME", file);
		sendBroadcast(intent);
	}

	/**
	 * Sends an empty FILE extra, so receivers cannot tell which item or cache file failed.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.Daltalin.NancyAjram.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Daltalin.NancyAjram.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum name string, with the URI in the FILE extra.
	 */
	void broadcastStatus(String uri, DownloadStatus status) {
		Intent intentSend = new Intent();
		intentSend.setAction("com.Daltalin.NancyAjram.AudioCache.broadcast.STATUS_CHANGE");
		intentSend.addCategory(Intent.CATEGORY_DEFAULT);
		intentSend.putExtra("com.Daltalin.NancyAjram.extra.STATUS", status.name());
		intentSend.putExtra("com.Daltalin.NancyAjram.extra.FILE", uri);
		sendBroadcast(intentSend);
	}
}
