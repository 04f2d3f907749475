/*
 * Downloads one URL to a local file for each intent on the IntentService worker and reports each
 * stage as a broadcast that only this app receives. Cancelling works outside the queue:
 * onStartCommand runs on the main thread, stores the URI in a volatile field, and the copy loop
 * checks that field after every read. Each reply carries the source URI; errors add a message, and
 * DOWNLOADED also returns the target path and the autoplay flag. The partial file is deleted when
 * a download is cancelled or an IOException occurs.
 */
package com.Daltalin.NancyAjram;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL for the URI being downloaded stops that download.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.Daltalin.NancyAjram.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.Daltalin.NancyAjram.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.Daltalin.NancyAjram.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.Daltalin.NancyAjram.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.Daltalin.NancyAjram.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.Daltalin.NancyAjram.extra.AUTOPLAY";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Daltalin.NancyAjram.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.Daltalin.NancyAjram.extra.ERROR_MESSAGE";

    /** The URI whose running download is to stop; set on the main thread, read by the worker. */
    private volatile String cancelledURI;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel cannot wait in the queue behind the download it stops. It is still queued, so
        // the service stops once the queue is done.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Set before the intent is queued, so a download already running sees it after its
            // next read.
            this.cancelledURI = intent.getStringExtra(EXTRA_FROM_URI);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel has already been recorded in onStartCommand, so there is nothing left to
            // do.
            return;
        }
        String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Clears an earlier cancel so it cannot stop this new download of the same URI.
        this.cancelledURI = null;
        this.broadcast(this.reply("DOWNLOADING", fromURI).putExtra(EXTRA_TO_PATH, toPath));

        File toFile = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; a code of 400 or more, such as 404, becomes an
            // ERROR reading like "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                this.broadcastError(fromURI, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                this.broadcastError(fromURI, "Unacceptable content type " + type);
                return;
            }

            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                // The file is copied in 8 KiB chunks, and a cancel is seen at most one read later.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, so the chunk read after a cancel is not
                    // saved.
                    if (fromURI.equals(this.cancelledURI)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
            // Both streams are closed by now, so the file can be deleted.
            if (cancelled) {
                toFile.delete();
                this.broadcast(this.reply("CANCELLED", fromURI));
            } else {
                // Autoplay is false when the extra is missing.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                this.broadcast(this.reply("DOWNLOADED", fromURI).putExtra(EXTRA_TO_PATH, toPath)
                        .putExtra(EXTRA_AUTOPLAY, autoplay));
            }
        } catch (IOException e) {
            // Also covers a malformed URL, failed connects and failed reads or writes; the file
            // may not exist yet.
            toFile.delete();
            this.broadcastError(fromURI, e.toString());
        } finally {
            if (connection != null) {
                // Runs on the early returns after HTTP or content-type errors as well.
                connection.disconnect();
            }
        }
    }

    private Intent reply(String broadcast, String fromURI) {
        // The default category lets receivers whose filters add that category match.
        return new Intent(BROADCAST + broadcast).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, fromURI);
    }

    private void broadcastError(String fromURI, String message) {
        this.broadcast(this.reply("ERROR", fromURI).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // setPackage keeps every reply inside this app.
        this.sendBroadcast(intent.setPackage(this.getPackageName()));
    }
}
