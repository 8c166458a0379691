/*
 * Robolectric tests of the device facts, window settings, key routing to the Qt layer and crash
 * log of UniqTV. Platform values are set before each fresh activity is built, so they are in place
 * when it is created. Keys are observed through the "key to Qt" log lines written by the
 * QtActivity stub's onKeyDown. The crash test uses CrashShadow in place of
 * handleUncaughtException, so the handler's work can be checked without the process ending.
 */
package com.dorvotro.cwstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static UniqTV launch() {
        return Robolectric.buildActivity(UniqTV.class).setup().get();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void deviceFactsComeFromThePlatform() throws Exception {
        ShadowBuild.setModel("T1");
        ShadowBuild.setDevice("tvbox");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setVersionRelease("15");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        UniqTV tv = launch();

        assertEquals("T1", tv.getDeviceModel());
        assertEquals("tvbox", tv.getDeviceName());
        assertEquals("Acme", tv.getDeviceManufacturer());
        assertEquals("15", tv.getOSVersion());
        assertEquals("a1b2c3", tv.getAndroidId());
        // The version name is "1.0", while the crash log below expects the version code "1".
        assertEquals("1.0", tv.getApplicationVersion());
        assertEquals(320, UniqTV.getDPI());
        assertEquals(new Point(1280, 720), tv.getMetrics());
        // Robolectric's default UI mode is not television.
        assertFalse(tv.isAndroidTV());
        // Each MAC must be six uppercase hex pairs joined by colons, and each key must name an
        // interface with a hardware address. An empty map passes.
        for (Map.Entry<String, String> entry : tv.getDeviceInterfaces().entrySet()) {
            assertTrue(entry.getValue().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
            assertTrue(NetworkInterface.getByName(entry.getKey()).getHardwareAddress() != null);
        }
    }

    @Test
    public void televisionModeIsReadAtCreate() {
        UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // The mode is set before launch, so it is present during create.
        assertTrue(launch().isAndroidTV());
    }

    @Test
    public void windowSettings() {
        UniqTV tv = launch();
        tv.toggleScreenOn(true);
        // Only the KEEP_SCREEN_ON bit is tested, because other window flags may be set as well.
        assertTrue((tv.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        tv.toggleScreenOn(false);
        assertEquals(0, tv.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tv.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tv.getRequestedOrientation());
    }

    @Test
    public void remoteKeysReachQt() {
        UniqTV tv = launch();
        KeyEvent mute = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE);
        // Mute must be reported as handled.
        assertTrue(tv.onKeyDown(KeyEvent.KEYCODE_VOLUME_MUTE, mute));
        // The three codes 1002, 1003 and 1007 are expected to produce only two Qt lines, 174 and
        // 168, while DPAD_UP passes unchanged.
        for (int key : new int[] {1002, 1003, 1007, KeyEvent.KEYCODE_DPAD_UP})
            tv.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field. It is changed by reflection and restored in finally, so later
        // tests in the same JVM see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            // At LOLLIPOP_MR1, mute is expected to reach Qt as KEYCODE_VOLUME_MUTE, whereas at the
            // current SDK it reached Qt as 222.
            tv.onKeyDown(KeyEvent.KEYCODE_VOLUME_MUTE, mute);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        List<String> toQt = ShadowLog.getLogsForTag("QtActivity").stream().map(log -> log.msg)
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("key to Qt: 222", "key to Qt: 174", "key to Qt: 168",
                "key to Qt: " + KeyEvent.KEYCODE_DPAD_UP, "key to Qt: " + KeyEvent.KEYCODE_VOLUME_MUTE), toQt);
    }

    @Test
    @Config(shadows = CrashShadow.class)
    public void uncaughtExceptionWritesTheCrashLog() throws Exception {
        ShadowBuild.setModel("T1");
        ShadowBuild.setManufacturer("Acme");
        UniqTV tv = launch();
        RuntimeException crash = new RuntimeException("boom");

        // The installed default handler is called directly, because a real uncaught throw would
        // end the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(crash, CrashShadow.handled);
        // The crash log is read from files/ucrash.log under the app's data directory. It must hold
        // the SDK level, "manufacturer model", the version code and the logcat command line with
        // its output, in exactly this text.
        String log = new String(Files.readAllBytes(
                new File(tv.getApplicationInfo().dataDir, "files/ucrash.log").toPath()));
        assertEquals("Android version: " + Build.VERSION.SDK_INT + "\nDevice: Acme T1\nApp version: 1\n"
                + "logcat -d -v time: no device log here\n", log);
    }

    /** Takes the place of the handler's last step, which ends the process. */
    @Implements(UniqTV.class)
    public static class CrashShadow extends ShadowActivity {
        /**
         * Static, because Robolectric creates the shadow instance and the test cannot reach it.
         */
        static Throwable handled;

        @Implementation
        protected void handleUncaughtException(Thread thread, Throwable e) {
            // Records the throwable instead of ending the process, so the assertions still run.
            handled = e;
        }
    }
}
