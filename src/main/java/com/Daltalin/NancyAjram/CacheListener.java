package com.Daltalin.NancyAjram;

import com.Daltalin.NancyAjram.CacheItem.DownloadStatus;

/**
 * Told each time a cached item's download status changes.
 */
public interface CacheListener {
    void onStatusChanged(String uri, DownloadStatus status);
}
