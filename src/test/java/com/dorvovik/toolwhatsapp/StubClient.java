package com.dorvovik.toolwhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Another client of the stub server (stubs/server), which tests use to make users through the
 * protocol; and the waits for what arrives from the server's thread.
 */
public class StubClient {
    private final Socket socket;
    private final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
    private final List<JSONObject> online = new ArrayList<>();

    public StubClient() throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true; // a connection of its own, not the app's cached one
        socket = IO.socket("http://localhost:8321", options);
        socket.on("message", args -> answers.add((JSONObject) args[0]));
        socket.connect();
    }

    public void send(String type, JSONObject value) throws Exception {
        socket.send(new JSONObject().put("type", type).put("value", value).toString());
    }

    public JSONObject request(String type, JSONObject value) throws Exception {
        send(type, value);
        JSONObject answer = answers.poll(10, TimeUnit.SECONDS);
        if (answer == null) {
            throw new AssertionError("no answer to " + type);
        }
        return answer;
    }

    /** Logs a user in and returns the server's profile (user_id, user_nickname, ...). */
    public JSONObject login(String name, String mobile, String gender) throws Exception {
        return request("login", new JSONObject().put("nickname", name).put("mobileno", mobile)
                .put("gender", gender).put("outhkey", "k")).getJSONObject("value");
    }

    /** Puts the user on the online list at a position and returns who else is online. */
    public JSONObject goOnline(JSONObject user, String latitude, String longitude, String message) throws Exception {
        online.add(user);
        return request("find_nearbyuser", new JSONObject().put("user_id", user.getString("user_id"))
                .put("name", user.getString("user_nickname")).put("mobile_no", user.getString("user_mobile"))
                .put("user_gender", user.getString("user_gender")).put("user_profile", "")
                .put("latitude", latitude).put("longitude", longitude).put("short_message", message)
                .put("outhkey", "k"));
    }

    public void back(JSONObject user) throws Exception {
        send("back", new JSONObject().put("user_id", user.getString("user_id")));
    }

    /** Takes this client's users off the online list, so that they are not left for other tests. */
    public void close() throws Exception {
        for (JSONObject user : online) {
            back(user);
        }
        request("find_alluser", new JSONObject()); // answered after the backs before it
        socket.disconnect();
        // the app's process ends with its test: its connection is not left to the next one
        ((BaseApplication) RuntimeEnvironment.getApplication()).getSocket().disconnect();
    }

    /** A mobile number of this run's own. */
    public static String number(String countryCode) {
        return "+" + countryCode + (100000000 + new Random().nextInt(899999999));
    }

    /** Connects the app's socket, as login has by the time the other screens open. */
    public static void connectApp() throws InterruptedException {
        Socket app = ((BaseApplication) RuntimeEnvironment.getApplication()).getSocket();
        app.connect();
        waitFor("the app's socket", app::connected);
    }

    /** Stores a logged-in user in the app's preferences, as MainActivity does. */
    public static void storeUser(JSONObject user) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("user_id", user.getString("user_id"))
                .putString("user_nickname", user.getString("user_nickname"))
                .putString("user_mobile", user.getString("user_mobile"))
                .putString("user_gender", user.getString("user_gender"))
                .putString("visible", user.getString("user_visible"))
                .putString("user_profile", user.getString("user_profile"))
                .commit();
    }

    /** Connects or disconnects the device's networks, named as a device names them. */
    public static void deviceNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    /** Runs the main looper until the condition holds: answers arrive on the socket's thread. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
