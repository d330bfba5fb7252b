/*
 * Fans the game activity's state changes out to listeners held in a static list for the life of
 * the process. VerdeActivity calls onStateChanged with STARTED, RESUMED, SUSPENDING or STOPPING.
 */
package com.drarovex;

import android.app.Activity;
import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the states of the game's activity to every registered listener.
 */
public class Lifecycle {

    public static final int STARTED = 1;
    public static final int RESUMED = 4;
    public static final int SUSPENDING = 5;
    public static final int STOPPING = 7;

    public interface Listener {
        void OnLifecycleStateChanged(int state, Application application, Activity activity);
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public static void addLifecycleListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The copy-on-write list lets a listener register another during dispatch; the new one is only
     * called from the next state onward.
     */
    public static void onStateChanged(int state, Activity activity) {
        for (Listener listener : listeners) {
            listener.OnLifecycleStateChanged(state, activity.getApplication(), activity);
        }
    }
}
