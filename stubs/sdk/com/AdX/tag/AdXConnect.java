/*
 * STAND-IN for the AdX install and event tracking SDK (com.AdX.tag), which no registry serves.
 * It has only the members that AdXTrackingShim calls. Nothing is sent anywhere: each call is kept
 * as an event that a run can read back with getEvents(), together with the context it was given.
 */
package com.AdX.tag;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdXConnect {

    /**
     * One call that reached the SDK: its name, the context and its other arguments.
     */
    public static class Event {
        public final String name;
        public final Context context;
        public final List<Object> arguments;

        Event(String name, Context context, Object... arguments) {
            this.name = name;
            this.context = context;
            this.arguments = Arrays.asList(arguments);
        }

        @Override
        public String toString() {
            return name + arguments;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();

    private static synchronized void keep(String name, Context context, Object... arguments) {
        events.add(new Event(name, context, arguments));
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    public static void getAdXConnectInstance(Context context, boolean update, int launchMode) {
        keep("getAdXConnectInstance", context, update, launchMode);
    }

    public static void getAdXConnectEventInstance(Context context, String eventName, String sku, String value) {
        keep("getAdXConnectEventInstance", context, eventName, sku, value);
    }

    public static void getAdXConnectEventInstance(Context context, String eventName, String sku, String value,
            String valueId) {
        keep("getAdXConnectEventInstance", context, eventName, sku, value, valueId);
    }

    public static void setEventParameter(int parameter, String value) {
        keep("setEventParameter", null, parameter, value);
    }

    public static void setEventParameterOfName(String parameter, String value) {
        keep("setEventParameterOfName", null, parameter, value);
    }

    public static void startNewExtendedEvent(Context context) {
        keep("startNewExtendedEvent", context);
    }

    public static void addProductToList(String product) {
        keep("addProductToList", null, product);
    }

    public static void addProductToList(String product, float price, int count) {
        keep("addProductToList", null, product, price, count);
    }

    public static void sendExtendedEvent(int eventType) {
        keep("sendExtendedEvent", null, eventType);
    }

    public static void sendExtendedEventOfName(String eventName) {
        keep("sendExtendedEventOfName", null, eventName);
    }
}
