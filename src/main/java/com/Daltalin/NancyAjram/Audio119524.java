package com.Daltalin.NancyAjram;

/**
 * The audio screen of playlist 3: its tracks, and a track's info.
 */
public class Audio119524 extends AudioPlaylistActivity {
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

    public Audio119524() {
        super("Audio119524", Audio119524_PlaylistManager.class, R.string.audio119524_title,
                R.string.audio119524_playlist_id, R.string.audio119524_playlist_name, R.array.audio119524_files,
                R.array.audio119524_titles, R.array.audio119524_descriptions, R.array.audio119524_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio119524_PlaylistManager.getPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio119524_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audio119524_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.AudioLoadListener newLoadListener(AudioItem item) {
        return new Audio119524_TrackLoadListener(this, item);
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
    static void showTrackInfo(Audio119524 screen, AudioItem item, TrackInfo info) {
        screen.readTags(info, new Audio119524_TrackInfoLoadedListener(screen, item),
                new Audio119524_ShowTrackRunnable(screen, item), new Audio119524_TrackInfoErrorRunnable(screen));
    }

    /** The info request is over. */
    static void dismissInfoProgress(Audio119524 screen) {
        screen.endInfoRequest();
    }

    /** Copies the info fields into dialog 2. */
    static void refreshInfoViews(Audio119524 screen) {
        screen.showInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoYear,
                screen.infoLocation);
    }

    /** Makes dialog 2 show the new track: the next showDialog builds it from the info fields. */
    static void prepareInfoDialog(Audio119524 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }
}
