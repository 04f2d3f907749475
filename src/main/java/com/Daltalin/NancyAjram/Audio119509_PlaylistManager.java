/*
 * Background service that loads, expands and saves a single shared playlist, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions. onHandleIntent works through one intent at a time on the
 * IntentService worker thread. onStartCommand handles CANCEL at once on the main thread by
 * flagging the running file store or expander. Each step's status is kept in memory and persisted
 * to shared preferences, where the static is-methods read it. Results go out as broadcasts, and a
 * loaded or expanded playlist replaces the static current playlist.
 */
package com.Daltalin.NancyAjram;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119509_PlaylistManager extends IntentService {
    /**
     * Shared by the whole process: replaced on a successful load or expand, and read as the source
     * for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread, so each side sees the other's latest value.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio119509_PlaylistManager() {
        super("Audio119509_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A missing key yields UNKNOWN; a stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = wrapper.getSharedPreferences("com.Daltalin.NancyAjram.Audio119509.PlaylistManager", 0);
        if (pref != null && pref.contains("STATUS"))
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An active load is cancelled on destroy, but a store is left alone while the status is
        // SAVING, so a save already under way can finish.
        if (this.status != PlaylistStatus.SAVING && this.fileStore != null)
            if (this.fileStore.isLoading() || this.fileStore.isSaving())
                this.fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here rather than in the queue, so it takes effect while an
            // earlier intent is still being handled; the intent is still passed on to super and
            // later reaches the empty CANCEL branch.
            if ("com.Daltalin.NancyAjram.Audio119509.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.fileStore != null)
                    this.fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcast;
            if ("com.Daltalin.NancyAjram.Audio119509.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, so a load cancelled mid-way
                    // reports CANCELLED_LOADING even if it produced a playlist.
                    if (this.cancelled || this.fileStore != null && this.fileStore.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.Daltalin.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that read it see the new one; the status stays as
                            // loadPlaylist left it, normally FRESH.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction("com.Daltalin.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.Daltalin.NancyAjram.Audio119509.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    String originalPlaylistId = source.id;
                    int filesResId = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so a requested save then fails in
                    // savePlaylist with ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source's id and name and copies its
                            // author, url, description and artwork; tracks come from four parallel
                            // string-array resources.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                this.expander.author = source.author;
                                this.expander.url = source.url;
                                this.expander.description = source.description;
                                this.expander.artwork = source.artwork;
                                playlist = this.expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Errors are reported with the id of the playlist that was being expanded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.Daltalin.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Daltalin.NancyAjram.Audio119509.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME"));
            } else if ("com.Daltalin.NancyAjram.Audio119509.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise it returns
     * null, with the reason stored in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A new store replaces the field, so onDestroy and CANCEL act on the load that is running
        // now.
        this.fileStore = new Playlist.PlaylistFileStore();
        if (this.fileStore != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                this.fileStore.load(this, filename);
                if (!(this.fileStore.isCancelled() || this.fileStore.hasFailed())) {
                    long age = now - this.fileStore.timestamp;
                    // A maxAge of zero or less turns the check off, and a timestamp in the future
                    // (negative age) counts as stale. Example: a file written 2 hours ago has age
                    // 7200000, which is within 86400000, so it is FRESH.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The store for this save replaces the field, so a later CANCEL or onDestroy targets the
        // save.
        this.fileStore = new Playlist.PlaylistFileStore(playlist);
        if (this.fileStore != null) {
            try {
                this.fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.Daltalin.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the status is persisted when this returns and readStatus in
     * other components sees it at once.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences pref = getSharedPreferences("com.Daltalin.NancyAjram.Audio119509.PlaylistManager", 0);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("STATUS", s.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String originalPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Daltalin.NancyAjram.Audio119509.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The current status is the error reason; the filename and playlist id are added only when
        // known.
        broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
        }
        if (originalPlaylistId != null) {
            broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID", originalPlaylistId);
        }
        sendBroadcast(broadcast);
    }
}
