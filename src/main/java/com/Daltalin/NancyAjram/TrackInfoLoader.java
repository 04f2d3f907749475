package com.Daltalin.NancyAjram;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens a track's location on its own thread and reports where it found the track. An http
 * location is a GET that follows redirects.
 */
public class TrackInfoLoader extends Thread {
    /** The location could not be read. */
    static final int ERROR_IO = -1;
    /** The server answered an error status. */
    static final int ERROR_STATUS = -3;

    /** Called on the loader's thread: after an error, onLoaded gets null. */
    public interface AudioLoadListener {
        void onLoaded(TrackInfo info);

        void onError(String message, int code);
    }

    private final String location;
    private final AudioLoadListener listener;

    public TrackInfoLoader(String location, AudioLoadListener listener) {
        this.location = location;
        this.listener = listener;
    }

    @Override
    public void run() {
        TrackInfo info = null;
        try {
            URLConnection connection = new URL(this.location).openConnection();
            HttpURLConnection http = connection instanceof HttpURLConnection ? (HttpURLConnection)connection : null;
            try {
                if (http != null && http.getResponseCode() >= 400) {
                    String status = "HTTP " + http.getResponseCode() + " " + http.getResponseMessage();
                    this.listener.onError(status, ERROR_STATUS);
                } else {
                    connection.getInputStream().close();
                    info = new TrackInfo(connection.getURL().toString(), connection.getContentType(),
                            connection.getContentLengthLong());
                }
            } finally {
                if (http != null) http.disconnect();
            }
        } catch (IOException e) {
            this.listener.onError(e.toString(), ERROR_IO);
        }
        this.listener.onLoaded(info);
    }
}
