/*
 * Robolectric tests that open each of the six audio screens from the launcher and play the
 * system's part for their playlist manager services. host() runs every service intent the screens
 * started and returns the tail of each action, so a test can check which manager steps ran.
 * openWith() stores a playlist of given locations by running a SAVE copy of the screen's LOAD
 * intent before the LOAD itself, and a local HTTP server answers with a redirect, a 404 or a plain
 * 200 for the track-info checks. Screens and managers are matched by position in
 * PlaylistManagerTest.MANAGERS.
 */
package com.Daltalin.NancyAjram;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each job runs over the six audio screens, opened from the launcher (in the order of PlaylistManagerTest.MANAGERS). */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /** Each screen's field for the loader's message. */
    private static final String[] ERROR_FIELDS = {"lastErrorMessage", "trackInfoError", "trackInfoError", "lastErrorMessage",
            "lastErrorText", "trackInfoMessage"};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the launcher entry at this position, then builds the activity named in the recorded
     * intent and brings it to resumed with setup().
     */
    private ActivityController<? extends Activity> open(int screen) throws Exception {
        Activity launcher = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        AppTest.launcherList(launcher).performItemClick(null, screen, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup();
    }

    /** Plays the host: the manager handles the intent, its broadcasts reach the screen. */
    private void run(Intent intent) throws Exception {
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        // Draining the main looper delivers the manager's broadcasts to the screen before the test
        // looks at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service intent the screens start; returns their actions. */
    private String host() throws Exception {
        String actions = "";
        // The loop's update step runs each intent after its action tail is appended, and the loop
        // ends only when no started service is left, including any started by the intents just
        // run.
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; run(intent)) {
            // Taking the substring from the last dot keeps the dot, so an action ending in
            // action.LOAD adds ".LOAD", and a LOAD followed by an EXPAND gives ".LOAD.EXPAND".
            actions += intent.getAction().substring(intent.getAction().lastIndexOf('.'));
        }
        return actions;
    }

    private static List<Object> listed(Activity screen) {
        ListView list = AppTest.launcherList(screen);
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) titles.add(list.getItemAtPosition(i));
        return titles;
    }

    /** Opens the screen on a saved playlist of these locations: track i is "Ti", described "Di". */
    private Activity openWith(int screen, String... locations) throws Exception {
        PlaylistManagerTest.Manager m = PlaylistManagerTest.MANAGERS.get(screen);
        Activity activity = open(screen).get();
        // Opening the screen started a LOAD intent; it is held back so the playlist can be saved
        // first.
        Intent load = shadowOf(this.app).getNextStartedService();
        Playlist playlist = new Playlist(m.key, "Test");
        for (int i = 0; i < locations.length; i++) playlist.tracks.add(new AudioItem("T" + i, locations[i], "D" + i, "audio/mpeg"));
        // The playlist is handed to the manager through setCurrent, then a SAVE intent copied from
        // the LOAD one, same extras, runs before the held LOAD, so the load finds this playlist.
        m.setCurrent.accept(playlist);
        run(new Intent(load).setAction(load.getAction().replace("LOAD", "SAVE")));
        run(load);
        return activity;
    }

    /** Taps a track and waits until dialog 3 is gone; returns dialog 2. */
    private static Dialog tap(Activity screen, int position) throws Exception {
        // Dialog 3 must be showing right after the tap; the loop polls up to 500 times, 10 ms
        // apart, about five seconds, draining the main looper so the loader's result can reach the
        // screen.
        AppTest.launcherList(screen).performItemClick(null, position, 0);
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        for (int i = 0; i < 500 && shadowOf(screen).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        // Reads the five text fields in a fixed order: title, artist, album, detail and location.
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_detail, R.id.info_location}) {
            texts.add(((TextView)dialog.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /old answers 302 with a Location of /a, /missing answers 404 and every other path
            // 200; a length of -1 sends no body.
            if (path.equals("/old")) exchange.getResponseHeaders().add("Location", "/a");
            exchange.sendResponseHeaders(path.equals("/old") ? 302 : path.equals("/missing") ? 404 : 200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void firstStartListsArraysAndSavesThemSecondStartLoads() throws Exception {
        for (int i = 0; i < 6; i++) {
            PlaylistManagerTest.Manager m = PlaylistManagerTest.MANAGERS.get(i);
            Activity screen = open(i).get();
            assertEquals("Playlist " + (i + 1), screen.getActionBar().getTitle());
            assertEquals(".LOAD.EXPAND", host());
            // The expected titles are the string array named after the manager key in lower case
            // followed by _titles, so a key K reads the array k_titles.
            int titles = this.app.getResources().getIdentifier(m.key.toLowerCase() + "_titles", "array", this.app.getPackageName());
            List<Object> expected = Arrays.asList((Object[])this.app.getResources().getStringArray(titles));
            assertEquals(expected, listed(screen));

            // With the manager's current playlist cleared, the second screen needs the saved copy:
            // only a LOAD runs, and the same titles come back.
            m.setCurrent.accept(null);
            Activity second = open(i).get();
            assertEquals(".LOAD", host());
            assertEquals(expected, listed(second));
        }
    }

    @Test
    public void trackInfoShowsTagsOfEachTrackAskedAbout() throws Exception {
        HttpServer server = serve();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaMetadataRetriever.addMetadata(base + "/a", METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(base + "/a", METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(base + "/a", METADATA_KEY_GENRE, "Pop");
        ShadowMediaMetadataRetriever.addMetadata(base + "/a", METADATA_KEY_YEAR, "1999");
        // The retriever shadow throws for /c, so that track has no readable tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/c"), new IllegalArgumentException());
        for (int i = 0; i < 6; i++) {
            // the tagged track is found through a redirect; the last one can't be read
            Activity screen = openWith(i, base + "/old", base + "/b", base + "/c");
            // Screens 0 and 4 show the genre in the detail field and the others show the year;
            // only screen 4 shows the description in place of the location.
            boolean genre = i == 0 || i == 4, description = i == 4;
            // Track 0 is given as /old, yet the tags stored for /a are found, so the redirect was
            // followed; the location text still shows the /old address.
            assertEquals(Arrays.asList("T0", "Artist", "Album", genre ? "Pop" : "1999", description ? "D0" : base + "/old"),
                    texts(tap(screen, 0)));
            assertEquals(Arrays.asList("T1", "", "", "", description ? "D1" : base + "/b"), texts(tap(screen, 1)));
            assertEquals(Arrays.asList("T2", "", "", "", description ? "D2" : base + "/c"), texts(tap(screen, 2)));
        }
        server.stop(0);
    }

    @Test
    public void unreadableTrackToastsAndKeepsLoaderMessage() throws Exception {
        HttpServer server = serve();
        // Binding a socket and closing it leaves a local port with nothing listening, so the
        // second track's connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        for (int i = 0; i < 6; i++) {
            Activity screen = openWith(i, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing",
                    "http://127.0.0.1:" + closed.getLocalPort() + "/a");
            for (int track = 0; track < 2; track++) {
                ShadowToast.reset();
                tap(screen, track);
                assertEquals(this.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
                // Each screen keeps the loader's message in a differently named field, read here
                // by reflection.
                String error = (String)screen.getClass().getDeclaredField(ERROR_FIELDS[i]).get(screen);
                // The 404 track gives a message with the HTTP status, and the refused connection
                // gives the exception's text.
                assertTrue(error, error.contains(track == 0 ? "HTTP 404" : "ConnectException"));
            }
        }
        server.stop(0);
    }

    @Test
    public void destroyedWhileManagerBusySendsCancel() throws Exception {
        for (int i = 0; i < 6; i++) {
            ActivityController<? extends Activity> screen = open(i);
            host();
            screen.destroy();
            assertNull(shadowOf(this.app).getNextStartedService());

            screen = open(i);
            shadowOf(this.app).getNextStartedService();
            // the manager is expanding
            String prefs = "com.Daltalin.NancyAjram." + PlaylistManagerTest.MANAGERS.get(i).key + ".PlaylistManager";
            // The manager's status is read from these shared preferences, so writing EXPANDING
            // makes the manager look busy; commit stores it before the screen is destroyed.
            this.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
            screen.destroy();
            assertTrue(shadowOf(this.app).getNextStartedService().getAction().endsWith(".action.CANCEL"));
        }
    }
}
