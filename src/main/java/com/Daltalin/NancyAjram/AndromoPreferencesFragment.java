/*
 * Preference fragment whose override of a() has an empty body.
 */
package com.Daltalin.NancyAjram;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
