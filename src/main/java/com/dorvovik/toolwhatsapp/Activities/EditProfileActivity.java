/*
 * Edits the nickname and gender kept in the "preferences" file and saves them through the shared
 * socket. onCreate loads the stored values, and the two gender buttons switch the selection
 * through selectGender. Save validates the nickname and checks the connection, then sendProfile
 * sends update_profile. updateProfileCallback stores the nickname and gender from the server's
 * reply and then closes the screen; it removes itself on its first call.
 */
package com.dorvovik.toolwhatsapp.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import com.dorvovik.toolwhatsapp.AppConfig;
import com.dorvovik.toolwhatsapp.BaseApplication;
import com.dorvovik.toolwhatsapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the nickname and gender stored at login. They are saved through the server with
 * update_profile, and the answer is stored in preferences.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences prefs;
    Socket socket;
    EditText nicknameEdit;
    TextView maleButton, femaleButton;
    /**
     * Set only through selectGender and sent as-is with update_profile.
     */
    String gender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.edit_profile));

        socket = ((BaseApplication) getApplication()).getSocket();
        socket.connect();
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);

        nicknameEdit = findViewById(R.id.ednickname);
        maleButton = findViewById(R.id.malebtn);
        femaleButton = findViewById(R.id.femalebtn);
        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);

        nicknameEdit.setText(prefs.getString("user_nickname", ""));
        // "Male" is the default when no gender is stored yet.
        selectGender(prefs.getString("user_gender", "Male"));
    }

    private void selectGender(String gender) {
        this.gender = gender;
        // Any value other than exactly "Male" highlights the female button.
        boolean male = gender.equals("Male");
        maleButton.setBackgroundResource(male ? R.drawable.btn_male_selected_bg : R.drawable.btn_male_disselected_bg);
        femaleButton.setBackgroundResource(male ? R.drawable.btn_female_disselected_bg : R.drawable.btn_female_selected_bg);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.malebtn) {
            selectGender("Male");
        } else if (v.getId() == R.id.femalebtn) {
            selectGender("Female");
        } else if (v.getId() == R.id.save) {
            String nickname = nicknameEdit.getText().toString();
            // An empty nickname shows an error and sends nothing; text made only of spaces is not
            // empty here and is sent.
            if (nickname.equals("")) {
                nicknameEdit.setError(getString(R.string.enter_name));
            } else if (socket.connected()) {
                sendProfile(nickname);
            } else {
                Toast.makeText(this, getString(R.string.check_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendProfile(String nickname) {
        JSONObject valObj = new JSONObject();
        JSONObject messageObj = new JSONObject();
        try {
            valObj.put("user_id", prefs.getString("user_id", ""));
            valObj.put("outhkey", AppConfig.authKey);
            // The stored visibility is sent along with the profile; it defaults to "1" when none
            // was stored.
            valObj.put("visible", prefs.getString("visible", "1"));
            valObj.put("nickname", nickname);
            valObj.put("gender", gender);
            messageObj.put("type", "update_profile");
            messageObj.put("value", valObj);
            // Registered before send so that the reply cannot be missed.
            socket.on("message", updateProfileCallback);
            socket.send(messageObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private final Emitter.Listener updateProfileCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Removed first so that only the reply to this request is consumed.
            socket.off("message", updateProfileCallback);
            try {
                // The stored values come from the server's answer rather than the local fields. If
                // the answer lacks a key, nothing is stored and the screen stays open.
                JSONObject value = ((JSONObject) args[0]).getJSONObject("value");
                prefs.edit()
                        .putString("user_nickname", value.getString("user_nickname"))
                        .putString("user_gender", value.getString("user_gender"))
                        .apply();
                // finish is posted to the UI thread because this callback runs on the socket's
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
