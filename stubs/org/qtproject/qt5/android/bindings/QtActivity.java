// Stand-in for Qt's activity, part of the Qt host program, which is not here. Real Qt puts its own
// view into the content, loads the Qt program and hands keys to it; this one sets one plain view
// as the content, where the Qt UI would draw, and logs each key it is handed.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class QtActivity extends Activity
{
    private static final String _tag = "QtActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(_tag, "key to Qt: " + keyCode);
        return super.onKeyDown(keyCode, event);
    }
}
