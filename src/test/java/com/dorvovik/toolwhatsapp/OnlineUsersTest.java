/*
 * Checks the online users' card stack, the WhatsApp chat button, the user detail screen and the
 * all-users list against the stub server, which StubClient reaches on port 8321. Each test logs in
 * its own user, me, with a random number, stores it in the app's preferences and fixes the device
 * at 48.8584, 2.2945 through a last known GPS location, so card distances are measured from there.
 * Other users are made with login and goOnline over the test's own connection, while the screens
 * use the app's socket, which openOnlineUsers connects first. Answers arrive off the main thread,
 * so waits idle the main looper until a view changes, and tearDown takes every user back off the
 * online list.
 */
package com.dorvovik.toolwhatsapp;

import static com.dorvovik.toolwhatsapp.StubClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvovik.toolwhatsapp.Activities.AllUserActivity;
import com.dorvovik.toolwhatsapp.Activities.DetailProfileActivity;
import com.dorvovik.toolwhatsapp.Activities.OnlineUserActivity;
import com.dorvovik.toolwhatsapp.adapters.UserListAdapter;
import com.dorvovik.toolwhatsapp.adapters.UserRecyclerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import link.fls.swipestack.SwipeStack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Online users, WhatsApp chat, user detail and all users. */
@RunWith(RobolectricTestRunner.class)
public class OnlineUsersTest {
    /**
     * A second client of the stub server, used to make users and put them online; it is closed in
     * tearDown.
     */
    StubClient server;
    JSONObject me;

    @Before
    public void setUp() throws Exception {
        StubClient.deviceNetwork(true);
        server = new StubClient();
        // number appends a random nine-digit value, from 100000000 to 999999998, to the code, so
        // this user is unlikely to meet one from another run.
        me = server.login("Me", StubClient.number("91"), "Male");
        StubClient.storeUser(me);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The granted permission and an enabled GPS provider with this last known fix give the
        // screens a position to measure card distances from.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void tearDown() throws Exception {
        server.back(me); // the screens that stay open keep the user online
        // close also takes the users this client put online back off the list and disconnects both
        // sockets.
        server.close();
    }

    /** Opened from home, where the app's socket has connected already. */
    private ActivityController<OnlineUserActivity> openOnlineUsers() throws Exception {
        StubClient.connectApp();
        // The screen is given the stored user's id as its user_id extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineUserActivity.class).putExtra("user_id", me.getString("user_id"));
        ActivityController<OnlineUserActivity> controller = Robolectric.buildActivity(OnlineUserActivity.class, intent).setup();
        // setup returns before the answer arrives, so the list is awaited here.
        waitForAnswer(controller.get());
        return controller;
    }

    /** The screen shows the answer once its 10 seconds have passed. */
    private static void waitForAnswer(OnlineUserActivity screen) throws Exception {
        View progress = screen.findViewById(R.id.progress);
        waitFor("the online users", () -> {
            // Each round moves the main looper's clock on by 10 seconds, which releases the
            // screen's delayed display at once; the progress view going GONE marks the answer as
            // shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return progress.getVisibility() == View.GONE;
        });
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View topCard(OnlineUserActivity screen) {
        SwipeStack stack = screen.findViewById(R.id.container);
        // SwipeStack adds the front card last, so the last child is the top card.
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    private static void swipeLeft(SwipeStack stack) {
        long time = SystemClock.uptimeMillis();
        // With a 480-pixel stack the touch goes down at x 475 and moves to 237.5, a drag past
        // touch slop, so the stack takes the gesture; it then lifts at 5, a drag of 470, which is
        // beyond a third of the width (160), so the top card is swiped to the left.
        float right = stack.getWidth() - 5;
        stack.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, right, 5, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, right / 2, 5, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void onlineUsersShowAsCardsNearestFirst() throws Exception {
        JSONObject far = server.login("Ben", StubClient.number("1"), "Male");
        // Ben is 0.0416 degrees of latitude north of the device, several kilometres off; Chloe is
        // 0.01 degrees of longitude east, 731.54 m away, so she is the top card.
        server.goOnline(far, "48.9", "2.2945", "");
        JSONObject near = server.login("Chloe", StubClient.number("44"), "Female");
        server.goOnline(near, "48.8584", "2.3045", "Coffee?");
        OnlineUserActivity screen = openOnlineUsers().get();

        View card = topCard(screen);
        assertEquals("Chloe", text(card, R.id.name));
        assertEquals(near.getString("user_mobile"), text(card, R.id.mobile));
        assertEquals("Female", text(card, R.id.gender));
        assertEquals("Coffee?", text(card, R.id.message));
        // The distance shows metres to two decimals followed by "Away"; the flag expected is the
        // same text the reused-row test holds in gb for a +44 number.
        assertEquals("731.54 m Away", text(card, R.id.distance));
        assertEquals("\uD83C\uDDEC\uD83C\uDDE7", text(card, R.id.flag));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.container).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alluser).getVisibility());
    }

