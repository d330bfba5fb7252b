/*
 * Forwards tracking calls to the AdXConnect library as static methods, passing it
 * VerdeActivity.getActivity() in each call whose library form takes an activity. Loading this
 * class registers one lifecycle listener. On every resume, that listener hands the current
 * intent's data URI, as a string, to the native handleURL.
 */
package com.drarovex.adx;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.AdX.tag.AdXConnect;
import com.drarovex.Lifecycle;
import com.drarovex.activity.VerdeActivity;

public class AdXTrackingShim {
    /**
     * Implemented in native code; within this class it is called only from the lifecycle listener
     * below.
     */
    private static native void handleURL(String url);

    static
    {
        // Runs once, when the class is first initialized, so resume handling starts only after
        // some member of this class has been touched.
        Lifecycle.addLifecycleListener(new AdXTrackingListener());
    }

    public static void sendEvent(String eventName, String sku)
    {
        // This two-argument form sends an empty string as the value.
        AdXConnect.getAdXConnectEventInstance(VerdeActivity.getActivity(), eventName, sku, "");
    }

    public static void sendEvent(String eventName, String sku, String value)
    {
        AdXConnect.getAdXConnectEventInstance(VerdeActivity.getActivity(), eventName, sku, value);
    }

    public static void sendEvent(String eventName, String sku, String value, String valueID)
    {
        AdXConnect.getAdXConnectEventInstance(VerdeActivity.getActivity(), eventName, sku, value, valueID);
    }

    public static void setEventParameter(int parameter, String value)
    {
        AdXConnect.setEventParameter(parameter, value);
    }

    public static void setEventParameterOfName(String parameter, String value)
    {
        AdXConnect.setEventParameterOfName(parameter, value);
    }

    public static void startNewEvent()
    {
        AdXConnect.startNewExtendedEvent(VerdeActivity.getActivity());
    }

    public static void addProductToList(String product)
    {
        AdXConnect.addProductToList(product);
    }

    public static void addProductToList(String product, float price, int count)
    {
        AdXConnect.addProductToList(product, price, count);
    }

    public static void sendExtendedEvent(int eventType)
    {
        AdXConnect.sendExtendedEvent(eventType);
    }

    public static void sendExtendedEventOfName(String eventName)
    {
        AdXConnect.sendExtendedEventOfName(eventName);
    }

    public static void reportAppOpen()
    {
        AdXConnect.getAdXConnectInstance(VerdeActivity.getActivity(), false, 1);
    }

    static class AdXTrackingListener implements Lifecycle.Listener
    {
        @Override
        public void OnLifecycleStateChanged(final int state, final Application application, final Activity activity)
        {
            // Only RESUMED is handled, so the same deep link is reported again on each resume for
            // as long as the activity keeps that intent.
            if (state == Lifecycle.RESUMED)
            {
                Intent intent = activity.getIntent();
                Uri data = intent.getData();
                // Intents started without a URI, such as a plain launcher start, have null data
                // and are skipped.
                if (data != null)
                {
                    AdXTrackingShim.handleURL(data.toString());
                }
            }
        }
    }
}
