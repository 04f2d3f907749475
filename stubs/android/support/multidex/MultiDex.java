// Stand-in for the support library's MultiDex: nothing to do, the platform (API 21+) loads
// every dex file itself.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
