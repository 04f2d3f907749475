// Stand-in for the support library's PreferenceFragmentCompat: the platform PreferenceFragment,
// which calls the shrunk a() (onCreatePreferences) from onCreate, where preferences are added.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
