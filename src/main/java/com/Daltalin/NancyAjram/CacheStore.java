package com.Daltalin.NancyAjram;

import com.Daltalin.NancyAjram.CacheItem.DownloadStatus;

/**
 * The audio cache: an item per URI with its download status and the file it is kept in.
 */
public interface CacheStore {
    CacheItem getItem(String uri);

    String getCachePath();

    void setListener(CacheListener listener);

    void setItemProgress(String uri, int progress);

    void setItemProgressAndStatus(String uri, int progress, DownloadStatus status);

    void setItemStatus(String uri, DownloadStatus status);

    void setItemPath(String uri, String path);

    void setItemFlag(String uri, boolean deleteFlag);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    DownloadStatus getStatus(String uri);

    String getFilePath(String uri);

    String getItemName(String uri);

    String generateFileName(String uri);
}
