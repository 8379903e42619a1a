// Stand-in for SoLoader (not served here): React Native's native-library loader. There are no
// native libraries to load here, so init has nothing to do.
package com.facebook.soloader;

import android.content.Context;

public final class SoLoader {
    private SoLoader() {
    }

    public static void init(Context context, boolean nativeExopackage) {
    }
}
