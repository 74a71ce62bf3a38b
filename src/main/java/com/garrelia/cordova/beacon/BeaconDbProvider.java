/*
 * Runs as a foreground service that logs sightings of known beacon-type nearables to
 * nearable_log_tab in an encrypted database. When started with an intent that has the DbPath
 * extra, it opens the database, loads the nearables into a map keyed by Nearable.key, reads the
 * log interval from setting_tab and registers a consumer bridge with the beacon manager. Ranging
 * callbacks reach onBeaconRanged through that bridge. onBeaconRanged inserts a row, updates the
 * notification and throttles each key through lastLogTimes. After 20 inserts, and again in
 * stopAll, it starts SyncService with the domain, user and sync message it was given. The static
 * running flag turns a second start into a no-op until stopAll clears it.
 */
package com.garrelia.cordova.beacon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velisit.singufm.MainActivity;
import com.velisit.singufm.R;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.altbeacon.beacon.c_2;
import org.altbeacon.beacon.l_2;
import org.altbeacon.beacon.m_2;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconDbProvider extends Service {
    /**
     * Static so that isRunning works without an instance. It is set in onStartCommand and cleared
     * only in stopAll.
     */
    public static boolean running = false;

    /**
     * Minimum gap in milliseconds between two logs for the same key. The default is 120000 (2
     * minutes), and setting_tab replaces it with a value given in minutes.
     */
    public Integer logIntervalMillis = 2 * 60 * 1000;

    public org.altbeacon.beacon.f_2 beaconManager;
    public SQLiteDatabase database;
    /**
     * Filled only by loadNearables. Lookups use the same n()-o() key format that onBeaconRanged
     * builds.
     */
    public Map<String, Nearable> nearables;
    /**
     * Time of the last inserted log per key. A key missing here is logged on its first sighting
     * that passes the filters.
     */
    public Map<String, Timestamp> lastLogTimes;

    public NotificationManager notificationManager;
    public String notificationMsg;
    private final LocalBinder binder = new LocalBinder();

    private String domain;
    private String userId;
    private String syncMessage;

    private BeaconConsumerBridge consumer;

    private String lastKey = null;
    /**
     * Inserts since the last sync trigger. It goes back to 0 when it reaches 20 in onBeaconRanged,
     * and in stopAll.
     */
    private int pendingLogCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * The maps are created here so they exist before onStartCommand fills them.
     */
    public BeaconDbProvider() {
        nearables = new HashMap<String, Nearable>();
        lastLogTimes = new HashMap<String, Timestamp>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before onStartCommand and onDestroy, because both of those
        // paths call the manager.
        beaconManager = org.altbeacon.beacon.f_2.x(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAll();
    }

    /**
     * The consumer is unregistered only if one was made, which happens only when the DbPath extra
     * was present. The final startSync sends any rows logged since the last sync, using the
     * domain, user and message fields, which stay null if the DbPath block never ran.
     */
    private void stopAll() {
        if (this.consumer != null) {
            this.beaconManager.a0(this.consumer);
        }
        if (this.database != null) {
            this.database.close();
        }

        stopForeground(true);
        stopSelf();
        BeaconDbProvider.running = false;

        lastLogTimes = null;
        nearables = null;
        pendingLogCount = 0;
        startSync();
    }

    /**
     * Builds a notification on channel "1" whose tap opens MainActivity. On API 26 and above the
     * channel is created on every call, because such notifications are only shown on a channel
     * that exists.
     */
    private Notification buildNotification(String channelTitle, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(channelTitle);
        builder.setContentText(message);

        Notification notification = builder.build();
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses and updates one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("1", "Beacon", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE
            );
            notificationManager.createNotificationChannel(channel);
        }

        return notification;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while running returns at once, so its extras are never read.
        if (BeaconDbProvider.isRunning()) {
            return START_NOT_STICKY;
        }

        BeaconDbProvider.running = true;

        this.notificationMsg = intent.getStringExtra("NotificationMsg");
        Notification notification = this.buildNotification(this.notificationMsg, null);

        // onBeaconRanged later notifies with this same id 1592, which replaces the foreground
        // notification's text instead of adding new notifications.
        startForeground(1592, notification);

        // Only the presence of this extra matters. The path used below comes from getDatabasePath.
        if (intent.getStringExtra("DbPath") != null) {
            Context context = getApplicationContext();
            String dbPath = getDatabasePath("singufm_encrypted.db").getAbsolutePath();

            this.domain = intent.getStringExtra("domain");
            this.userId = intent.getStringExtra("userId");
            this.syncMessage = intent.getStringExtra("syncMessage");

            consumer = new BeaconConsumerBridge();

            EncryptedDbOpener dbOpener = new EncryptedDbOpener();
            this.database =
                dbOpener.openDatabase(
                    getContentResolver(),
                    dbPath,
                    context,
                    "secureDbKey"
                );

            // Runs after the database is set and before the consumer is registered, so ranging
            // callbacks find the map already filled.
            this.loadNearables();

            this.beaconManager.i(consumer);

            Cursor c = this.database.query(
                "setting_tab",
                new String[] { "value" },
                "setting_id=?",
                new String[] { "Beacon" },
                null,
                null,
                null
            );
            // Each row overwrites the interval, so the last row wins. A value of "5" gives
            // 5*60*1000 = 300000 ms. A non-numeric value throws NumberFormatException.
            if (c.moveToFirst()) {
                do {
                    int value = Integer.parseInt(c.getString(c.getColumnIndex("value")));
                    this.logIntervalMillis = value * 60 * 1000;
                } while (c.moveToNext());
            }
            c.close();
        }

        return START_NOT_STICKY;
    }

    public void onBeaconRanged(c_2 beacon) {
        String key = beacon.n() + "-" + beacon.o();
        Timestamp currentDateTime = new Timestamp(new Date().getTime());

        // On one specific device model, the K() value is raised by 10 through C() before the
        // threshold test, so -75 becomes -65.
        if (android.os.Build.MODEL.equals("SM-G388F")) {
            beacon.C(beacon.K() + 10);
        }

        // Passes only for a known, active nearable whose rssiThreshold is at most K(). With a
        // threshold of -70, a K() of -65 passes and -80 is ignored.
        if (
            this.nearables.containsKey(key) &&
            this.nearables.get(key).rssiThreshold.intValue() <= beacon.K() &&
            this.nearables.get(key).active == 1
        ) {
            if (this.lastKey == null || !this.lastKey.equals(key)) {
                // key is not present
                if (!this.lastLogTimes.containsKey(key)) {
                    this.insertLog(key, beacon.b());

                    this.lastLogTimes.put(key, currentDateTime);

                    this.notificationManager.notify(
                            1592,
                            this.buildNotification(this.notificationMsg, this.nearables.get(key).message)
                        );
                } else {
                    // Worked case: if the last log was at t and now is t+150000, then 150000 >
                    // 120000 and the sighting is logged. A gap of exactly 120000 is not logged,
                    // because the test is strict.
                    long timeDiffMillis = currentDateTime.getTime() - this.lastLogTimes.get(key).getTime();

                    if (timeDiffMillis > this.logIntervalMillis) {
                        this.insertLog(key, beacon.b());

                        this.lastLogTimes.put(key, currentDateTime);

                        this.notificationManager.notify(
                                1592,
                                this.buildNotification(this.notificationMsg, this.nearables.get(key).message)
                            );
                    }
                }
            }
        }

        // Checked after every ranged beacon. When it fires, the counter is reset even if
        // SyncService ignores the start because a sync is already running.
        if(this.pendingLogCount >= 20){
            this.startSync();
            this.pendingLogCount = 0;
        }
    }

    /**
     * The counter is raised before the insert, so an insert that throws still counts toward the
     * 20. Only nearable_id and battery_level are set; any other column is left to the table
     * definition.
     */
    public void insertLog(String key, Integer batteryLevel) {
        this.pendingLogCount++;
        
        ContentValues values = new ContentValues();
        values.put("nearable_id", this.nearables.get(key).nearableId);
        values.put("battery_level", batteryLevel);

        this.database.insertOrThrow("nearable_log_tab", null, values);
    }

    /**
     * Each row's nearable column is parsed as JSON. The first JSONException ends the loop, keeping
     * the entries added before it, and still closes the cursor.
     */
    public void loadNearables() {
        Cursor c = this.database.query(
            "nearable_tab",
            new String[] { "nearable" },
            "nearable_type_id=?",
            new String[] { "Beacon" },
            null,
            null,
            null
        );

        try {
            if (c.moveToFirst()) {
                do {
                    JSONObject beaconJson = new JSONObject(
                        c.getString(c.getColumnIndex("nearable"))
                    );
                    Nearable nb = new Nearable(beaconJson);
                    this.nearables.put(nb.key, nb);
                } while (c.moveToNext());
            }
            c.close();
        } catch (JSONException e) {
            e.printStackTrace();
            c.close();
        }
    }

    // Lets the beacon manager bind to this service and starts ranging once it is connected.
    private class BeaconConsumerBridge implements org.altbeacon.beacon.d_2 {

        public BeaconConsumerBridge() {
        }

        @Override
        public boolean h(Intent intent, ServiceConnection connection, int flags) {
            return BeaconDbProvider.this.bindService(intent, connection, flags);
        }

        @Override
        public void b(ServiceConnection connection) {
            BeaconDbProvider.this.unbindService(connection);
        }

        @Override
        public Context k() {
            return BeaconDbProvider.this;
        }

        /**
         * a() passes each item to onBeaconRanged in turn. An exception skips only that item, and
         * it is only logged.
         */
        @Override
        public void f() {
            BeaconDbProvider.this.beaconManager.S(
                    new l_2() {
                        @Override
                        public void a(Collection<c_2> arg, m_2 arg2) {
                            for (c_2 beacon : arg) {
                                try {
                                    BeaconDbProvider.this.onBeaconRanged(beacon);
                                } catch (Exception e) {
                                    Log.e("BEACON_PLUGIN_ERROR", "'rangingBeaconsDidFailForRegion' exception " + e);
                                }
                            }
                        }
                    }
                );
        }
    }


    public static boolean isRunning() {
        return BeaconDbProvider.running;
    }

    /**
     * Has no members, so binding gives a client no handle on the service.
     */
    public class LocalBinder extends Binder {}

    /**
     * SyncService copies these extras into its static fields only when it is not flagged offline.
     */
    private void startSync() {
        Intent sendLogsIntent = new Intent(this, SyncService.class);
        sendLogsIntent.putExtra("domain", this.domain);
        sendLogsIntent.putExtra("userId", this.userId);
        sendLogsIntent.putExtra("syncMessage", this.syncMessage);
        startService(sendLogsIntent);
    }
}
