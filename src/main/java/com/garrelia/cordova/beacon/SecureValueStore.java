package com.garrelia.cordova.beacon;

import android.content.Context;

/**
 * Reads the values, such as the database keys, that the app's other parts store in the
 * SharedPreferences file "SecureValueStore".
 */
public class SecureValueStore {

    public String getValue(String name, Context context) {
        return context.getSharedPreferences("SecureValueStore", Context.MODE_PRIVATE).getString(name, null);
    }
}
