/*
 * Plays a URL with IjkExoMediaPlayer onto a SurfaceView placed in a host FrameLayout, and passes
 * playback events to native code. init saves the context and layout, then queues surface creation
 * on the UI thread. The surface's created callback builds the player, and its destroyed callback
 * releases the player and sets the field to null. play resets or creates the player, records the
 * source and queues preparation, and onPrepared starts playback. Every view change goes through
 * the context cast to Activity, so the context must be an Activity.
 */
package com.dorvotro.cwstv;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer.util.VerboseLogUtil;

import tv.danmaku.ijk.media.exo.IjkExoMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ExoPlayer extends BasePlayer implements SurfaceHolder.Callback, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener {
    /**
     * This field hides BasePlayer's private tag, but only for methods declared in this class.
     */
    public final String _tag = "ExoPlayer";
    private Context  mainContext;
    private SurfaceView surfaceView;
    private FrameLayout frameLayout;
    private SurfaceHolder surfaceHolder;
    private IjkExoMediaPlayer mediaPlayer;
    /**
     * Starts empty rather than null, so the equals call in play always has a receiver.
     */
    private String currentSource = "";

    public ExoPlayer() {

    }

    @Override

    public boolean init(FrameLayout parentView, Context context) {
        // Returns true before any surface exists, because createSurface only queues its work on
        // the UI thread and the player is built later in surfaceCreated.
        mainContext = context;
        frameLayout = parentView;
        createSurface();
        return true;
    }

    public void play(String url) {
        Log.d(_tag, "play");
        // Calling play again with the same URL while it is playing does nothing. The same URL
        // while stopped falls through and loads it again.
        if (currentSource.equals(url) && isPlaying())
            return;

        Log.d(_tag, "play() source, current: " + currentSource + " new: " + url);
        // An empty url while not playing resumes the current source
        
        if(url.equals("") && !isPlaying())
        {
            // If start() throws, for example because no player exists yet, execution falls through
            // and the current source is loaded again.
            try
            {
                Log.d(_tag, "resume");
                // When start succeeds there is no reset and no prepare, so playback continues from
                // where it was, and native code gets onResume instead of onNPPreparing.
                mediaPlayer.start();
                onResume();
                return;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                url = currentSource;
            }   
        }
        

        Log.d(_tag, " currentSource: " + currentSource + ", new url: " + url);

        // createPlayer attaches the holder and the listeners itself, so only the branch that
        // reuses a player needs setDisplay.
        if (mediaPlayer == null) {
            Log.d(_tag, " mediaPlayer not instantiated, creating player...");
            createPlayer();
        } else {
            if (currentSource != null) {
                // Reset puts the player back in its idle state, so preparePlayer can give it a new
                // data source.
                mediaPlayer.reset();
            }

            mediaPlayer.setDisplay(surfaceHolder);
        }

        // The source is recorded before preparation runs. getSource and the same-URL check
        // therefore see the new URL while it is still loading, and also if preparing it fails.
        currentSource = url;
        
        preparePlayer(url);
    }

    @Override
    public void pause() {
        Log.d(_tag, "pause");
        // Does nothing when there is no player or nothing is playing. Player exceptions are
        // logged, not thrown.
        try{
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void stop() {
        Log.d(_tag, "stop");
        try{
            if (mediaPlayer != null)
            {
                mediaPlayer.stop();
                mediaPlayer.reset();
                // onNPStop is reported only if both stop and reset succeed. currentSource is kept,
                // so a later play with an empty URL tries start on the reset player and, if that
                // throws, loads the same source again.
                onNPStop();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void reset() {
        Log.d(_tag, "reset");
        try{
            // With no player this throws NullPointerException, which is caught and only logged.
            mediaPlayer.reset();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void seek(int msec) {
        Log.d(_tag, "seek: " + msec);
        try{
        // When the seek finishes, the player calls onSeekComplete, which reports onNPSeekComplete.
        mediaPlayer.seekTo(msec);  
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void move(int x, int y) {
        Log.d(_tag, "move");
        ((Activity) mainContext).runOnUiThread(new Runnable() {
            @Override
            public void run(){
                    // These are pixel offsets inside the parent FrameLayout. They change the
                    // position only, not the size.
                    surfaceView.setX(x);
                    surfaceView.setY(y);
            }   
        });    
    }

    @Override
    public void resize(int width, int height) {
        Log.d(_tag, "resize");
        ((Activity) mainContext).runOnUiThread(new Runnable() {
            @Override
            public void run(){
                // A fresh params object carries only the width and height. The offset set by move
                // stays in effect because setX and setY are applied separately.
                FrameLayout.LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(width, height);
                surfaceView.setLayoutParams(surfaceViewParams);
            }
        });  
    }

    @Override
    public void setSizeAndPosition(int x, int y, int width, int height) {
        Log.d(_tag, "setSizeAndPosition");
     
        // Each call hands its change to the UI thread, so the move is applied before the resize.
        move(x ,y);
        resize( width, height);
    }
    
    @Override
    public void fullscreen() {
        Log.d(_tag, "fullscreen");
        ((Activity) mainContext).runOnUiThread(new Runnable() {
            @Override
            public void run(){
                // Only the size changes here. Any offset applied earlier by move stays on the
                // view.
                FrameLayout.LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                surfaceView.setLayoutParams(surfaceViewParams);
                
            }
        });
    }

    public void createSurface(){
        Log.d(_tag, "createSurface");

        ((Activity) mainContext).runOnUiThread(new Runnable() {
            @Override
            public void run(){
                    surfaceView = new SurfaceView(mainContext);
                    FrameLayout.LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    surfaceView.setLayoutParams(surfaceViewParams);
                    surfaceHolder = surfaceView.getHolder();
                    // Registering this object ties the player's life to the surface:
                    // surfaceCreated builds the player and surfaceDestroyed releases it.
                    surfaceHolder.addCallback(ExoPlayer.this);
                    // Expects the layout to already have a first child. With children [a, b, c],
                    // removing a and adding the surface and then a gives [b, c, surface, a], so a
                    // is drawn over the video.
                    View firstChild = frameLayout.getChildAt(0);
                    frameLayout.removeView(firstChild);
                    frameLayout.addView(surfaceView);
                    frameLayout.addView(firstChild);
                    // Before Android O this moves the surface to index 0, underneath every child.
                    // From O onward it keeps the position set above.
                    sendViewToBack();
                }   
        });
    }

    public void createPlayer() {
        Log.d(_tag, "createPlayer");
        try {
            // If the constructor throws, the exception is logged and mediaPlayer keeps its
            // previous value.
            mediaPlayer = new IjkExoMediaPlayer(mainContext);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);

            // Turns on verbose logging for every ExoPlayer tag through a static, library-wide
            // switch.
            VerboseLogUtil.setEnableAllTags(true);

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void preparePlayer(String url) {
        Log.d(_tag, "preparePlayer");
        try {
            ((Activity) mainContext).runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    // Preparing is reported before the null check, so when there is no player,
                    // native code receives onNPPreparing and then onNPError.
                    onNPPreparing();
                    // The surface may have been destroyed, taking the player with it, before this runs.
                    if (mediaPlayer == null) {
                        onNPError();
                        return;
                    }
                    mediaPlayer.setDataSource(url);
                    try{
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // prepareAsync returns immediately. Playback begins later, in onPrepared.
                        mediaPlayer.prepareAsync();
                    } catch (IllegalStateException e) {
                        // An illegal state here is only logged, and native code gets no error
                        // callback.
                        Log.d(_tag, "Error in preparePlayer: illegal state");
                    }
                }
            });
        }catch (Exception e) {
            // This catch only covers the cast and the queuing of the task. An exception inside run
            // happens later on the UI thread, outside this try.
            e.printStackTrace();
        }
    }

    public void release() {
        Log.d(_tag, "release");
        try {
            if (mediaPlayer != null)
                mediaPlayer.release();
            // The field is set to null even when there was no player to release. A new surface
            // only comes from createSurface, which init calls.
            mediaPlayer = null;
            ((Activity) mainContext).runOnUiThread(new Runnable() {
                 @Override
                 public void run(){
                        surfaceView.setVisibility(View.INVISIBLE);
                        surfaceView = null;
                 }
            });

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPlaying() {
        try {
            Log.d(_tag, "isPlaying");
            // Any exception from the player counts as not playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getDuration() {
        Log.d(_tag, "getDuration");
        int duration = -1;
        try {
            // The player's value is cast to int. With no player, the NullPointerException is
            // caught and -1 is returned.
            duration = (int)mediaPlayer.getDuration();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        Log.d(_tag, "getCurrentPosition");
        int curr = 0;
        try {
            // With no player, the NullPointerException is caught and 0 is returned.
            curr = (int)mediaPlayer.getCurrentPosition();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return curr;
    }

    public void sendViewToBack() {
        Log.d(_tag, "sendViewToBack");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ((Activity) mainContext).runOnUiThread(new Runnable() {
                @Override
                public void run(){
                      // Removing the view and adding it back at index 0 puts the surface first in
                      // drawing order, behind all other children.
                      frameLayout.removeView(surfaceView);
                      frameLayout.addView(surfaceView,0);
                }
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d(_tag, "surfaceChanged" + surfaceHolder + " width: " + width + " height: " + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(_tag,"surfaceCreated");
        // A surface recreated after surfaceDestroyed gets a new, empty player. currentSource is
        // not loaded again until play is called.
        if(mediaPlayer == null){
            createPlayer();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(_tag,"surfaceDestroyed");
        if (mediaPlayer != null) {
            // The next surfaceCreated builds a new player. A preparePlayer task still waiting to
            // run will find null and report onNPError.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        Log.d(_tag,"mediaPlayer onPrepared");
        // Playback starts as soon as preparation finishes, and onNPPrepared is reported only after
        // start.
        iMediaPlayer.start();
        onNPPrepared();
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        Log.d(_tag, "mediaPlayer onCompletion");
        onNPCompletion();
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        Log.d(_tag, "onSeekComplete");
        onNPSeekComplete();
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        // The buffering percentage is only logged and is not passed to native code.
        Log.d(_tag, "mediaPlayer onBufferingUpdate: " + percent);
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        Log.d(_tag, "mediaPlayer onInfo: " + what);
        // Only three info codes are passed on to native code. Every code, handled or not, returns
        // true.
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                onNPBufferingStart();
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                onNPBufferingEnd();
                break;
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                onNPPlayStarted();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        Log.d(_tag, "mediaPlayer onError: " + what);

        // Only the what code is logged and none is passed on. onNPError is called and true is
        // returned for every error.
        onNPError();
        return true;
    }

    public String getSource() {
        Log.d(_tag, "getSource");
        return currentSource;
    }

    /**
     * These are declared native, so the library that implements them must be loaded before the
     * first event arrives, or the call throws UnsatisfiedLinkError.
     */
    private native void onResume();
    private native void onNPPlayStarted();
    private native void onNPPrepared();
    private native void onNPSeekComplete();
    private native void onNPCompletion();
    private native void onNPStop();
    private native void onNPPreparing();
    private native void onNPError();
    private native void onNPBufferingStart();
    private native void onNPBufferingEnd();
}
