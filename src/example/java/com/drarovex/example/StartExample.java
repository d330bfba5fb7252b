/*
 * Runs the game's start path under Robolectric against a local SolberenServer, then opens the
 * account screen the game asked for and prints what it shows. The order matters: the server starts
 * first so its URL can go to SodaHelper.init, and WSKE threads are waited out before the account
 * UI is requested. The screen's visible text, the AdX events and the native shadows' calls go to
 * standard output.
 */
package com.drarovex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.AdX.tag.AdXConnect;
import com.drarovex.Game;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.adx.AdXTrackingShim;
import com.drarovex.engine.ShadowAdXTrackingShim;
import com.drarovex.engine.ShadowSodaBridgeCallback;
import com.drarovex.hockeysdk.HockeySDKShim;
import com.solberen.server.SolberenServer;
import com.solberen.soda.AccountActivity;
import com.solberen.soda.SodaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the native game's part under Robolectric and prints what opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        SolberenServer server = SolberenServer.start();
        try {
            VerdeActivity game = Game.start();
            AdXTrackingShim.reportAppOpen();
            new HockeySDKShim();
            SodaHelper.init(server.getUrl(), "player-1");
            // Runs the main looper until no thread whose name starts with "WSKE" is alive, so
            // answers to requests started so far reach their callbacks first.
            Game.settle();
            SodaHelper.showSolberenAccountUI(1);

            // Robolectric records a started activity instead of launching it, so the intent is
            // taken from the game's shadow and AccountActivity is built from it and taken through
            // setup.
            Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
            AccountActivity screen = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
            System.out.println("=== Screen: " + screen.getClass().getSimpleName() + " "
                    + intent.getSerializableExtra(AccountActivity.FIRST_SCREEN_EXTRA_KEY));
            print(screen.getWindow().getDecorView(), "");
            System.out.println("=== AdX SDK received: " + AdXConnect.getEvents());
            System.out.println("=== Native side received: " + ShadowAdXTrackingShim.urls + " "
                    + ShadowSodaBridgeCallback.calls);
        } finally {
            server.stop();
        }
    }

    /**
     * Depth first, each child two spaces deeper; a hidden view is skipped with all its children. A
     * visible EditText with empty text and hint "Email" prints "EditText: (hint) Email".
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(hint) " + text.getHint() : "";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
