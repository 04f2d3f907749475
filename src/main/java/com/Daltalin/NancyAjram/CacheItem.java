package com.Daltalin.NancyAjram;

import java.io.Serializable;

/**
 * One audio file of the cache: its download status and progress, the name of its file in the
 * cache folder and whether that file has been downloaded.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum DownloadStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    DownloadStatus status = DownloadStatus.NONE;
    int progress;
    String fileName = "";
    boolean cached;

    /** An item with no status and no file, for URIs the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
