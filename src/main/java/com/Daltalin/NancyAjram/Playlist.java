package com.Daltalin.NancyAjram;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist: its id, name and attributes, and its tracks.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String id;
    public String name;
    public String author;
    public String description;
    public String artwork;
    public String url;
    public String genre;
    public String language;
    public String formatVersion;
    /** Used for a track whose entry is missing or empty. */
    public String defaultFile;
    public String defaultTitle;
    public String defaultDescription;
    public String defaultTrackType;
    public final ArrayList<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** A copy of the attributes and tracks of another playlist. */
    Playlist(Playlist other) {
        this(other.id, other.name);
        this.author = other.author;
        this.description = other.description;
        this.artwork = other.artwork;
        this.url = other.url;
        this.genre = other.genre;
        this.language = other.language;
        this.formatVersion = other.formatVersion;
        this.defaultFile = other.defaultFile;
        this.defaultTitle = other.defaultTitle;
        this.defaultDescription = other.defaultDescription;
        this.defaultTrackType = other.defaultTrackType;
        this.tracks.addAll(other.tracks);
    }

    /**
     * Builds a playlist from a template's id, name and attributes (set as fields) and from four
     * parallel arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistExpander extends Playlist {
        private static final long serialVersionUID = 1L;

        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /** Adds a track for each file; stops when cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (this.state == ExpanderState.CANCELLED) return this;
            this.state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && this.state != ExpanderState.CANCELLED; i++) {
                this.tracks.add(new AudioItem(entry(titles, i, this.defaultTitle), entry(files, i, this.defaultFile),
                        entry(descriptions, i, this.defaultDescription), entry(types, i, this.defaultTrackType)));
            }
            if (this.state != ExpanderState.CANCELLED) this.state = ExpanderState.DONE;
            return this;
        }

        private static String entry(String[] values, int index, String defaultValue) {
            String value = values != null && index < values.length ? values[index] : null;
            return value == null || value.isEmpty() ? defaultValue : value;
        }

        /** The expanded playlist, or null once cancelled. */
        public Playlist build() {
            return isCancelled() ? null : new Playlist(this);
        }

        public void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return this.state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == ExpanderState.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files, together with
     * the time it was saved.
     */
    public static class PlaylistFileStore {
        public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** A store to load into. */
        public PlaylistFileStore() {
        }

        /** A store that saves this playlist. */
        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none. A file that holds no
         * playlist leaves the store failed.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            this.state = StoreState.LOADING;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                this.timestamp = in.readLong();
                this.playlist = (Playlist)in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                this.state = StoreState.FAILED;
                return;
            } catch (IOException e) {
                this.state = StoreState.FAILED;
                throw e;
            }
            if (!isCancelled()) this.state = StoreState.DONE;
        }

        public Playlist readPlaylist(Context context) {
            return this.playlist;
        }

        public void save(Context context, String filename) throws IOException {
            this.state = StoreState.SAVING;
            this.timestamp = System.currentTimeMillis();
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(this.timestamp);
                out.writeObject(this.playlist);
            } catch (IOException e) {
                this.state = StoreState.FAILED;
                throw e;
            }
            this.state = StoreState.DONE;
        }

        public boolean isCancelled() {
            return this.state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == StoreState.FAILED;
        }

        public boolean isLoading() {
            return this.state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return this.state == StoreState.SAVING;
        }
    }
}
