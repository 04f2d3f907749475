/*
 * Keeps one CacheItem per URI and answers questions about its download status, file name and file
 * location. Reads never return null: an unknown URI gets a fresh empty item that is not stored.
 * Status and path setters create the entry on first use, while progress and flag setters skip
 * unknown URIs. Every status write goes through changeStatus, which calls the listener only when
 * the status really differs. As a Parcelable the map travels as the whole serialized HashMap, and
 * the listener is not carried across.
 */
package com.Daltalin.NancyAjram;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.Daltalin.NancyAjram.CacheItem.DownloadStatus;

import java.io.File;
import java.util.HashMap;

/**
 * The cache's items by URI. An item is created by the first status or path set for it; the
 * listener hears of every status change. Cached files live in a folder of the app's own storage.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * One shared instance with its own mutable map, so an item set on it is seen by every holder
     * of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings({"unchecked", "deprecation"})
        public AudioCacheMap createFromParcel(Parcel in) {
            // readSerializable returns a plain Serializable, hence the unchecked cast; the rebuilt
            // map has no listener until setListener is called.
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Folder name under the app's files directory; getCachePath joins the two on every call.
     */
    private static final String CACHE_FOLDER = "audio_cache";

    /** The items, also what AudioCacheSaver writes and AudioCacheLoader reads. */
    final HashMap<String, CacheItem> items;
    /**
     * Null until setListener; changeStatus checks for null before calling it.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        // The given map is kept as is, so the caller and this object share it.
        this.items = items;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        // Changes made to the returned empty item are lost, because it is never put in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return new File(AppSetup.getContext().getFilesDir(), CACHE_FOLDER).getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        // Progress for a URI with no entry is dropped rather than creating one.
        CacheItem item = this.items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setItemProgressAndStatus(String uri, int progress, DownloadStatus status) {
        CacheItem item = this.obtainItem(uri);
        // Progress is set before the status change, so a listener that reads the item sees the new
        // progress.
        item.progress = progress;
        this.changeStatus(uri, item, status);
    }

    @Override
    public void setItemStatus(String uri, DownloadStatus status) {
        this.changeStatus(uri, this.obtainItem(uri), status);
    }

    @Override
    public void setItemPath(String uri, String path) {
        this.obtainItem(uri).fileName = path;
    }

    @Override
    public void setItemFlag(String uri, boolean deleteFlag) {
        CacheItem item = this.items.get(uri);
        if (item != null) {
            // The argument is stored in the item's cached field, which isCached reads back.
            item.cached = deleteFlag;
        }
    }

    @Override
    public boolean hasItem(String uri) {
        // True only for URIs with a stored entry, even though getItem answers for any URI.
        return this.items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return this.getItem(uri).cached;
    }

    @Override
    public DownloadStatus getStatus(String uri) {
        return this.getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        String name = this.getItemName(uri);
        // A new item's file name is "", and that gives "" here rather than the bare folder path.
        return name.length() > 0 ? new File(this.getCachePath(), name).getPath() : "";
    }

    @Override
    public String getItemName(String uri) {
        return this.getItem(uri).fileName;
    }

    /** The URI's last path segment, after a hash of the whole URI that keeps names apart. */
    @Override
    public String generateFileName(String uri) {
        // Integer.toHexString prints a negative hash as eight unsigned hex digits, so the name
        // never has a minus sign.
        String hash = Integer.toHexString(uri.hashCode());
        String name = Uri.parse(uri).getLastPathSegment();
        // For a URI ending in /a/song.mp3 the name is the hex hash, "_", then song.mp3; a URI with
        // no path segments gives the hash alone.
        return name != null ? hash + "_" + name : hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the items go into the parcel; the listener stays behind.
        dest.writeSerializable(this.items);
    }

    private CacheItem obtainItem(String uri) {
        CacheItem item = this.items.get(uri);
        // Creates and stores the entry on first use, so later reads find it.
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    private void changeStatus(String uri, CacheItem item, DownloadStatus status) {
        // Setting the same status again changes nothing and does not call the listener.
        if (item.status != status) {
            item.status = status;
            if (this.listener != null) {
                this.listener.onStatusChanged(uri, status);
            }
        }
    }
}
