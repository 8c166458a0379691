/*
 * Plays media through an Android MediaPlayer that draws onto a SurfaceView placed in a host
 * FrameLayout, and reports playback events outside Java through the declared native methods. init
 * stores the Activity context and layout, then builds the surface on the UI thread. Once that
 * surface exists, surfaceCreated creates the player, and surfaceDestroyed releases it again. play
 * records the source and prepares it asynchronously, and onPrepared then starts playback. Layout
 * changes are posted to the UI thread, and most player calls catch and print their exceptions
 * rather than pass them on.
 */
package com.dorvotro.cwstv;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public class NativePlayer extends BasePlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener{

	private FrameLayout frameLayout;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	/**
	 * Must be an Activity, because every UI-thread hop below casts it to Activity.
	 */
	private Context mainContext;
	private MediaPlayer mediaPlayer;
	public final String _tag = "NativePlayer";

	/**
	 * Starts empty, so getSource returns "" before the first play. play compares against it so it
	 * does not reload a source that is already playing.
	 */
	private String currentSource = "";

	/**
	 * Native callbacks, implemented outside Java, that relay player state; each is fired from the
	 * matching listener or control method below.
	 */
	private native void onNPStop ();
	private native void onNPPrepared ();
	private native void onNPError ();
	private native void onNPCompletion();
	private native void onNPPreparing();
	private native void onNPPlayStarted();
	private native void onNPBufferingStart();
	private native void onNPBufferingEnd();
	private native void onNPSeekComplete();
	private native void onResume();

	@Override
	public boolean init(FrameLayout _frameLayout, Context context) 
	{
        this.mainContext = context;
        frameLayout = _frameLayout;
        
	    Log.d(_tag, "init");
	    
        createSurface();
        
        return true;
	}
    
	@Override
	public void play(String source)
	{
		Log.d(_tag, "play");
		
		//Do nothing if this source is already playing
		if(! currentSource.equals(source) || ! isPlaying()) {

			Log.d(_tag, "play() source, current: " + currentSource + " new: " + source);

			// An empty source while not playing means resume the current media without reloading
			// it. If start() throws, the current source is reloaded below.
			if(source.equals("") && !isPlaying()) {

                // If no player exists yet, start() throws a NullPointerException, and the catch
                // falls through to reloading currentSource.
                try {
					Log.d(_tag, "resume");
                    mediaPlayer.start();
					onResume();
					return;
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                    source = currentSource;
                }
			}

			// Recorded before loading, so it keeps the new value even if preparation fails. A
			// non-empty source equal to the current one while paused is reloaded from the start,
			// not resumed.
			currentSource = source;

			//check if there is a player created
            if (mediaPlayer == null)
            	createPlayer();
            else
	    		mediaPlayer.reset();

            //prepare player with new source
            preparePlayer(source);
		}
        
	}
	
	@Override		
	public void pause() {
		//pause player
	    Log.d(_tag, "pause");
		
	    try {
            if (null != mediaPlayer) {
                // Pausing a player that is idle, preparing or already paused does nothing.
                if( mediaPlayer.isPlaying() )
                    mediaPlayer.pause();
            }
	    }
	    catch( Exception e )
	    {
	        e.printStackTrace();
	    }
	}

	@Override	
	public void stop() {
		//Stop playback and reset player
	    Log.d(_tag, "stop");
	    
		try {
			 
            if (null != mediaPlayer) {
                // stop followed by reset returns the player to idle but keeps currentSource, so a
                // later play with that source reloads it because isPlaying is then false.
                mediaPlayer.stop();
                mediaPlayer.reset();
    			onNPStop();
           }
	    }
	    catch( Exception e )
	    {
	        e.printStackTrace();
	    }
	}

	@Override
	public void reset() {
		//Reset the media player to its uninitialized state
	    Log.d(_tag, "reset");
	    
	    try
	    {
	    	// There is no null check, so calling this without a player prints a
	    	// NullPointerException.
	    	mediaPlayer.reset();
	    }
	    catch( Exception e )
	    {
	        e.printStackTrace();
	    }
	    
	}

	@Override
	public void seek(int position_ms) {
		//Seeks to specified time position
	    Log.d(_tag, "seek: " + position_ms);
	    
	    try
	    {
			// The seek finishes asynchronously and is reported through onSeekComplete.
			mediaPlayer.seekTo(position_ms);
	    }
	    catch( Exception e )
	    {
	        e.printStackTrace();
	    }
		
	}

	@Override
	public void move(final int x, final int y) {
		//move videoplayer to new coordinates
	    Log.d(_tag, "move");
	    	    
		((Activity)mainContext).runOnUiThread(new Runnable() {
	        public void run()
	        {
		    	// setX and setY place the view relative to its parent and leave its layout params
		    	// unchanged.
		    	surfaceView.setX(x);
		    	surfaceView.setY(y);
	        }
		});
		
		
	}

	@Override
	public void resize(final int width, final int height) {
		//resize video window
	    Log.d(_tag, "resize");

		((Activity)mainContext).runOnUiThread(new Runnable() {
	        public void run()
	        {
				// Fresh params replace any earlier ones; width and height are pixels or the
				// MATCH_PARENT and WRAP_CONTENT constants.
				FrameLayout.LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(width, height);
				surfaceView.setLayoutParams(surfaceViewParams);
	        }
		});
		
		
	}
		
	@Override
	public void setSizeAndPosition(int x, int y, int width, int height) {
		//Change video player position and size
	    Log.d(_tag, "setSizeAndPosition");
		
		// Both calls queue separate runnables on the UI thread, and those run in order: first the
		// position, then the size.
		move(x,y);
		resize(width, height);
	}
	
	@Override	
	public void fullscreen() {
		//make it fullscreen
	    Log.d(_tag, "fullscreen");
	    	    
		((Activity)mainContext).runOnUiThread(new Runnable() {
	        public void run()
	        {
				FrameLayout.LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.MATCH_PARENT);
		    	surfaceView.setLayoutParams(surfaceViewParams);
	        }
		});
		
		
	}

    public void createSurface()
    {
	    Log.d(_tag, "createSurface");
	    
	    //needs to run in UI thread
		((Activity)mainContext).runOnUiThread(new Runnable() {
	        public void run()
	        {
				surfaceView = new SurfaceView(mainContext);
				
				FrameLayout.LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.MATCH_PARENT);
				surfaceView.setLayoutParams(surfaceViewParams);
				
		        surfaceHolder = surfaceView.getHolder();
		        surfaceHolder.addCallback(NativePlayer.this);

		        //add the video before the existing first child
				View firstChild = frameLayout.getChildAt(0);
				// With children [A, B], removing A gives [B], adding the surface gives [B, S], and
				// re-adding A gives [B, S, A], so the surface sits just beneath the former first
				// child.
				frameLayout.removeView(firstChild);
				frameLayout.addView(surfaceView);
				frameLayout.addView(firstChild);
				
				// Below Oreo this moves the surface to index 0, so the example order becomes [S,
				// B, A].
				sendViewToBack();
	        }
		});
		
		
    }

    @Override
    public void createPlayer()
    {
	    Log.d(_tag, "createPlayer");
	    
    	try
    	{
    		mediaPlayer = new MediaPlayer();
    		// surfaceHolder is assigned on the UI thread in createSurface. When surfaceCreated
    		// triggers this method, the holder and its surface already exist.
    		mediaPlayer.setDisplay(surfaceHolder);
    		
    	    mediaPlayer.setOnPreparedListener(this);
    	    mediaPlayer.setOnCompletionListener(this);
    	    mediaPlayer.setOnSeekCompleteListener(this);
    	    mediaPlayer.setOnInfoListener(this);
    	    mediaPlayer.setOnErrorListener(this);
    	    mediaPlayer.setOnBufferingUpdateListener(this);

    	}
    	catch (Exception e) {
    	    e.printStackTrace();
    	} 
    }

    public void preparePlayer(String source)
    {
	    Log.d(_tag, "preparePlayer");
    	try
    	{
            // Fired before the reset so that a failure in setDataSource or prepareAsync is seen as
            // preparing followed by onNPError. A null player also ends in onNPError.
            onNPPreparing();
    		
    		//prepare the new source
        	mediaPlayer.reset();
    		mediaPlayer.setDataSource(source);
    		// The stream type only takes effect when it is set before preparing.
    		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		mediaPlayer.prepareAsync();
		    //playback starts from the onPrepared callback
    	} catch( Exception e )
    	{
    		e.printStackTrace();
    		onNPError();
    	}
    }

    @Override
    public void release()
    {
	    Log.d(_tag, "release");
    	
    	try
    	{
    		//release mediaplayer and hide the video surface
        	if (mediaPlayer != null)
        		mediaPlayer.release();
        	mediaPlayer = null;

        	((Activity)mainContext).runOnUiThread(new Runnable() {
	            public void run()
	            {
	        		// The view is hidden and its reference dropped, but it stays a child of
	        		// frameLayout.
	        		surfaceView.setVisibility(View.INVISIBLE);
	        		surfaceView = null;
	            }
        	});
    		
    	} catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    }

    @Override
    public boolean isPlaying()
    {
    	boolean isPlaying = false;
    	
    	try
    	{
    	    Log.d(_tag, "isPlaying");
    	    
    	    // With no player this returns false; a player that throws also yields false.
    	    if (mediaPlayer != null)
    	    	isPlaying = mediaPlayer.isPlaying();

    	}catch( Exception e )
    	{
    		e.printStackTrace();
    	}

    	return isPlaying;
    }

    @Override
    public int getDuration()
    {
    	Log.d(_tag, "getDuration");
    	// -1 is returned when the call throws, for example when there is no player.
    	int duration = -1;
    	
    	try
    	{
        	duration = mediaPlayer.getDuration();
        	
    	} catch( Exception e )
    	{
    		e.printStackTrace();
    	}

    	return duration;
    }
    
    @Override
    public int getCurrentPosition()
    {
    	Log.d(_tag, "getCurrentPosition");
    	// 0 is returned when the call throws, so a missing player looks like position zero.
    	int currentPosition = 0;
    	
    	try
    	{
        	currentPosition = mediaPlayer.getCurrentPosition();
        	
    	} catch( Exception e )
    	{
    		e.printStackTrace();
    	}

    	return currentPosition;
    }

    @Override
    public void sendViewToBack()
    {
        Log.d(_tag, "sendViewToBack");

		// Only below Oreo: move the surface to position 0 of the layout.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			((Activity)mainContext).runOnUiThread(new Runnable() {
	            public void run()
	            {
	        		// Removing the view before adding it at index 0 is needed, because addView
	        		// fails for a view that already has a parent.
	        		frameLayout.removeView(surfaceView);
	        		frameLayout.addView(surfaceView, 0);
	            }
			});
		}
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    Log.d(_tag, "surfaceChanged width: " + width + " height: " + height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	    Log.d(_tag, "surfaceCreated");
	    
        // A player created earlier by play is reused; otherwise it is built here, once the surface
        // can be set as its display.
        if (mediaPlayer == null)
        	createPlayer();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	    Log.d(_tag, "surfaceDestroyed");
		// The player cannot outlive its surface, so it is released here. The next surfaceCreated
		// builds a new one, but the current source is not reloaded automatically.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	    Log.d(_tag, "mediaPlayer onPrepared");


		// Playback starts as soon as preparation ends, and the native side is told only after
		// start().
		mp.start();

		onNPPrepared();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	    Log.d(_tag, "MediaPlayer onCompletion");
	    
		onNPCompletion();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	    Log.d(_tag, "onSeekComplete");
	    
		onNPSeekComplete();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	    Log.d(_tag, "MediaPlayer onBufferingUpdate: " + percent);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
	    Log.d(_tag, "MediaPlayer onInfo: " + what);
		// Only rendering start and the two buffering codes are forwarded; other codes are only
		// logged.
		switch (what)  {
	        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
	        	//video is available
	            onNPPlayStarted();
	            break;
	        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
	        	onNPBufferingStart();
	            break;
	        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
	        	onNPBufferingEnd();
	            break;
	        default:
	            break;
			}
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
	    Log.d(_tag, "MediaPlayer onError: " + what);
		onNPError();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion; the native side receives only onNPError.
		return true;
	}

	@Override
	public String getSource()
	{
	    Log.d(_tag, "getSource");
		return currentSource;
	}
}
