package com.Daltalin.NancyAjram;

/**
 * The audio screen of playlist 5: its tracks, and a track's info.
 */
public class Audio119531 extends AudioPlaylistActivity {
    /** A track's info for dialog 2: title, artist, album, genre and description; infoExtra stays blank. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoDescription;
    boolean hasTrackInfo;
    /** The loader's message when it could not read the track's location. */
    String lastErrorText;

    public Audio119531() {
        super("Audio119531", Audio119531_PlaylistManager.class, R.string.audio119531_title,
                R.string.audio119531_playlist_id, R.string.audio119531_playlist_name, R.array.audio119531_files,
                R.array.audio119531_titles, R.array.audio119531_descriptions, R.array.audio119531_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio119531_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio119531_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audio119531_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.AudioLoadListener newLoadListener(AudioItem item) {
        return new ItemAudioLoadListener(this, item);
    }

    @Override
    boolean hasInfo() {
        return this.hasTrackInfo;
    }

    @Override
    void fillInfoDialog() {
        refreshInfoViews(this);
    }

    /** The loader's result for one item. */
    static void showTrackInfo(Audio119531 screen, AudioItem item, TrackInfo info) {
        screen.readTags(info, new ItemTrackInfoListener(screen, item), new ItemLoadRunnable(screen, item),
                new UnableToGetInfoRunnable(screen));
    }

    /** The info request is over. */
    static void dismissInfoProgress(Audio119531 screen) {
        screen.endInfoRequest();
    }

    /** Copies the info fields into dialog 2. */
    static void refreshInfoViews(Audio119531 screen) {
        screen.showInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre,
                screen.infoDescription);
    }

    /** Makes dialog 2 show the new track: the next showDialog builds it from the info fields. */
    static void prepareInfoDialog(Audio119531 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }
}
