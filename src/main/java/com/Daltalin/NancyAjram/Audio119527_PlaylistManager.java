/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step records a PlaylistStatus both in the volatile
 * status field and, by name, in shared preferences, so the static isExpanding-style checks can
 * read progress from any component. broadcastError copies the current status into its intent, so
 * setStatus must be called before it. The process-wide loadedPlaylist passes work between actions:
 * a successful load or expansion replaces it, ACTION_EXPAND reads it as input and ACTION_SAVE
 * writes it out. ACTION_CANCEL is handled in onStartCommand on the main thread, where it flags the
 * active file store or expander while work is in progress.
 */
package com.Daltalin.NancyAjram;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Daltalin.NancyAjram.Playlist.PlaylistExpander;
import com.Daltalin.NancyAjram.Playlist.PlaylistFileStore;
import com.Daltalin.NancyAjram.Playlist.PlaylistFileStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/** PlaylistManager handles loading, saving, and expanding Playlists.
 */
public class Audio119527_PlaylistManager extends IntentService {
	
	/**
	 * Shared across the process; replaced only after a successful load or expansion, and read as
	 * the input to ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Last value passed to setStatus, read by broadcastError and the NOT_LOADED broadcast.
	 * Volatile like the fields below, because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load and each save, so a cancel reaches the most recently created store.
     */
    volatile private PlaylistFileStore fileStore;
	volatile private PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL; checked after a load and before an expansion starts.
	 */
	volatile private boolean cancelled;
	
	
	/**
	 * The default and only constructor.
	 **/
	public Audio119527_PlaylistManager() {
    // The name labels the IntentService worker thread.
    super("Audio119527_PlaylistManager");
	}

	
	/**
	 * @return The currently loaded Playlist, or null if none loaded.
	 **/
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	/**
	 * @param loaded The Playlist to load.
	 **/
	static void setLoadedPlaylist(final Playlist loaded) {
		loadedPlaylist = loaded;
	}
	
	
	/**
	 * Reads status from shared preferences.
	 * 
	 * @return The status from shared preferences.
	 **/
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// UNKNOWN is returned when the preferences or the key are absent.
		PlaylistStatus latestStatus = PlaylistStatus.UNKNOWN;

	    // Restore preferences
	    SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

	    if (settings != null) {
	    	if (settings.contains(PREF_STATUS)) {
	    		// setStatus stores the constant's name(), which valueOf maps back to the enum.
	    		final String savedStatus = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	        latestStatus = PlaylistStatus.valueOf(savedStatus);
	    	}
	    }
	    
