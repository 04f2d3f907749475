package com.Daltalin.NancyAjram;

/**
 * The audio screen of playlist 6: its tracks, and a track's info.
 */
public class Audio119534 extends AudioPlaylistActivity {
    /** A track's info for dialog 2: title, artist, album, year and location; trackComment stays blank. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackLocation;
    boolean trackInfoShown;
    /** The loader's message when it could not read the track's location. */
    String trackInfoMessage;

    public Audio119534() {
        super("Audio119534", Audio119534_PlaylistManager.class, R.string.audio119534_title,
                R.string.audio119534_playlist_id, R.string.audio119534_playlist_name, R.array.audio119534_files,
                R.array.audio119534_titles, R.array.audio119534_descriptions, R.array.audio119534_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio119534_PlaylistManager.getCurrent();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio119534_PlaylistManager.setCurrent(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audio119534_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.AudioLoadListener newLoadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    boolean hasInfo() {
        return this.trackInfoShown;
    }

    @Override
    void fillInfoDialog() {
        applyTrackInfoFields(this);
    }

    /** The loader's result for one item. */
    static void handleTrackInfo(Audio119534 screen, AudioItem item, TrackInfo info) {
        screen.readTags(info, new TrackInfoLoadedListener(screen, item), new ShowTrackRunnable(screen, item),
                new TrackInfoErrorRunnable(screen));
    }

    /** The info request is over. */
    static void dismissInfoProgress(Audio119534 screen) {
        screen.endInfoRequest();
    }

    /** Copies the info fields into dialog 2. */
    static void applyTrackInfoFields(Audio119534 screen) {
        screen.showInfo(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackYear,
                screen.trackLocation);
    }

    /** Makes dialog 2 show the new track: the next showDialog builds it from the info fields. */
    static void prepareInfoDialog(Audio119534 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }
}
