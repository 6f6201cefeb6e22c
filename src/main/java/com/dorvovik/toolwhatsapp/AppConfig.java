package com.dorvovik.toolwhatsapp;

import android.content.Context;

/**
 * The key sent as "outhkey" with every message to the server.
 */
public class AppConfig {
    public static String authKey;

    public static void init(Context context) {
        authKey = context.getString(R.string.auth_key);
    }
}
