/*
 * Holds one playlist track's title, location, description and type, all set once in the
 * constructor; the fixed serialVersionUID lets saved copies be read back while the fields stay the
 * same.
 */
package com.Daltalin.NancyAjram;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String title;
    public final String location;
    public final String description;
    public final String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
