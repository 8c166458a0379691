/*
 * Checks that the package's launcher intent starts UniqTV with its window, crash handler and
 * version in place, and how the player type is chosen and kept.
 */
package com.dorvotro.cwstv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Android's start: the launcher intent of the package, UniqTV created, started and resumed. */
    @Test
    public void launcherIntentStartsUniqTV() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dorvotro.cwstv");
        // The manifest must declare UniqTV as the package's launcher activity.
        assertEquals(UniqTV.class.getName(), launch.getComponent().getClassName());
        // Saved before create; afterwards a different default handler must be installed.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

        UniqTV tv = Robolectric.buildActivity(UniqTV.class, launch).setup().get();

        assertTrue(tv.isResumed());
        // Exactly these three layout flags are expected, with no hide flags.
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        assertEquals(layoutFlags, tv.getWindow().getDecorView().getSystemUiVisibility());
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals("1.0", tv.getApplicationVersion());
    }

    @Test
    public void playerChoice() {
        UniqTV tv = Robolectric.buildActivity(UniqTV.class).setup().get();
        String[] types = tv.getPlayerTypes();
        // Sorted, because the order of getPlayerTypes is not part of the contract.
        Arrays.sort(types);
        assertArrayEquals(new String[] {"ExoPlayer", "NativePlayer"}, types);

        assertEquals("NativePlayer", tv.getCurrentPlayer());
        assertTrue(tv.setPlayerType("NativePlayer"));
        assertTrue(tv.setPlayerType("ExoPlayer"));
        assertEquals("ExoPlayer", tv.getCurrentPlayer());
        // An unknown type returns false and leaves the current choice unchanged.
        assertFalse(tv.setPlayerType("VlcPlayer"));
        assertEquals("ExoPlayer", tv.getCurrentPlayer());
    }
}
