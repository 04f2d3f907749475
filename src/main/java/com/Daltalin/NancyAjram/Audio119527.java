package com.Daltalin.NancyAjram;

/**
 * The audio screen of playlist 4: its tracks, and a track's info.
 */
public class Audio119527 extends AudioPlaylistActivity {
    /** A track's info for dialog 2: title, artist, album, year and location; trackComment stays blank. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean trackInfoShown;
    /** The loader's message when it could not read the track's location. */
    String lastErrorMessage;

    public Audio119527() {
        super("Audio119527", Audio119527_PlaylistManager.class, R.string.audio119527_title,
                R.string.audio119527_playlist_id, R.string.audio119527_playlist_name, R.array.audio119527_files,
                R.array.audio119527_titles, R.array.audio119527_descriptions, R.array.audio119527_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio119527_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio119527_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audio119527_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.AudioLoadListener newLoadListener(AudioItem item) {
        return new Audio119527_TrackLoadListener(this, item);
    }

    @Override
    boolean hasInfo() {
        return this.trackInfoShown;
    }

    @Override
    void fillInfoDialog() {
        refreshInfoViews(this);
    }

    /** The loader's result for one item. */
    static void showTrackInfo(Audio119527 screen, AudioItem item, TrackInfo info) {
        screen.readTags(info, new Audio119527_TrackInfoLoadedListener(screen, item),
                new Audio119527_ShowTrackRunnable(screen, item), new Audio119527_TrackInfoErrorRunnable(screen));
    }

    /** The info request is over. */
    static void dismissInfoProgress(Audio119527 screen) {
        screen.endInfoRequest();
    }

    /** Copies the info fields into dialog 2. */
    static void refreshInfoViews(Audio119527 screen) {
        screen.showInfo(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackYear,
                screen.trackPath);
    }

    /** Makes dialog 2 show the new track: the next showDialog builds it from the info fields. */
    static void prepareInfoDialog(Audio119527 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }
}
