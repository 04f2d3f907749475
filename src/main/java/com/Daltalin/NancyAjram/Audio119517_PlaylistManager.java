package com.Daltalin.NancyAjram;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the worker thread. Each step writes its status to
 * shared preferences so other components can poll it through readStatus, and results go out as
 * broadcasts.
 */
public class Audio119517_PlaylistManager extends IntentService
{
  /**
   * Volatile because the worker writes these while onStartCommand and onDestroy read them on the
   * main thread.
   */
  private volatile Playlist.PlaylistFileStore fileLoader;
  private volatile boolean cancelled;
  private volatile PlaylistStatus audioVar_PlaylistStatus = PlaylistStatus.UNKNOWN;
  /**
   * Shared across intents: EXPAND reads it, and a successful LOAD or EXPAND replaces it.
   */
  private static Playlist currentPlaylist;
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
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist playlist = null;
    this.fileLoader = new Playlist.PlaylistFileStore();
    if (this.fileLoader != null)
    	try
		{
        long l = System.currentTimeMillis();
        this.fileLoader.load(this, paramString);
        if ((!this.fileLoader.isCancelled()) && (!this.fileLoader.hasFailed())) {
          // Age of the stored copy, e.g. stored at 1000, now 1500, gives 500 ms. A max age of 0 or
          // less turns the check off.
          long l1 = l - this.fileLoader.timestamp;

          // a stored copy older than the allowed age, or dated in the future, is not used
          if ((paramLong > 0) && ((l1 < 0) || (l1 > paramLong))) {
            writeStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.fileLoader.readPlaylist(this);

            writeStatus(PlaylistStatus.FRESH);
          }
        } else if (this.fileLoader.hasFailed()) {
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

  /**
   * Returns UNKNOWN when no status has ever been written.
   */
  static PlaylistStatus readStatus(ContextWrapper modelContext)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = modelContext.getSharedPreferences("com.Daltalin.NancyAjram.Audio119517.PlaylistManager", 0);

    if ((sp != null) && (sp.contains("STATUS")))
      return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist) {
	currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename skips the store and goes straight to ERROR_SAVING
   * with an error broadcast. A successful save returns before that path.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString))) {
      writeStatus(PlaylistStatus.SAVING);
      this.fileLoader = new Playlist.PlaylistFileStore(paramPlaylist);
      if (this.fileLoader == null) {
        return;
      }
		try
		{
			this.fileLoader.save(this, paramString);

			writeStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntent.addCategory("android.intent.category.DEFAULT");
			localIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", paramString);
			sendBroadcast(localIntent);
			return;
        } catch (IOException e)
        {
			e.printStackTrace();
        }
    }
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit() writes synchronously, so readStatus sees the new value once this returns.
   */
  private void writeStatus(PlaylistStatus paramStatus)
  {
    this.audioVar_PlaylistStatus = paramStatus;
    SharedPreferences localSharedObject = getSharedPreferences("com.Daltalin.NancyAjram.Audio119517.PlaylistManager", 0);
    if (localSharedObject != null)
    {
      SharedPreferences.Editor localEditor = localSharedObject.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The status extra is whatever was last written, so callers write the status first. Filename and
   * playlist id are only added when non-null.
   */
  private void broadcastError(String paramString1, String paramString2) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS", this.audioVar_PlaylistStatus.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    sendBroadcast(localIntent);
  }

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
    // A save in progress is left to finish; only loads and expansions are cancelled here.
    if (this.audioVar_PlaylistStatus != PlaylistStatus.SAVING) {
      if ((this.fileLoader != null) && ((this.fileLoader.isLoading()) || (this.fileLoader.isSaving())))
      {
        this.fileLoader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
      }
    }

    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent does nothing. CANCEL reaches here too, but all its work was already done in
    // onStartCommand.
    if (paramIntent != null) {
      String action = paramIntent.getAction();
      if ("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.action.LOAD".equals(action)) {
        writeStatus(PlaylistStatus.LOADING);

        String str2 = paramIntent.getStringExtra(
          "com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME");
        // one day by default
        long l = paramIntent.getLongExtra(
          "com.Daltalin.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);
        if ((str2 != null) && (!"".equals(str2))) {
          Playlist localPlaylist2 = loadPlaylist(str2, l);
          // If any cancel flag was raised during the load, the result is dropped and
          // CANCELLED_LOADING is reported instead.
          if ((!this.cancelled) && ((this.fileLoader == null) || (!this.fileLoader.isCancelled())) &&
            ((this.expander == null) || (!this.expander.isCancelled()))) {
            if (localPlaylist2 != null) {
              if (localPlaylist2 != null) {
                Intent localIntent = new Intent();
                localIntent.setAction("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_LOADED");

                localIntent.addCategory("android.intent.category.DEFAULT");
                // The playlist is stored before the broadcast so receivers can fetch it with
                // getCurrentPlaylist.
                setCurrentPlaylist(localPlaylist2);
                localIntent.putExtra(
                  "com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", str2);
                sendBroadcast(localIntent);
              }

            }
            else {
              Intent localIntent = new Intent();
              localIntent.setAction("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

              localIntent.addCategory("android.intent.category.DEFAULT");
              // Carries the status loadPlaylist left, e.g. STALE or NOT_FOUND.
              localIntent.putExtra(
                "com.Daltalin.NancyAjram.PlaylistManager.extra.STATUS", this.audioVar_PlaylistStatus.name());

              localIntent.putExtra(
                "com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME", str2);
              sendBroadcast(localIntent);
            }
          }
          else {
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str2, null);
          }

        }
        else
        {
          // A missing or empty filename is reported as a load error without touching the file.
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
        }

      }
      else if ("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.action.EXPAND".equals(action))
      {
        writeStatus(PlaylistStatus.EXPANDING);

        Playlist localPlaylist1 = getCurrentPlaylist();

        if (localPlaylist1 != null) {
          // Kept so error broadcasts can name the playlist even when expansion yields nothing.
          String playlistId = localPlaylist1.id;

          // Callers must supply all four resource ids, since each one is passed straight to
          // getStringArray.
          int resourceId = 0;
          resourceId = paramIntent.getIntExtra(
            "com.Daltalin.NancyAjram.PlaylistManager.extra.FILES_RES_ID", resourceId);
          int titles_res_id = 0;
          titles_res_id = paramIntent.getIntExtra(
            "com.Daltalin.NancyAjram.PlaylistManager.extra.TITLES_RES_ID", titles_res_id);
          int descs_res_id = 0;
          descs_res_id = paramIntent.getIntExtra(
            "com.Daltalin.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descs_res_id);
          int trackTypes_res_id = 0;
          trackTypes_res_id = paramIntent.getIntExtra(
            "com.Daltalin.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypes_res_id);
          String str2 = paramIntent.getStringExtra(
            "com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME");
          // whether the expanded playlist is saved to the file afterwards
          boolean started_expanding = !"".equals(str2);
          // A null filename passes the empty check; savePlaylist then reports ERROR_SAVING.
          started_expanding = (started_expanding) && (paramIntent.getBooleanExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist localPlaylist2 = null;

          // A cancel received before this intent started skips expansion entirely.
          if (this.cancelled) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, localPlaylist1.id);
            return;
          } else {
            final Resources localResources = getResources();

            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);

              if (this.expander != null) {
                String[] fileNames = localResources.getStringArray(resourceId);
                String[] titles = localResources.getStringArray(titles_res_id);
                String[] descriptions = localResources.getStringArray(descs_res_id);
                String[] trackTypes = localResources.getStringArray(trackTypes_res_id);
                this.expander.name = localPlaylist1.name;
                this.expander.author = localPlaylist1.author;
                this.expander.description = localPlaylist1.description;

                this.expander.artwork = localPlaylist1.artwork;
                localPlaylist2 = this.expander.addTracks(fileNames, titles, descriptions, trackTypes)
                  .build();
              }
            }
          }

          if ((this.expander != null) && (this.expander.isCancelled())) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistId);
          } else if (localPlaylist2 != null) {
            writeStatus(PlaylistStatus.EXPANDED);

            if (localPlaylist2 != null) {
              Intent expansionResultIntent = new Intent();
              expansionResultIntent.setAction("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

              expansionResultIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before broadcasting, as in LOAD, so receivers get the expanded playlist.
              setCurrentPlaylist(localPlaylist2);
              expansionResultIntent.putExtra(
                "com.Daltalin.NancyAjram.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              sendBroadcast(expansionResultIntent);
            }
            // The save runs after the EXPANDED broadcast and reports its own outcome separately.
            if (started_expanding)
              savePlaylist(localPlaylist2, str2);
          } else {
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, playlistId);
          }
        } else {
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
        }
      } else if ("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist writes SAVING again, or ERROR_SAVING on bad input.
        writeStatus(PlaylistStatus.SAVING);

        savePlaylist(getCurrentPlaylist(), 
          paramIntent.getStringExtra("com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME"));
      } else if ("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.action.CANCEL"
        .equals(action));
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
    // cancelling is handled here, before the intent reaches the worker queue
    if ((paramIntent != null) && ("com.Daltalin.NancyAjram.Audio119517.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))) {
      // The flag stays set for this service instance, so later LOAD and EXPAND intents it handles
      // are reported as cancelled.
      this.cancelled = true;
      if (this.fileLoader != null) {
        this.fileLoader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service runs onDestroy, which also cancels any pending or running expansion.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
