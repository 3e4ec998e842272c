package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view; the engine is not rebuilt here. It is a plain View
 * that the activity can set as its content: it renders nothing and only keeps what it was told.
 */
public class UnityPlayer extends View {
    public final List<String> calls = new ArrayList<>();
    public final List<InputEvent> events = new ArrayList<>();

    public UnityPlayer(Activity activity) {
        super(activity);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Like the other lifecycle methods here, this only adds its name to calls, whereas in Unity
     * these drive the running engine.
     */
    public void quit() { calls.add("quit"); }

    public void pause() { calls.add("pause"); }

    public void resume() { calls.add("resume"); }

    public void start() { calls.add("start"); }

    public void stop() { calls.add("stop"); }

    public void lowMemory() { calls.add("lowMemory"); }

    public void configurationChanged(Configuration configuration) { calls.add("configurationChanged"); }

    public void windowFocusChanged(boolean hasFocus) { calls.add("windowFocusChanged " + hasFocus); }

    public boolean injectEvent(InputEvent event) {
        events.add(event);
        return true;
    }
}
