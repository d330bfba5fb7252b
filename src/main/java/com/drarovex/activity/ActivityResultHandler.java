/*
 * Defines a callback that receives an activity's result codes, intent data and a success flag.
 */
package com.drarovex.activity;

import android.content.Intent;

public interface ActivityResultHandler {

    public boolean activityResultHandler(int requestCode, int resultCode, boolean success, Intent data);
}
