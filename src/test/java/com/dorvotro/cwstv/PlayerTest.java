/*
 * Robolectric tests that drive both player types through UniqTV, with ShadowMediaPlayer doing the
 * playback; the ExoPlayer path reaches it through the IjkExoMediaPlayer stub, so both types can be
 * checked alike. The NativeEvents and ExoEvents shadows replace each callback toward Qt with a
 * label appended to the shared static events list, which is cleared before each test and each loop
 * pass. Preparing and seeking finish only when the main looper is idled, so tests idle it before
 * checking.
 */
package com.dorvotro.cwstv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayerTest.NativeEvents.class, PlayerTest.ExoEvents.class})
public class PlayerTest {
    // URL is registered with a 60000 ms duration; BAD_URL only ever fails, and only in the failure
    // test.
    private static final String URL = "http://media.test/clip.mp4";
    private static final String BAD_URL = "http://media.test/broken.mp4";
    // Static, because Robolectric creates the shadow instances that append to it.
    private static final List<String> events = new ArrayList<>();
    private UniqTV tv;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        events.clear();
        // Duration 60000 ms and preparation delay 0, so prepare completes on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Keeps the newest player's shadow; each new MediaPlayer replaces it, so player always
        // refers to the latest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        tv = Robolectric.buildActivity(UniqTV.class).setup().get();
    }

    @Test
    public void nativePlayerPlays() {
        playsAndPlacesTheVideo("NativePlayer");
    }

    @Test
    public void exoPlayerPlays() {
        playsAndPlacesTheVideo("ExoPlayer");
    }

    private void playsAndPlacesTheVideo(String type) {
        tv.setPlayerType(type);
        tv.init();
        ViewGroup content = tv.findViewById(android.R.id.content);
        // The video SurfaceView is child 0 and Qt's view is child 1, so in this FrameLayout, Qt's
        // UI draws over the video.
        View qtView = content.getChildAt(1);
        SurfaceView surface = (SurfaceView) content.getChildAt(0);

        tv.play(URL);
        shadowOf(getMainLooper()).idle();
        assertTrue(tv.isPlaying());
        assertEquals(60000, tv.getDuration());
        assertEquals(URL, tv.getSource());
        // Advancing the looper by 900 ms moves the shadow player's clock, giving position 900.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(900, tv.getCurrentPosition());

        // Playing the current URL again must not restart it, so the position stays 900.
        tv.play(URL);
        assertEquals("the current url is not restarted", 900, tv.getCurrentPosition());
        tv.pause();
        assertFalse(tv.isPlaying());
        // An empty URL resumes the current source.
        tv.play("");
        assertTrue(tv.isPlaying());
        assertEquals(URL, tv.getSource());
        tv.seek(30000);
        shadowOf(getMainLooper()).idle();
        assertEquals(30000, tv.getCurrentPosition());
        tv.stop();
        assertFalse(tv.isPlaying());

        tv.setSizeAndPosition(10, 20, 640, 360);
        // setSizeAndPosition(x, y, w, h) is expected to place the surface at 10,20 with a size of
        // 640 by 360.
        assertEquals(10f, surface.getX(), 0f);
        assertEquals(20f, surface.getY(), 0f);
        assertEquals(640, surface.getLayoutParams().width);
        assertEquals(360, surface.getLayoutParams().height);
        tv.fullscreen();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);
        // fullscreen is expected to change the size to MATCH_PARENT but leave the earlier x of 10
        // as it is.
        assertEquals(10f, surface.getX(), 0f);
        // Qt's view is still child 1, so the surface was not re-added on top of it.
        assertSame(qtView, content.getChildAt(1));

        tv.release();
        assertEquals(View.INVISIBLE, surface.getVisibility());
    }

    @Test
    public void playerEventsReachTheQtSide() {
        for (String type : new String[] {"NativePlayer", "ExoPlayer"}) {
            events.clear();
            tv.setPlayerType(type);
            tv.init();
            tv.play(URL);
            shadowOf(getMainLooper()).idle();
            // Info codes are injected directly on the newest player, the one created by this
            // pass's init.
            player.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            tv.seek(2000);
            shadowOf(getMainLooper()).idle();
            tv.pause();
            tv.play("");
            // Sixty seconds reach the 60000 ms duration, which yields "completion". The expected
            // list follows the calls in order: play, idle, three infos, seek, pause with resume,
            // the end, stop and the injected error.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
            tv.stop();
            player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            assertEquals(type, Arrays.asList("preparing", "prepared", "rendering start", "buffering start",
                    "buffering end", "seek complete", "resume", "completion", "stop", "error"), events);
        }
    }

    @Test
    public void failuresReachTheQtSideAndResumeReloadsTheSource() throws Exception {
        tv.setPlayerType("ExoPlayer");
        tv.init();
        SurfaceView surface = (SurfaceView) ((ViewGroup) tv.findViewById(android.R.id.content)).getChildAt(0);
        // play is issued from a second thread, as the Qt side would do, and joined so the call has
        // returned before the surface is destroyed.
        Thread qt = new Thread(() -> tv.play(URL));
        qt.start();
        qt.join();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(surface.getHolder());
        shadowOf(getMainLooper()).idle();
        // Destroying the surface before the posted work runs is expected to end in preparing and
        // then error.
        assertEquals(Arrays.asList("preparing", "error"), events);

        // The bad source throws IOException when it is set, which the IjkExoMediaPlayer stub turns
        // into an error callback. Both types must then report preparing and then error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("unreadable"));
        for (String type : new String[] {"NativePlayer", "ExoPlayer"}) {
            events.clear();
            tv.setPlayerType(type);
            tv.init();
            tv.play(BAD_URL);
            shadowOf(getMainLooper()).idle();
            assertEquals(type, Arrays.asList("preparing", "error"), events);

            tv.play(URL);
            shadowOf(getMainLooper()).idle();
            tv.release();
            // After release, an empty URL must reload the last source: playing again, with the
            // same URL.
            tv.play("");
            shadowOf(getMainLooper()).idle();
            assertTrue(type, tv.isPlaying());
            assertEquals(URL, tv.getSource());
        }
    }

    @Test
    public void programAndRatioCallsGiveBasePlayerDefaults() {
        for (String type : new String[] {"NativePlayer", "ExoPlayer"}) {
            tv.setPlayerType(type);
            // playProgram and setRatio are expected to have no effect: an empty program list, id
            // -1 and ratio 0.
            tv.playProgram(3);
            tv.setRatio(2);
            assertTrue(tv.getProgramList().isEmpty());
            assertEquals(-1, tv.getCurrentProgramId());
            assertEquals(0, tv.getRatio());
        }
    }

    /** Records the events NativePlayer hands to the Qt side. */
    @Implements(NativePlayer.class)
    public static class NativeEvents {
        /**
         * Each method replaces the player's callback toward Qt, so nothing reaches the Qt side and
         * the event is only recorded.
         */
        @Implementation protected void onNPPreparing() { events.add("preparing"); }
        @Implementation protected void onNPPrepared() { events.add("prepared"); }
        @Implementation protected void onNPSeekComplete() { events.add("seek complete"); }
        @Implementation protected void onNPPlayStarted() { events.add("rendering start"); }
        @Implementation protected void onNPBufferingStart() { events.add("buffering start"); }
        @Implementation protected void onNPBufferingEnd() { events.add("buffering end"); }
        @Implementation protected void onResume() { events.add("resume"); }
        @Implementation protected void onNPCompletion() { events.add("completion"); }
        @Implementation protected void onNPError() { events.add("error"); }
        @Implementation protected void onNPStop() { events.add("stop"); }
    }

    /** Records the events ExoPlayer hands to the Qt side. */
    @Implements(ExoPlayer.class)
    public static class ExoEvents {
        /**
         * The same labels as NativeEvents, so one expected list fits both types.
         */
        @Implementation protected void onNPPreparing() { events.add("preparing"); }
        @Implementation protected void onNPPrepared() { events.add("prepared"); }
        @Implementation protected void onNPSeekComplete() { events.add("seek complete"); }
        @Implementation protected void onNPPlayStarted() { events.add("rendering start"); }
        @Implementation protected void onNPBufferingStart() { events.add("buffering start"); }
        @Implementation protected void onNPBufferingEnd() { events.add("buffering end"); }
        @Implementation protected void onResume() { events.add("resume"); }
        @Implementation protected void onNPCompletion() { events.add("completion"); }
        @Implementation protected void onNPError() { events.add("error"); }
        @Implementation protected void onNPStop() { events.add("stop"); }
    }
}
