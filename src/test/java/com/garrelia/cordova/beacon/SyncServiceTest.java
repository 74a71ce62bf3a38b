/*
 * Runs SyncService through Host.runSync against a Backend on a free loopback port, with one
 * nearable and the auth row from Host.setUp and log rows inserted straight into nearable_log_tab.
 * Each test checks what the backend accepted, whether a token was refreshed and stored, and how
 * many log rows remain, across batching, a stale token, failing answers and a start with no
 * network. Each test gets its own backend, started in setUp and stopped in tearDown.
 */
package com.garrelia.cordova.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import backend.Backend;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Backend backend = new Backend("token", "hash");
    private String domain;

    @Before
    public void setUp() throws Exception {
        domain = "http://127.0.0.1:" + backend.start();
        Host.setUp(app, 1, "token", "hash");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void addLogs(int count) {
        try (SQLiteDatabase db = Host.open(app, "singufm_encrypted")) {
            for (int i = 0; i < count; i++) {
                // Row i gets battery 80 - i, so 45 rows run from 80 down to 36.
                db.execSQL("INSERT INTO nearable_log_tab(nearable_id, battery_level) VALUES(?, ?)", new Object[] { 1, 80 - i });
            }
        }
    }

    private Intent syncIntent(String domain, String message) {
        return new Intent(app, SyncService.class).putExtra("domain", domain).putExtra("userId", Host.USER).putExtra("syncMessage", message);
    }

    private int logsIn(String body) throws Exception {
        return new JSONObject(body).getJSONArray("logs").length();
    }

    @Test
    public void uploadsBatchesOfTwentyUntilNoneLeft() throws Exception {
        addLogs(45);
        Notification notification = Host.runSync(app, syncIntent(domain, "Sending logs"), backend);
        assertEquals("Sending logs", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, backend.accepted.size());
        assertEquals(Arrays.asList(20, 20, 5), Arrays.asList(logsIn(backend.accepted.get(0)), logsIn(backend.accepted.get(1)), logsIn(backend.accepted.get(2))));
        JSONObject first = new JSONObject(backend.accepted.get(0));
        assertEquals("1", first.getJSONArray("logs").getJSONObject(0).getString("nearable_id"));
        // "61" is 80 - 19, the battery of the 20th inserted row, so the first batch is expected to
        // report the last battery seen for nearable 1.
        assertEquals("61", first.getJSONObject("battery").getString("1"));
        assertEquals(0, Host.logsLeft(app));
        // Waits up to two seconds for each sync_beacon_service thread and fails if one is still
        // alive, so the service's worker must end after the last batch.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("sync_beacon_service")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void staleTokenIsRefreshedAndSavedThenLogsSent() throws Exception {
        try (SQLiteDatabase auth = Host.open(app, "singufm_auth")) {
            // With the token set to "stale" the backend answers the upload with 406, which the
            // test expects to lead to a refresh using refresh_hash "hash".
            auth.execSQL("UPDATE auth_tab SET user_token_id = ?", new Object[] { "stale" });
        }
        addLogs(3);
        Host.runSync(app, syncIntent(domain, "Sending logs"), backend);
        // The backend records the user_id header of each refresh it grants, so one entry means
        // exactly one refresh.
        assertEquals(Arrays.asList(Host.USER), backend.refreshedUsers);
        assertEquals(1, backend.accepted.size());
        assertEquals(0, Host.logsLeft(app));
        try (SQLiteDatabase auth = Host.open(app, "singufm_auth")) {
            assertEquals(1, DatabaseUtils.queryNumEntries(auth, "auth_tab"));
            // One row whose token is no longer "stale" shows the refreshed token replaced the row
            // instead of adding a second.
            assertNotEquals("stale", DatabaseUtils.stringForQuery(auth, "SELECT user_token_id FROM auth_tab WHERE auth_id = ?", new String[] { "Token" }));
        }
    }

    @Test
    public void otherStatusNoAnswerOrRefusedRefreshEndsSyncWithRowsKept() throws Exception {
        addLogs(2);
        // Three failing runs, each expected to end the sync with the rows kept: a path with no
        // handler, which the JDK server answers with 404; a port whose server is already stopped,
        // so the connection is refused; and a stale token and refresh hash, answered with 406 and
        // then 401.
        Host.runSync(app, syncIntent(domain + "/missing", "Sending logs"), backend);
        Backend gone = new Backend("token", "hash");
        String goneDomain = "http://127.0.0.1:" + gone.start();
        gone.stop();
        // gone is passed only for its lock; with its server stopped, no handler can run.
        Host.runSync(app, syncIntent(goneDomain, "Sending logs"), gone);
        try (SQLiteDatabase auth = Host.open(app, "singufm_auth")) {
            auth.execSQL("UPDATE auth_tab SET user_token_id = ?, refresh_hash = ?", new Object[] { "stale", "stale" });
        }
        Host.runSync(app, syncIntent(domain, "Sending logs"), backend);
        assertEquals(0, backend.accepted.size());
        assertEquals(2, Host.logsLeft(app));
    }

    @Test
    public void offlineKeepsRowsAndFirstExtrasForNextStart() throws Exception {
        addLogs(2);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Null means the offline start posted no notification.
        assertNull(Host.runSync(app, syncIntent(domain, "Sending logs"), backend));
        assertEquals(2, Host.logsLeft(app));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // This start carries a bad domain and another message, yet the title "Sending logs" and
        // one accepted batch are expected, so the extras of the earlier offline start must be kept
        // and used.
        Notification notification = Host.runSync(app, syncIntent(domain + "/missing", "Other"), backend);
        assertEquals("Sending logs", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, backend.accepted.size());
        assertEquals(0, Host.logsLeft(app));
    }
}
