/*
 * Robolectric tests that drive six IntentService playlist managers through their action intents.
 * They check the broadcasts the managers send, the playlist each holds behind static accessors,
 * and the status each stores in shared preferences. A Manager record ties each service class to
 * method references for its differently named accessors and status predicates, so each test loops
 * over MANAGERS and runs the same steps for every one. Intents are built from a key-derived action
 * prefix and a shared extra prefix. handle runs one intent to completion on a newly created
 * service and returns the last broadcast the application's shadow recorded. The final test
 * exercises Playlist.PlaylistExpander on its own.
 */
package com.Daltalin.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job runs over the six playlist managers, started through their intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use one prefix shared by all managers, while actions and broadcasts carry each
     * manager's key. FILENAME, for example, becomes
     * "com.Daltalin.NancyAjram.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = "com.Daltalin.NancyAjram.PlaylistManager.extra.";

    /**
     * Gives one shape to managers whose static accessors have different names (getCurrentPlaylist,
     * getPlaylist, getLoadedPlaylist, getCurrent). The status functions and predicates take a
     * ContextWrapper so the application can be passed straight in.
     */
    static final class Manager {
        final String key;
        final Class<? extends IntentService> type;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Five managers fill these with isLoadingOrExpanding and isSavingOrExpanding, and one with
         * isLoading and isSaving. All six are expected to answer alike: loading is true for
         * LOADING and EXPANDING, saving for SAVING and EXPANDING.
         */
        final Predicate<ContextWrapper> loading, expanding, saving;

        Manager(String key, Class<? extends IntentService> type, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
                Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> saving) {
            this.key = key;
            this.type = type;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.expanding = expanding;
            this.saving = saving;
        }

        /**
         * Key "Audio119509" gives "com.Daltalin.NancyAjram.Audio119509.PlaylistManager.". Actions
         * add "action.X" and broadcasts add "broadcast.X".
         */
        String prefix() {
            return "com.Daltalin.NancyAjram." + this.key + ".PlaylistManager.";
        }
    }

    static final List<Manager> MANAGERS = Arrays.asList(
            new Manager("Audio119509", Audio119509_PlaylistManager.class, Audio119509_PlaylistManager::getCurrentPlaylist,
                    Audio119509_PlaylistManager::setCurrentPlaylist, Audio119509_PlaylistManager::readStatus,
                    Audio119509_PlaylistManager::isLoading, Audio119509_PlaylistManager::isExpanding, Audio119509_PlaylistManager::isSaving),
            new Manager("Audio119517", Audio119517_PlaylistManager.class, Audio119517_PlaylistManager::getCurrentPlaylist,
                    Audio119517_PlaylistManager::setCurrentPlaylist, Audio119517_PlaylistManager::readStatus,
                    Audio119517_PlaylistManager::isLoadingOrExpanding, Audio119517_PlaylistManager::isExpanding, Audio119517_PlaylistManager::isSavingOrExpanding),
            new Manager("Audio119524", Audio119524_PlaylistManager.class, Audio119524_PlaylistManager::getPlaylist,
                    Audio119524_PlaylistManager::setPlaylist, Audio119524_PlaylistManager::readStatus,
                    Audio119524_PlaylistManager::isLoadingOrExpanding, Audio119524_PlaylistManager::isExpanding, Audio119524_PlaylistManager::isSavingOrExpanding),
            new Manager("Audio119527", Audio119527_PlaylistManager.class, Audio119527_PlaylistManager::getLoadedPlaylist,
                    Audio119527_PlaylistManager::setLoadedPlaylist, Audio119527_PlaylistManager::readStatus,
                    Audio119527_PlaylistManager::isLoadingOrExpanding, Audio119527_PlaylistManager::isExpanding, Audio119527_PlaylistManager::isSavingOrExpanding),
            new Manager("Audio119531", Audio119531_PlaylistManager.class, Audio119531_PlaylistManager::getCurrentPlaylist,
                    Audio119531_PlaylistManager::setCurrentPlaylist, Audio119531_PlaylistManager::readStatus,
                    Audio119531_PlaylistManager::isLoadingOrExpanding, Audio119531_PlaylistManager::isExpanding, Audio119531_PlaylistManager::isSavingOrExpanding),
            new Manager("Audio119534", Audio119534_PlaylistManager.class, Audio119534_PlaylistManager::getCurrent,
                    Audio119534_PlaylistManager::setCurrent, Audio119534_PlaylistManager::readStatus,
                    Audio119534_PlaylistManager::isLoadingOrExpanding, Audio119534_PlaylistManager::isExpanding, Audio119534_PlaylistManager::isSavingOrExpanding));

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the cancel intent passes a null filename, and it then carries no FILENAME extra.
     */
    private Intent intent(Manager m, String action, String filename) {
        Intent intent = new Intent(this.app, m.type).setAction(m.prefix() + "action." + action);
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * handleIntent runs the service's handler on the test thread, so it has finished when this
     * returns. Only the final broadcast comes back, so a job that sends two must read the list
     * itself, as the expand test does.
     */
    private Intent handle(Intent intent) {
        Robolectric.buildIntentService(intentServiceType(intent), intent).create().handleIntent();
        return lastBroadcast();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends IntentService> intentServiceType(Intent intent) {
        try {
            return (Class<? extends IntentService>)Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The shadow's list grows over the whole test, so the newest broadcast is the last element. If
     * nothing has been sent, get(-1) throws.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * The manager key is the failure message, so a failure shows which of the six broke. A null
     * status skips the STATUS extra check.
     */
    private static void assertBroadcast(Manager m, String name, String status, Intent broadcast) {
        assertEquals(m.key, m.prefix() + "broadcast." + name, broadcast.getAction());
        if (status != null) assertEquals(m.key, status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Every descriptive field is filled so a save and load round trip has values to compare. No
     * tracks are added here, and the expand test counts on that when it expects exactly
     * files.length tracks.
     */
    private static Playlist template(String id) {
        Playlist playlist = new Playlist(id, "Name of " + id);
        playlist.author = "Author";
        playlist.description = "About it";
        playlist.artwork = "art.png";
        playlist.url = "http://127.0.0.1/info";
        playlist.genre = "Pop";
        playlist.language = "ar";
        playlist.formatVersion = "1";
        return playlist;
    }

    /**
     * For key "Audio119509" and kind "files" this looks up the array resource "audio119509_files".
     * getIdentifier returns 0 when no such resource exists.
     */
    private int array(Manager m, String kind) {
        return this.app.getResources().getIdentifier(m.key.toLowerCase() + "_" + kind, "array", this.app.getPackageName());
    }

    @Test
    public void loadReadsFreshFileAndReportsWhyNot() throws Exception {
        // Written once, before the loop, and shared by all six managers: a current timestamp
        // followed by a String where a playlist would be. Loading it is expected to give
        // PLAYLIST_NOT_LOADED with ERROR_LOADING, not the general ERROR broadcast.
        try (ObjectOutputStream out = new ObjectOutputStream(this.app.openFileOutput("other.dat", 0))) {
            out.writeLong(System.currentTimeMillis());
            out.writeObject("not a playlist");
        }
        for (Manager m : MANAGERS) {
            Playlist saved = template(m.key);
            saved.tracks.add(new AudioItem("One", "http://127.0.0.1/1.mp3", "First", "audio/mpeg"));
            m.setCurrent.accept(saved);
            assertBroadcast(m, "PLAYLIST_SAVED", null, handle(intent(m, "SAVE", "list.dat")));
            // Clearing the held playlist makes sure the playlist after LOAD came from the file and
            // not from what SAVE left in memory.
            m.setCurrent.accept(null);

            assertBroadcast(m, "PLAYLIST_LOADED", null, handle(intent(m, "LOAD", "list.dat")));
            Playlist loaded = m.current.get();
            assertEquals(m.key, "Name of " + m.key, loaded.name);
            assertEquals("Pop", loaded.genre);
            assertEquals("http://127.0.0.1/1.mp3", loaded.tracks.get(0).location);
            assertEquals(PlaylistStatus.FRESH, m.status.apply(this.app));

            // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS even on a coarse
            // clock, so the STALE outcome can't depend on timing.
            Thread.sleep(5);
            Intent stale = intent(m, "LOAD", "list.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "STALE", handle(stale));
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "NOT_FOUND", handle(intent(m, "LOAD", "missing.dat")));
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "ERROR_LOADING", handle(intent(m, "LOAD", "other.dat")));
            // An empty filename is expected to give the general ERROR broadcast instead of
            // PLAYLIST_NOT_LOADED, leaving ERROR_LOADING as the stored status.
            assertBroadcast(m, "ERROR", "ERROR_LOADING", handle(intent(m, "LOAD", "")));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(this.app));
        }
    }

    @Test
    public void expandAddsTracksFromArraysAndSaves() {
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(null);
            // Expanding with no current playlist fails with ERROR_EXPANDING before any array is
            // read.
            assertBroadcast(m, "ERROR", "ERROR_EXPANDING", handle(intent(m, "EXPAND", "expanded.dat")));

            m.setCurrent.accept(template(m.key));
            Intent expand = intent(m, "EXPAND", "expanded.dat")
                    .putExtra(EXTRA + "FILES_RES_ID", array(m, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "track_types"))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // Run directly instead of through handle because two broadcasts matter here, in order:
            // PLAYLIST_EXPANDED second to last, then PLAYLIST_SAVED last.
            Robolectric.buildIntentService(m.type, expand).create().handleIntent();
            List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
            assertBroadcast(m, "PLAYLIST_EXPANDED", null, sent.get(sent.size() - 2));
            assertBroadcast(m, "PLAYLIST_SAVED", null, sent.get(sent.size() - 1));
            Playlist expanded = m.current.get();
            String[] files = this.app.getResources().getStringArray(array(m, "files"));
            assertEquals(m.key, files.length, expanded.tracks.size());
            AudioItem last = expanded.tracks.get(files.length - 1);
            assertEquals(files[files.length - 1], last.location);
            // The title arrays are expected to end in "Track n" for n files; with five files the
            // last title is "Track 5".
            assertEquals("Track " + files.length, last.title);
            // Expanding keeps the template's id and name.
            assertEquals(m.key, expanded.id);
            assertEquals("Name of " + m.key, expanded.name);

            m.setCurrent.accept(null);
            // Loading after clearing proves that SAVE_AFTER_EXPANDING actually wrote expanded.dat
            // with every track.
            assertBroadcast(m, "PLAYLIST_LOADED", null, handle(intent(m, "LOAD", "expanded.dat")));
            assertEquals(files.length, m.current.get().tracks.size());
        }
    }

    @Test
    public void saveWithoutPlaylistFails() {
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(null);
            assertBroadcast(m, "ERROR", "ERROR_SAVING", handle(intent(m, "SAVE", "none.dat")));
            // A failed save must not leave an empty or partial file behind.
            assertFalse(this.app.getFileStreamPath("none.dat").exists());
        }
    }

    @Test
    public void cancelEndsLaterLoadAndExpand() {
        for (Manager m : MANAGERS) {
            Intent cancel = intent(m, "CANCEL", null);
            // Only create() is called, so this one instance lives on for the later calls. The
            // cancel reaches it through onStartCommand, while the load and expand go straight to
            // onHandleIntent. Those later jobs can end as cancelled only if the cancel takes
            // effect on receipt.
            IntentService service = Robolectric.buildIntentService(m.type, cancel).create().get();
            service.onStartCommand(cancel, 0, 1);
            m.setCurrent.accept(template(m.key));
            invoke(service, intent(m, "LOAD", "list.dat"));
            assertBroadcast(m, "ERROR", "CANCELLED_LOADING", lastBroadcast());
            // The count is taken before the expand so the next assertion can show that the expand
            // sent exactly one broadcast.
            int sent = shadowOf(this.app).getBroadcastIntents().size();
            invoke(service, intent(m, "EXPAND", "list.dat"));
            // the cancel is the only report, and the status it leaves
            assertEquals(m.key, sent + 1, shadowOf(this.app).getBroadcastIntents().size());
            Intent cancelled = lastBroadcast();
            assertBroadcast(m, "ERROR", "CANCELLED_EXPANDING", cancelled);
            // The cancel report carries the current playlist's id, which here is the template's
            // key.
            assertEquals(m.key, cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m.key, PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(this.app));
        }
    }

    @Test
    public void statusHelpersReadStoredStatus() {
        for (Manager m : MANAGERS) {
            // Relies on no status being stored yet for this manager. Robolectric gives each test a
            // fresh application, so the preferences start empty.
            assertEquals(PlaylistStatus.UNKNOWN, m.status.apply(this.app));
            // The preferences file name is the action prefix without its trailing dot, and
            // "STATUS" holds the enum's name.
            String prefs = "com.Daltalin.NancyAjram." + m.key + ".PlaylistManager";
            for (PlaylistStatus s : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
                // commit writes synchronously, so the helpers read the new value right away.
                this.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", s.name()).commit();
                assertEquals(s, m.status.apply(this.app));
                assertEquals(m.key + s, s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING, m.loading.test(this.app));
                assertEquals(m.key + s, s == PlaylistStatus.EXPANDING, m.expanding.test(this.app));
                assertEquals(m.key + s, s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING, m.saving.test(this.app));
            }
        }
    }

    @Test
    public void expanderFillsMissingEntriesFromDefaultsAndStopsWhenCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.defaultTitle = "Untitled";
        expander.defaultTrackType = "audio/mpeg";
        // The empty second title falls back to defaultTitle. The one-entry description array
        // leaves track two's description null. The null track-type array gives every track
        // defaultTrackType.
        Playlist built = expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", ""}, new String[] {"x"}, null).build();
        assertEquals("Untitled", built.tracks.get(1).title);
        assertNull(built.tracks.get(1).description);
        assertEquals("audio/mpeg", built.tracks.get(0).type);

        expander.cancel();
        // After cancel, build returns null instead of a playlist.
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }

    /** onHandleIntent is protected: the test stands where the service's worker thread would. */
    private static void invoke(IntentService service, Intent intent) {
        try {
            // getDeclaredMethod finds only methods declared on the manager class itself, so each
            // manager must declare onHandleIntent and not just inherit it.
            java.lang.reflect.Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
