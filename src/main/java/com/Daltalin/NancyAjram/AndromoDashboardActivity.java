/*
 * Shows the titles from R.array.dashboard_titles as a plain list and starts the screen class at
 * the same index in SCREENS when a row is tapped. The row position is the only link between the
 * two arrays, so they must keep the same order and length.
 */
package com.Daltalin.NancyAjram;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the app's screens and opens the one tapped.
 */
public class AndromoDashboardActivity extends ActionBarListDashboardActivity {
    /** In the order of R.array.dashboard_titles. */
    private static final Class<?>[] SCREENS = {Audio119509.class, Audio119517.class, Audio119524.class, Audio119527.class,
            Audio119531.class, Audio119534.class, AndromoAboutActivity.class};

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.list_layout);
        setTitle(R.string.app_name);
        // setContentView must run first, or android.R.id.list is not in the view tree yet.
        ListView list = (ListView)findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes SCREENS directly: row 0 opens Audio119509 and row 6 opens
        // AndromoAboutActivity; a position of 7 or more would throw
        // ArrayIndexOutOfBoundsException.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
