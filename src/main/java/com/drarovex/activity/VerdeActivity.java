/*
 * Keeps the last created instance in a static field, reports each start, resume, pause and stop to
 * Lifecycle after the superclass call, and passes every activity result to all handlers in a
 * static copy-on-write list.
 */
package com.drarovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drarovex.Lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's launcher activity. It hands its lifecycle to {@link Lifecycle} and its activity
 * results to every registered {@link ActivityResultHandler}.
 */
public class VerdeActivity extends Activity {

    private static VerdeActivity activity;

    private static final List<ActivityResultHandler> resultHandlers = new CopyOnWriteArrayList<ActivityResultHandler>();

    public static VerdeActivity getActivity() {
        return activity;
    }

    public static void addActivityResultHandler(ActivityResultHandler handler) {
        resultHandlers.add(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on each onCreate and never cleared here, so getActivity returns null before the
        // first creation and the latest instance afterwards, even once it has stopped.
        activity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Lifecycle.onStateChanged(Lifecycle.STARTED, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Lifecycle.onStateChanged(Lifecycle.RESUMED, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Lifecycle.onStateChanged(Lifecycle.SUSPENDING, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Lifecycle.onStateChanged(Lifecycle.STOPPING, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityResultHandler handler : resultHandlers) {
            // Every handler gets every request code, and its boolean return is ignored. Success is
            // resultCode == RESULT_OK, so -1 gives true and RESULT_CANCELED (0) gives false.
            handler.activityResultHandler(requestCode, resultCode, resultCode == RESULT_OK, data);
        }
    }
}
