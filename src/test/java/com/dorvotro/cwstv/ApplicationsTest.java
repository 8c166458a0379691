/*
 * Robolectric tests that register three fake launcher apps with the shadow package manager, then
 * check how UniqTV lists, launches, labels and draws them. Each test relies on setUp's order: the
 * activity is built first because the shadow package manager is taken from it, and the fake apps
 * are added next to the app under test.
 */
package com.dorvotro.cwstv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {
    /**
     * The first four bytes of every PNG file; the icon checks compare only this prefix, never
     * whole images.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};
    private UniqTV tv;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        tv = Robolectric.buildActivity(UniqTV.class).setup().get();
        packages = shadowOf(tv.getPackageManager());
        // The labels open with an ordinary space and a no-break space (U+00A0), and the sort test
        // expects both removed, which String.trim alone would not do, since it keeps U+00A0.
        install("org.zebra", " Zebra");
        install("org.alpha", "\u00a0Alpha");
        install("org.media", "Media");
    }

    /**
     * Registers the package, one activity with a plain-text label so no resources are needed, and
     * a MAIN/LAUNCHER/DEFAULT filter so the activity answers launcher queries.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        packages.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
    }

    @Test
    public void launcherAppsSortedByTrimmedLabel() {
        Application[] apps = UniqTV.applications();
        String[] names = Arrays.stream(apps).map(app -> app.name).toArray(String[]::new);
        assertArrayEquals(new String[] {"Alpha", "Media", "UniqTV", "Zebra"}, names);
        // Checks that the package stays paired with its label after sorting.
        assertEquals("org.alpha", apps[0].packageName);
    }

    @Test
    public void launchAndDescribeApps() {
        assertTrue(tv.isAppLaunchable("org.media", "org.media.Main"));
        assertFalse(tv.isAppLaunchable("org.unknown", "org.unknown.Main"));

        // An empty activity name is expected to resolve to the package's launcher activity,
        // org.media.Main.
        tv.launchApplication("org.media", "");
        assertEquals(new ComponentName("org.media", "org.media.Main"),
                shadowOf(tv).getNextStartedActivity().getComponent());
        tv.launchApplication("org.media", "org.media.Other");
        assertEquals(new ComponentName("org.media", "org.media.Other"),
                shadowOf(tv).getNextStartedActivity().getComponent());

        // The intent is read from tv's shadow, so the static call must start it from this running
        // activity.
        UniqTV.openApplicationInfo("org.media");
        Intent details = shadowOf(tv).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:org.media"), details.getData());

        assertEquals("Media", tv.getApplicationLabel("org.media"));
        // An unknown package gives an empty label rather than null or an exception.
        assertEquals("", tv.getApplicationLabel("org.unknown"));
    }

    @Test
    public void iconsArePng() {
        Bitmap icon = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        packages.setApplicationIcon("org.media", new BitmapDrawable(tv.getResources(), icon));
        byte[] media = tv.getApplicationIcon("org.media");
        // An unknown package still yields a PNG, and it must differ from the real icon.
        byte[] unknown = tv.getApplicationIcon("org.unknown");
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(media, 4));
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(unknown, 4));
        assertFalse(Arrays.equals(media, unknown));

        GradientDrawable shape = new GradientDrawable();
        // This drawable is not a BitmapDrawable and must be painted onto a bitmap. setSize gives
        // it a 9 by 9 intrinsic size, which it otherwise reports as -1.
        shape.setSize(9, 9);
        packages.setApplicationIcon("org.zebra", shape);
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(tv.getApplicationIcon("org.zebra"), 4));
    }
}
