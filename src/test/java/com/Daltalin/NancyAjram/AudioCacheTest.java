/*
 * Robolectric tests of the audio cache service, driven through the intents it accepts and through
 * the instance its binder returns. A local HTTP server sends three bytes for each path, answers
 * 404 under /missing, types .html paths as text/html, and holds /slow responses open until the
 * release latch opens. The test plays the system's part: host() runs each service the cache
 * started, its intent sent through a parcel, and sent() reads the broadcasts recorded on the
 * application. Statuses reported to the bound listener are collected in heard, so their order can
 * be compared with the STATUS_CHANGE broadcasts.
 */
package com.Daltalin.NancyAjram;

import static com.Daltalin.NancyAjram.CacheItem.DownloadStatus.CANCELLED;
import static com.Daltalin.NancyAjram.CacheItem.DownloadStatus.DOWNLOADED;
import static com.Daltalin.NancyAjram.CacheItem.DownloadStatus.ERROR;
import static com.Daltalin.NancyAjram.CacheItem.DownloadStatus.QUEUED;
import static com.Daltalin.NancyAjram.CacheItem.DownloadStatus.READY;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.Daltalin.NancyAjram.CacheItem.DownloadStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** AudioCacheService started by its intents and bound; the test hosts the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action, extra and broadcast name below; each name is built by appending to
     * it.
     */
    private static final String X = "com.Daltalin.NancyAjram.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DownloadStatus> heard = new ArrayList<>();
    /**
     * Holds the simple class name and FILENAME extra of each service host() runs, so a test can
     * check which workers ran and in what order.
     */
    private final List<String> ran = new ArrayList<>();
    /**
     * started opens once a /slow response has flushed its first bytes, and release lets that
     * response finish; each latch opens only once, so a test can hold back only one slow download.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private String accept;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A response length of 0 makes the server send a chunked body of any length.
            ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 0);
            OutputStream body = ex.getResponseBody();
            body.write("abc".getBytes());
            // For /slow the first three bytes are flushed, then the handler waits up to ten
            // seconds for release, so a download can be cancelled partway through its body.
            if (path.startsWith("/slow")) {
                body.flush();
                started.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                body.write("def".getBytes());
            }
            ex.close();
        });
        server.start();
        service = bind();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // Creates the service, then calls onBind directly; the binder returns the service instance
        // itself, and that instance gets the listener that fills heard.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) created.onBind(new Intent())).getService();
        bound.setListener((uri, status) -> heard.add(status));
        return bound;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(AudioCacheService s, String action, String extra, String value) {
        // Hands onStartCommand an intent with the prefixed action and one string extra, then
        // drains the main looper so work the service posted has run before the test checks state.
        s.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value), 0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each started service, its intent passed through a parcel as the system does. */
    @SuppressWarnings("unchecked")
    private void host() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Writing and re-reading the intent through a Parcel, as delivery between processes
            // does, makes an extra that can't be marshalled fail here.
            Parcel parcel = Parcel.obtain();
            next.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            delivered.setExtrasClassLoader(getClass().getClassLoader());
            Class<?> type = Class.forName(next.getComponent().getClassName());
            ran.add(type.getSimpleName() + " " + delivered.getStringExtra(X + "extra.FILENAME"));
            // handleIntent runs the worker on this thread, so it has finished before idle()
            // delivers whatever it posted.
            Robolectric.buildIntentService((Class<IntentService>) type, delivered).create().handleIntent();
            idle();
        }
    }

    /**
     * Collects the named extra from each recorded broadcast with the prefixed action, in send
     * order; the recording covers the whole test, so earlier broadcasts are included too.
     */
    private List<Object> sent(String action, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((X + action).equals(intent.getAction())) {
                values.add(intent.getExtras().get(X + "extra." + extra));
            }
        }
        return values;
    }

    private String download(String path) throws Exception {
        String uri = url(path);
        start(service, "DOWNLOAD", "FROM_URI", uri);
        host();
        return uri;
    }

    @Test
    public void downloadCachesFileAndBroadcastsEachStatus() throws Exception {
        String uri = url("/a.mp3");
        start(service, "DOWNLOAD", "FROM_URI", uri);
        assertEquals(QUEUED, service.getStatus(uri));
        host();
        File file = new File(service.getFilePath(uri));
        assertEquals(service.getCachePath(), file.getParent());
        assertEquals("abc", new String(Files.readAllBytes(file.toPath())));
        assertEquals("audio/*", accept);
        assertEquals(asList(uri), sent("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        assertTrue(service.isCached(uri));

        // A second request for a cached URL starts no service and broadcasts ALREADY_IN_CACHE with
        // the file's path instead.
        start(service, "DOWNLOAD", "FROM_URI", uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(asList(file.getPath()), sent("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        // The listener heard exactly these four statuses in this order, and the STATUS_CHANGE
        // broadcasts carried the same sequence.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED, READY]", heard.toString());
        assertEquals(heard.toString(), sent("AudioCache.broadcast.STATUS_CHANGE", "STATUS").toString());
    }

    @Test
    public void refusedDownloadEndsInError() throws Exception {
        for (String path : asList("/missing.mp3", "/page.html")) {
            String uri = download(path);
            assertEquals(ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
        }
        // Messages come in request order: the first names the 404 status, the second the text/html
        // type; the cache's ERROR broadcasts repeat them and carry each failing URL as FILE.
        List<Object> messages = sent("FileDownloader.broadcast.ERROR", "ERROR_MESSAGE");
        assertTrue(messages.get(0).toString().contains("404"));
        assertTrue(messages.get(1).toString().contains("text/html"));
        assertEquals(messages, sent("AudioCache.broadcast.ERROR", "ERROR_MESSAGE"));
        assertEquals(asList(url("/missing.mp3"), url("/page.html")), sent("AudioCache.broadcast.ERROR", "FILE"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        start(service, "DOWNLOAD", "FROM_URI", uri);
        // The worker intent runs on a thread of the test's own, so this thread stays free to
        // cancel while the body is half sent.
        Intent intent = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        idle();
        service.cancelDownload(uri);
        // cancelDownload starts a second service intent; passing it to the running downloader's
        // onStartCommand lets that instance see the cancel while its onHandleIntent is still
        // reading.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        worker.join(10000);
        idle();
        assertEquals(CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        // The delete runs as an AsyncTask, and this executor runs it at once on the calling
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = download("/a.mp3");
        String path = service.getFilePath(uri);
        start(service, "DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertEquals(asList(path), sent("AudioCache.broadcast.DELETED", "TO_PATH"));
        assertEquals(READY, service.getStatus(uri));
        assertFalse(service.isCached(uri));

        // a delete that ends after the service is destroyed
        List<Runnable> later = new ArrayList<>();
        // Tasks are now only queued, so the second delete is still pending when onDestroy runs;
        // running it afterwards must still remove the file and broadcast DELETED.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        String other = download("/b.mp3");
        String otherPath = service.getFilePath(other);
        start(service, "DELETE", "FROM_URI", other);
        service.onDestroy();
        later.forEach(Runnable::run);
        idle();
        assertFalse(new File(otherPath).exists());
        assertEquals(asList(path, otherPath), sent("AudioCache.broadcast.DELETED", "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsBackAndLoadOfAnotherSavesFirst() throws Exception {
        String uri = download("/a.mp3");
        start(service, "SAVE_CACHE", "FILENAME", "a.dat");
        host();
        AudioCacheService other = bind();
        start(other, "LOAD_CACHE", "FILENAME", "a.dat");
        host();
        assertEquals(asList("a.dat"), sent("AudioCache.broadcast.SAVED", "FILENAME"));
        assertEquals(asList("a.dat"), sent("AudioCache.broadcast.LOADED", "FILENAME"));
        assertEquals(DOWNLOADED, other.getStatus(uri));
        assertTrue(other.isCached(uri));
        assertEquals(service.getFilePath(uri), other.getFilePath(uri));
        heard.clear();
        other.setItemStatus(uri, READY);
        assertEquals(asList(READY), heard);

        ran.clear();
        // Asking a service that holds loaded items to load another file first runs a save to a.dat
        // and then the load of b.dat, and afterwards the item from a.dat is gone.
        other.requestCacheLoad("b.dat");
        host();
        assertEquals(asList("AudioCacheSaver a.dat", "AudioCacheLoader b.dat"), ran);
        assertFalse(other.hasItem(uri));
    }

    @Test
    public void unreadableCacheFileIsAnError() throws Exception {
        Files.write(app.getFileStreamPath("bad.dat").toPath(), "junk".getBytes());
        service.setItemStatus("u", READY);
        start(service, "LOAD_CACHE", "FILENAME", "bad.dat");
        host();
        assertEquals(asList("bad.dat"), sent("AudioCacheLoader.broadcast.ERROR", "FILENAME"));
        // The cache's own ERROR broadcast carries an empty FILE extra, and the item set before the
        // failed load is kept.
        assertEquals(asList(""), sent("AudioCache.broadcast.ERROR", "FILE"));
        assertTrue(service.hasItem("u"));
    }

    @Test
    public void noConnectionStartsNoDownload() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request starts no service, and the item keeps its CANCELLED
        // status and an empty name.
        shadowOf(manager).setActiveNetworkInfo(null);
        String uri = url("/a.mp3");
        service.setItemStatus(uri, CANCELLED);
        start(service, "DOWNLOAD", "FROM_URI", uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CANCELLED, service.getStatus(uri));
        assertEquals("", service.getItemName(uri));
    }
}
