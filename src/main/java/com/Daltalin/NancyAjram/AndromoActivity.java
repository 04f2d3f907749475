/*
 * Subclasses call setContentView as usual; after the layout is inflated, any view with id toolbar
 * is installed as the support action bar.
 */
package com.Daltalin.NancyAjram;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base screen: the layout's toolbar becomes the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The lookup only finds the toolbar once super.setContentView has inflated the layout; a
        // layout without one skips the install and raises no error.
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        if (toolbar != null) this.setSupportActionBar(toolbar);
    }
}
