// Stand-in for the shrunk event bus class: the app keeps its singleton, and posts nothing to it.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
