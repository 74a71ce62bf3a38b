/*
 * Drives BeaconDbProvider as a Robolectric service against databases that Host.setUp fills with 21
 * nearables (100-1 to 100-20 active, 100-21 inactive) and a five-minute log interval. setUp starts
 * a fresh service before each test and tearDown destroys whatever the controller field holds, so a
 * test that destroys the service itself must start a new one. Sightings go in through Host.sight,
 * and the tests read back the log table, notification 1592 and the next service start that the
 * shadow application recorded.
 */
package com.garrelia.cordova.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.velisit.singufm.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BeaconDbProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BeaconDbProvider> controller;

    @Before
    public void setUp() throws Exception {
        // Count 20 gives 21 nearable rows, so 21 loaded nearables are expected even though one row
        // is inactive.
        Host.setUp(app, 20, "token", "hash");
        controller = start();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private ServiceController<BeaconDbProvider> start() {
        // Nothing listens on port 1; these tests only read the extras of the recorded sync start
        // and never run it.
        return Robolectric.buildService(BeaconDbProvider.class, Host.beaconIntent(app, "http://127.0.0.1:1")).create().startCommand(0, 1);
    }

    private Notification notification1592() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1592);
    }

    private String batteryOf(int nearableId) {
        // stringForQuery returns the first column of the first row as text, hence strings such as
        // "80" in the asserts, and it throws when no row matches.
        try (SQLiteDatabase db = Host.open(app, "singufm_encrypted")) {
            return DatabaseUtils.stringForQuery(db, "SELECT battery_level FROM nearable_log_tab WHERE nearable_id = ?", new String[] { String.valueOf(nearableId) });
        }
    }

    @Test
    public void startShowsNotificationLoadsNearablesAndInterval() {
        BeaconDbProvider service = controller.get();
        Notification notification = notification1592();
        assertEquals("Logging beacons", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(21, service.nearables.size());
        // The setting value "5" from Host.setUp is expected as minutes, held as 5 * 60 * 1000 =
        // 300000 ms.
        assertEquals(5 * 60 * 1000, service.logIntervalMillis.intValue());

        // A second start with another message must leave the text from the first start in place.
        controller.withIntent(Host.beaconIntent(app, "other").putExtra("NotificationMsg", "Again")).startCommand(0, 2);
        assertEquals("Logging beacons", service.notificationMsg);
    }

    @Test
    public void logsAcceptedSightingsAndStartsSyncAtTwenty() throws Exception {
        Host.sight(app, 1, -90, 50); // too weak
        Host.sight(app, 21, -60, 50); // inactive
        Host.sight(app, 77, -60, 50); // unknown
        for (int minor = 1; minor <= 19; minor++) {
            Host.sight(app, minor, -60, 80);
        }
        Host.sight(app, 1, -60, 50); // inside the interval
        // Only the 19 loop rows count: the weak, inactive, unknown and repeated sightings add
        // none, and no sync start is recorded yet.
        assertEquals(19, Host.logsLeft(app));
        assertEquals("80", batteryOf(1));
        assertNull(shadowOf(app).getNextStartedService());

        // An RSSI of -80 equals the threshold and is still accepted; this 20th row is expected to
        // start the sync and show that nearable's message.
        Host.sight(app, 20, -80, 70);
        assertEquals("70", batteryOf(20));
        assertEquals("Message 20", notification1592().extras.getString(Notification.EXTRA_TEXT));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1", sync.getStringExtra("domain"));
        assertEquals(Host.USER, sync.getStringExtra("userId"));
        assertEquals("Sending logs", sync.getStringExtra("syncMessage"));

        // A zero interval plus a short sleep lets nearable 1 log again, taking the count from 20
        // to 21; the rows are still there because Robolectric records the sync start but does not
        // run it.
        controller.get().logIntervalMillis = 0;
        Thread.sleep(5);
        Host.sight(app, 1, -60, 40); // after the interval
        assertEquals(21, Host.logsLeft(app));
    }

    @Test
    public void stopStartsSyncAndAllowsAnotherStart() {
        controller.destroy();
        assertFalse(BeaconDbProvider.isRunning());
        assertEquals(Host.USER, shadowOf(app).getNextStartedService().getStringExtra("userId"));

        // The new controller gives tearDown a live service to destroy.
        controller = start();
        assertTrue(BeaconDbProvider.isRunning());
        Host.sight(app, 1, -60, 80);
        assertEquals(1, Host.logsLeft(app));
    }

    @Test
    public void opensWithStoredKeyElseAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-id");
        assertEquals("db-key", new SecureValueStore().getValue("secureDbKey", app));
        assertNull(new SecureValueStore().getValue("missingKey", app));
        assertEquals("device-id", EncryptedDbOpener.getFallbackKey(app.getContentResolver()));
        String path = app.getDatabasePath("singufm_encrypted.db").getAbsolutePath();
        // missingKey has no stored value, so openDatabase falls back to ANDROID_ID; moveToFirst is
        // true because setting_tab holds the row from Host.setUp.
        assertTrue(new EncryptedDbOpener().openDatabase(app.getContentResolver(), path, app, "missingKey")
            .query("setting_tab", null, null, null, null, null, null).moveToFirst());
    }
}
