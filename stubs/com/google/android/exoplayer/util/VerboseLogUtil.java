// Stand-in for ExoPlayer r1's log switch (not on Maven Central): it only records the setting.
package com.google.android.exoplayer.util;

public final class VerboseLogUtil {
    private static volatile boolean enableAllTags;

    private VerboseLogUtil() {
    }

    public static void setEnableAllTags(boolean enable) {
        enableAllTags = enable;
    }
}