    @Test
    public void noneOnlineShowsTryAgainWhichReloads() throws Exception {
        OnlineUserActivity screen = openOnlineUsers().get();
        // With no one else online, the message view shows no_online_user and only try again is
        // offered.
        assertEquals(screen.getString(R.string.no_online_user), text(screen.getWindow().getDecorView(), R.id.tv_nouser));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tryagain).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.container).getVisibility());

        // Dana goes online with empty coordinates, and try again fetches the list anew.
        server.goOnline(server.login("Dana", StubClient.number("33"), "Female"), "", "", "");
        screen.findViewById(R.id.tryagain).performClick();
        waitForAnswer(screen);
        assertEquals("Dana", text(topCard(screen), R.id.name));
        // With no coordinates, the card hides its distance view.
        assertEquals(View.GONE, topCard(screen).findViewById(R.id.distance).getVisibility());
    }

    @Test
    public void swipingTheLastCardShowsNoMore() throws Exception {
        server.goOnline(server.login("Eve", StubClient.number("49"), "Female"), "", "", "");
        OnlineUserActivity screen = openOnlineUsers().get();
        // Swiping off the only card empties the stack, which switches the message to
        // no_more_online_user.
        swipeLeft(screen.findViewById(R.id.container));
        assertEquals(screen.getString(R.string.no_more_online_user), text(screen.getWindow().getDecorView(), R.id.tv_nouser));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tryagain).getVisibility());
    }

    @Test
    public void leavingTakesTheUserOffTheOnlineList() throws Exception {
        ActivityController<OnlineUserActivity> controller = openOnlineUsers();
        JSONObject other = server.login("Finn", StubClient.number("61"), "Male");
        String online = server.goOnline(other, "", "", "").toString();
        // Opening the screen has put me online, as the answer to Finn's request shows.
        assertTrue(online.contains(me.getString("user_id")));
        // Taking the screen down to destroy sends me off the list; the server handles this on its
        // own thread, so Finn asks again until me is gone.
        controller.pause().stop().destroy();
        waitFor("back", () -> {
            try {
                // Matches the quoted "user_id":"…" pair rather than the bare id, so the id's
                // digits inside other values such as mobile numbers do not count.
                return !server.goOnline(other, "", "", "").toString().contains("\"user_id\":\"" + me.getString("user_id") + "\"");
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so JSON failures become
                // assertion errors.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void chatButtonOpensWhatsAppOrSaysItIsMissing() throws Exception {
        JSONObject other = server.login("Gia", StubClient.number("39"), "Female");
        server.goOnline(other, "", "", "");
        OnlineUserActivity screen = openOnlineUsers().get();
        // With no com.whatsapp package installed, the button only shows the whatsapp_not_installed
        // toast.
        topCard(screen).findViewById(R.id.sendwhatsapp).performClick();
        assertEquals(screen.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Once Robolectric's package manager knows the package, the button opens WhatsApp's
        // Conversation activity directly.
        shadowOf(screen.getPackageManager()).installPackage(whatsApp);
        topCard(screen).findViewById(R.id.sendwhatsapp).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp.Conversation", chat.getComponent().getClassName());
        assertEquals(other.getString("user_mobile").substring(1) + "@s.whatsapp.net", chat.getStringExtra("jid"));
    }

    @Test
    public void pictureOpensTheUsersDetail() throws Exception {
        JSONObject other = server.login("Hana", StubClient.number("81"), "Female");
        server.goOnline(other, "", "", "Hello");
        OnlineUserActivity screen = openOnlineUsers().get();
        topCard(screen).findViewById(R.id.profile_image).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailProfileActivity.class.getName(), detail.getComponent().getClassName());
        // The detail receives the whole user as a JSON string in obj and a nonzero picture
        // resource in img.
        assertEquals(other.getString("user_id"), new JSONObject(detail.getStringExtra("obj")).getString("user_id"));
        assertTrue(detail.getIntExtra("img", 0) != 0);

        DetailProfileActivity profile = Robolectric.buildActivity(DetailProfileActivity.class, detail).setup().get();
        assertEquals("Hana", text(profile.getWindow().getDecorView(), R.id.name));
        assertEquals(other.getString("user_mobile"), text(profile.getWindow().getDecorView(), R.id.phone));
        assertEquals("Hello", text(profile.getWindow().getDecorView(), R.id.message));
    }

    /**
     * Reads each row's phone through the adapter, creating and binding a holder for each position,
     * so rows outside the visible area count too.
     */
    private static List<String> shownNumbers(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            numbers.add(text(row.itemView, R.id.phone));
        }
        return numbers;
    }

    private AllUserActivity openAllUsers() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllUserActivity.class).putExtra("user_id", me.getString("user_id"));
        return Robolectric.buildActivity(AllUserActivity.class, intent).setup().get();
    }

    /**
     * Builds a user as the list adapters read it; user_id is the mobile, and empty latitude and
     * longitude give a row without a distance.
     */
    private static JSONObject user(String mobile, String gender, String latitude, String longitude) throws Exception {
        return new JSONObject().put("user_id", mobile).put("name", "U").put("mobile_no", mobile).put("user_gender", gender)
                .put("user_profile", "").put("short_message", "").put("latitude", latitude).put("longitude", longitude);
    }

    private static int shownResource(View row) {
        // Robolectric records the resource a drawable was made from, so the shown picture can be
        // compared by id.
        return shadowOf(((ImageView) row.findViewById(R.id.profile_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnUsersFlagDistanceAndPicture() throws Exception {
        AllUserActivity screen = openAllUsers();
        RecyclerView list = screen.findViewById(R.id.rvusers);
        String gb = "\uD83C\uDDEC\uD83C\uDDE7";
        // Row 0 has a +44 number and a position 731.54 m from the device; rows 1 to 6 have a
        // number without a plus and no position.
        List<Object> users = new ArrayList<>(Arrays.asList(user("+447700900123", "Male", "48.8584", "2.3045")));
        for (int i = 1; i < 7; i++) {
            users.add(user("07700900123", "Female", "", ""));
        }
        // the adapter's own way: an empty index list that grows with the rows (0 and 6 get one)
        UserRecyclerAdapter rows = new UserRecyclerAdapter(screen, new ArrayList<Object>(), new ArrayList<Integer>(), () -> { });
        rows.updateItems(users);
        RecyclerView.ViewHolder row = rows.createViewHolder(list, rows.getItemViewType(0));
        // Binding row 0 fills in its flag, distance and a picture.
        rows.bindViewHolder(row, 0);
        assertEquals(gb, text(row.itemView, R.id.flag));
        assertEquals("731.54 m", text(row.itemView, R.id.distance));
        int avatar = shownResource(row.itemView);
        // Rebinding the same holder to row 3 must clear the flag and distance and put back the
        // default user_profile picture instead of keeping row 0's.
        rows.bindViewHolder(row, 3);
        assertEquals("", text(row.itemView, R.id.flag));
        assertEquals("", text(row.itemView, R.id.distance));
        assertNotEquals(0, avatar);
        assertEquals(R.drawable.user_profile, shownResource(row.itemView));

        // The card adapter, given the device position, is checked the same way: its card view
        // reused for row 1 loses row 0's flag.
        UserListAdapter cards = new UserListAdapter(screen, new JSONArray(users), "48.8584", "2.2945");
        View card = cards.getView(0, null, list);
        assertEquals(gb, text(card, R.id.flag));
        assertEquals("", text(cards.getView(1, card, list), R.id.flag));
    }

    @Test
    public void allUsersListsEveryoneAndTheCountryNarrowsThem() throws Exception {
        JSONObject british = server.login("Ian", StubClient.number("44"), "Male");
        JSONObject indian = server.login("Jaya", StubClient.number("91"), "Female");
        AllUserActivity screen = openAllUsers();
        RecyclerView list = screen.findViewById(R.id.rvusers);
        // The list fills only when the server's answer arrives.
        waitFor("all users", () -> list.getAdapter().getItemCount() > 0);
        List<String> everyone = shownNumbers(list);
        assertTrue(everyone.containsAll(Arrays.asList(british.getString("user_mobile"), indian.getString("user_mobile"))));
        // The logged-in user is left out of the list.
        assertFalse(everyone.contains(me.getString("user_mobile")));

        // DialingCountryCode entries are "code,ISO" strings; the spinner position for an entry is
        // its array index plus one, and the matching position is selected.
        JSONArray codes = new JSONArray(screen.getResources().getStringArray(R.array.DialingCountryCode));
        Spinner countries = screen.findViewById(R.id.spcountry);
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getString(i).equals("44,GB")) {
                countries.setSelection(i + 1);
            }
        }
        // Idling lets the spinner's selection handling run and narrow the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> british_only = shownNumbers(list);
        assertTrue(british_only.contains(british.getString("user_mobile")));
        for (String number : british_only) {
            // Every row left must carry the +44 code.
            assertTrue(number.startsWith("+44"));
        }

        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 13);
        list.getAdapter().bindViewHolder(row, 0);
        // Clicking the first row's rl view opens DetailProfileActivity.
        row.itemView.findViewById(R.id.rl).performClick();
        assertEquals(DetailProfileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
