/*
 * At start-up, stores the device's ANDROID_ID and loads the server key through AppConfig.init.
 * getSocket creates a socket from R.string.socket_url on its first call and returns that same
 * instance on every later call, so all screens share one connection.
 */
package com.dorvovik.toolwhatsapp;

import android.app.Application;
import android.provider.Settings;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

/**
 * Holds the device id and the one socket that every screen shares.
 */
public class BaseApplication extends Application {
    public static String deviceId;
    private Socket socket;

    @Override
    public void onCreate() {
        super.onCreate();
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AppConfig.init(this);
    }

    /**
     * Creates the socket without connecting it; each screen calls connect itself.
     */
    public Socket getSocket() {
        if (socket == null) {
            try {
                socket = IO.socket(getString(R.string.socket_url));
            } catch (URISyntaxException e) {
                // A malformed socket_url turns into an unchecked exception, so callers need no
                // catch.
                throw new IllegalStateException(e);
            }
        }
        return socket;
    }
}
