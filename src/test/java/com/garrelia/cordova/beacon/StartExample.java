/*
 * Runs the whole flow once against a Backend on a free loopback port: each of 25 active nearables
 * is sighted once with battery 100 - minor (99 down to 75), the logging service is destroyed, and
 * every SyncService start it recorded is then run in order. It prints the bodies the backend
 * accepted and the rows left, and asserts nothing.
 */
package com.garrelia.cordova.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: does the host app's part. It logs 25 sightings through BeaconDbProvider, stops it,
 * runs each SyncService start it asked for against the backend stand-in and prints the result.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Backend backend = new Backend("token-1", "hash-1");
        String domain = "http://127.0.0.1:" + backend.start();
        Host.setUp(app, 25, "token-1", "hash-1");

        ServiceController<BeaconDbProvider> beacons = Robolectric.buildService(BeaconDbProvider.class, Host.beaconIntent(app, domain)).create().startCommand(0, 1);
        for (int minor = 1; minor <= 25; minor++) {
            Host.sight(app, minor, -60, 100 - minor);
        }
        beacons.destroy();

        Intent sync;
        // getNextStartedService removes the intent it returns, so the loop ends after the last
        // recorded start.
        while ((sync = shadowOf(app).getNextStartedService()) != null) {
            Host.runSync(app, sync, backend);
        }
        backend.stop();
        for (String batch : backend.accepted) {
            System.out.println("backend accepted: " + batch);
        }
        System.out.println("rows left in nearable_log_tab: " + Host.logsLeft(app));
    }
}
