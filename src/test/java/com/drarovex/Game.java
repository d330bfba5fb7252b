package com.drarovex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * What the device and the engine do for the tests: start the game, and let the WSKE answers in.
 */
public final class Game {

    /**
     * Starts VerdeActivity as Android does, installed from a store, as the game is: HockeySDK's own
     * update check is then left out and stays off the network.
     */
    public static ActivityController<VerdeActivity> start(Intent launch) {
        ActivityController<VerdeActivity> controller = Robolectric.buildActivity(VerdeActivity.class, launch);
        controller.get().getPackageManager()
                .setInstallerPackageName(controller.get().getPackageName(), "com.android.vending");
        return controller.setup();
    }

    public static VerdeActivity start() {
        return start(null).get();
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until no WSKE request is running and its answers have been handed over.
     */
    public static void settle() {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("WSKE")));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
