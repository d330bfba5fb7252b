/*
 * STAND-IN for the engine's native half (C++), which is not here: a Robolectric shadow of every
 * native method of SodaBridgeCallback. Each call is printed and kept as "name(arguments)"
 * (a run clears the list when it wants a fresh one).
 */
package com.drarovex.engine;

import com.solberen.soda.SodaBridgeCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(SodaBridgeCallback.class)
public class ShadowSodaBridgeCallback {

    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    private static void keep(String call) {
        System.out.println("native " + call);
        calls.add(call);
    }

    @Implementation
    protected void onVisibilityChangeBridge(boolean visible) {
        keep("onVisibilityChangeBridge(" + visible + ")");
    }

    @Implementation
    protected void onSolberenLogin(String authToken) {
        keep("onSolberenLogin(" + authToken + ")");
    }

    @Implementation
    protected void onSolberenAccountErrorBridge(int errCode) {
        keep("onSolberenAccountErrorBridge(" + errCode + ")");
    }

    @Implementation
    protected void onReward(String rewardId, String rewardName, String rewardValue) {
        keep("onReward(" + rewardId + ", " + rewardName + ", " + rewardValue + ")");
    }

    @Implementation
    protected void onCertificateExpiry(String message, String date) {
        keep("onCertificateExpiry(" + message + ", " + date + ")");
    }
}
