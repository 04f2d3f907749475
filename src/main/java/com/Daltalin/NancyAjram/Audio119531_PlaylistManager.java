/*
 * Runs playlist work on a background worker thread, one intent at a time: LOAD reads a saved
 * playlist file and accepts it only if it is recent enough, EXPAND builds a full playlist from
 * string-array resources plus the static current playlist's properties, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in the status field and in
 * shared preferences, so other components can query it through the static readStatus helpers. Each
 * outcome is announced by a broadcast. A successful load or expand replaces the static
 * currentPlaylist before broadcasting, so receivers read the result through getCurrentPlaylist. A
 * CANCEL intent is caught in onStartCommand and flags the running file store or expander to stop.
 */
package com.Daltalin.NancyAjram;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for loading, expanding and saving playlist files. Broadcasts 
 * are sent out to communicate the results of loading or saving operations 
 * and expanding the compact playlist Uri list into a full playlist.
 */
public class Audio119531_PlaylistManager extends IntentService {
	/**
	 * shared preferences file and the key under which the status of the 
	 * IntentService operations is stored
	 */
	private static final String SHARED_PREFERENCES_FILENAME = "com.Daltalin.NancyAjram.Audio119531.PlaylistManager";
	/**
	 * Key whose value is a PlaylistStatus name; setStatus writes it and readStatus parses it back
	 * with valueOf.
	 */
	private static final String PLAYLIST_STATUS = "STATUS";
	
	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * string constants for intent actions defined for the IntentService
	 */

	private static final String ACTION_LOAD           = "com.Daltalin.NancyAjram.Audio119531.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND         = "com.Daltalin.NancyAjram.Audio119531.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE           = "com.Daltalin.NancyAjram.Audio119531.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand on the main thread, so it can interrupt work already running on
	 * the worker thread instead of waiting in the queue.
	 */
	private static final String ACTION_CANCEL = "com.Daltalin.NancyAjram.Audio119531.PlaylistManager.action.CANCEL";
	
	static final String EXTRA_FILENAME                 = "com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME";
	/**
	 * Read by LOAD; a value of zero or less turns the age check in loadPlaylist off, so any
	 * successfully loaded file is accepted.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS        = "com.Daltalin.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The four resource ids name string arrays that EXPAND reads and passes together to addTracks;
	 * an absent extra defaults to 0.
	 */
	static final String EXTRA_FILES_RES_ID             = "com.Daltalin.NancyAjram.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID            = "com.Daltalin.NancyAjram.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.Daltalin.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID       = "com.Daltalin.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; the expanded playlist is then
	 * saved right after the EXPANDED broadcast.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.Daltalin.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries status.name() in NOT_LOADED and ERROR broadcasts, so receivers can tell, for
	 * example, STALE from NOT_FOUND.
	 */
	static final String EXTRA_STATUS                   = "com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID              = "com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * string constants for the broadcasts sent by the IntentService
	 */
	static final String BROADCAST_PLAYLIST_LOADED      = "com.Daltalin.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load finished without a playlist and was not cancelled; the status extra holds
	 * whatever loadPlaylist recorded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.Daltalin.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries only the playlist id; receivers fetch the playlist itself from getCurrentPlaylist,
	 * which is set before sending.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED    = "com.Daltalin.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED       = "com.Daltalin.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR                = "com.Daltalin.NancyAjram.Audio119531.PlaylistManager.broadcast.ERROR";
	
	// set when a cancel intent arrives
	private volatile boolean cancelRequested;

