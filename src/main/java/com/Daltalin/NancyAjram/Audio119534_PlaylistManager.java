/*
 * An IntentService that loads a playlist file, builds an expanded playlist from string-array
 * resources, and saves a playlist, each on the service's worker thread. The static field current
 * links the steps: LOAD and EXPAND replace it, EXPAND reads it and SAVE writes it. Every step
 * records its status through setStatus, which keeps a volatile field and a shared-preferences
 * entry in step. The static query methods read that entry, so they work without a service
 * instance. loadPlaylist and savePlaylist each put a fresh file store in a field, and EXPAND does
 * the same with its expander, so that onStartCommand and onDestroy on the main thread can cancel
 * the work in progress.
 */
package com.Daltalin.NancyAjram;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Background service that loads, expands and saves the current playlist.
 *
 * The status of every step is stored in the shared preferences (key STATUS),
 * so callers can always look up how the background task did. Results are
 * sent as broadcasts:
 *   LOAD    -> PLAYLIST_LOADED (extra FILENAME) or
 *              PLAYLIST_NOT_LOADED (extras STATUS, FILENAME)
 *   EXPAND  -> PLAYLIST_EXPANDED (extra PLAYLIST_ID); the expanded playlist is
 *              saved afterwards if SAVE_AFTER_EXPANDING is set and FILENAME is
 *              not empty
 *   SAVE    -> PLAYLIST_SAVED (extra FILENAME)
 *   errors  -> ERROR (extra STATUS, optionally FILENAME or PLAYLIST_ID)
 *
 * CANCEL is handled in onStartCommand(...), so it takes effect while another
 * intent is still being processed in onHandleIntent(...).
 */
