/*
 * Tests the home screen, FindUserActivity, against a StubClient server. setUp logs in a user and
 * stores it, and openHome connects the app before building the activity. Each test then checks
 * preferences, dialogs, toasts and the intents the screen starts. listed asks the server directly
 * whether the user's number appears in a list, and waitFor covers conditions that change only
 * after a server reply.
 */
package com.dorvovik.toolwhatsapp;

import static com.dorvovik.toolwhatsapp.StubClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.dorvovik.toolwhatsapp.Activities.EditProfileActivity;
import com.dorvovik.toolwhatsapp.Activities.FindUserActivity;
import com.dorvovik.toolwhatsapp.Activities.MainActivity;
import com.dorvovik.toolwhatsapp.Activities.OnlineUserActivity;
import com.dorvovik.toolwhatsapp.Activities.Privacy;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The home screen, its menu and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    StubClient server;
    JSONObject user;
    SharedPreferences prefs;

    /**
     * The user is stored before any activity is built, because the home screen reads it from
     * preferences at start-up.
     */
    @Before
    public void setUp() throws Exception {
        StubClient.deviceNetwork(true);
        server = new StubClient();
        user = server.login("Ravi", StubClient.number("91"), "Male");
        StubClient.storeUser(user);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Each test gets a fresh server, so the server is closed after every test.
     */
    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Connects the app first, then creates, starts and resumes the activity.
     */
    private FindUserActivity openHome() throws Exception {
        StubClient.connectApp();
        return Robolectric.buildActivity(FindUserActivity.class).setup().get();
    }

    /**
     * Clicks the menu view, then calls the latest popup's item listener directly with the chosen
     * item.
     */
    private static void menu(FindUserActivity home, int item) {
        home.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Requests the list with user_id "0" and searches the whole JSON text for the user's number
     * without "+", so any field containing the number counts as a match.
     */
    private boolean listed(String type, String key) throws Exception {
        JSONArray users = server.request(type, new JSONObject().put("user_id", "0")).getJSONArray(key);
        return users.toString().contains(user.getString("user_mobile").replace("+", ""));
    }

    @Test
    public void storedProfileShowsUnescaped() throws Exception {
        // The stored nickname holds a literal backslash-u escape of six characters; the screen
        // must show it as one character. A visible value of "0" must appear as a checked switch.
        prefs.edit().putString("user_nickname", "Ravi \\u263A").putString("user_shortmsg", "Hello")
                .putString("visible", "0").commit();
        FindUserActivity home = openHome();
        assertEquals("Ravi \u263A", ((TextView) home.findViewById(R.id.userName)).getText().toString());
        assertEquals("Hello", ((EditText) home.findViewById(R.id.edshortmsg)).getText().toString());
        assertTrue(((Switch) home.findViewById(R.id.switch1)).isChecked());
        assertNotNull(((android.widget.ImageView) home.findViewById(R.id.profile_image)).getDrawable());
    }

    @Test
    public void switchAndRemoveSendVisibilityAndHiddenShowsTheDialog() throws Exception {
        FindUserActivity home = openHome();
        Switch visibility = home.findViewById(R.id.switch1);
        // Checking the switch must store visible "0", show a dialog and take the user out of the
        // find_alluser list.
        visibility.setChecked(true);
        waitFor("hidden", () -> prefs.getString("visible", "").equals("0"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(listed("find_alluser", "allUser"));
        dialog.dismiss();

        // Unchecking must store visible "1", and the dismissed dialog must stay closed. The user
        // must be listed again.
        visibility.setChecked(false);
        waitFor("visible", () -> prefs.getString("visible", "").equals("1"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(listed("find_alluser", "allUser"));

        // The remove menu item also stores visible "0" and unlists the user.
        menu(home, R.id.remove);
        waitFor("removed", () -> prefs.getString("visible", "").equals("0"));
        assertFalse(listed("find_alluser", "allUser"));
    }

    @Test
    public void findUsersChecksPermissionNetworkAndLocation() throws Exception {
        FindUserActivity home = openHome();
        home.findViewById(R.id.btnfinduser).performClick();
        // Without the permission, the first click must ask for fine location with request code 1.
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity; taking it here keeps
        // later getNextStartedActivity calls limited to new intents.
        shadowOf(home).getNextStartedActivity(); // the permission request

        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted but no network, the click must only show the check_network
        // toast.
        StubClient.deviceNetwork(false);
        home.findViewById(R.id.btnfinduser).performClick();
        assertEquals(home.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());

        StubClient.deviceNetwork(true);
        // With location turned off, the click must show the enable_location toast and start
        // nothing. The short message is typed before this click.
        Settings.Secure.putInt(home.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        ((EditText) home.findViewById(R.id.edshortmsg)).setText("Coffee?");
        home.findViewById(R.id.btnfinduser).performClick();
        assertEquals(home.getString(R.string.enable_location), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // The following click must start OnlineUserActivity with the user's id and save the typed
        // short message.
        home.findViewById(R.id.btnfinduser).performClick();
        Intent online = shadowOf(home).getNextStartedActivity();
        assertEquals(OnlineUserActivity.class.getName(), online.getComponent().getClassName());
        assertEquals(user.getString("user_id"), online.getStringExtra("user_id"));
        assertEquals("Coffee?", prefs.getString("user_shortmsg", ""));
    }

    @Test
    public void editProfileSavesNameAndGenderThroughTheServer() throws Exception {
        // The controller is kept so that home can be paused and resumed after the edit.
        StubClient.connectApp();
        ActivityController<FindUserActivity> homeController = Robolectric.buildActivity(FindUserActivity.class).setup();
        FindUserActivity home = homeController.get();
        home.findViewById(R.id.editProfile).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        EditText nickname = editor.findViewById(R.id.ednickname);
        assertEquals("Ravi", nickname.getText().toString());

        // An empty nickname must set an error on the field.
        nickname.setText("");
        editor.findViewById(R.id.save).performClick();
        assertNotNull(nickname.getError());

        nickname.setText("Ravi K");
        editor.findViewById(R.id.femalebtn).performClick();
        editor.findViewById(R.id.save).performClick();
        // The editor finishes only after the server answers, so the test waits for that instead of
        // checking at once.
        waitFor("saved", editor::isFinishing);
        assertEquals("Female", prefs.getString("user_gender", ""));
        // Pausing and resuming home must show the new nickname from preferences.
        homeController.pause().resume();
        assertEquals("Ravi K", ((TextView) home.findViewById(R.id.userName)).getText().toString());
    }

    @Test
    public void privacyOpensFromTheMenu() throws Exception {
        FindUserActivity home = openHome();
        menu(home, R.id.privacy);
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Privacy.class.getName(), privacy.getComponent().getClassName());
        Privacy screen = Robolectric.buildActivity(Privacy.class, privacy).setup().get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        FindUserActivity home = openHome();
        menu(home, R.id.rate);
        // Confirms the rate dialog, then runs the work posted to the main looper before checking
        // the market link built from the package name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareOffersTheLink() throws Exception {
        FindUserActivity home = openHome();
        menu(home, R.id.share);
        // Share must wrap a text intent in a chooser whose text ends with the store path for this
        // package.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + home.getPackageName()));
    }

    @Test
    public void logoutClearsPreferencesAndLeavesTheOnlineList() throws Exception {
        // The user goes online with coordinates first, so logout has an entry in the nearby list
        // to remove.
        server.goOnline(user, "10.5", "20.5", "");
        assertTrue(listed("find_nearbyuser", "onlineUser"));
        FindUserActivity home = openHome();
        // An offline logout must only show the check_network toast.
        StubClient.deviceNetwork(false);
        home.findViewById(R.id.ivlogout).performClick();
        assertEquals(home.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());

        StubClient.deviceNetwork(true);
        home.findViewById(R.id.ivlogout).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        waitFor("back", () -> {
            // listed throws checked exceptions, which the lambda rethrows as AssertionError.
            try {
                return !listed("find_nearbyuser", "onlineUser");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void updateCheckRunsOnceSixFullDaysHavePassed() throws Exception {
        long now = System.currentTimeMillis();
        // 5 days plus 1 hour is 432,000,000 + 3,600,000 = 435,600,000 ms, which is short of six
        // days, so updatt must stay unchanged.
        long fiveDaysAgo = now - 5L * 24 * 3600 * 1000 - 3600 * 1000;
        prefs.edit().putLong("updatt", fiveDaysAgo).commit();
        Robolectric.buildActivity(FindUserActivity.class).setup();
        assertEquals(fiveDaysAgo, prefs.getLong("updatt", 0));

        // Exactly six days, 518,400,000 ms, is enough: the check runs and updatt is rewritten to a
        // time no earlier than now.
        prefs.edit().putLong("updatt", now - 6L * 24 * 3600 * 1000).commit();
        Robolectric.buildActivity(FindUserActivity.class).setup();
        assertTrue(prefs.getLong("updatt", 0) >= now);
    }
}
