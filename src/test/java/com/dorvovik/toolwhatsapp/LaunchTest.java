/*
 * Drives the launcher, login and info screens under Robolectric, each test building an activity
 * and then checking what it started, stored or showed. The app's "preferences" file is the state
 * that screens and tests share: a stored user_id decides whether the launcher opens login, and
 * todaydate with applist decides whether the app list comes from the cache. Answers from the
 * network arrive off the main thread, so tests poll with StubClient.waitFor, which idles the main
 * looper between checks. The login test runs the whole round trip: name and gender, then the phone
 * screen for a result, then the server's answer stored and home opened.
 */
package com.dorvovik.toolwhatsapp;

import static com.dorvovik.toolwhatsapp.StubClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvovik.toolwhatsapp.Activities.AuthOTP;
import com.dorvovik.toolwhatsapp.Activities.FindUserActivity;
import com.dorvovik.toolwhatsapp.Activities.MainActivity;
import com.dorvovik.toolwhatsapp.Activities.StartActivity;
import com.dorvovik.toolwhatsapp.Activities.UserInterfaceActivity;
import com.sun.net.httpserver.HttpServer;

import io.socket.client.Socket;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Launcher, more apps, store page, continue, login, phone step, info screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The app's preferences file, which the launcher reads to choose its next screen and where
     * login stores the user.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Marks every device network connected, so the app sees a connected device before any
        // request.
        StubClient.deviceNetwork(true);
    }

    /**
     * Stores just enough of a logged-in user for the launcher to stay on its app grid instead of
     * opening login.
     */
    private void storeSomeUser() {
        prefs.edit().putString("user_id", "1").putString("user_nickname", "Asha").putString("user_gender", "Female").commit();
    }

    /**
     * Gives the class name of the activity that the given one started next; the chained calls
     * throw if it started none, which fails the test.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchWithoutUserOpensLogin() {
        // No user_id is stored, so the launcher sends the user straight to MainActivity.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), startedClass(start));
    }

    @Test
    public void appGridShowsServedAppsButItsOwnCachesThemAndOpensTheStorePage() throws Exception {
        storeSomeUser();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        GridView grid = start.findViewById(R.id.gv_apps);
        // The grid gets its adapter only once the list has arrived from the network, so the test
        // polls.
        waitFor("the app list", () -> grid.getAdapter() != null);

        assertEquals(3, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Notes", ((TextView) first.findViewById(R.id.tv_app_name)).getText().toString());
        // The served list is cached as a JSON array under applist, with today's date in
        // dd-MMM-yyyy form under todaydate; the next test shows that together they let a start
        // later the same day use the cache.
        JSONArray cached = new JSONArray(prefs.getString("applist", ""));
        assertEquals(3, cached.length());
        // No cached entry names the app's own package.
        assertFalse(prefs.getString("applist", "").contains(start.getPackageName()));
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(new Date()), prefs.getString("todaydate", ""));

        // Clicking an item opens its store page through a market URI built from the item's
        // package.
        grid.performItemClick(first, 0, 0);
        assertEquals("market://details?id=com.example.notes", shadowOf(start).getNextStartedActivity().getDataString());
    }

    @Test
    public void sameDayStartShowsTheCachedList() {
        storeSomeUser();
        // A date of today plus a one-entry applist; the grid is checked right after setup without
        // waiting, so its entry can only come from this cache.
        prefs.edit().putString("todaydate", new SimpleDateFormat("dd-MMM-yyyy").format(new Date()))
                .putString("applist", "[{\"package\":\"com.example.cached\",\"name\":\"Cached\",\"icon_link\":\"\"}]").commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        GridView grid = start.findViewById(R.id.gv_apps);

        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("market://details?id=com.example.cached", shadowOf(start).getNextStartedActivity().getDataString());
    }

    @Test
    public void otherStatusOrServerErrorShowsNotFound() throws Exception {
        storeSomeUser();
        // A proxy in front of the server answers status "0"; once it is stopped, no server answers.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body, status "0" with an empty data array, which the launcher
        // answers with its not-found view.
        proxy.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"0\",\"data\":[]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        // The JVM's HTTP client reads these properties, so the app's requests go to the local
        // proxy; an empty nonProxyHosts keeps localhost addresses from bypassing it, as the
        // default list would.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 at creation let the system pick a free port, read back here.
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        try {
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            View notFound = start.findViewById(R.id.not_found);
            waitFor("not found on status 0", () -> notFound.getVisibility() == View.VISIBLE);

            // With the proxy stopped, the proxied requests fail to connect, and a second launcher
            // must show not-found for that as well.
            proxy.stop(0);
            StartActivity second = Robolectric.buildActivity(StartActivity.class).setup().get();
            View secondNotFound = second.findViewById(R.id.not_found);
            waitFor("not found on a network error", () -> secondNotFound.getVisibility() == View.VISIBLE);
            // Neither the status "0" answer nor the failed request wrote an applist cache.
            assertEquals("", prefs.getString("applist", ""));
        } finally {
            // The properties are JVM-wide, so they are cleared even when an assertion fails;
            // otherwise later tests would be sent to a closed port.
            proxy.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @Test
    public void tappingTheLayoutOpensHome() {
        storeSomeUser();
        prefs.edit().putString("todaydate", new SimpleDateFormat("dd-MMM-yyyy").format(new Date())).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A tap on the start layout opens FindUserActivity and finishes the launcher.
        start.findViewById(R.id.rl_start).performClick();
        assertEquals(FindUserActivity.class.getName(), startedClass(start));
        assertTrue(start.isFinishing());
    }

    @Test
    public void loginTakesNameGenderAndPhoneThenStoresTheServersAnswer() throws Exception {
        BaseApplication.deviceId = "device-1"; // Robolectric's device has no ANDROID_ID
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Socket socket = ((BaseApplication) main.getApplication()).getSocket();
        // The login answer comes back over the application's socket, so it must be connected
        // before login is pressed.
        waitFor("the socket", socket::connected);
        ((EditText) main.findViewById(R.id.edname)).setText("Asha");
        main.findViewById(R.id.femalebtn).performClick();
        main.findViewById(R.id.login).performClick();
        // Login opens AuthOTP for a result and keeps MainActivity open to receive it.
        ShadowActivity.IntentForResult otp = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AuthOTP.class.getName(), otp.intent.getComponent().getClassName());
        assertFalse(main.isFinishing());

        AuthOTP auth = Robolectric.buildActivity(AuthOTP.class, otp.intent).setup().get();
        EditText phone = auth.findViewById(R.id.edphone);
        // An empty number is refused with an error on the field, and the screen stays open.
        auth.findViewById(R.id.btnverify).performClick();
        assertNotNull(phone.getError());
        assertFalse(auth.isFinishing());
        // Spaces, the plus and the hyphen are dropped: "+91 98765-43210" comes back as the digits
        // 919876543210.
        phone.setText("+91 98765-43210");
        auth.findViewById(R.id.btnverify).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        Intent result = shadowOf(auth).getResultIntent();
        assertEquals("919876543210", result.getStringExtra("phone"));

        // The result is handed to MainActivity by hand, because the AuthOTP built above is a
        // separate instance; MainActivity then sends the login and stores the answer.
        shadowOf(main).receiveResult(otp.intent, Activity.RESULT_OK, result);
        waitFor("the login answer", () -> !prefs.getString("user_id", "").isEmpty());
        assertEquals("Asha", prefs.getString("user_nickname", ""));
        // The stored mobile has the plus put back in front of the digits, and visible is stored as
        // "1".
        assertEquals("+919876543210", prefs.getString("user_mobile", ""));
        assertEquals("Female", prefs.getString("user_gender", ""));
        assertEquals("1", prefs.getString("visible", ""));
        // Opening home happens after the answer arrives, so finishing is polled as well.
        waitFor("home", () -> main.isFinishing());
        assertEquals(FindUserActivity.class.getName(), startedClass(main));
    }

    @Test
    public void loginWithoutNameShowsTheError() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the name empty, login shows enter_name both as the field's error and in a toast,
        // and starts nothing.
        main.findViewById(R.id.login).performClick();
        String message = main.getString(R.string.enter_name);
        assertEquals(message, ((EditText) main.findViewById(R.id.edname)).getError().toString());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void infoScreenClosesFromItsExploreText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The info icon opens UserInterfaceActivity, and its explore text closes it by finishing.
        main.findViewById(R.id.ivinfo).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInterfaceActivity.class.getName(), info.getComponent().getClassName());
        UserInterfaceActivity screen = Robolectric.buildActivity(UserInterfaceActivity.class, info).setup().get();
        screen.findViewById(R.id.tv_explore).performClick();
        assertTrue(screen.isFinishing());
    }
}
