package com.Daltalin.NancyAjram;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.about_layout);

        this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        // The toolbar is installed only when the layout has one; the block below runs only if
        // getSupportActionBar then returns a bar.
        if (this.toolbar != null) this.setSupportActionBar(this.toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            actionBar.a(true);
            actionBar.b(true);
            // The title resource is formatted with the app name as its only argument.
            actionBar.a(this.getString(R.string.about_dialog_title, new Object[]{this.getString(R.string.app_name)}));
        }

        TextView textView = (TextView)this.findViewById(R.id.app_version);
        if (textView != null) {
            // The formatted version string goes through Html.fromHtml, so any markup in the
            // resource shows as styled text.
            textView.setText(Html.fromHtml(this.getString(R.string.about_dialog_app_version, new Object[]{AppInfo.getVersionName(this)})));
        }

        textView = (TextView)this.findViewById(R.id.app_developer);
        if (textView != null) {
            // The developer name is passed in as bold HTML, and the view is made visible
            // explicitly, so it shows even if the layout hides it by default.
            textView.setText(Html.fromHtml(this.getString(R.string.about_dialog_developed_by, new Object[]{"<b>Example Apps</b>"})));
            textView.setVisibility(View.VISIBLE);
        }

        textView = (TextView)this.findViewById(R.id.build_version);
        if (textView != null) {
            textView.setText(this.getString(R.string.about_dialog_build_version, new Object[]{"5.0.8/428"}));
        }

        textView = (TextView)this.findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(this.getString(R.string.about_dialog_copyright, new Object[]{"2017"}));
        }

        View view = this.findViewById(R.id.analytics_notice);
        if (view != null) {
            // GONE removes the view and its space from the layout; VISIBLE, used below, shows it.
            view.setVisibility(View.GONE);
        }

        view = this.findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        view = this.findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = this.findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = this.findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        textView = (TextView)this.findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home button closes the screen, but the event still goes to the superclass, whose
        // result is returned.
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        // onStart and onStop only delegate to the superclass.
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
