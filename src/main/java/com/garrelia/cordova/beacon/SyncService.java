/*
 * Uploads rows from nearable_log_tab to a server in batches of up to 20, doing the work on a
 * HandlerThread so network and database calls stay off the main thread. onStartCommand stores the
 * domain, user and message in static fields, checks the network, goes foreground and posts
 * HANDLER_SEND_LOGS. sendLogs builds a JSON payload, posts it with the token read from auth_tab,
 * deletes the batch on a 200 and repeats until no rows are left. On a 406 it refreshes the tokens.
 * finishSync clears the static started flag and stops the service, and the static offline flag
 * keeps the last domain, user and message so a later start can reuse them. Both databases open
 * lazily on first use and are closed on the worker thread in onDestroy.
 */
package com.garrelia.cordova.beacon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velisit.singufm.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {

    /**
     * Makes repeated starts no-ops while a sync is running. It is cleared by finishSync and by the
     * no-network branch of onStartCommand.
     */
    private static boolean started = false;
    /**
     * Set true when there is no network, either at start or just before a send. Set false only
     * when a start finds a network.
     */
    private static boolean offline = false;
    private static String syncDomain;
    private static String userId;
    private static String syncMessage;

    private Handler handler;
    private HandlerThread workerThread;

    /**
     * Ids of the rows in the most recently built payload. It is replaced on every buildLogsPayload
     * call, so a delete after a 200 removes exactly the batch that was sent.
     */
    private List<Integer> logIdsToDelete;

    private SQLiteDatabase database;
    private SQLiteDatabase authDatabase;

    /**
     * Uses channel "2", separate from the beacon service's "1". setProgress(0, 0, true) shows an
     * indeterminate progress bar.
     */
    private Notification buildSyncNotification(String channelTitle, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "2");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(channelTitle);
        builder.setContentText(message);
        builder.setProgress(0, 0, true);

        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("2", "Beacon", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE
            );
            notificationManager.createNotificationChannel(channel);
        }

        return notification;
    }

    /**
     * Returns true if the table has at least one row. Only the first move is checked.
     */
    private boolean hasPendingLogs() {
        Cursor c = getDatabase().query(
            "nearable_log_tab",
            null,
            null,
            null,
            null,
            null,
            null
        );
        if (c.moveToFirst()) {
            c.close();
            return true;
        }

        c.close();
        return false;
    }

    /**
     * Runs one DELETE per id, so an empty list deletes nothing.
     */
    private void deleteLogs(List<Integer> logs) {
        for (Integer log : logs) {
            getDatabase().delete(
                "nearable_log_tab",
                "nearable_log_id=?",
                new String[] { String.valueOf(log) }
            );
        }
    }

    /**
     * Tries the key stored under "tokenKey" first. If that key is null or opening throws, the
     * error is logged and the fallback key from EncryptedDbOpener is used. An exception from the
     * fallback open reaches the caller. After a successful open the handle is cached.
     */
    private SQLiteDatabase getAuthDatabase() {
        if (this.authDatabase == null) {
            SecureValueStore secStorage = new SecureValueStore();
            String dbPath = getDatabasePath("singufm_auth.db").getAbsolutePath();

            try {
                String secDbKey = secStorage.getValue("tokenKey", getApplicationContext());

                if(secDbKey != null){
                    this.authDatabase = SQLiteDatabase.openDatabase(
                        dbPath,
                        secDbKey,
                        null,
                        SQLiteDatabase.OPEN_READWRITE
                    );
                }
            } catch (Exception e) {
                Log.e("BEACON_PLUGIN_ERROR", e.getMessage());
            }

            if (this.authDatabase == null) {
                this.authDatabase = SQLiteDatabase.openDatabase(
                    dbPath,
                    EncryptedDbOpener.getFallbackKey(getContentResolver()),
                    null,
                    SQLiteDatabase.OPEN_READWRITE
                );
            }
        }

        return this.authDatabase;
    }

    /**
     * Takes the oldest 20 rows by nearable_log_id and builds {"logs":[{nearable_id,
     * connection_time}...], "battery":{nearable_id: level}}. If two rows share a nearable with
     * levels 80 and then 79, logs gets two entries but battery holds only 79, because the later
     * put overwrites. A row whose JSON building throws is skipped before its id is recorded, so it
     * stays in the table.
     */
    private String buildLogsPayload() {
        Cursor c = getDatabase().query(
            "nearable_log_tab",
            null,
            null,
            null,
            null,
            null,
            "nearable_log_id",
            Integer.toString(20)
        );

        this.logIdsToDelete = new ArrayList<Integer>();
        JSONArray logs = new JSONArray();
        JSONObject battery = new JSONObject();

        if (c != null && c.moveToFirst()) {
            do {
                try {
                    JSONObject log = new JSONObject();
                    String nearable_id = c.getString(c.getColumnIndex("nearable_id"));
                    log.put("nearable_id", nearable_id);
                    log.put("connection_time", c.getString(c.getColumnIndex("connection_time")));
                    if (c.getString(c.getColumnIndex("battery_level")) != null) {
                        battery.put(
                            nearable_id,
                            c.getString(c.getColumnIndex("battery_level"))
                        );
                    }
                    logs.put(log);
                    logIdsToDelete.add(c.getInt(c.getColumnIndex("nearable_log_id")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();

        JSONObject payload = new JSONObject();
        try {
            payload.put("logs", logs);
            payload.put("battery", battery);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payload.toString();
    }

    /**
     * Each auth_tab row overwrites the map, so the last row's values win. An empty table gives a
     * map with no entries.
     */
    private Map<String, String> readAuthTokens() {
        SQLiteDatabase authDb = this.getAuthDatabase();

        Cursor c = authDb.rawQuery("SELECT * FROM auth_tab", null);

        Map<String, String> creds = new HashMap<String, String>();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                creds.put("user_token_id", c.getString(c.getColumnIndex("user_token_id")));
                creds.put("refresh_hash", c.getString(c.getColumnIndex("refresh_hash")));
                c.moveToNext();
            }
        }
        c.close();

        return creds;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isOffline(){
        return SyncService.offline;
    }

    /**
     * Sends a POST with an empty body. New tokens are saved only on a 200 whose JSON has both
     * fields, and only then is true returned. A JSON parse failure ends the sync.
     */
    private boolean refreshToken() {
        Map<String, String> tokens = this.readAuthTokens();

        OkHttpClient client = new OkHttpClient();

        Headers.Builder headerBuilder = new Headers.Builder();
        headerBuilder.addAll(Util.EMPTY_HEADERS);
        headerBuilder.add("refresh-token", tokens.get("refresh_hash"));
        headerBuilder.add("user_id", SyncService.userId);

        Headers headers = headerBuilder.build();

        Request.Builder builder = new Request.Builder();
        // OkHttp rejects a POST without a body, so an empty byte array is sent as the body.
        builder.method("POST", RequestBody.create(null, new byte[0]));
        builder.addHeader("Accept", "application/json");
        builder.addHeader("Authorization", tokens.get("user_token_id"));
        builder.url(SyncService.syncDomain + "/api/api/refresh-token");
        builder.headers(headers);

        Request request = builder.build();

        try {
            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                try {
                    JSONObject resObj = new JSONObject(response.body().string());
                    if(resObj.has("user_token_id") && resObj.has("refresh_hash")){
                        this.saveAuthTokens(
                            resObj.getString("user_token_id"),
                            resObj.getString("refresh_hash")
                        );
                        return true;
                    }
                } catch (JSONException e) {
                    this.finishSync();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always writes auth_id "Token", so every save targets the same id.
     */
    private void saveAuthTokens(String authToken, String refreshToken){
        this.getAuthDatabase().execSQL("INSERT OR REPLACE INTO auth_tab(auth_id, user_token_id, refresh_hash) VALUES(?,?,?)",
            new String[]{
                "Token",
                authToken,
                refreshToken
            }
        );
    }

    /**
     * Runs on workerThread. The payload and ids are built before the network check. A 200 deletes
     * the batch, a 406 refreshes the token and keeps the rows, and any other status, a refresh
     * that saved no new tokens or an IOException ends the sync with the rows kept.
     */
    private void sendLogs() {
        MediaType JSON = MediaType.get("application/json; charset=utf-8");
        String payload = this.buildLogsPayload();

        Map<String, String> tokens = this.readAuthTokens();

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, payload);

        Request.Builder builder = new Request.Builder();
        builder.addHeader("Accept", "application/json");
        builder.addHeader("Authorization", tokens.get("user_token_id"));
        builder.url(SyncService.syncDomain + "/api/nearable/save-log");
        builder.post(body);

        Request request = builder.build();

        try {
            if(!this.isNetworkAvailable()){
                SyncService.offline = true;
                this.finishSync();
                return;
            }

            // A blocking call, which is acceptable because sendLogs runs on workerThread.
            Response response = client.newCall(request).execute();
            // The body is never read, so the response is closed at once; code() still gives the status.
            response.close();
            if (response.code() == 200) {
                this.deleteLogs(this.logIdsToDelete);
            } else if (response.code() == 406) {
                if (!this.refreshToken()) {
                    this.finishSync();
                    return;
                }
            } else {
                this.finishSync();
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.finishSync();
            return;
        }


        // While rows remain and offline is false, the next batch is sent by direct recursion, so
        // each batch adds a stack frame.
        if (this.hasPendingLogs() && !SyncService.isOffline()) {
            this.sendLogs();
        } else {
            // Finishing is posted as a message, so it runs on workerThread after the current
            // sendLogs message returns.
            this.handler
                .obtainMessage(SyncService.HANDLER_FINISH_SYNC)
                .sendToTarget();
        }
    }

    /**
     * When offline, the static domain, user and message survive, because onStartCommand skips
     * reading extras while offline and needs these values on the next start.
     */
    private void finishSync(){
        SyncService.started = false;

        if(!SyncService.isOffline()){
            SyncService.syncDomain = null;
            SyncService.userId = null;
            SyncService.syncMessage = null;
        }

        stopForeground(true);
        stopSelf();
    }

    /**
     * Opened on whichever thread first calls it, which is workerThread when the call comes through
     * sendLogs, and cached afterwards.
     */
    public SQLiteDatabase getDatabase() {
        if (this.database == null) {
            EncryptedDbOpener dbOpener = new EncryptedDbOpener();
            this.database =
                dbOpener.openDatabase(
                    getContentResolver(),
                    getDatabasePath("singufm_encrypted.db").getAbsolutePath(),
                    getApplicationContext(),
                    "secureDbKey"
                );
        }

        return this.database;
    }

    /**
     * Message codes dispatched by SyncHandler on workerThread.
     */
    private static final int HANDLER_SEND_LOGS = 1;
    private static final int HANDLER_FINISH_SYNC = 2;

    private class SyncHandler extends Handler {

        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_FINISH_SYNC:
                    SyncService.this.finishSync();
                    break;
                case HANDLER_SEND_LOGS:
                    SyncService.this.sendLogs();
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        // The thread must be started before getLooper is called, or there is no looper to build
        // the handler on.
        this.workerThread = new HandlerThread("sync_beacon_service");
        this.workerThread.start();

        this.handler = new SyncHandler(this.workerThread.getLooper());
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The close runnable is posted before quitSafely, so it is already queued when the thread
        // quits, and quitSafely still runs it.
        this.finishSync();
        // The databases are closed on workerThread after the message it is running, then it ends.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (SyncService.this.database != null) {
                    SyncService.this.database.close();
                }
                if (SyncService.this.authDatabase != null) {
                    SyncService.this.authDatabase.close();
                }
            }
        });
        this.workerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start during a running sync is ignored, along with its extras.
        if(SyncService.started){
            return START_NOT_STICKY;
        }

        SyncService.started = true;

        // While offline, new extras are ignored and the values kept from the earlier start are
        // used.
        if(!SyncService.isOffline()){
            SyncService.syncDomain = intent.getStringExtra("domain");
            SyncService.userId = intent.getStringExtra("userId");
            SyncService.syncMessage = intent.getStringExtra("syncMessage");
        }

        // With no network the service never enters the foreground. It sets started false and
        // offline true, and finishSync keeps the static values for the next start.
        if(this.isNetworkAvailable()){
            Notification notification = this.buildSyncNotification(SyncService.syncMessage, null);
            // Id 1348123 differs from the beacon service's 1592, so neither service's notification
            // replaces the other's.
            startForeground(1348123, notification);

            // Cleared before the send is posted, so a stale offline flag from an earlier run does
            // not stop the batch loop in sendLogs.
            SyncService.offline = false;
            this.handler
                .obtainMessage(SyncService.HANDLER_SEND_LOGS)
                .sendToTarget();
        }else{
            SyncService.started = false;
            SyncService.offline = true;
            this.finishSync();
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }
}
