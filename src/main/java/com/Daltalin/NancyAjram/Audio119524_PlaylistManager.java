/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * choosing the work by the action of each queued intent in onHandleIntent. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through the static readStatus helpers without an instance of the service. Results go
 * out as broadcasts: loaded, not loaded, expanded, saved, or an error that carries the current
 * status name. The loaded or expanded playlist lives in a static field that getPlaylist and
 * setPlaylist share. A CANCEL intent is caught in onStartCommand on the main thread, where it sets
 * a flag and cancels the file store and expander the worker may be using.
 */
package com.Daltalin.NancyAjram;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119524_PlaylistManager extends IntentService {
    
    /**
     * Static, so the playlist outlives each service instance; an IntentService stops itself once
     * its queue is empty, and the next start still sees the same playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread assigns these in onHandleIntent, while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * report this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so it stays true for the
     * rest of this instance.
     */
    private volatile boolean cancelled;
    
    public Audio119524_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio119524_PlaylistManager");
    }
    
    /**
     * Null until a load or expansion succeeds or setPlaylist stores one.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the load is cancelled or failed, the file is stale, or the file is missing
     * or unreadable. For a cancelled load the status stays LOADING, a failed one is ERROR_LOADING;
     * the other cases record their own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // A new store for each load, kept in the field so a CANCEL or onDestroy on the main thread
        // can mark it cancelled while load is still running.
        fileStore = new Playlist.PlaylistFileStore();
        
        if(fileStore != null) {
            try {
                // Read before load, so the time the load itself takes is not added to the file's
                // age.
                final long now = System.currentTimeMillis();
                final long age;
                
                fileStore.load(this, filename);
                
                // a cancelled or failed load yields no playlist
                if(fileStore.isCancelled() || fileStore.hasFailed()) {
                    if(fileStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                
                age = now - fileStore.timestamp;
                
                // With the default one-day limit of 86,400,000 ms, a file saved 90,000,000 ms ago
                // is STALE. A negative age means the timestamp lies in the future, which is also
                // STALE. A limit of zero or less turns the check off.
                if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = fileStore.readPlaylist(this);
                    // FRESH is set even when readPlaylist returns null, so the caller then sends a
                    // not-loaded broadcast with status FRESH.
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch(final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the same preferences file and key that setStatus writes, so any component can read it.
     * It gives UNKNOWN when no status has been stored. valueOf throws if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.Daltalin.NancyAjram.Audio119524.PlaylistManager", MODE_PRIVATE);
        
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Replaces the shared playlist directly, with no status change and no broadcast.
     */
    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast that carries the filename only if it is not null.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            
            fileStore = new Playlist.PlaylistFileStore(playlist);
            
            if(fileStore != null) {
                try {
                    // An IOException from save skips the success path and falls through to the
                    // error block at the end of the method.
                    fileStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();

                    savedIntent.setAction("com.Daltalin.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(savedIntent);
                    
                    // Needed so a successful save does not fall through into the ERROR_SAVING
                    // block below.
                    return;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The field is set first and then committed to preferences. commit writes synchronously,
        // so readStatus sees the new value as soon as this returns.
        this.status = status;
        
        final SharedPreferences prefs = getSharedPreferences("com.Daltalin.NancyAjram.Audio119524.PlaylistManager", MODE_PRIVATE);
        
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        
        errorIntent.setAction("com.Daltalin.NancyAjram.Audio119524.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Uses the current status field, so every caller sets the status before it calls this
        // method.
        errorIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS", status.name());
        
        if(filename != null) {
            errorIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
        }
        
        if(playlistId != null) {
            errorIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(errorIntent);
    }
    
    /**
     * These checks read preferences, not the field, so they work from any component that has a
     * context.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks a loading or saving store as cancelled, but only while the status is not SAVING;
        // during SAVING the store is left alone.
        if(status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isLoading() || fileStore.isSaving())) {
            fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        }
        
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService hands intents to this method one at a time on its worker thread, in the
        // order they arrived.
        if(intent != null) {
            final String action = intent.getAction();
            
            if("com.Daltalin.NancyAjram.Audio119524.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded first, so isLoadingOrExpanding reports true for the whole load,
                // including the filename check.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the maximum age is AlarmManager.INTERVAL_DAY, one day
                // in milliseconds.
                final long maxAge = intent.getLongExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                    return;
                }
                
                final Playlist playlist = loadPlaylist(filename, maxAge);
                
                // Cancellation is checked after the load and wins over the result: a playlist read
                // before the cancel arrived is dropped, and CANCELLED_LOADING is broadcast
                // instead.
                if(cancelled
                        || (fileStore != null && fileStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist != null) {
                    if(playlist != null) {
                        final Intent loadedIntent = new Intent();
                        
                        loadedIntent.setAction("com.Daltalin.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Stored before the broadcast, so receivers that call getPlaylist get the
                        // new playlist; the recorded status stays FRESH.
                        currentPlaylist = playlist;
                        
                        loadedIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
                        
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    final Intent notLoadedIntent = new Intent();
                    
                    notLoadedIntent.setAction("com.Daltalin.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    notLoadedIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
                    
                    sendBroadcast(notLoadedIntent);
                }
            } else if("com.Daltalin.NancyAjram.Audio119524.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Builds a new playlist from the current playlist's id, name and metadata plus
                // tracks taken from four string-array resources named in the intent.
                final Playlist template = currentPlaylist;
                final String playlistId = (template == null ? null : template.id);
                
                if(template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    
                    return;
                }
                
                Playlist expanded = null;
                
                // Each resource id is 0 when its extra is absent.
                final int filesResId = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILES_RES_ID", 0x0);
                final int titlesResId = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.TITLES_RES_ID", 0x0);
                final int descriptionsResId = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x0);
                final int typesResId = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x0);
                
                final String filename = intent.getStringExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off here. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                // Checked before any resources are read, so a CANCEL that arrives first skips the
                // build entirely.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else {
                    final Resources res = getResources();
                    
                    if(res != null) {
                        expander = new Playlist.PlaylistExpander(template.id, template.name);
                        
                        if(expander != null) {
                            final String[] playlistFiles = res.getStringArray(filesResId);
                            final String[] playlistTitles = res.getStringArray(titlesResId);
                            final String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                            final String[] playlistTypes = res.getStringArray(typesResId);

                            expander.author = template.author;
                            expander.description = template.description;
                            expander.genre = template.genre;
                            expander.artwork = template.artwork;
                            
                            // The four arrays are passed side by side to addTracks, and build
                            // returns the finished playlist.
                            expanded = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTypes).build();
                        }
                    }
                }

                // A cancelled expander wins over any result. If nothing was built, for example
                // because getResources returned null, the status becomes ERROR_EXPANDING.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    if(expanded != null) {
                        final Intent expandedIntent = new Intent();
                        
                        expandedIntent.setAction("com.Daltalin.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Replaced before the broadcast, so receivers see the expanded playlist
                        // through getPlaylist.
                        currentPlaylist = expanded;
                        
                        expandedIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        
                        sendBroadcast(expandedIntent);
                    }
                    
                    if(saveAfterExpanding) {
                        // The save runs in the same intent, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                }
            } else if("com.Daltalin.NancyAjram.Audio119524.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist records
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME"));
            } else if("com.Daltalin.NancyAjram.Audio119524.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy instead of waiting behind the job it cancels.
        // super still queues it, and onHandleIntent then does nothing with it.
        if(intent != null && "com.Daltalin.NancyAjram.Audio119524.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            
            if(fileStore != null) {
                fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
            }
            
            if(expander != null) {
                expander.cancel();
            }
            
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
