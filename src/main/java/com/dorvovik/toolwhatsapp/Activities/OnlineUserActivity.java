/*
 * Shows nearby online users as a swipeable card stack. On the first resume, loadOnlineUsers reads
 * the location from LocationHelper and the saved profile from the shared "preferences" file. It
 * then sends a "find_nearbyuser" request on the app-wide socket and registers onlineUsersCallback.
 * The callback unregisters itself and passes the "onlineUser" array to showUsers, which sets the
 * adapter and, ten seconds later, swaps the progress view for the cards or a no-user panel. The
 * try-again panel reloads, and onDestroy sends a "back" message with the user id.
 */
package com.dorvovik.toolwhatsapp.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import com.dorvovik.toolwhatsapp.AppConfig;
import com.dorvovik.toolwhatsapp.BaseApplication;
import com.dorvovik.toolwhatsapp.R;
import com.dorvovik.toolwhatsapp.adapters.UserListAdapter;
import com.dorvovik.toolwhatsapp.location.LocationHelper;

import link.fls.swipestack.SwipeStack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineUserActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    private SharedPreferences.Editor prefsEditor;
    SwipeStack swipeStack;
    UserListAdapter cardAdapter;
    TextView noUserText;
    Socket socket;
    RelativeLayout progressLayout;
    LinearLayout allUserLayout, tryAgainLayout, noUserLayout;
    JSONArray onlineUsers = new JSONArray();
    String latitude, longitude;
    /**
     * loadState starts at 0 and becomes 1 once loadOnlineUsers runs, which stops onResume from
     * loading again; currentPosition holds the index of the card after the last swiped one.
     */
    int currentPosition, loadState = 0;
    String userId, userName, userMobile, userGender, userProfile, shortMessage;
    /**
     * Created while the activity is constructed on the main thread, so timeoutRunnable runs there
     * and may touch views.
     */
    Handler handler = new Handler();
    Runnable timeoutRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_user);

        socket = ((BaseApplication) this.getApplication()).getSocket();
        socket.connect();
        preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.online_user_activity));
        noUserLayout = findViewById(R.id.nouser);
        allUserLayout = findViewById(R.id.alluser);
        progressLayout = findViewById(R.id.progress);
        swipeStack = findViewById(R.id.container);
        tryAgainLayout = findViewById(R.id.tryagain);
        noUserText = findViewById(R.id.tv_nouser);
        TextView find = findViewById(R.id.textFind);

        swipeStack.setListener(new SwipeStack.SwipeStackListener() {
            @Override
            public void onViewSwipedToLeft(int position) {
                // Swiping card 0 sets currentPosition to 1, and the same happens in either
                // direction.
                currentPosition = position + 1;
            }

            @Override
            public void onStackEmpty() {
                // Shown once the last card is swiped away, with the try-again panel that calls
                // loadOnlineUsers.
                noUserText.setText(getResources().getString(R.string.no_more_online_user));
                tryAgainLayout.setVisibility(View.VISIBLE);
                noUserLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onViewSwipedToRight(int position) {
                currentPosition = position + 1;
            }
        });

        allUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(OnlineUserActivity.this, AllUserActivity.class);
                // Forwards the user_id extra this activity was started with, not the id stored in
                // preferences.
                i.putExtra("user_id", getIntent().getStringExtra("user_id"));
                startActivity(i);
            }
        });

        tryAgainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOnlineUsers();
            }
        });
    }

    /**
     * Opens the Conversation screen of the app with the hard-coded package name. stripSeparators
     * drops spaces and dashes, e.g. "+1 555-0100" becomes "+15550100", and the fixed domain suffix
     * is appended to form the jid extra. If the app is missing, only a toast is shown.
     */
    public static void openWhatsAppChat(String number,Activity activity) {

        if (isAppInstalled("com.whatsapp",activity)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            String formattedNumber = PhoneNumberUtils.stripSeparators(number);
            intent.putExtra("jid", formattedNumber + "@s.whatsapp.net");
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.whatsapp_not_installed), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("SetTextI18n")
    private void showUsers(final JSONArray users) {

        try {
            // Latitude and longitude are passed as strings and are empty when no location could be
            // read.
            cardAdapter = new UserListAdapter(this, users, latitude, longitude);

            // showUsers is called from the socket callback thread, so the adapter is set on the UI
            // thread.
            runOnUiThread(() -> swipeStack.setAdapter(cardAdapter));
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {

                    allUserLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    // An empty array shows the no-online-user text with the try-again panel and
                    // hides the card stack.
                    if (users.length() == 0) {
                        noUserLayout.setVisibility(View.VISIBLE);

                        Log.d("ASD", "Json Arary not zero");
                        noUserText.setText(getResources().getString(R.string.no_online_user));
                        tryAgainLayout.setVisibility(View.VISIBLE);
                        swipeStack.setVisibility(View.GONE);

                    } else {
                        swipeStack.setVisibility(View.VISIBLE);
                    }
                }

            };
            // The panels change only after 10 * 1000 ms, i.e. ten seconds, whatever the size of
            // the list.
            handler.postDelayed(timeoutRunnable, 10 * 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Emitter.Listener onlineUsersCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            final JSONObject response = (JSONObject) args[0];
            // Unregisters at once, so each request handles exactly one "message" reply.
            socket.off("message", onlineUsersCallback);
            try {
                // These fields are filled from preferences with "" defaults before the listener is
                // added, so they are non-null whenever loadOnlineUsers registered it.
                if (userId != null && userName != null && userMobile != null) {

                    // getJSONArray throws when "onlineUser" is absent; the exception is only
                    // logged, so showUsers is not called and the progress view stays up.
                    onlineUsers = response.getJSONArray("onlineUser");

                    showUsers(onlineUsers);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which turns
     * the result to false.
     */
    public static boolean isAppInstalled(String packageName,Activity activity) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private void loadOnlineUsers() {
        socket.connect();
        // Set before anything else, so a later onResume does not start a second load.
        loadState = 1;
        // Clears the previous cards and leaves only the progress view visible until showUsers'
        // delayed runnable runs.
        swipeStack.resetStack();
        swipeStack.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        allUserLayout.setVisibility(View.GONE);
        noUserLayout.setVisibility(View.GONE);
        tryAgainLayout.setVisibility(View.GONE);

        LocationHelper locationHelper = new LocationHelper(this);
        // When no location is available, both values become empty strings rather than null.
        if (locationHelper.canGetLocation()) {
            latitude = String.valueOf(locationHelper.latitude);
            longitude = String.valueOf(locationHelper.longitude);
        } else {
            latitude = "";
            longitude = "";
        }
        Log.d("ASDD", "Lati--"+latitude+"  Long--"+longitude);

        userId = preferences.getString("user_id", "");
        userName = preferences.getString("user_nickname", "");
        userMobile = preferences.getString("user_mobile", "");
        userGender = preferences.getString("user_gender", "");
        userProfile = preferences.getString("user_profile", "");
        shortMessage = preferences.getString("user_shortmsg", "");
        // Defaults to "1", so a profile that never had a "visible" value is shared.
        String visible = preferences.getString("visible", "1");

        JSONObject find = new JSONObject();
        JSONObject message = new JSONObject();
        try {
            // User details are only shared while the profile is visible
            if (visible.equals("1")) {
                find.put("user_id", userId);
                find.put("name", userName);
                find.put("mobile_no", userMobile);
                find.put("user_profile", userProfile);
                find.put("user_gender", userGender);
                find.put("latitude", latitude);
                find.put("longitude", longitude);
                find.put("outhkey", AppConfig.authKey);
                find.put("short_message", shortMessage);
            }
            // Added in both branches, so a hidden profile sends a value holding only outhkey.
            find.put("outhkey", AppConfig.authKey);
            message.put("type", "find_nearbyuser");
            message.put("value", find);

            // When the socket is not connected, no request is sent, no listener is added and the
            // progress view stays visible.
            if (socket.connected()) {
                socket.on("message", onlineUsersCallback);
                socket.send(message.toString());
            }

            prefsEditor = preferences.edit();
            prefsEditor.putString("user_shortmsg", shortMessage);
            prefsEditor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"type":"back","value":{"user_id":...}} whether or not the socket is connected.
     */
    public void notifyBack() {

        JSONObject json = new JSONObject();
        JSONObject valObj = new JSONObject();
        try {
            valObj.put("user_id", userId);
            json.put("type", "back");
            json.put("value", valObj);
            socket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        notifyBack();
        // Drops a pending timeoutRunnable so it cannot change views after the activity is
        // destroyed.
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        socket.connect();
        // Only the first resume loads; later resumes keep the cards already shown.
        if(loadState!=1) {

            tryAgainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            loadOnlineUsers();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);

    }


}
