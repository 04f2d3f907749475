/*
 * Holds a track's artist, album, genre and year tags, read from a MediaMetadataRetriever; read
 * returns null rather than an object of four nulls, so a null handed to a listener means the track
 * had none of these four tags.
 */
package com.Daltalin.NancyAjram;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    public TrackMetadata(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /** The tags the retriever found, or null when the track has none of them. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag is enough to keep the object; the tags that are missing stay null in its fields.
        if (artist == null && album == null && genre == null && year == null) return null;
        return new TrackMetadata(artist, album, genre, year);
    }
}