public class Audio119534_PlaylistManager extends IntentService 
{    
    /**
     * The playlist is static, so it outlives any one service instance. It stays null until
     * setCurrent or a successful LOAD or EXPAND sets it.
     */
    static Playlist getCurrent()
    {
        return current;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed; the status is
     * set accordingly except in the cancelled case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) 
    {
        Playlist playlist = null;
        
        // The field is replaced on every load, so a CANCEL or onDestroy acts on the store doing
        // this load and not on an earlier one.
        fileStore = new Playlist.PlaylistFileStore();
        
        if (fileStore != null)
        {
            try 
            {
                // The clock is read before load() runs, so the file's age is measured from the
                // start of loading and not from its end.
                long currMillis = System.currentTimeMillis();
                fileStore.load(this, filename);
                
                // A cancelled store sets no status, so it stays LOADING and onHandleIntent reports
                // CANCELLED_LOADING; a failed one gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
                if (fileStore.isCancelled() || fileStore.hasFailed())
                {
                    playlist = null;
                    if (fileStore.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    long fileAge = currMillis - fileStore.timestamp;                
                
                    if (maxAgeMillis >  0)
                    {
                        // With the default limit of 86,400,000 ms, a file whose timestamp is
                        // 7,200,000 ms (2 hours) old is read and marked FRESH, while one
                        // 90,000,000 ms old is STALE. A negative age means the timestamp lies in
                        // the future, and that case is treated as stale too.
                        if (fileAge < 0 || fileAge > maxAgeMillis)
                        {
                            // the playlist file is older than the allowed age
                            playlist = null;
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            playlist = fileStore.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else
                    {
                        // no maximal age given, the playlist is always loaded
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } 
            catch (FileNotFoundException ffe) 
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException ioe) 
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }       
        }
        else
            playlist = null;
        
        return playlist;
    }
    
    /**
     * Reads the preference file and key that setStatus writes, so any component can query the last
     * step's status. It returns UNKNOWN when nothing has been stored yet. valueOf throws
     * IllegalArgumentException if the stored string is not the name of a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences appSharedPrefs = contextWrapper.getSharedPreferences("com.Daltalin.NancyAjram.Audio119534.PlaylistManager", 
                0);
        
        if (appSharedPrefs != null && appSharedPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(appSharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return(status);
    }
    
    /**
     * Lets other components install the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrent(Playlist current)
    {
        Audio119534_PlaylistManager.current = current;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean isError = true;
        
        if (playlist != null 
                && 
            filename != null
                && 
            !"".equals(filename))
        {
            // SAVING is recorded before the write, so isSavingOrExpanding reports true while the
            // file is being written.
            setStatus(PlaylistStatus.SAVING);
            
            fileStore = new Playlist.PlaylistFileStore(playlist);
            
            if (fileStore == null)
            {
                return;
            }
            else
            {
                try
                {
                    // SAVED and the broadcast are reached only if save() returns normally. An
                    // IOException leaves isError true and goes to the error path below.
                    fileStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Daltalin.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent); 
                    
                    isError = false;
                }
                catch (IOException ioe)
                {
                    isError = true;
                    ioe.printStackTrace();
                }
            }
        }
        
        // A single error path covers both rejected arguments and a failed write.
        if (isError)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }
    
    /**
     * The field feeds sendError and the PLAYLIST_NOT_LOADED extra. commit() writes synchronously,
     * so readStatus in another component sees the new value once this call returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        final SharedPreferences appSharedPrefs = getSharedPreferences("com.Daltalin.NancyAjram.Audio119534.PlaylistManager", 
                0);
        
        if (appSharedPrefs != null)
        {
            final SharedPreferences.Editor preferencesEditor = appSharedPrefs.edit();
            
            if (preferencesEditor != null)
            {                
                preferencesEditor.putString("STATUS", status.name());
            
                preferencesEditor.commit();
            }
        }
    }    
    
    /**
     * The STATUS extra comes from the status field, so callers must call setStatus first. Every
     * call site in this class does so on the line before.
     */
    private void sendError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Daltalin.NancyAjram.Audio119534.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
            broadcastIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
        
        if (playlistId != null)
            broadcastIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reports true only while the persisted status is exactly LOADING or EXPANDING. A finished,
     * failed or cancelled step gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.LOADING
                    ||
               status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.SAVING
                    ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The name passed to the superclass names the worker thread. Android needs this public
     * no-argument constructor to create the service.
     */
    public Audio119534_PlaylistManager() 
    {
        super("Audio119534_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
    }

    @Override
    public void onDestroy() 
    {
        // A running load or save is marked cancelled unless the status is SAVING, so a save that
        // is in progress is not flagged as cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING 
            &&
            fileStore != null 
                && 
            (fileStore.isLoading() || fileStore.isSaving()))
        {
            fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        }
        
        // An expander that is still running or waiting is cancelled as well, so EXPAND handling
        // that checks isCancelled() reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {        
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ("com.Daltalin.NancyAjram.Audio119534.PlaylistManager.action.LOAD".equals(action)) 
            {
                // LOADING is set first, so status queries see it during the load. It is also the
                // value that a cancelled store leaves behind.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME");
                
                // 1000*60*60*24 = 86,400,000 fits in an int. The result is the default when the
                // intent carries no MAX_AGE_MILLISECS. A value of 0 or less passed in the intent
                // turns the age check off.
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 1 day
                
                maxAgeMillis = intent.getLongExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }                
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation is checked before the result, so a playlist that loaded fully
                    // is still discarded, and current is left unchanged, if a CANCEL arrived
                    // meanwhile. cancelled is not reset anywhere in this class, so later intents
                    // handled by the same instance are also reported as cancelled.
                    if (cancelled
                            ||
                            (fileStore != null && fileStore.isCancelled())
                                ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }                    
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Daltalin.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // current is replaced before the broadcast is sent, so receivers of
                            // PLAYLIST_LOADED can call getCurrent() right away.
                            current = playlist;
                            broadcastIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
                            
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else 
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.Daltalin.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: usually STALE, NOT_FOUND or
                        // ERROR_LOADING, or FRESH if readPlaylist returned null.
                        broadcastIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);                       
                    }
                }
            } 
            else if ("com.Daltalin.NancyAjram.Audio119534.PlaylistManager.action.EXPAND".equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist oldCurrentPlaylist = Audio119534_PlaylistManager.getCurrent();
                
                if (oldCurrentPlaylist != null)
                {
                    // The id is taken from the pre-expansion playlist and used in the error
                    // broadcasts below.
                    String playlistId = oldCurrentPlaylist.id;
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;
                    
                    // All four array ids must be supplied. A missing one defaults to 0, which
                    // getStringArray cannot resolve.
                    int files_res_id = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME");
                    
                    // A null filename passes this test, because "".equals(null) is false. In that
                    // case saving is attempted and savePlaylist reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    // A CANCEL that is already seen skips the build entirely and returns before
                    // any expander is created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        sendError(null, oldCurrentPlaylist.id);
                        return;
                    }                
                    else
                    {
                        if (oldCurrentPlaylist != null)
                        {
                            Resources resources = getResources();
                            
                            if (resources != null)
                            {
                                // The expander is stored in the field before building, so a CANCEL
                                // or onDestroy on the main thread can stop it midway.
                                expander = new Playlist.PlaylistExpander(oldCurrentPlaylist.id, oldCurrentPlaylist.name);
                                
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(files_res_id);
                                    String[] titles = resources.getStringArray(titles_res_id);
                                    String[] descriptions = resources.getStringArray(descriptions_res_id);
                                    String[] trackTypes = resources.getStringArray(track_types_res_id);
                                    
                                    expander.author = oldCurrentPlaylist.author;                                
                                    expander.url = oldCurrentPlaylist.url;
                                    expander.artwork = oldCurrentPlaylist.artwork;
                                    expander.genre = oldCurrentPlaylist.genre;
                                    
                                    // The four arrays are handed over together, in the order
                                    // files, titles, descriptions, track types.
                                    expandedPlaylist = 
                                            expander
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                
                    // As with LOAD, cancellation wins over a built result, so current keeps the
                    // old playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        sendError(null, playlistId);                    
                    }                    
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Daltalin.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // current becomes the expanded playlist before the broadcast, and the
                            // optional save below writes that same object.
                            current = expandedPlaylist;
                            broadcastIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // When saving, the persisted status then moves on to SAVING and then SAVED
                        // or ERROR_SAVING, so EXPANDED is only the final status when no save
                        // follows.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else 
                    {                        
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        
                        sendError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    sendError(null, null);
                }
            } 
            else if ("com.Daltalin.NancyAjram.Audio119534.PlaylistManager.action.SAVE".equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                
                // SAVE always writes the shared current playlist. A null one ends in ERROR_SAVING
                // inside savePlaylist.
                Playlist currentPlaylist = Audio119534_PlaylistManager.getCurrent();
                String filename = intent.getStringExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME");
                
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.Daltalin.NancyAjram.Audio119534.PlaylistManager.action.CANCEL".equals(action)) 
            {
                // cancelling is handled in onStartCommand(...)
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // onStartCommand runs on the main thread for each intent before the superclass queues it.
        // Because of that, CANCEL also reaches onHandleIntent, where it does nothing.
        if (intent != null) 
        {
            String action = intent.getAction();
            
            if ("com.Daltalin.NancyAjram.Audio119534.PlaylistManager.action.CANCEL".equals(action)) 
            {
                // checked by onHandleIntent(...) for the intents still to be processed
                cancelled = true;
                
                // abort a running load or save
                if (fileStore != null)
                {
                    fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
                }
                
                if (expander != null)
                    expander.cancel();
                
                // Stopping the service leads to onDestroy, which cancels the store and the
                // expander again if they are still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /////////////////////////////////////////////////////////////////////////
    //  D A T A
    /////////////////////////////////////////////////////////////////////////

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;
    
    private volatile Playlist.PlaylistExpander expander;
    
    private volatile Playlist.PlaylistFileStore fileStore;
    
    /**
     * The field is static and not volatile. It is written on the worker thread and read through
     * getCurrent and setCurrent by other components.
     */
    private static Playlist current;
}
