/*
 * Forwards account, login, reward, certificate and visibility callbacks to native code; visibility
 * is first logged in Java, and account errors are turned from an enum into an int code before
 * crossing the bridge.
 */
package com.solberen.soda;

import android.util.Log;

public class SodaBridgeCallback implements SodaCallback {

    /**
     * Passing visible to the boolean bridge unboxes it, so a null visible throws NullPointerException.
     */
    public void onVisibilityChange(Boolean visible) { Log.e("DRAROVEX", "ONVIS"); onVisibilityChangeBridge(visible); }
    public native void onVisibilityChangeBridge(boolean visible);

    @Override
    public native void onSolberenLogin(String authToken);

    @Override
    public void onSolberenAccountError(SodaCallback.AccountError error) {
        // Errors not matched below are sent as 0, and a null error throws NullPointerException at
        // the switch.
        int errCode = 0;

        // Codes 1 to 4 follow case order, so INVALID_AUTH_TOKEN reaches native code as 2.
        switch(error) {
            case TOO_YOUNG:
                errCode = 1;
                break;
            case INVALID_AUTH_TOKEN:
                errCode = 2;
                break;
            case NO_AUTH_TOKEN:
                errCode = 3;
                break;
            case AUTH_TOKEN_NOT_VALIDATED:
                errCode = 4;
                break;
            default:
                break;
        }

        onSolberenAccountErrorBridge(errCode);
    }

    public native void onSolberenAccountErrorBridge(int errCode);

	public native void onReward(String rewardId, String rewardName, String rewardValue);

	@Override
	public native void onCertificateExpiry(String message, String date);

}
