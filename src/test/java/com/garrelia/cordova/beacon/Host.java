/*
 * Prepares the app's side of the tests: it writes the database keys into the SecureValueStore
 * preferences, builds singufm_encrypted and singufm_auth from SQL schema resources on the
 * classpath, and fills them with nearables, the log interval setting and one auth row. The other
 * helpers open those files as plain Android SQLite databases, build the BeaconDbProvider start
 * intent, feed sightings through f_2 and run SyncService to its end. setUp must run first, because
 * the tables exist only after it.
 */
package com.garrelia.cordova.beacon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import backend.Backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.altbeacon.beacon.c_2;
import org.altbeacon.beacon.f_2;
import org.altbeacon.beacon.m_2;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The host app's part, shared by the tests and the start example. */
public final class Host {
    public static final String USER = "user-7";

    /**
     * Creates both databases from the shipped schema and stores their keys; nearables 100-1 to
     * 100-count are active, 100-(count + 1) is not. The log interval is 5 minutes.
     */
    public static void setUp(Context context, int count, String token, String refreshHash) throws IOException {
        // commit() writes synchronously, so SecureValueStore.getValue can read these names as soon
        // as setUp returns.
        context.getSharedPreferences("SecureValueStore", Context.MODE_PRIVATE).edit()
            .putString("secureDbKey", "db-key").putString("tokenKey", "token-key").commit();
        SQLiteDatabase db = create(context, "singufm_encrypted");
        for (int i = 1; i <= count + 1; i++) {
            // With count 20 this writes nearables 1 to 21, each with major "100" and minor i, so
            // its key is "100-i"; only the last row gets active 0, and every row has threshold -80
            // and message "Message i", in the JSON shape that Nearable's constructor parses.
            String json = String.format("{\"nearable_id\":%d,\"major\":\"100\",\"minor\":\"%d\",\"rssi_threshold\":-80,\"active\":%d,\"message\":\"Message %d\"}", i, i, i <= count ? 1 : 0, i);
            db.execSQL("INSERT INTO nearable_tab(nearable_type_id, nearable) VALUES('Beacon', ?)", new Object[] { json });
        }
        db.execSQL("INSERT INTO setting_tab(setting_id, value) VALUES('Beacon', ?)", new Object[] { "5" });
        db.close();
        try (SQLiteDatabase auth = create(context, "singufm_auth")) {
            auth.execSQL("INSERT INTO auth_tab(auth_id, user_token_id, refresh_hash) VALUES('Token', ?, ?)", new Object[] { token, refreshHash });
        }
    }

    private static SQLiteDatabase create(Context context, String name) throws IOException {
        SQLiteDatabase db = context.openOrCreateDatabase(name + ".db", Context.MODE_PRIVATE, null);
        // A missing resource gives a null stream and a NullPointerException. Because the text is
        // split on ";", a schema must have no semicolon inside a statement, such as in a trigger
        // body or a string literal.
        String schema = new String(Host.class.getResourceAsStream("/" + name + ".sql").readAllBytes(), StandardCharsets.UTF_8);
        for (String statement : schema.split(";")) {
            // Skips the empty text after the last semicolon.
            if (!statement.isBlank()) {
                db.execSQL(statement);
            }
        }
        return db;
    }

    /**
     * Runs no schema; a name that setUp never created gives a new, empty database file.
     */
    public static SQLiteDatabase open(Context context, String name) {
        return context.openOrCreateDatabase(name + ".db", Context.MODE_PRIVATE, null);
    }

    /**
     * Every row of nearable_log_tab counts, so the tests treat the result as the number of logs
     * not yet uploaded.
     */
    public static long logsLeft(Context context) {
        try (SQLiteDatabase db = open(context, "singufm_encrypted")) {
            return DatabaseUtils.queryNumEntries(db, "nearable_log_tab");
        }
    }

    public static Intent beaconIntent(Context context, String domain) {
        return new Intent(context, BeaconDbProvider.class).putExtra("NotificationMsg", "Logging beacons")
            .putExtra("DbPath", "singufm_encrypted.db").putExtra("domain", domain)
            .putExtra("userId", USER).putExtra("syncMessage", "Sending logs");
    }

    /** The beacon scanner sees 100-minor. */
    public static void sight(Context context, int minor, int rssi, Integer battery) {
        // Hands a one-element list to each notifier registered at that moment, on the calling
        // thread, so the tests can check its effects as soon as sight returns.
        f_2.x(context).range(Collections.singletonList(new c_2("100", String.valueOf(minor), rssi, battery)), new m_2("region"));
    }

    /**
     * Runs one start of SyncService until it stops itself, then destroys it. Returns its
     * notification 1348123, read while the backend holds the first request.
     */
    public static Notification runSync(Context context, Intent intent, Backend backend) throws InterruptedException {
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create();
        Notification notification;
        // Holding the backend's lock blocks its synchronized handlers, so the notification is read
        // while the first request still waits, before the service can finish and stop itself.
        synchronized (backend) {
            controller.startCommand(0, 1);
            notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1348123);
        }
        // Polls up to 500 times at 20 ms, about ten seconds, for the service to stop itself, then
        // fails the test if it has not.
        for (int i = 0; i < 500 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Null when the service posted nothing under 1348123, as in the offline test.
        return notification;
    }
}
