/*
 * Application class whose onCreate only runs the default platform startup.
 */
package de.zenrotec.firetv.notifications;

import android.app.Application;

public class FireTVApplication extends Application {

    @Override
    public void onCreate() {

        super.onCreate();
    }

}
