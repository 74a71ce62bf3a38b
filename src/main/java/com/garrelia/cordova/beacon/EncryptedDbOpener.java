package com.garrelia.cordova.beacon;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Opens an encrypted database with the key stored under keyName in SecureValueStore. If that key
 * is null or opening throws, it uses getFallbackKey.
 */
public class EncryptedDbOpener {

    public SQLiteDatabase openDatabase(ContentResolver resolver, String path, Context context, String keyName) {
        try {
            String key = new SecureValueStore().getValue(keyName, context);
            if (key != null) {
                return SQLiteDatabase.openDatabase(path, key, null, SQLiteDatabase.OPEN_READWRITE);
            }
        } catch (Exception e) {
            Log.e("BEACON_PLUGIN_ERROR", String.valueOf(e.getMessage()));
        }

        return SQLiteDatabase.openDatabase(path, getFallbackKey(resolver), null, SQLiteDatabase.OPEN_READWRITE);
    }

    public static String getFallbackKey(ContentResolver resolver) {
        return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }
}
