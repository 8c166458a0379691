/*
 * Defines the player interface as stubs that only log their own name and, where a value is needed,
 * return a fixed default. ExoPlayer extends it and overrides the playback, view and position
 * methods. Any method a subclass leaves alone keeps the stub behaviour shown here.
 */
package com.dorvotro.cwstv;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class BasePlayer {
    /**
     * This field is private, so a stub inherited unchanged by a subclass still logs under this
     * tag, not the subclass's own field.
     */
    private final String _tag = "BasePlayer";

    public BasePlayer() {
    }


    /**
     * Returns false. ExoPlayer's override returns true once it has queued creation of its surface.
     */
    public boolean init(FrameLayout parentView, Context context) {
        Log.d(_tag, "init");
        return false;
    }

    public void createPlayer() {
        Log.d(_tag, "createPlayer");
    }

    public void release() {
        Log.d(_tag, "release");
    }

    public void play(String url) {
        Log.d(_tag, "play");
    }

    public void pause() {
        Log.d(_tag, "pause");
    }

    public void setSourceAndPlay(String url) {
        Log.d(_tag, "setSourceAndPlay");
    }

    public void stop() {
        Log.d(_tag, "stop");
    }

    public void reset() {
        Log.d(_tag, "reset");
    }

    public void seek(int msec) {
        Log.d(_tag, "seek");
    }

    public void move(int x, int y) {
        Log.d(_tag, "move");
    }

    public void resize(int width, int height) {
        Log.d(_tag, "resize");
    }

    public void setSizeAndPosition(int x, int y, int width, int height) {
        Log.d(_tag, "setSizeAndPosition");
    }
  
    public void fullscreen() {
        Log.d(_tag, "fullscreen");
    }

    /**
     * Builds a new empty map on every call, so a caller can fill the result without affecting
     * later calls.
     */
    public Map<Integer,String> getProgramList() {
        Log.d(_tag, "getProgramList");
        return new HashMap<Integer,String>();
    }

    public void playProgram(int programId) {
        Log.d(_tag, "playProgram");
    }

    public boolean isPlaying() {
        Log.d(_tag, "isPlaying");
        return false;
    }

    /**
     * The "nothing" result is -1 here and in getDuration, but 0 in getRatio, getSignalStatus and
     * getCurrentPosition.
     */
    public int getCurrentProgramId() {
        Log.d(_tag, "getCurrentProgramId");
        return -1;
    }

    public void setRatio(int id) {
        Log.d(_tag, "setRatio");
    }

    public int getRatio() {
        Log.d(_tag, "getRatio");
        return 0;
    }

    public boolean hasDVBSupport() {
        Log.d(_tag, "hasDVBSupport");
        return false;
    }

    public int getSignalStatus() {
        Log.d(_tag, "getSignalStatus");
        return 0;
    }

    public int getDuration() {
        Log.d(_tag, "getDuration");
        return -1;
    }

    public int getCurrentPosition() {
        Log.d(_tag, "getCurrentPosition");
        return 0;
    }

    public boolean isTunerLocked() {
        Log.d(_tag, "isTunerLocked");
        return false;
    }

    public void startSearch(int startFrequency, int endFrequency) {
        Log.d(_tag, "startSearch");
    }

    public void stopSearch() {
        Log.d(_tag, "stopSearch");
    }

    public void sendViewToBack() {
        Log.d(_tag, "sendViewToBack");
    }

    public String getSource() {
        Log.d(_tag, "getSource");
        return "";
    }
}
