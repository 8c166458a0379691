/*
 * Runs as a Qt activity and provides public methods for video playback, device and network
 * details, and the listing, inspecting and launching of installed apps. Each playback call is
 * passed to the player in the players map whose key matches playerType, so setPlayerType decides
 * which player receives init, play and the later calls. The static fields m_instance and m_pm are
 * set in the constructor and onStart. Every PackageManager query here goes through m_pm, so it
 * needs onStart to have run. onCreate detects TV mode and installs a crash handler that copies
 * logcat into a private file before ending the process.
 */
package com.dorvotro.cwstv;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.qtproject.qt5.android.bindings.QtActivity;

public class UniqTV extends QtActivity
{

    /**
     * Key into players for every delegating call. The default matches a key registered in the
     * constructor, and setPlayerType only assigns names found among the keys, so
     * players.get(playerType) never returns null.
     */
    private String playerType = "NativePlayer";
    private static final String _tag = "[uniqtv-java]";
    NativePlayer nativePlayer = new NativePlayer();
    ExoPlayer exoPlayer = new ExoPlayer();
    /**
     * Set in the constructor and again in onStart. The static helpers getDPI,
     * getDefaultApplicationIcon and openApplicationInfo, and also launchApplication, reach the
     * activity through this field.
     */
    private static UniqTV m_instance;
    /**
     * Assigned only in onStart. Any method that uses it before onStart has run gets a
     * NullPointerException.
     */
    private static PackageManager m_pm;
    private static int mIconDpi;
    /**
     * Set once in onCreate and read by isAndroidTV.
     */
    private boolean isTVDevice = false;

    private HashMap<String, BasePlayer> players = new HashMap<String, BasePlayer>();

    /**
     * Registers both players under the names that playerType and setPlayerType use.
     */
    public UniqTV(){
        players.put("NativePlayer", nativePlayer);
        players.put("ExoPlayer", exoPlayer);
        m_instance = this;

    }


    /**
     * The flag change is posted with runOnUiThread so the caller can be on any thread; the
     * parameter is final because the anonymous Runnable captures it.
     */
    public void toggleScreenOn(final boolean screenOn)
    {
        Log.d(_tag,"toggleScreenOn: "+screenOn);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(screenOn)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // These layout flags let the content extend behind the status and navigation bars, and
        // keep the insets stable when the bars show or hide.
        getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The UI mode check runs once, so a later change of mode is not reflected in isTVDevice.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) isTVDevice = true;

