/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist from a file, EXPAND
 * builds a fuller playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in shared preferences, so
 * readStatus and the is... helpers can query progress from any component, and each outcome is
 * reported by broadcast. The loaded or expanded playlist is kept in a static field that EXPAND and
 * SAVE read, so both need a playlist already set by LOAD, EXPAND or setCurrentPlaylist. CANCEL is
 * caught in onStartCommand on the main thread and flags the running store or expander, which the
 * worker checks after each step.
 */
package com.Daltalin.NancyAjram;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119517_PlaylistManager extends IntentService
{
  /**
   * Store of the load or save in progress; it is replaced on each one and read from the main
   * thread by onStartCommand and onDestroy to cancel it, hence volatile.
   */
  private volatile Playlist.PlaylistFileStore fileStore;
  /**
   * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND handled
   * by this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status written to preferences; broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast take their STATUS extra from it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Shared by all instances and by callers through getCurrentPlaylist and setCurrentPlaylist; LOAD
   * and EXPAND replace it only on success, before broadcasting.
   */
  private static Playlist currentPlaylist;
  /**
   * Expander of the EXPAND in progress, kept so that a cancel from the main thread can reach it.
   */
  private volatile Playlist.PlaylistExpander expander;

  public Audio119517_PlaylistManager()
  {
    super("Audio119517_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
	return currentPlaylist;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed; for a cancelled
   * load no new status is written, a failed one is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    this.fileStore = new Playlist.PlaylistFileStore();
    if (this.fileStore != null)
    	try
		{
        long now = System.currentTimeMillis();
        this.fileStore.load(this, filename);
        // A cancelled store writes no status here; onHandleIntent then sees isCancelled and
        // records CANCELLED_LOADING itself.
        if ((!this.fileStore.isCancelled()) && (!this.fileStore.hasFailed())) {
          // Example: with the default maxAge of 86400000 ms, a copy stamped 25 hours before the
          // load began has age 90000000 and is stale, so null is returned; a maxAge of zero or
          // less turns the age check off.
          long age = now - this.fileStore.timestamp;

          // a stored copy older than the allowed age, or dated in the future, is not used
          if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
            writeStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.fileStore.readPlaylist(this);

            writeStatus(PlaylistStatus.FRESH);
          }
        } else if (this.fileStore.hasFailed()) {
          writeStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
		catch (FileNotFoundException e)
      {
        writeStatus(PlaylistStatus.NOT_FOUND);
      }
		catch (IOException e)
      {
        e.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Mode 0 is Context.MODE_PRIVATE; the preferences name and key must match those used in
    // writeStatus.
    SharedPreferences sp = context.getSharedPreferences("com.Daltalin.NancyAjram.Audio119517.PlaylistManager", 0);

    // With no stored STATUS the result is UNKNOWN; a stored string must be an enum constant name,
    // since valueOf throws IllegalArgumentException otherwise.
    if ((sp != null) && (sp.contains("STATUS")))
      return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null or empty filename, or an IOException from save all fall through to
    // ERROR_SAVING and an error broadcast; only a completed save returns early with SAVED and
    // PLAYLIST_SAVED.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      writeStatus(PlaylistStatus.SAVING);
      this.fileStore = new Playlist.PlaylistFileStore(playlist);
      if (this.fileStore == null) {
        return;
      }
		try
		{
			this.fileStore.save(this, filename);

			writeStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory("android.intent.category.DEFAULT");
			broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
			return;
        } catch (IOException e)
        {
			e.printStackTrace();
        }
    }
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void writeStatus(PlaylistStatus status)
  {
    // The field is updated first so that broadcasts sent right after this call carry this status.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.Daltalin.NancyAjram.Audio119517.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so another component calling readStatus after this returns
        // sees the new status.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    // Callers write the matching error status first, because the extra is taken from the current
    // field.
    broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcast);
  }

  /**
   * These checks read the persisted status, so they report the last status written by any instance
   * of the service, even one that has since stopped.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save under way is left to finish; otherwise a store still loading or saving is marked
    // CANCELLED so the worker thread sees it.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.fileStore != null) && ((this.fileStore.isLoading()) || (this.fileStore.isSaving())))
      {
        this.fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
      }
    }

    // Only an expander that is pending or running is cancelled; a finished one is left alone.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.action.LOAD".equals(action)) {
        writeStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(
          "com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME");
        // one day by default
        long maxAge = intent.getLongExtra(
          "com.Daltalin.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Any of three cancel signals (the CANCEL flag, a cancelled store or a cancelled
          // expander) turns the result into CANCELLED_LOADING, whether or not a playlist was read.
          if ((!this.cancelled) && ((this.fileStore == null) || (!this.fileStore.isCancelled())) &&
            ((this.expander == null) || (!this.expander.isCancelled()))) {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_LOADED");

                broadcast.addCategory("android.intent.category.DEFAULT");
                // The playlist is stored before the broadcast so that receivers can fetch it with
                // getCurrentPlaylist.
                setCurrentPlaylist(playlist);
                broadcast.putExtra(
                  "com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
              }

            }
            else {
              Intent broadcast = new Intent();
              broadcast.setAction("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

              broadcast.addCategory("android.intent.category.DEFAULT");
              // The STATUS extra tells why nothing was loaded, such as STALE, NOT_FOUND or
              // ERROR_LOADING as written by loadPlaylist.
              broadcast.putExtra(
                "com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS", this.status.name());

              broadcast.putExtra(
                "com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
            }
          }
          else {
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }

        }
        else
        {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      }
      else if ("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.action.EXPAND".equals(action))
      {
        writeStatus(PlaylistStatus.EXPANDING);

        Playlist source = getCurrentPlaylist();

        if (source != null) {
          // The id is captured here so that error broadcasts sent after expansion still name the
          // source playlist.
          String playlistId = source.id;

          // Each resource id defaults to 0 when its extra is absent; the four arrays are passed to
          // addTracks together.
          int filesResId = intent.getIntExtra(
            "com.Daltalin.NancyAjram.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(
            "com.Daltalin.NancyAjram.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(
            "com.Daltalin.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra(
            "com.Daltalin.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra(
            "com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME");
          // whether the expanded playlist is saved to the file afterwards
          boolean saveAfterExpanding = !"".equals(filename);
          saveAfterExpanding = (saveAfterExpanding) && (intent.getBooleanExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist expanded = null;

          // A CANCEL received before this point stops the expansion before any resources are read.
          if (this.cancelled) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          } else {
            final Resources resources = getResources();

            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(source.id, source.name);

              if (this.expander != null) {
                String[] fileNames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(typesResId);
                this.expander.name = source.name;
                this.expander.author = source.author;
                this.expander.description = source.description;

                this.expander.artwork = source.artwork;
                expanded = this.expander.addTracks(fileNames, titles, descriptions, trackTypes)
                  .build();
              }
            }
          }

          // Cancellation is checked again after building, since the expander can be cancelled
          // while tracks are added; a cancelled result is dropped even if one was built.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            writeStatus(PlaylistStatus.EXPANDED);

            if (expanded != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

              broadcast.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the source as current before the broadcast, so a
              // later SAVE writes the expanded one.
              setCurrentPlaylist(expanded);
              broadcast.putExtra(
                "com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(broadcast);
            }
            // The save runs after EXPANDED is broadcast and overwrites the status with SAVING,
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expanded, filename);
          } else {
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist there is nothing to expand, so the error broadcast carries no
          // id.
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.action.SAVE".equals(action)) {
        writeStatus(PlaylistStatus.SAVING);

        // With no current playlist, savePlaylist skips saving and reports ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), 
          intent.getStringExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME"));
      } else if ("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.action.CANCEL"
        .equals(action));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // cancelling is handled here, before the intent reaches the worker queue
    if ((intent != null) && ("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      // The flag and store state are set on the main thread while the worker may still be inside
      // loadPlaylist or the expander; the worker reads them after that step returns.
      this.cancelled = true;
      if (this.fileStore != null) {
        this.fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf ends the service, and onDestroy then cancels anything still pending or running.
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
