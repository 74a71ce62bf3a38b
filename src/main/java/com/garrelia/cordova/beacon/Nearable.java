package com.garrelia.cordova.beacon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One "Beacon" row of nearable_tab. key is "major-minor", the same key that onBeaconRanged builds
 * from a sighting.
 */
public class Nearable {
    public Integer nearableId;
    public String key;
    public Integer rssiThreshold;
    public int active;
    public String message;

    public Nearable(JSONObject json) throws JSONException {
        this.nearableId = json.getInt("nearable_id");
        this.key = json.getString("major") + "-" + json.getString("minor");
        this.rssiThreshold = json.getInt("rssi_threshold");
        this.active = json.getInt("active");
        this.message = json.getString("message");
    }
}
