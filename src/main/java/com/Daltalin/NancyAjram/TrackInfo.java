package com.Daltalin.NancyAjram;

/**
 * Where a TrackInfoLoader found a track.
 */
public class TrackInfo {
    /** The URL the track was found at, after redirects. */
    public final String url;
    public final String contentType;
    /** In bytes, or -1 when not known. */
    public final long length;

    public TrackInfo(String url, String contentType, long length) {
        this.url = url;
        this.contentType = contentType;
        this.length = length;
    }
}
