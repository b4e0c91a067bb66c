package net.elvodor.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** This install's secrets in the app's private storage; each write is on disk before it returns. */
final class DeviceSecrets {
    private final SharedPreferences store;

    DeviceSecrets(Context context) {
        store = context.getSharedPreferences("secrets", Context.MODE_PRIVATE);
    }

    String get(String name) { return store.getString(name, null); }

    void put(String name, String value) { store.edit().putString(name, value).commit(); }

    void remove(String name) { store.edit().remove(name).commit(); }

    /** One random id, made on first use and kept for the install. */
    synchronized String deviceId() {
        String id = get("device_id");
        if (id == null) put("device_id", id = UUID.randomUUID().toString());
        return id;
    }
}