	// variables to hold references to the objects doing the file and 
	// expanding work while they are executing
	private volatile Playlist.PlaylistFileStore playlistStore;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach these objects
	 * while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the stored status; onDestroy uses it to let a save finish, and the
	 * broadcasts put its name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers in the
	 * same process; ACTION_EXPAND and ACTION_SAVE work on it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Constructor required by Android. Just calls the super constructor, 
	 * passing it the class name as an argument.
	 */
	public Audio119531_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio119531_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; otherwise it returns the last status
	 * stored by any instance of this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_STATUS)) {
			String statusStr = sharedPreferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr); 
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	// IntentService callback methods that have been overridden
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Stops running loads and expansions when the service is destroyed, but leaves a save running
	 * because status is SAVING.
	 */
	@Override
	public void onDestroy() {
		// cancelling the file store or the expander makes them stop their 
		// background work
		
		// if we are saving a file at the moment, we try to let this 
		// complete - otherwise, we cancel the running file operation
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isLoading() || playlistStore.isSaving()) {
				playlistStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, handling queued intents one after another, so
	 * the actions never overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			long   maxAgeMilliSecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			Playlist playlist = null;
			
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			}
			else {
				playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
				
				// Cancellation is checked before the result, so a cancel overrides even a playlist
				// that was read successfully.
				if (cancelRequested || 
						(playlistStore != null && playlistStore.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}
				else if (playlist != null) {
					// No status change here; the status stays FRESH, as loadPlaylist set it.
					broadcastPlaylistLoaded(playlist, playlistFilename);
				}
				else {
					broadcastPlaylistNotLoaded(playlistFilename);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the static current playlist, normally the compact one
			// published by a previous LOAD.
			Playlist compactPlaylist = getCurrentPlaylist();
			
			if (compactPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist expandedPlaylist = null;
			String compactPlaylistId = compactPlaylist.id;
			
			int filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			
			String[] fileUris      = null;
			String[] titles        = null;
			String[] descriptions  = null;
			String[] trackTypes    = null;
			
			// A null filename also passes this test; savePlaylist then records ERROR_SAVING and
			// broadcasts an error.
			if (!"".equals(playlistFilename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			}
			
			// A cancel that arrived before the expander exists can only be seen through this flag.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, compactPlaylistId);
				return;
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = 
							new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.name);
					
					if (playlistExpander != null) {
						// The four arrays are read in parallel: entry i of each one describes the
						// same track.
						fileUris      = resources.getStringArray(filesResId);
						titles        = resources.getStringArray(titlesResId);
						descriptions  = resources.getStringArray(descriptionsResId);
						trackTypes    = resources.getStringArray(trackTypesResId);
						
						// the expanded playlist takes over the compact playlist's properties
						playlistExpander.url = 
								compactPlaylist.url;
						playlistExpander.formatVersion = 
								compactPlaylist.formatVersion;
						playlistExpander.language = 
								compactPlaylist.language;
						playlistExpander.description = 
								compactPlaylist.description;
						
						// The expander is kept in the field while it runs, so onStartCommand or
						// onDestroy can cancel it halfway through.
						expandedPlaylist = playlistExpander.addTracks(fileUris, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation is tested before the null result, so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, 
							   compactPlaylistId);
			}
			else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, 
							   compactPlaylistId);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				broadcastPlaylistExpanded(expandedPlaylist, expandedPlaylist.id);
				
				// Status moves on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING, each
				// with its own broadcast.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, playlistFilename);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever getCurrentPlaylist holds; a null playlist or empty filename ends in
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flag and the cancel calls
		// reach work running right now on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// signal to the running work, if any, that it should stop as soon as possible 
			cancelRequested = true;
			
			if (playlistStore  != null) {
				playlistStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// The intent still goes to super and is queued, but onHandleIntent does nothing for
			// CANCEL; nothing shown resets cancelRequested.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is within
	 * maxAgeMilliSecs; every other outcome returns null, and the cause is left in status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
		playlistStore = new Playlist.PlaylistFileStore();
		Playlist playlist = null;
		
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, playlistFilename);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long ageMilliSecs = currentTimeMillis - playlistStore.timestamp;
					
					// With the default max age of 86400000 and a file saved one hour earlier, age
					// is 3600000, so it is FRESH. A timestamp later than now gives a negative age,
					// which counts as STALE.
					if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Writes the playlist through a new file store held in playlistStore; a CANCEL at this point
	 * can mark it cancelled, but onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFileStore(playlist);
			
			if (playlistStore == null) {
				return;
			}
			else {
				try {
					playlistStore.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					
					// Sets the action and category of the intent to broadcast
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(EXTRA_FILENAME, playlistFilename);

					sendBroadcast(intent);
				} 
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is up to date before the broadcast that
	 * follows each call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefEditor = sharedPreferences.edit();
			if (prefEditor != null) {
				prefEditor.putString(PLAYLIST_STATUS, status.name());
				prefEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename) {
		Intent intent = new Intent();
		
		// Sets the action and category of the intent to broadcast
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Published before sending so a receiver calling getCurrentPlaylist gets this playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, playlistFilename);

		sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String playlistFilename) {
		Intent intent = new Intent();
		
		// Sets the action and category of the intent to broadcast
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		
		sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) {
		Intent intent = new Intent();
		
		// Sets the action and category of the intent to broadcast
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(intent);
	}
	
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		
		// Sets the action and category of the intent to broadcast
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and id are added only when known, so receivers must expect either extra to be
		// missing.
		if (playlistFilename != null) intent.putExtra(EXTRA_FILENAME, playlistFilename);

		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(intent);
	}
}
