/*
 * Persists the three update UUIDs as strings in the private "uuid" preferences. get always builds
 * a fresh Uuid and overrides its defaults only when saved values exist, and save writes all three
 * keys in a single commit.
 */
package com.sollavel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the update service and characteristic UUIDs in SharedPreferences; without saved ones,
 * get() returns the Uuid defaults.
 */
public class UuidManager {
    private static final String PREFS_NAME = "uuid";
    private static final String KEY_SERVICE = "update_code_service";
    private static final String KEY_RESP = "resp_indication_characteristic";
    private static final String KEY_WRITE = "write_code_request_characteristic";

    /**
     * Opened once per instance; reads in get see whatever the last save committed.
     */
    private SharedPreferences preferences;

    public UuidManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public Uuid get() {
        Uuid uuid = new Uuid();
        // Only the service key is tested; save always writes all three keys together, so the other
        // two are expected to be present whenever this one is. UUID.fromString throws on a
        // malformed string.
        if (preferences.contains(KEY_SERVICE)) {
            uuid.setUUID_UPDATE_CODE_SERVICE(UUID.fromString(preferences.getString(KEY_SERVICE, null)));
            uuid.setUUID_RESP_INDICATION_CHARACTERISTIC(UUID.fromString(preferences.getString(KEY_RESP, null)));
            uuid.setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID.fromString(preferences.getString(KEY_WRITE, null)));
        }
        return uuid;
    }

    public void save(Uuid uuid) {
        // commit writes synchronously, so the values are on disk by the time save returns.
        preferences.edit()
                .putString(KEY_SERVICE, uuid.getUUID_UPDATE_CODE_SERVICE().toString())
                .putString(KEY_RESP, uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString())
                .putString(KEY_WRITE, uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString())
                .commit();
    }
}
