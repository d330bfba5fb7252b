/*
 * Ties the HockeyApp crash and update managers to the app lifecycle. Loading the class registers
 * one listener. Its constructor reads the app id from manifest metadata through
 * VerdeActivity.getActivity(), so that activity must already exist when the class loads. The
 * listener registers updates on start and crashes on resume, and it unregisters the update manager
 * on suspend or stop.
 */
package com.drarovex.hockeysdk;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drarovex.Lifecycle;
import com.drarovex.activity.VerdeActivity;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class HockeySDKShim {
    static
    {
        Lifecycle.addLifecycleListener(new HockeySDKListener());
    }

    static class HockeySDKListener implements Lifecycle.Listener
    {
        /**
         * Stays null if the metadata lookup fails or the key is absent, and is then passed to both
         * managers as null.
         */
        private String appId;

        public HockeySDKListener() {
            try {
                PackageManager packageManager = VerdeActivity.getActivity().getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(VerdeActivity.getActivity().getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = info.metaData;
                // A manifest without metadata leaves metaData null, so this call throws
                // NullPointerException, which the catch below absorbs.
                appId = bundle.getString("HOCKEYSDK_APP_ID");
            } catch (Exception e) {
                /* ignored, appId remains null */
            }
        }

        @Override
        public void OnLifecycleStateChanged(int state, Application application, Activity activity)
        {
            if (state == Lifecycle.STARTED)
            {
                checkForUpdates();
            } else if (state == Lifecycle.RESUMED) {
                checkForCrashes();
            } else if (state == Lifecycle.SUSPENDING) {
                unregisterManagers();
            } else if (state == Lifecycle.STOPPING) {
                unregisterManagers();
            }
        }

        private void checkForCrashes() {
            CrashManager.register(VerdeActivity.getActivity(), appId);
        }

        private void checkForUpdates() {
            UpdateManager.register(VerdeActivity.getActivity(), appId);
        }

        /**
         * Only the update manager is unregistered, while crash registration is repeated on every
         * resume.
         */
        private void unregisterManagers() {
            UpdateManager.unregister();
        }
    }
}
