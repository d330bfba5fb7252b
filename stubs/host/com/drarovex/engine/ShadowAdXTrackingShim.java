/*
 * STAND-IN for the engine's native half (C++), which is not here: a Robolectric shadow of the
 * native AdXTrackingShim.handleURL that prints and keeps each URL it receives
 * (a run clears the list when it wants a fresh one).
 */
package com.drarovex.engine;

import com.drarovex.adx.AdXTrackingShim;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(AdXTrackingShim.class)
public class ShadowAdXTrackingShim {

    public static final List<String> urls = new CopyOnWriteArrayList<String>();

    @Implementation
    protected static void handleURL(String url) {
        System.out.println("native handleURL(" + url + ")");
        urls.add(url);
    }
}