        // Becomes the handler for every thread. The log is copied to the file first because
        // handleUncaughtException then ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException (Thread thread, Throwable e) {
                extractLogToFile();
                handleUncaughtException (thread, e);
            }
        });
    }

    /**
     * Prints the trace to standard error and exits with status 1; the exception is not passed to
     * any earlier handler.
     */
    public void handleUncaughtException (Thread thread, Throwable e) {
        e.printStackTrace();
        System.exit(1);
    }

    /**
     * Writes three header lines (SDK level, device, version code), then the whole logcat dump.
     * Each call replaces the file's contents.
     */
    private void extractLogToFile () {
        PackageInfo info = null;
        // A NameNotFoundException is ignored here, which leaves info null; the header then shows
        // "(null)" for the version code.
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Prefixes the maker unless the model already starts with it: maker "Foo" with model "X1"
        // gives "Foo X1", while model "Foo Box" stays unchanged.
        String model = Build.MODEL;
        if (!model.startsWith(Build.MANUFACTURER))
            model = Build.MANUFACTURER + " " + model;

        // Crash log goes to the app's private files directory, which getFilesDir creates if missing.
        File file = new File(getFilesDir(), "ucrash.log");

        // Extract to file.
        InputStreamReader reader = null;
        FileWriter writer = null;
        try {
            // For Android 4.0 and earlier, you will get all app's log output, so filter it to
            // mostly limit it to your app's output.  In later versions, the filtering isn't needed.
            String cmd = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ?
                    "logcat -d -v time uniqtv:v dalvikvm:v System.err:v *:s" :
                    "logcat -d -v time";

            // get input stream
            Process process = Runtime.getRuntime().exec(cmd);
            // With -d, logcat dumps the current buffer and exits, so the stream ends and the read
            // loop below terminates.
            reader = new InputStreamReader(process.getInputStream());

            // write output stream
            writer = new FileWriter(file);
            // FileWriter is opened without append, so the file holds only the latest crash.
            writer.write("Android version: " +  Build.VERSION.SDK_INT + "\n");
            writer.write("Device: " + model + "\n");
            writer.write("App version: " + (info == null ? "(null)" : info.versionCode) + "\n");

            // Copies the dump in chunks of up to 10000 characters until read returns -1 at end of
            // stream.
            char[] buffer = new char[10000];
            do
            {
                int n = reader.read (buffer, 0, buffer.length);
                if (n == -1)
                    break;
                writer.write (buffer, 0, n);
            } while (true);

            // Closing the writer flushes the buffered text; without it the tail of the log could
            // be lost.
            reader.close();
            writer.close();
        }
        catch (IOException e)
        {
            // On an I/O failure both streams are closed quietly, and whatever was already written
            // stays in the file.
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e1) {
                }
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e1) {
                }

        }
    }



    @Override
    protected void onStart() {
        Log.d(_tag,"onStart");
        super.onStart();
        // Refreshes the static state for this activity and caches the PackageManager that the
        // package query methods use.
        m_instance = this;
        ActivityManager actMgr = (ActivityManager)m_instance.getSystemService(ACTIVITY_SERVICE);
        mIconDpi = actMgr.getLauncherLargeIconDensity();
        m_pm = m_instance.getPackageManager();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        Log.d(_tag,"keyPressed:" + event.getKeyCode());
        boolean retVal;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // On SDK 23 and later, mute is toggled here and the key is consumed. Earlier
                // releases get the default handling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AudioManager amanager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                    amanager.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                    retVal = true;
                    break;
                }
                retVal = super.onKeyDown(keyCode, event);
                break;
            // vendor-specific remote key codes remapped to standard ones
            case 1002:
                // Each vendor code is passed to the superclass as a new ACTION_DOWN event with the
                // standard key code. The new event carries none of the original's meta state or
                // repeat count.
                Log.i(_tag,"1002-> 222");
                retVal = super.onKeyDown(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK));
                break;
            case 1003:
                Log.i(_tag,"1003-> 174");
                retVal = super.onKeyDown(KeyEvent.KEYCODE_BOOKMARK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BOOKMARK));
                break;
            case 1007:
                Log.i(_tag,"1007 -> 168");
                retVal = super.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
                break;
            default:
                retVal = super.onKeyDown(keyCode, event);
                break;
        }
        return retVal;
    }

    /**
     * Returns true at once if pType is already current. Otherwise it scans the registered names:
     * an unknown name returns false and leaves playerType unchanged. Switching does not release or
     * init any player; it only changes which player receives later calls.
     */
    public boolean setPlayerType(String pType){
        Log.d(_tag,"setPlayerType: "+pType);
        boolean playerFound = false;
        if(getCurrentPlayer().equals(pType))return true;
        for(String playerTypeName : players.keySet())
        {
            if(playerTypeName.equals(pType))
            {
                playerFound = true;
                playerType = pType;
                break;
            }
        }
        return playerFound;
    }

    public String[] getPlayerTypes()
    {
        Log.d(_tag,"getPlayerTypes");
        int i = 0;
        // The array's order follows HashMap iteration, not the order in which players were
        // registered.
        String[] players_array = new String[players.size()];
        for(String playerTypeName : players.keySet())
        {
            players_array[i++] = playerTypeName;
        }
        return players_array;
    }


    public String getCurrentPlayer(){Log.d(_tag,"getCurrentPlayer"); return playerType;}
    public String getSource(){Log.d(_tag,"getSource"); return players.get(playerType).getSource();}
    /**
     * Hands the activity's content FrameLayout (android.R.id.content) and the activity itself to
     * the current player.
     */
    public void init() { Log.d(_tag,"init"); players.get(playerType).init((FrameLayout)this.getWindow().getDecorView().findViewById(android.R.id.content), this); }
    public void release(){Log.d(_tag,"release"); players.get(playerType).release();}
    public void play(String url){Log.d(_tag,"play: "+url); players.get(playerType).play(url);}
    public void pause(){Log.d(_tag,"pause"); players.get(playerType).pause();}
    public void seek(int msec){Log.d(_tag,"seek: "+msec); players.get(playerType).seek(msec);}
    public void stop(){Log.d(_tag,"stop"); players.get(playerType).stop();}
    public void setSourceAndPlay(String url){Log.d(_tag,"setSourceAndPlay");players.get(playerType).setSourceAndPlay(url);}
    public Map<Integer,String> getProgramList(){Log.d(_tag,"getProgramList"); return players.get(playerType).getProgramList();}
    public void playProgram(int programId){Log.d(_tag,"playProgram"); players.get(playerType).playProgram(programId);}
    public boolean isPlaying(){Log.d(_tag,"isPlaying"); return players.get(playerType).isPlaying();}
    public int getDuration(){Log.d(_tag,"getDuration"); return players.get(playerType).getDuration();}
    public int getCurrentPosition(){Log.d(_tag,"getCurrentPosition"); return players.get(playerType).getCurrentPosition();}
    public int getCurrentProgramId(){Log.d(_tag,"getCurrentProgramId"); return players.get(playerType).getCurrentProgramId();}
    public void setRatio(int ratio){Log.d(_tag,"setRatio"); players.get(playerType).setRatio(ratio);}
    public int getRatio(){ Log.d(_tag,"getRatio"); return players.get(playerType).getRatio();}
    public void setSizeAndPosition(int x, int y, int width, int height){Log.d(_tag,"setSizeAndPosition; x: "+x+" y: "+y+" width: "+width+" height: "+height);players.get(playerType).setSizeAndPosition(x, y, width, height);}
    public void fullscreen(){Log.d(_tag,"fullscreen"); players.get(playerType).fullscreen();}
    public void resize(int width, int height){Log.d(_tag,"resize"); players.get(playerType).resize(width, height);}
    public void move(int x, int y){Log.d(_tag,"move"); players.get(playerType).move(x, y);}
    public void sendViewToBack(){Log.d(_tag,"sendViewToBack"); players.get(playerType).sendViewToBack();}

    /**
     * Maps each interface name to its hardware address as six upper-case hex pairs. A negative
     * byte prints unsigned, so -85 appears as AB, and bytes 0, 26, -85, ... give "00:1A:AB:...".
     * Interfaces with a null hardware address are skipped. A SocketException returns whatever
     * entries were collected before it.
     */
    public Map<String, String> getDeviceInterfaces(){
        Log.d(_tag,"getDeviceInterfaces");
        Map<String, String> interfaces = new HashMap<String, String>();
        try {
            List<NetworkInterface> nets = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : nets) {
                String name = intf.getName();
                byte[] mac = intf.getHardwareAddress();
                if (mac != null)
                    interfaces.put(name, String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]));
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return interfaces;
    }

    public String getAndroidId()
    {
        Log.d(_tag,"getAndroidId");
        // Reads the ANDROID_ID value from secure settings through the application context.
        return android.provider.Settings.Secure.getString(this.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the versionName of this package, or "0.0.0" if the lookup fails.
     */
    public String getApplicationVersion()
    {
        String version;
        try {
            PackageInfo pInfo = m_pm.getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "0.0.0";
        }
        return version;
    }


    public String getDeviceModel(){Log.d(_tag,"getDeviceModel"); return Build.MODEL;}
    public String getDeviceName(){Log.d(_tag,"getDeviceName"); return Build.DEVICE;}
    public String getDeviceManufacturer(){Log.d(_tag,"getDeviceManufacturer"); return Build.MANUFACTURER;}
    public String getOSVersion(){Log.d(_tag,"getOSVersion"); return Build.VERSION.RELEASE;}
    /**
     * Counts an app as launchable if the package has a launch intent. Only when it has none does
     * packageActivity matter: the explicit MAIN component must then resolve to at least one
     * activity with MATCH_DEFAULT_ONLY.
     */
    public boolean isAppLaunchable(String packageName, String packageActivity)
    {
        boolean isAppInstalled = false;
        Intent intent = m_pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);

            launchIntent.setComponent(
                    new ComponentName(packageName, packageActivity));
            List<ResolveInfo> resolveInfos = m_pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
            isAppInstalled = resolveInfos.size() > 0;
        }
        else isAppInstalled = true;

        return isAppInstalled;
    }

    /**
     * Reads the density through the static instance, so it needs an activity to have been
     * constructed.
     */
    public static int getDPI(){
        DisplayMetrics dm = m_instance.getResources().getDisplayMetrics();
        return dm.densityDpi;
    }

    @Override
    protected void onDestroy() {
        // Ends the whole process with status 0 when the activity is destroyed.
        System.exit (0);
    }

    public static UniqTV getInstance() {
        return m_instance;
    }

    /**
     * Builds one entry per launcher activity, so a package with two launcher activities appears
     * twice. The entries are then sorted with Arrays.sort, which needs Application to be
     * Comparable.
     */
    public static Application [] applications(){

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> availableActivities = m_pm.queryIntentActivities(intent, 0);
        Application[] appArray =  new Application[availableActivities.size()];
        for(int i = 0; i < availableActivities.size(); i++)
        {
            appArray[i] = new Application(availableActivities.get(i).loadLabel(m_pm).toString(),
                                          availableActivities.get(i).activityInfo.packageName);
        }
        for (int i = 0; i < appArray.length; i++)
        {
            if (appArray[i].name.length() > 0)
                if((Character.isSpaceChar(appArray[i].name.charAt(0)))|| Character.isWhitespace(appArray[i].name.charAt(0))) {
                    char toReplace = appArray[i].name.charAt(0);
                    appArray[i].setName(appArray[i].name.replace(toReplace, ' ').trim());
                    appArray[i].setName(appArray[i].name.trim());
            }

        }
        Arrays.sort(appArray);
        return appArray ;
    }

    public void launchApplication(String packageName, String packageActivity)
    {
        Log.d(_tag,"launch application:"+packageName);
        Intent intent = m_pm.getLaunchIntentForPackage(packageName);
        // The package's default launch intent is used only when packageActivity is empty. In every
        // other case an explicit MAIN intent for the given component is started.
        if (intent != null && packageActivity.isEmpty()) m_instance.startActivity(intent);
        else
        {
            intent = new Intent (Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName (packageName, packageActivity));
            m_instance.startActivity (intent);
        }
    }

    /**
     * Returns the icon as PNG bytes. If the lookup throws, the system default app icon is used
     * instead.
     */
    public byte[] getApplicationIcon(String packageName)
    {
        Drawable icon;
        try
        {
            icon = m_pm.getApplicationIcon(packageName);
        }
        catch(Exception e)
        {
            Log.e(_tag, "exception getApplicationIcon for " + packageName, e);
            icon = getDefaultApplicationIcon();
        }
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable)
            bitmap = ((BitmapDrawable)icon).getBitmap();
        else
        {
            // Adaptive and vector icons are drawn into a bitmap of their own size.
            bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
        return bos.toByteArray();
    }

    public static Drawable getDefaultApplicationIcon()
    {
        // android.R.mipmap.sym_def_app_icon is the platform's generic application icon.
        return m_instance.getResources().getDrawable(android.R.mipmap.sym_def_app_icon);
    }


    public boolean isAndroidTV(){return isTVDevice;}

    /**
     * Starts from getMetrics, then overwrites the result with the full display size where the API
     * level allows: getRawWidth and getRawHeight on levels 14 to 16, getRealSize from level 17.
     * Both are called by reflection, and a failure keeps the earlier values. For example, if the
     * bars take 48 pixels of a 1080-pixel height, getMetrics may report 1032 while getRealSize
     * reports 1080.
     */
    public Point getMetrics()
    {
        WindowManager w = m_instance.getWindowManager();
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
// since SDK_INT = 1;
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

// includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {
                widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
            }
            catch (Exception ignored)
            {
            }
        }
// includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            }
            catch (Exception ignored)
            {
            }
        }
        return new Point(widthPixels, heightPixels);
    }

    /**
     * Returns the label of the package's launch activity, resolved through resolveActivity. Any
     * exception is logged and yields the empty string.
     */
    public String getApplicationLabel(String packageName) {
        Log.d(_tag, "getting application name");
        String name  = "";
        try
        {
            ApplicationInfo ai = m_pm.getApplicationInfo(packageName, 0);
            m_pm.getResourcesForApplication(ai);
            Intent intent = m_pm.getLaunchIntentForPackage(packageName);
            ResolveInfo resolveInfo = m_pm.resolveActivity( intent, 0 );
            name = resolveInfo.loadLabel(m_pm).toString();
        }
        catch(Exception e)
        {
            Log.e(_tag, "getApplicationLabel for " + packageName, e);
        }
        return name;
    }

    /**
     * Opens the system settings screen for the package, using a "package:" URI as the intent data.
     */
    public static void openApplicationInfo(String packageName) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        m_instance.startActivity(intent);
    }

    public void setOrientation(int orientation) {
        // The value is passed unchanged to setRequestedOrientation, so it should be one of the
        // ActivityInfo screen-orientation constants.
        setRequestedOrientation(orientation);
    }
}