	    return latestStatus;
	}

	
	/**
	 * @return true if the PlaylistManager is currently Expanding.
	 **/
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean result = ( readStatus(contextWrapper) == PlaylistStatus.EXPANDING );
			
		return result;
	}

	
	/**
	 * @return true if the PlaylistManager is currently Loading or Expanding.
	 **/
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus latestStatus = readStatus(contextWrapper);
	  // Preferences are read once, so both comparisons test the same value.
	  boolean result = ( latestStatus == PlaylistStatus.LOADING || latestStatus == PlaylistStatus.EXPANDING );
			
		return result;
	}

	
	/**
	 * @return true if the PlaylistManager is currently Saving or Expanding.
	 **/
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus latestStatus = readStatus(contextWrapper);
	  boolean result = ( latestStatus == PlaylistStatus.SAVING || latestStatus == PlaylistStatus.EXPANDING );
			
		return result;
	}

	
	@Override
	public void onCreate() {
    super.onCreate();
	}

	
	@Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work instead of waiting its turn.
		if ( intent != null ) {
	  	final String action = intent.getAction();
	  	
	  	if ( ACTION_CANCEL.equals(action) ) {
	  		cancelled = true;
	  		
	  		if ( fileStore != null ) {
	  			// Flags the active store; loadPlaylist and onHandleIntent check its cancelled
	  			// state once load returns.
	  			fileStore.state = StoreState.CANCELLED;
	  		}
	  		if ( expander != null ) {
	  			expander.cancel();
	  		}
	  		
	  		// The cancel intent is still passed to super below and so reaches onHandleIntent,
	  		// which ignores it.
	  		stopSelf();
	  	}
		}
		
    return super.onStartCommand(intent, flags, startId);
  }

	
	@Override
  public void onDestroy() {
		// Cancels an unfinished load or save unless the status is SAVING, so a save already under
		// way is left to finish.
		if ( status != PlaylistStatus.SAVING && fileStore != null && ( fileStore.isLoading() || fileStore.isSaving() ) ) {
			fileStore.state = StoreState.CANCELLED;
		}
		// A pending or running expansion is cancelled when the service is destroyed.
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		
    super.onDestroy();
  }

	
	@Override
	protected void onHandleIntent(final Intent workIntent) {
		if ( workIntent != null ) {
  		final String action = workIntent.getAction();
    
	  	// Load flow: status goes to LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or
	  	// ERROR_LOADING, and the outcome is broadcast.
	  	if ( ACTION_LOAD.equals(action) ) {
	  		setStatus(PlaylistStatus.LOADING);
	  		final String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
	  		// The default maximum age is 1 day.
	  		final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_IN_DAY);

	  		// A null or empty filename fails at once with ERROR_LOADING, without touching any
	  		// file.
	  		if (playlistFilename == null || "".equals(playlistFilename)) {
	  			setStatus(PlaylistStatus.ERROR_LOADING);
		  		broadcastError(playlistFilename, null);
	  		}
	  		else {
		    	final Playlist newPlaylist = loadPlaylist(playlistFilename, maxAge);
	  		
		    	// Any of the three cancel signals outranks a loaded result, so a playlist read
		    	// just before a cancel is discarded.
		    	if ( cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()) ) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(playlistFilename, null);
		    	}
		    	else if ( newPlaylist != null ) {
		    		if ( newPlaylist != null ) {
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // Stored before the broadcast so receivers calling getLoadedPlaylist see
					    // the new playlist.
					    loadedPlaylist = newPlaylist;
					    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					    sendBroadcast(broadcastIntent);
		    		}
		    	}
		    	else {
				    // Reached when loadPlaylist returned null and no cancel was seen.
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // EXTRA_STATUS says why: STALE, NOT_FOUND or ERROR_LOADING.
				    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				    sendBroadcast(broadcastIntent);
		    	}
	  		}
	  	}
	  	else if ( ACTION_EXPAND.equals(action) ) {
	  		// Expand flow: reads the loaded playlist, builds a new one from four string-array
	  		// resources, replaces the loaded playlist and, if asked, saves it.
	  		setStatus(PlaylistStatus.EXPANDING);
	  		final Playlist newPlaylist;
	  		final Playlist toExpand = Audio119527_PlaylistManager.getLoadedPlaylist();
	    	
	    	if ( toExpand != null ) {
	  			// Kept for the error broadcasts below.
	  			final String playlistId = toExpand.id;
	  			
	  			// Each extra holds the resource id of a string array handed to the expander.
	  			final int fileArraypath = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	  			final int titleArraypath = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	  			final int descriptionArraypath = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	  			final int typeArraypath = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	  			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
	  			// Saving needs both a non-empty filename and EXTRA_SAVE_AFTER_EXPANDING set to
	  			// true; that flag defaults to false.
	  			boolean saveAfterExpanding = !"".equals(filename);
	  			if ( saveAfterExpanding ) {
	  				saveAfterExpanding = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	  			}
		    	
		    	// A cancel that arrived before expansion starts ends the request here, before any
		    	// expander is created.
		    	if ( cancelled ) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, toExpand.id);
		    		newPlaylist = null;
		    		return;
		    	}
		    	else if ( toExpand != null ) {
			    	final Resources resources = getResources();
			    	
			    	if ( resources != null ) {
				    	// Assigned to the field before work starts so a cancel from onStartCommand
				    	// or onDestroy can reach it.
				    	expander = new PlaylistExpander(toExpand.id, toExpand.name);
				    	if ( expander != null ) {
					    	final String[] trackUrls = resources.getStringArray(fileArraypath);
					    	final String[] trackTitles = resources.getStringArray(titleArraypath);
					    	final String[] trackDescriptions = resources.getStringArray(descriptionArraypath);
					    	final String[] trackTypes = resources.getStringArray(typeArraypath);
					    	// Carry forward the defaults from the Playlist being expanded.
					    	expander.defaultFile = toExpand.defaultFile;
						    expander.defaultDescription = toExpand.defaultDescription;
						    expander.defaultTitle = toExpand.defaultTitle;
						    expander.defaultTrackType = toExpand.defaultTrackType;

					    	// Expand all the track types.
					    	newPlaylist = expander.addTracks(trackUrls, trackTitles, trackDescriptions, trackTypes).build();
				    	}
				    	else {
				    		newPlaylist = null;
				    	}
			    	}
			    	else {
			    		newPlaylist = null;
			    	}
		    	}
		    	else {
		    		newPlaylist = null;
		    	}
		    	
		    	// A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if a
		    	// playlist was built, and the loaded playlist is kept.
		    	if ( expander == null || !expander.isCancelled() ) {
		    		if ( newPlaylist != null ) {
		    			setStatus(PlaylistStatus.EXPANDED);

		    			if ( newPlaylist != null ) {
	    				  Intent broadcastIntent = new Intent();
	    				  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    				  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				  // As with loading, replaced before the broadcast so receivers see the
	    				  // expanded playlist.
	    				  loadedPlaylist = newPlaylist;
	    				  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	    				  sendBroadcast(broadcastIntent);
		    			}
		    			
		    			if ( saveAfterExpanding ) {
		    				// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
		    				// persisted status ends as the save result rather than EXPANDED.
		    				savePlaylist(newPlaylist, filename);
		    			}
		    		}
		    		else {
		  				setStatus(PlaylistStatus.ERROR_EXPANDING);
			  			broadcastError(null, playlistId);
		    		}
		    	}
		    	else {
		  			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			  		broadcastError(null, playlistId);
		    	}

	    	}
	    	else {
	    		// No playlist is loaded, so there is nothing to expand and no id to report.
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    	}
	  	}
	  	else if ( ACTION_SAVE.equals(action) ) {
	  		setStatus(PlaylistStatus.SAVING);
	  		final String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
	  		// Saves the process-wide playlist; a null playlist or a null or empty filename ends in
	  		// ERROR_SAVING.
	  		savePlaylist(loadedPlaylist, playlistFilename);
	  	}
	  	else if ( ACTION_CANCEL.equals(action) ) {
	  		// Do nothing here: onStartCommand handles ACTION_CANCEL for fileStore and expander.
	  	}
		}
	}
	
	
	/**
	 * Attempt to load the cached URL Playlist, specified by filename, no older than some maximum age.
	 * 
	 * @param filename The name of the cached URL Playlist file to load.
	 * @param maxAge The maximum age in milliseconds to use the Playlist as is.
	 * @return The Playlist loaded from the file, or null if it was stale or could not be loaded.
	 **/
	private Playlist loadPlaylist(final String filename, final long maxAge) {
  	
  	Playlist newPlaylist = null;
  	
		// A new store for each load, published in the field so a cancel can reach it.
		fileStore = new PlaylistFileStore();

		// Just in case.
		if ( fileStore != null ) {
		  try {
		  	// Taken before load, so the age is measured as of the moment loading began.
		  	final long currentTime = System.currentTimeMillis();
		  	fileStore.load(this, filename);
		  	
		  	// On cancel the status is left unchanged, on failure it is ERROR_LOADING; both return
		  	// null.
		  	if ( !fileStore.isCancelled() && !fileStore.hasFailed() ) {
			  	final long age = currentTime - fileStore.timestamp;
			  	
			  	// A maxAge of zero or less disables the age check; a negative age, from a
			  	// timestamp later than now, counts as stale. Example: a file saved 2 hours earlier
			  	// has age 7,200,000 ms, within the default 86,400,000, so it is FRESH.
			  	if ( maxAge <= 0L || (age >= 0L && age <= maxAge) ) {
			  		newPlaylist = fileStore.readPlaylist(this);
			  		setStatus(PlaylistStatus.FRESH);
			  	}
			  	else {
			  		setStatus(PlaylistStatus.STALE);
			  	}
		  	}
		  	else if ( fileStore.hasFailed() ) {
		  		setStatus(PlaylistStatus.ERROR_LOADING);
		  	}
		  }
		  catch ( FileNotFoundException e ) {
		  	// A missing file is reported as NOT_FOUND rather than a general load error; this catch
		  	// must come before IOException, its superclass.
		  	setStatus(PlaylistStatus.NOT_FOUND);
		  }
		  catch ( IOException e ) {
		  	e.printStackTrace();
		  	setStatus(PlaylistStatus.ERROR_LOADING);
		  }
		}
		
		return newPlaylist;
	}
	
	
	/**
	 * Saves the Playlist to filename.
	 * 
	 * @param playlist The Playlist to save.
	 * @param filename The name of the file to save the Playlist into.
	 **/
	private void savePlaylist(final Playlist playlist, final String filename) {
  	
  	// A null playlist or a null or empty filename skips the save and falls through to the failure
  	// path.
  	if ( playlist != null && filename != null && !"".equals(filename) ) {
  		setStatus(PlaylistStatus.SAVING);
  		// Built from the playlist and published in the field so onDestroy can see a save in
  		// progress.
  		fileStore = new PlaylistFileStore(playlist);
  		
  		// Just in case.
  		if ( fileStore != null ) {
        try {
    		  fileStore.save(this, filename);
    		  // SAVED is set before the broadcast so receivers reading the status see it.
    		  setStatus(PlaylistStatus.SAVED);

    		  Intent broadcastIntent = new Intent();
    		  broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    		  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		  sendBroadcast(broadcastIntent);
    		  
    		  // Success.
    		  return;
        }
  		  catch ( IOException e ) {
  		  	e.printStackTrace();
  		  }
  		}
  	}
  	
  	// Only executed on failure.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status just set, so the intent carries ERROR_SAVING.
		broadcastError(filename, null);
	}
	
	
	/**
	 * @param playlistStatus The new status.
	 **/
	private void setStatus(final PlaylistStatus playlistStatus) {
		// The field is updated first so a broadcastError call right after sees the new value.
		status = playlistStatus;
    // Persist
    SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

    if (settings != null) {
    	SharedPreferences.Editor preferencesEditor = settings.edit();
    	if (preferencesEditor != null) {
    		// Stored as name(), the form readStatus parses back; commit writes synchronously, so
    		// the status is persisted before any broadcast that follows.
    		preferencesEditor.putString(PREF_STATUS, playlistStatus.name());

    		// Commit the edits!
    		preferencesEditor.commit();
    	}
    }
	}
	
	
	/**
	 * Broadcast an error message.
	 * 
	 * @param filename The filename causing the error, if not null.
	 * @param playlistId The playlistId causing the error, if not null.
	 **/
	private void broadcastError(final String filename, final String playlistId) {

	  // Every error carries EXTRA_STATUS; filename and playlist id are added only when non-null,
	  // so receivers must allow either to be absent.
	  Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	  sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Preferences file that holds the status under PREF_STATUS, shared with the static status
	 * checks.
	 */
	public static final String PREFERENCES = "com.Daltalin.NancyAjram.Audio119527.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	// Actions
	
	public static final String ACTION_EXPAND = "com.Daltalin.NancyAjram.Audio119527.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.Daltalin.NancyAjram.Audio119527.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.Daltalin.NancyAjram.Audio119527.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.Daltalin.NancyAjram.Audio119527.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	
	public static final String BROADCAST_PLAYLIST_ERROR = "com.Daltalin.NancyAjram.Audio119527.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Daltalin.NancyAjram.Audio119527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Daltalin.NancyAjram.Audio119527.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Daltalin.NancyAjram.Audio119527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Daltalin.NancyAjram.Audio119527.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Extras
	
	public static final String EXTRA_FILES_RES_ID = "com.Daltalin.NancyAjram.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Daltalin.NancyAjram.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Daltalin.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Daltalin.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE = "com.Daltalin.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Daltalin.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms; the default for EXTRA_MAX_AGE.
   */
  public static final long MILLISECS_IN_DAY = 86400000L;
}
