package com.Daltalin.NancyAjram;

/**
 * The audio screen of playlist 2: its tracks, and a track's info.
 */
public class Audio119517 extends AudioPlaylistActivity {
    /** A track's info for dialog 2: title, artist, album, year and location; infoComment stays blank. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    boolean trackInfoReady;
    /** The loader's message when it could not read the track's location. */
    String trackInfoError;

    public Audio119517() {
        super("Audio119517", Audio119517_PlaylistManager.class, R.string.audio119517_title,
                R.string.audio119517_playlist_id, R.string.audio119517_playlist_name, R.array.audio119517_files,
                R.array.audio119517_titles, R.array.audio119517_descriptions, R.array.audio119517_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio119517_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio119517_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audio119517_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.AudioLoadListener newLoadListener(AudioItem item) {
        return new Audio119517_TrackLoadListener(this, item);
    }

    @Override
    boolean hasInfo() {
        return this.trackInfoReady;
    }

    @Override
    void fillInfoDialog() {
        refreshInfoViews(this);
    }

    /** The loader's result for one item. */
    static void showTrackInfo(Audio119517 screen, AudioItem item, TrackInfo info) {
        screen.readTags(info, new Audio119517_TrackInfoLoadedListener(screen, item),
                new Audio119517_ShowTrackRunnable(screen, item), new Audio119517_TrackInfoErrorRunnable(screen));
    }

    /** The info request is over. */
    static void dismissInfoProgress(Audio119517 screen) {
        screen.endInfoRequest();
    }

    /** Copies the info fields into dialog 2. */
    static void refreshInfoViews(Audio119517 screen) {
        screen.showInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoYear,
                screen.infoLocation);
    }

    /** Makes dialog 2 show the new track: the next showDialog builds it from the info fields. */
    static void prepareInfoDialog(Audio119517 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }
}
