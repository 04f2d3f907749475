// Stand-in for the support library's ActionBar under its shrunk member names: wraps the
// platform action bar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** show */
    public void a() {
        bar.show();
    }

    /** setHomeAsUpIndicator(null): the theme's Up arrow */
    public void b() {
        bar.setHomeAsUpIndicator(null);
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setHomeButtonEnabled */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayShowHomeEnabled */
    public void c(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    /** setTitle */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
