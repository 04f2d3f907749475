package com.Daltalin.NancyAjram;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the audio screens share. A screen lists the tracks of its playlist, which it gets through
 * its playlist manager: loaded from the playlist file, or else expanded from the screen's arrays
 * and saved to the file. A tapped track's info shows in dialog 2, with dialog 3 up while a
 * TrackInfoLoader looks for the track.
 */
public abstract class AudioPlaylistActivity extends ActionBarListActivity {
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    private static final String EXTRA = "com.Daltalin.NancyAjram.PlaylistManager.extra.";

    /** The screen's name in its manager's actions, e.g. "Audio119509"; also names its playlist file. */
    private final String key;
    private final Class<? extends IntentService> manager;
    private final int title;
    private final int playlistId;
    private final int playlistName;
    private final int files;
    private final int titles;
    private final int descriptions;
    private final int trackTypes;

    private ListView list;
    private Playlist playlist;
    /** The content of dialog 2 while it exists. */
    private View infoView;
    /** Read the tags of the track asked about; released when the request is over. */
    private MediaMetadataRetriever retriever;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (action("broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    AudioPlaylistActivity(String key, Class<? extends IntentService> manager, int title, int playlistId,
            int playlistName, int files, int titles, int descriptions, int trackTypes) {
        this.key = key;
        this.manager = manager;
        this.title = title;
        this.playlistId = playlistId;
        this.playlistName = playlistName;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /** The manager's current playlist. */
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** Whether the manager is loading or expanding. */
    abstract boolean isManagerBusy();

    /** The screen's listener for the loader that looks for this item. */
    abstract TrackInfoLoader.AudioLoadListener newLoadListener(AudioItem item);

    /** Whether the screen's info fields hold a track's info. */
    abstract boolean hasInfo();

    /** Copies the screen's info fields into dialog 2 (see showInfo). */
    abstract void fillInfoDialog();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.list_layout);
        setTitle(this.title);
        this.list = (ListView)findViewById(android.R.id.list);
        this.list.setOnItemClickListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(action("broadcast.PLAYLIST_LOADED"));
        filter.addAction(action("broadcast.PLAYLIST_EXPANDED"));
        filter.addAction(action("broadcast.PLAYLIST_NOT_LOADED"));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.receiver, filter);
        }
        startService(managerIntent("LOAD"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.receiver);
        if (isManagerBusy()) startService(managerIntent("CANCEL"));
        super.onDestroy();
    }

    private String action(String name) {
        return "com.Daltalin.NancyAjram." + this.key + ".PlaylistManager." + name;
    }

    private Intent managerIntent(String name) {
        return new Intent(this, this.manager).setAction(action("action." + name))
                .putExtra(EXTRA + "FILENAME", this.key + ".playlist");
    }

    /** No saved playlist: the manager expands the compact one from the arrays and saves it. */
    private void expandPlaylist() {
        setManagerPlaylist(new Playlist(getString(this.playlistId), getString(this.playlistName)));
        startService(managerIntent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", this.files)
                .putExtra(EXTRA + "TITLES_RES_ID", this.titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", this.descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", this.trackTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        this.playlist = playlist;
        ArrayList<String> trackTitles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) trackTitles.add(item.title);
        this.list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, trackTitles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = this.playlist.tracks.get(position);
        showDialog(DIALOG_PROGRESS);
        new TrackInfoLoader(item.location, newLoadListener(item)).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == DIALOG_TRACK_INFO && hasInfo()) {
            this.infoView = getLayoutInflater().inflate(R.layout.track_info, null);
            fillInfoDialog();
            return new AlertDialog.Builder(this).setView(this.infoView).setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on the loader's thread with what it found: reads the track's tags there and hands the
     * UI thread the listener (tags read), the fallback (tags unreadable) or the failure (nothing
     * found).
     */
    void readTags(TrackInfo info, TrackInfoListener listener, Runnable fallback, Runnable failure) {
        if (info == null) {
            runOnUiThread(failure);
            return;
        }
        this.retriever = new MediaMetadataRetriever();
        try {
            this.retriever.setDataSource(info.url, new HashMap<String, String>());
        } catch (RuntimeException e) {
            runOnUiThread(fallback);
            return;
        }
        TrackMetadata metadata = TrackMetadata.read(this.retriever);
        runOnUiThread(() -> listener.onTrackInfo(metadata));
    }

    /** The info request is over: releases the retriever that read the tags. */
    void endInfoRequest() {
        try {
            this.retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.retriever = null;
    }

    /** Shows a track's info in dialog 2, if it exists; detail is the genre or the year. */
    void showInfo(String title, String artist, String album, String detail, String location) {
        if (this.infoView == null) return;
        ((TextView)this.infoView.findViewById(R.id.info_title)).setText(title);
        ((TextView)this.infoView.findViewById(R.id.info_artist)).setText(artist);
        ((TextView)this.infoView.findViewById(R.id.info_album)).setText(album);
        ((TextView)this.infoView.findViewById(R.id.info_detail)).setText(detail);
        ((TextView)this.infoView.findViewById(R.id.info_location)).setText(location);
    }
}
