// Stand-in for Unity's engine player view (the engine is not rebuilt here): a plain dark-blue
// panel that logs each call the activity hands it under the tag "UnityPlayer".
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";
    private final Bundle mSettings = new Bundle();

    public UnityPlayer(Activity activity) {
        super(activity);
        setBackgroundColor(0xFF203080);
        Log.i(TAG, "created");
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged " + newConfig.orientation);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent " + event);
        return true;
    }
}
