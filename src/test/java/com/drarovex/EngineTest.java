/*
 * Robolectric tests of the game-side glue: lifecycle dispatch, launch URIs reaching
 * AdXTrackingShim, AdX event arguments, HockeySDK crash manager start on resume, activity result
 * fan-out, and the codes account errors become on the native bridge. The native side is watched
 * through two shadow classes whose recorded lists are emptied before each test.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.AdX.tag.AdXConnect;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.adx.AdXTrackingShim;
import com.drarovex.engine.ShadowAdXTrackingShim;
import com.drarovex.engine.ShadowSodaBridgeCallback;
import com.drarovex.hockeysdk.HockeySDKShim;
import com.solberen.soda.SodaBridgeCallback;
import com.solberen.soda.SodaCallback.AccountError;

import net.hockeyapp.android.CrashManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Before
    public void clearNativeCalls() {
        // Emptied so each assertion on urls and calls sees only the current test's calls.
        ShadowAdXTrackingShim.urls.clear();
        ShadowSodaBridgeCallback.calls.clear();
    }

    @Test
    public void lifecycleReachesListenersAsStartedResumedSuspendingStopping() {
        final List<Integer> states = new ArrayList<Integer>();
        Lifecycle.addLifecycleListener(new Lifecycle.Listener() {
            @Override
            public void OnLifecycleStateChanged(int state, Application application, Activity activity) {
                // Each state must come with the instance VerdeActivity.getActivity returns, the
                // last one created.
                assertSame(VerdeActivity.getActivity(), activity);
                states.add(state);
            }
        });
        // setup creates, starts and resumes, giving 1 and 4; pause and stop then add 5 and 7.
        ActivityController<VerdeActivity> controller = Game.start(null);
        assertSame(controller.get(), VerdeActivity.getActivity());
        controller.pause().stop();
        assertEquals(Arrays.asList(1, 4, 5, 7), states);
    }

    @Test
    public void launchUriGoesToHandleUrlOnEachResumeAndNoUriSendsNothing() {
        AdXTrackingShim.reportAppOpen();
        Game.start();
        assertTrue(ShadowAdXTrackingShim.urls.isEmpty());

        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("verde://open?campaign=7"));
        ActivityController<VerdeActivity> controller = Game.start(launch);
        controller.pause().resume();
        assertEquals(Arrays.asList("verde://open?campaign=7", "verde://open?campaign=7"), ShadowAdXTrackingShim.urls);
    }

    @Test
    public void adxCallsReachTheSdkWithTheRunningActivity() {
        VerdeActivity activity = Game.start();
        // The four arguments must reach the "getAdXConnectEventInstance" event unchanged, with the
        // running activity as its context.
        AdXTrackingShim.sendEvent("Purchase", "sku.gems", "4.99", "USD");
        AdXConnect.Event event = last();
        assertEquals("getAdXConnectEventInstance", event.name);
        assertSame(activity, event.context);
        assertEquals(Arrays.<Object>asList("Purchase", "sku.gems", "4.99", "USD"), event.arguments);

        AdXTrackingShim.sendEvent("Level", "sku.level");
        // The two-argument form reaches the SDK with "" as its third argument.
        assertEquals(Arrays.<Object>asList("Level", "sku.level", ""), last().arguments);
    }

    /**
     * Latest recorded event; throws IndexOutOfBoundsException when none was recorded.
     */
    private static AdXConnect.Event last() {
        List<AdXConnect.Event> events = AdXConnect.getEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void hockeySdkRegistersCrashManagerOnResume() {
        ActivityController<VerdeActivity> controller = Game.start(null);
        new HockeySDKShim();
        // The shim is created before this timestamp, so a crash manager start time at or after it
        // must come from the pause-resume below.
        long before = System.currentTimeMillis();
        controller.pause().resume();
        assertTrue(CrashManager.getInitializeTimestamp() >= before);
    }

    @Test
    public void registeredHandlerReceivesEachResult() {
        final List<String> received = new ArrayList<String>();
        VerdeActivity.addActivityResultHandler(new com.drarovex.activity.ActivityResultHandler() {
            @Override
            public boolean activityResultHandler(int requestCode, int resultCode, boolean success, Intent data) {
                received.add(requestCode + " " + resultCode + " " + success + " " + data.getStringExtra("k"));
                return true;
            }
        });
        VerdeActivity activity = Game.start();
        Intent request = new Intent(activity, VerdeActivity.class);
        activity.startActivityForResult(request, 9);
        // receiveResult goes through onActivityResult: RESULT_OK (-1) gives "9 -1 true v" and
        // RESULT_CANCELED (0) gives "9 0 false w".
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, new Intent().putExtra("k", "w"));
        assertEquals(Arrays.asList("9 -1 true v", "9 0 false w"), received);
    }

    @Test
    public void accountErrorsReachTheNativeBridgeAsOneToFourOrZero() {
        SodaBridgeCallback bridge = new SodaBridgeCallback();
        // Expected codes in this order: TOO_YOUNG 1, INVALID_AUTH_TOKEN 2, NO_AUTH_TOKEN 3,
        // AUTH_TOKEN_NOT_VALIDATED 4, and both CANCELED and PLAYER_ALREADY_ADOPTED 0.
        for (AccountError error : Arrays.asList(AccountError.TOO_YOUNG, AccountError.INVALID_AUTH_TOKEN,
                AccountError.NO_AUTH_TOKEN, AccountError.AUTH_TOKEN_NOT_VALIDATED, AccountError.CANCELED,
                AccountError.PLAYER_ALREADY_ADOPTED)) {
            bridge.onSolberenAccountError(error);
        }
        // The visibility change must be recorded after the six error calls, in call order.
        bridge.onVisibilityChange(true);
        assertEquals(Arrays.asList("onSolberenAccountErrorBridge(1)", "onSolberenAccountErrorBridge(2)",
                "onSolberenAccountErrorBridge(3)", "onSolberenAccountErrorBridge(4)",
                "onSolberenAccountErrorBridge(0)", "onSolberenAccountErrorBridge(0)",
                "onVisibilityChangeBridge(true)"), ShadowSodaBridgeCallback.calls);
    }
}
