/*
 * Robolectric tests of the app's start-up path: the application object and the context that app
 * setup hands out, the launcher activity and its list of screens, the about screen opened from the
 * list's last entry and closed through the up item, and the preferences fragment attached to a
 * bare activity. Started activities are caught as recorded intents and then built by hand.
 */
package com.Daltalin.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The launcher shows its entries in the platform's android.R.id.list view, and AudioScreenTest
     * reuses this helper to read the audio screens' track lists, which use the same id.
     */
    static ListView launcherList(Activity launcher) {
        return (ListView)launcher.findViewById(android.R.id.list);
    }

    @Test
    public void appStartsWithLauncher() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        // The context from app setup must be the very application instance, not a wrapper around
        // it.
        assertSame(RuntimeEnvironment.getApplication(), AppSetup.getContext());
        Activity launcher = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        assertEquals("Audio Collection", launcher.getActionBar().getTitle());
        ListView list = launcherList(launcher);
        // The about entry is expected last, so its position is the count minus one.
        assertEquals("About", list.getAdapter().getItem(list.getCount() - 1));
    }

    @Test
    public void aboutOpensFromLauncherAndCloses() {
        Activity launcher = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ListView list = launcherList(launcher);
        // A click with a null view still runs the list's click listener for that position;
        // Robolectric records the startActivity call instead of launching anything.
        list.performItemClick(null, list.getCount() - 1, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), opened.getComponent().getClassName());

        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class, opened).setup().get();
        ActionBar bar = about.getActionBar();
        assertEquals("About Audio Collection", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Apps", text(about, R.id.app_developer));
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright 2017", text(about, R.id.copyright));

        MenuItem up = new RoboMenuItem(android.R.id.home);
        about.onOptionsItemSelected(up);
        assertTrue(about.isFinishing());
    }

    @Test
    public void preferencesFragmentAttaches() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once, so isAdded can be checked on the next line.
        host.getFragmentManager().beginTransaction().add(fragment, "prefs").commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getPreferenceManager());
    }

    private static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
}
