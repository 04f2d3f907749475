package com.Daltalin.NancyAjram;

/**
 * The audio screen of playlist 1: its tracks, and a track's info.
 */
public class Audio119509 extends AudioPlaylistActivity {
    /** A track's info for dialog 2: title, artist, album, genre and location; trackInfoExtra stays blank. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoExtra;
    String trackInfoUrl;
    boolean trackInfoAvailable;
    /** The loader's message when it could not read the track's location. */
    String lastErrorMessage;

    public Audio119509() {
        super("Audio119509", Audio119509_PlaylistManager.class, R.string.audio119509_title,
                R.string.audio119509_playlist_id, R.string.audio119509_playlist_name, R.array.audio119509_files,
                R.array.audio119509_titles, R.array.audio119509_descriptions, R.array.audio119509_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio119509_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio119509_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audio119509_PlaylistManager.isLoading(this);
    }

    @Override
    TrackInfoLoader.AudioLoadListener newLoadListener(AudioItem item) {
        return new Audio119509_TrackLoadListener(this, item);
    }

    @Override
    boolean hasInfo() {
        return this.trackInfoAvailable;
    }

    @Override
    void fillInfoDialog() {
        refreshInfoViews(this);
    }

    /** The loader's result for one item. */
    static void showTrackInfo(Audio119509 screen, AudioItem item, TrackInfo info) {
        screen.readTags(info, new Audio119509_TrackInfoLoadedListener(screen, item),
                new Audio119509_ShowTrackRunnable(screen, item), new Audio119509_TrackInfoErrorRunnable(screen));
    }

    /** The info request is over. */
    static void dismissInfoProgress(Audio119509 screen) {
        screen.endInfoRequest();
    }

    /** Copies the info fields into dialog 2. */
    static void refreshInfoViews(Audio119509 screen) {
        screen.showInfo(screen.trackInfoTitle, screen.trackInfoArtist, screen.trackInfoAlbum, screen.trackInfoGenre,
                screen.trackInfoUrl);
    }

    /** Makes dialog 2 show the new track: the next showDialog builds it from the info fields. */
    static void prepareInfoDialog(Audio119509 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }
}
