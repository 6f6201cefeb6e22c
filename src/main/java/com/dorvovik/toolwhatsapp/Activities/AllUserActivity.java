/*
 * Lists the server's users, narrowed by a dialling-code spinner whose first entry is empty.
 * onCreate builds the spinner and an empty adapter, then sends a find_alluser request over the
 * shared socket. allUsersCallback takes the first "message" reply and stores the users on the UI
 * thread. The spinner and the reply both end in showUsers, which filters allUsers by the selected
 * code and replaces the adapter's items. The listener is registered before the send and removes
 * itself on its first call, so each request consumes one reply.
 */
package com.dorvovik.toolwhatsapp.Activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import com.dorvovik.toolwhatsapp.AppConfig;
import com.dorvovik.toolwhatsapp.BaseApplication;
import com.dorvovik.toolwhatsapp.R;
import com.dorvovik.toolwhatsapp.adapters.CountryListAdapter;
import com.dorvovik.toolwhatsapp.adapters.UserRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists every user the server knows, narrowed to one dialling code by the country spinner.
 */
public class AllUserActivity extends AppCompatActivity {

    /**
     * Passed to the adapter as its chat-opened callback; this screen only logs it.
     */
    public interface OnChatOpenListener {
        void onChatOpened();
    }

    Socket socket;
    String[] countries;
    /**
     * The empty string means "no filter" and is what showUsers tests for.
     */
    String selectedCountry = "";
    /**
     * Holds the users from the last reply; it is cleared before each refill, so a repeated reply
     * does not duplicate rows.
     */
    List<JSONObject> allUsers = new ArrayList<>();
    /**
     * The same list object is given to the adapter, so indexes appended here are seen by the
     * adapter without being passed again.
     */
    List<Integer> avatarIndexes = new ArrayList<>();
    UserRecyclerAdapter userAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.all_user_activity));

        String[] codes = getResources().getStringArray(R.array.DialingCountryCode);
        // One slot more than the resource array: 200 codes give 201 entries, and spinner position
        // 1 maps to codes[0].
        countries = new String[codes.length + 1];
        // Position 0 is the empty entry, which selects every user.
        countries[0] = "";
        System.arraycopy(codes, 0, countries, 1, codes.length);
        Spinner countrySpinner = findViewById(R.id.spcountry);
        countrySpinner.setAdapter(new CountryListAdapter(this, countries));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions index straight into countries because the spinner adapter was built
                // from this same array.
                selectedCountry = countries[position];
                showUsers();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        RecyclerView recyclerView = findViewById(R.id.rvusers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; rows appear only after showUsers hands it the filtered list.
        userAdapter = new UserRecyclerAdapter(this, new ArrayList<Object>(), avatarIndexes, new OnChatOpenListener() {
            @Override
            public void onChatOpened() {
                Log.d("AllUserActivity", "chat opened");
            }
        });
        recyclerView.setAdapter(userAdapter);

        // The socket is shared with the other screens through BaseApplication, which creates it on
        // first use.
        socket = ((BaseApplication) getApplication()).getSocket();
        socket.connect();
        JSONObject valObj = new JSONObject();
        JSONObject messageObj = new JSONObject();
        try {
            valObj.put("user_id", getIntent().getStringExtra("user_id"));
            valObj.put("outhkey", AppConfig.authKey);
            messageObj.put("type", "find_alluser");
            messageObj.put("value", valObj);
            // Registered before send so that a fast reply cannot arrive with no listener attached.
            socket.on("message", allUsersCallback);
            socket.send(messageObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the users whose number starts with "+" and the selected dialling code; the empty
     * entry shows everyone.
     */
    private void showUsers() {
        // Only the text before the first comma is used, with "+" put in front: an entry "44,X"
        // gives "+44". The empty entry gives "", and every string starts with "", so all users are
        // shown.
        String prefix = selectedCountry.equals("") ? "" : "+" + selectedCountry.split(",")[0];
        List<Object> shown = new ArrayList<>();
        for (JSONObject user : allUsers) {
            // optString yields "" for a user without mobile_no, and "" matches only the empty
            // prefix.
            if (user.optString("mobile_no").startsWith(prefix)) {
                shown.add(user);
            }
        }
        userAdapter.updateItems(shown);
    }

    private final Emitter.Listener allUsersCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Removed first so that later "message" events meant for other requests do not refill
            // this list.
            socket.off("message", allUsersCallback);
            try {
                // A reply without an "allUser" array throws JSONException, which is logged, and
                // the list stays as it was.
                final JSONArray users = ((JSONObject) args[0]).getJSONArray("allUser");
                // allUsers and the adapter are touched only on the UI thread, because this
                // callback runs on the socket's thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        allUsers.clear();
                        for (int i = 0; i < users.length(); i++) {
                            allUsers.add(users.optJSONObject(i));
                            // one avatar index for every row the list may show
                            avatarIndexes.add(new Random().nextInt(8));
                        }
                        // Reapplies whatever country is selected now, so a choice made before the
                        // reply still applies.
                        showUsers();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow only closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
