/*
 * Runs the sign-up screen. If the saved preferences already hold a user id, nickname, mobile and
 * gender, it goes straight to FindUserActivity. Otherwise the user types a name, picks a gender
 * and is sent to AuthOTP. When AuthOTP returns a phone extra, onActivityResult builds a "login"
 * JSON message and sends it on the app-wide socket from BaseApplication, with loginCallback
 * registered for the next "message" event. The callback unregisters itself and reads the user
 * fields from the reply. It then saves them to the "preferences" file and opens FindUserActivity,
 * or restores the form with a failure toast.
 */
package com.dorvovik.toolwhatsapp.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import com.dorvovik.toolwhatsapp.AppConfig;
import com.dorvovik.toolwhatsapp.BaseApplication;
import com.dorvovik.toolwhatsapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    Socket socket;
    /**
     * Request code given to startActivityForResult when AuthOTP is opened; onActivityResult
     * ignores results carrying any other code.
     */
    public static int loginRequestCode = 99;
    public SharedPreferences preferences;
    TextView maleButton, femaleButton, loginButton;
    EditText nameEdit;
    RelativeLayout loginLayout;
    ImageView infoButton;
    ProgressBar progressBar;

    /**
     * Session values read from preferences in onCreate and overwritten by loginCallback; an empty
     * string in any of the first four means the user is not logged in yet.
     */
    public String userId, userMobile, userGender, userNickname, userVisible, userProfile;
    public SharedPreferences.Editor prefsEditor;
    String deviceId = BaseApplication.deviceId,  userName;
    /**
     * gender stays "Male" until the female button is tapped, and it is the value passed to AuthOTP
     * and sent in the login message; registrationToken is sent unchanged as registration_token.
     */
    String gender="Male", registrationToken = "12345676";

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppConfig.init(this);

        // The socket object belongs to the application, so every screen that fetches it shares its
        // connection and its listeners.
        socket = ((BaseApplication) this.getApplication()).getSocket();
        socket.connect();
        socket.io().off("transport"); // the app-wide socket keeps no listener of an earlier screen
        socket.io().on("transport", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                // objects[0] is the engine.io Transport created for each connection attempt; only
                // its "error" events are hooked, and they are just logged along with any cause.
                Transport socketConnection = (Transport) objects[0];
                socketConnection.on("error", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        final Exception ex = (Exception) args[0];
                        Log.e("ASD", "Transport error " + ex);
                        ex.printStackTrace();
                        if (ex.getCause() != null) {
                            ex.getCause().printStackTrace();
                        }
                    }
                });
            }
        });

        // The same "preferences" file and keys are read by OnlineUserActivity, so the key names
        // must match in both places.
        preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();

        userId = preferences.getString("user_id", "");
        userNickname = preferences.getString("user_nickname", "");
        userMobile = preferences.getString("user_mobile", "");
        userGender = preferences.getString("user_gender", "");
        preferences.getString("user_profile", "");
        preferences.getString("user_shortmsg", "");

        // All four fields must be non-empty to skip sign-up; finish() removes this screen from the
        // back stack, but onCreate still runs to the end and binds the views below.
        if (!userId.equals("") && !userNickname.equals("") && !userMobile.equals("") && !userGender.equals("")) {

            startActivity(new Intent(MainActivity.this, FindUserActivity.class));
            finish();
        }

        nameEdit = findViewById(R.id.edname);
        maleButton = findViewById(R.id.malebtn);
        femaleButton = findViewById(R.id.femalebtn);
        loginButton = findViewById(R.id.login);
        loginLayout = findViewById(R.id.loginLayout);
        TextView tvLogin = findViewById(R.id.tvLogin);
        TextView tvFindUser = findViewById(R.id.tvFindUser);
        progressBar = findViewById(R.id.progress);
        ImageView img_emoji_btn = findViewById(R.id.img_emoji_btn);
        RelativeLayout rlRoot = findViewById(R.id.rl_root);
        infoButton = findViewById(R.id.ivinfo);
        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        loginLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // Keeps the soft keyboard closed when the screen opens, even though nameEdit can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ivinfo:
                Intent i = new Intent(MainActivity.this, UserInterfaceActivity.class);
                startActivity(i);
                break;
            case R.id.login:
                hideKeyboard();
                // Without a WIFI or MOBILE connection no OTP screen is opened and only a toast is
                // shown.
                if (isNetworkAvailable(getApplicationContext())) {
                    String name = nameEdit.getText().toString();

                    // Only an exactly empty name is rejected; a name made of spaces passes. The
                    // name is not put in the intent, and onActivityResult reads it back from
                    // nameEdit.
                    if (!name.equals("")) {
                        Intent otpIntent = new Intent(this, AuthOTP.class);
                        otpIntent.putExtra("gender", gender);
                        startActivityForResult(otpIntent, loginRequestCode);
                    } else {
                        nameEdit.setError(getString(R.string.enter_name));
                        Toast.makeText(this, getResources().getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.malebtn:
                hideKeyboard();
                maleButton.setBackgroundResource(R.drawable.btn_male_selected_bg);
                femaleButton.setBackgroundResource(R.drawable.btn_female_disselected_bg);
                gender = "Male";
                break;
            case R.id.femalebtn:
                hideKeyboard();
                femaleButton.setBackgroundResource(R.drawable.btn_female_selected_bg);
                maleButton.setBackgroundResource(R.drawable.btn_male_disselected_bg);
                gender = "Female";
                break;
            default:
                break;
        }

    }

    /**
     * Does nothing when no view has focus, because a window token is needed to hide the keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window
        // token from it.
        View view = this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ASD", data + "Result--" + requestCode);
        // Login proceeds whenever the code matches and data is non-null, whatever resultCode says.
        if (requestCode == loginRequestCode && data != null) {
            // Reconnects in case the shared socket dropped while AuthOTP was in front.
            socket.connect();
            userName = nameEdit.getText().toString();
            // The returned phone gets a leading plus, e.g. a "phone" extra of "441234567890"
            // becomes "+441234567890".
            String usermobile = "+" + data.getStringExtra("phone");
            Log.d("ASD", data + "Result--" + usermobile);
            sendLogin(deviceId, registrationToken, userName, usermobile, gender);
        }
    }

    /**
     * Sends {"type":"login","value":{device_id, registration_token, nickname, mobileno, gender,
     * outhkey}} only while the socket is connected. If it is connected but any argument is null,
     * nothing is sent and no message is shown.
     */
    private void sendLogin(String deviceId, String reg_token, String name, String mobileNo, String gender) {

        JSONObject js = new JSONObject();
        try {
            if (socket.connected()) {
                if (deviceId != null && reg_token != null && name != null && mobileNo != null && gender != null) {

                    JSONObject valobj = new JSONObject();

                    valobj.put("device_id", deviceId);
                    valobj.put("registration_token", reg_token);
                    valobj.put("nickname", name);
                    valobj.put("mobileno", mobileNo);
                    valobj.put("gender", gender);
                    valobj.put("outhkey", AppConfig.authKey);
                    js.put("type", "login");
                    js.put("value", valobj);
                    socket.send(js.toString());

                    // The listener is added after send(); the reply is handled by loginCallback,
                    // which removes it again.
                    socket.on("message", loginCallback);
                }

            } else {
                // Puts the form back and hides the progress bar so the user can try again.
                loginLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                Toast.makeText(MainActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the socket's event thread, not the UI thread, so every view or toast change below is
     * posted with runOnUiThread.
     */
    private Emitter.Listener loginCallback = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            final JSONObject response = (JSONObject) args[0];
            // Unregisters first, so only one "message" event is handled per login request, even if
            // the parsing below fails.
            socket.off("message", loginCallback);

            try {
                // Only handle the response while no user id, nickname or mobile is known yet
                if (!userId.equals("") && !userNickname.equals("") && !userMobile.equals("")) {

                    return;
                }
                // getString throws JSONException when "value" or a key is missing, which skips
                // straight to the failure toast in the catch block.
                userId = response.getJSONObject("value").getString("user_id");
                userNickname = response.getJSONObject("value").getString("user_nickname");
                userMobile = response.getJSONObject("value").getString("user_mobile");
                userGender = response.getJSONObject("value").getString("user_gender");
                userVisible = response.getJSONObject("value").getString("user_visible");
                userProfile = response.getJSONObject("value").getString("user_profile");

                // The server can answer with empty fields; that counts as a failed login and
                // nothing is saved.
                if (userId.equals("") || userNickname.equals("") || userMobile.equals("") || userGender.equals("")) {

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {

                    // Visibility is stored under "visible", not "user_visible", and that is the
                    // key OnlineUserActivity reads; commit() writes synchronously, so the values
                    // are on disk before the next screen starts.
                    prefsEditor.putString("user_id", userId);
                    prefsEditor.putString("user_nickname", userNickname);
                    prefsEditor.putString("user_mobile", userMobile);
                    prefsEditor.putString("user_gender", userGender);
                    prefsEditor.putString("visible", userVisible);
                    prefsEditor.putString("user_profile", userProfile);
                    prefsEditor.commit();

                    Intent i = new Intent(MainActivity.this,FindUserActivity.class);
                    startActivity(i);
                    finish();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(MainActivity.this, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
                MainActivity.this.runOnUiThread(() -> Toast.makeText(MainActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show());
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checks the saved login on every resume and leaves for FindUserActivity once all four
        // fields are set.
        socket.connect();
        if (!userId.equals("") && !userNickname.equals("") && !userMobile.equals("") && !userGender.equals("")) {

            startActivity(new Intent(MainActivity.this, FindUserActivity.class));
            finish();
        }
    }

    /**
     * Returns true when any network reported as "WIFI" or "MOBILE" (compared ignoring case) is
     * connected; networks with any other type name are not counted.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wifiAvailable = false;
        boolean mobileAvailable = false;

        NetworkInfo[] networkInfoArray = connectivity.getAllNetworkInfo();

        for (NetworkInfo netInfo : networkInfoArray) {

            if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (netInfo.isConnected())
                    wifiAvailable = true;

            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (netInfo.isConnected())
                    mobileAvailable = true;
        }
        return wifiAvailable || mobileAvailable;
    }
}
