package com.Daltalin.NancyAjram;

/**
 * Receives a track's tags on the UI thread; null when the track has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackMetadata metadata);
}
