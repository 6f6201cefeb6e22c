/*
 * Shows the signed-in user's home screen, with a profile image, nickname and short message read
 * from the "preferences" store, a visibility switch, and buttons leading to the nearby-users list,
 * profile editing, info and logout. Visibility changes go to the server as an "update_profile"
 * message over the application's shared socket. The server's reply is written back into
 * preferences and can raise a notice. Before OnlineUserActivity opens, the code checks the
 * network, location permission and location settings, and may route through a Play services
 * settings dialog whose answer returns in onActivityResult under request code 123. On start, an
 * in-app update check runs when more than five whole days have passed since the last one, and a
 * finished download prompts the user to install it.
 */
package com.dorvovik.toolwhatsapp.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.dorvovik.toolwhatsapp.AppConfig;
import com.dorvovik.toolwhatsapp.BaseApplication;
import com.dorvovik.toolwhatsapp.R;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks share the field state: userId is filled by loadProfile on every resume and is read
 * later by the navigation, visibility and logout messages.
 */
public class FindUserActivity extends AppCompatActivity implements View.OnClickListener {
    public SharedPreferences prefs;
    String userId, nickname, profileUrl, gender, shortMsg, visible;
    EditText shortMsgEdit;
    TextView userNameText;
    Socket socket;
    LinearLayout findUserButton;
    ImageView logoutButton, editProfileButton, infoButton, menuButton;
    CircularImageView profileImage;
    Switch visibilitySwitch;
    Integer[] maleAvatars;
    Integer[] femaleAvatars;
    AppUpdateManager updateManager;
    /**
     * Preference key under which checkUpdateIfDue stores the time, in milliseconds, of the last
     * update check.
     */
    String lastUpdateCheckKey = "updatt";
    /**
     * Becomes true once checkLocationSettings has been started, and from then on
     * navigateToOnlineUsers skips the location test for the life of this activity instance.
     */
    boolean locationReady = false;
    String logTag = "RTGF";
    /**
     * Attached to the switch in onCreate and reattached by loadProfile; a checked switch sends
     * visible "0" and an unchecked one sends "1".
     */
    CompoundButton.OnCheckedChangeListener visibilityChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isActive) {

            updateVisibility(isActive);
        }
    };
    /**
     * Registered with the update manager in checkForAppUpdate and removed in onDestroy. It reacts
     * only to the DOWNLOADED state, so other install states are ignored.
     */
    InstallStateUpdatedListener updateCheckListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button acts; CANCEL closes the dialog and leaves the
                        // downloaded update waiting.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                updateManager.completeUpdate();
                                break;
                        }
                    }
                };
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(FindUserActivity.this);
                builder.setMessage(getResources().getString(R.string.update_app));
                builder.setPositiveButton("UPDATE", dialogClickListener);
                builder.setNegativeButton("CANCEL", dialogClickListener);
                builder.show();
            }
        }
    };
    /**
     * Holds the last posted reply task; each new reply replaces it.
     */
    Runnable visibilityUpdateTask;
    /**
     * Created while the activity is constructed on the main thread, so work posted here runs on
     * the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Handles the server's reply to an update_profile message sent by updateVisibility. The reply
     * must be a JSONObject whose "value" object holds "user_visible"; otherwise the cast throws,
     * or the JSONException is printed and nothing is saved.
     */
    private Emitter.Listener updateProfileCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            Log.e("Update prof", args[0] + "   ");
            final JSONObject response = (JSONObject) args[0];
            // This is called with the same event name and callback that updateVisibility passes to
            // socket.on, once per response handled.
            socket.off("message", updateProfileCallback);
            // socket.io-client delivers emitter callbacks on its own event thread, so the
            // preference write and the dialog are moved to the main looper through handler.
            visibilityUpdateTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        String vis = response.getJSONObject("value").getString("user_visible");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("visible", vis);
                        editor.apply();
                        // Only "0" shows the notice, while "1" is saved silently. For example, the
                        // switch is turned on, the server echoes user_visible "0", prefs now hold
                        // "0", and the dialog opens.
                        if (vis.equals("0")) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(FindUserActivity.this);
                            builder.setTitle(R.string.vis_changed);
                            builder.setMessage(R.string.vis_message);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            builder.create().show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // A delay of 0 still queues the task behind pending UI messages instead of running it
            // on the socket thread.
            handler.postDelayed(visibilityUpdateTask, 0);

        }
    };


    /**
     * Asks Play services whether the current location settings satisfy a high-accuracy request
     * every 10 s, fastest 5 s. The check is asynchronous, so the result arrives in the callback
     * below after this method has already returned and set locationReady.
     */
    private void checkLocationSettings(Context ctx) {

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ctx);
        builder.addApi(LocationServices.API);
        GoogleApiClient apiClient = builder.build();
        // connect is asynchronous; the client is released by disconnect inside the result
        // callback, not here.
        apiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000L);
        locationRequest.setFastestInterval(5 * 1000L);
        LocationSettingsRequest.Builder settingsRequestBuilder = new LocationSettingsRequest.Builder();
        settingsRequestBuilder.addLocationRequest(locationRequest);
        settingsRequestBuilder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequestBuilder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                apiClient.disconnect();
                Status status = result.getStatus();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        Log.i(logTag, "All location settings are satisfied.");
                        // Settings are already fine, so navigation is retried. locationReady is
                        // true by then, so it passes straight to OnlineUserActivity when the
                        // network is up.
                        navigateToOnlineUsers(userId);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed by showing the user a dialog
                        Log.i(logTag, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // Shows the system dialog; the user's answer comes back to
                            // onActivityResult with request code 123.
                            status.startResolutionForResult(FindUserActivity.this, 123);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(logTag, "PendingIntent unable to execute request.");
                        }
                        break;
                    // In this case, and for any other status code, nothing further happens and the
                    // user stays on this screen.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(logTag, "Location settings are inadequate, and cannot be " +
                                "fixed here. Dialog not created.");
                        break;
                }

            }
        });
        // Set right after the request is issued rather than after the result, so the flag means a
        // check was started, not that location is on.
        locationReady = true;
    }

    /**
     * Returns whether any location mode is on. On KitKat and later it reads LOCATION_MODE, and a
     * missing setting counts as off. On older versions any non-empty list of allowed providers
     * counts as on.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean isLocationEnabled = false;

            try {
                int mode = Settings.Secure.getInt(
                        context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                isLocationEnabled = mode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return isLocationEnabled;

        } else {

            String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }

    public static void showRatingDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_ratings_prompt_title)
                .setMessage(R.string.app_ratings_prompt_message)
                .setNegativeButton(R.string.app_ratings_prompt_rate_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setPositiveButton(R.string.rate,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                                } catch (Exception e) {

                                }
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Creates the update manager, registers the install listener, then asks for update info. Only
     * an available update that allows the FLEXIBLE type starts the flow, which downloads in the
     * background and later reaches updateCheckListener as DOWNLOADED.
     */
    private void checkForAppUpdate() {
        updateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = updateManager.getAppUpdateInfo();
        updateManager.registerListener(updateCheckListener);

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        // Request code 437 is matched by no case in onActivityResult, so the
                        // flow's own result is not acted on here; progress is tracked by the
                        // listener.
                        updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, FindUserActivity.this, 437);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Limits update checks to one per more than five days. The difference is truncated to whole
     * days, so 5 days 23 hours gives 5 and skips, while 6 days gives 6 and checks. On first run
     * the stored value defaults to 0, so the difference is the full epoch time and the check runs.
     */
    private void checkUpdateIfDue() {
        Calendar calendar = Calendar.getInstance();
        long lastUpd = prefs.getLong(lastUpdateCheckKey, 0);
        long diff = calendar.getTimeInMillis() - lastUpd;
        int days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        Log.d("ASD", lastUpd + "-Days Diffrent--}" + days);
        if (days > 5) {
            checkForAppUpdate();
            SharedPreferences.Editor editor = prefs.edit();
            // The timestamp is saved when the check is started, not when it succeeds, so a failed
            // lookup still waits at least six more days.
            editor.putLong(lastUpdateCheckKey, calendar.getTimeInMillis());
            editor.apply();
        }

    }

    /**
     * Confirms logout. On yes it clears every key in "preferences", tells the server with a "back"
     * message, and returns to MainActivity.
     */
    private void showLogoutDialog() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        getSharedPreferences("preferences", MODE_PRIVATE).edit().clear().apply();
                        Toast.makeText(FindUserActivity.this, getResources().getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
                        // Runs after the preferences are cleared, but the userId field still holds
                        // the id read in loadProfile, so the message carries it.
                        notifyBack();
                        startActivity(new Intent(FindUserActivity.this, MainActivity.class));
                        // finish removes this screen, so Back from MainActivity does not return to
                        // the logged-out profile.
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to Logout?");
        builder.setPositiveButton("Yes", dialogClickListener);
        builder.setNegativeButton("No", dialogClickListener);
        builder.show();
    }

    /**
     * Refreshes the fields and views from preferences on each resume, so edits made in
     * EditProfileActivity appear on return. Missing keys fall back to empty strings, except the
     * short message, which defaults to "Looking for Friends", and visible, which defaults to "1".
     */
    private void loadProfile() {
        userId = prefs.getString("user_id", "");
        nickname = prefs.getString("user_nickname", "");
        String userPhone = prefs.getString("user_mobile", "");
        gender = prefs.getString("user_gender", "");
        profileUrl = prefs.getString("user_profile", "");
        shortMsg = prefs.getString("user_shortmsg", "Looking for Friends");
        visible = prefs.getString("visible", "1");
        if (!profileUrl.equals("")) {
            RequestBuilder<Drawable> load = Glide
                    .with(this)
                    .load(profileUrl);
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.user_profile);
            load.apply(options);
            load.into(profileImage);
        } else {
            // With no stored URL, a random bundled avatar is picked on every load, so the image
            // can change between resumes. Any gender other than "Male", including an empty one,
            // uses the female set.
            if (gender.equals("Male"))
                profileImage.setImageResource(maleAvatars[new Random().nextInt(maleAvatars.length)]);
            else
                profileImage.setImageResource(femaleAvatars[new Random().nextInt(femaleAvatars.length)]);
        }
        // The listener is detached while the switch is set from preferences, so this programmatic
        // change does not call updateVisibility and send a message on every resume.
        visibilitySwitch.setOnCheckedChangeListener(null);
        visibilitySwitch.setChecked(visible.equals("0"));
        visibilitySwitch.setOnCheckedChangeListener(visibilityChangeListener);
        Log.d("ASD", "Main Name------" + nickname);
        nickname = StringEscapeUtils.unescapeJava(nickname);
        userNameText.setText(nickname);
        shortMsgEdit.setText(shortMsg);
    }

    /**
     * Opens OnlineUserActivity only with a network connection and either location on or a settings
     * check already started. Otherwise it starts the settings check and shows a hint. The typed
     * short message is saved first, so later loads see it.
     */
    public void navigateToOnlineUsers(String userId) {

        if (MainActivity.isNetworkAvailable(getApplicationContext())) {
            boolean isGpsEnabled = isLocationEnabled(this);
            if (isGpsEnabled || locationReady) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("user_shortmsg", shortMsgEdit.getText().toString());
                editor.apply();

                Intent intent = new Intent(FindUserActivity.this, OnlineUserActivity.class);
                intent.putExtra("user_id", userId);
                startActivity(intent);

            } else {
                checkLocationSettings(this);
                Toast.makeText(this, getResources().getString(R.string.enable_location), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Maps true to visible "0" and false to "1", then sends an update_profile message with
     * user_id, the AppConfig key and that flag. The reply listener is registered just before
     * sending and removes itself when the reply arrives.
     */
    public void updateVisibility(boolean value) {
        // If socket.connected() is still false after socket.connect(), nothing is sent. The switch keeps its new
        // position without a server update.
        if (!socket.connected()) {
            socket.connect();
        }
        String vis = value ? "0" : "1";

        JSONObject valObj = new JSONObject();
        JSONObject messageObj = new JSONObject();
        try {

            valObj.put("user_id", userId);
            valObj.put("outhkey", AppConfig.authKey);
            valObj.put("visible", vis);
            messageObj.put("type", "update_profile");
            messageObj.put("value", valObj);
            if (socket.connected()) {
                socket.on("message", updateProfileCallback);

                // Removes every backslash from the serialized JSON, so an escaped slash \/ becomes
                // /, and any other escape inside the values also loses its backslash.
                socket.send(messageObj.toString().replaceAll("\\\\", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends a "back" message carrying only user_id. send is called whether or not the socket is
     * connected; the connected test below only decides whether to log.
     */
    public void notifyBack() {
        JSONObject valObj = new JSONObject();
        JSONObject messageObj = new JSONObject();
        try {
            valObj.put("user_id", userId);
            messageObj.put("type", "back");
            messageObj.put("value", valObj);


            socket.send(messageObj.toString());

            if (socket.connected()) {
                Log.e("finduback", messageObj.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only request code 123, from the location settings dialog, is handled. Both OK and CANCELED
     * save the short message and open OnlineUserActivity, and a cancel also shows a toast, so the
     * user reaches the list even without location.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An editor is created for every result, but it is applied only in the two handled cases.
        SharedPreferences.Editor editor = prefs.edit();
        switch (requestCode) {
            case 123:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        editor.putString("user_shortmsg", shortMsgEdit.getText().toString());
                        editor.apply();
                        Intent intent = new Intent(FindUserActivity.this, OnlineUserActivity.class);
                        intent.putExtra("user_id", userId);
                        startActivity(intent);
                        break;
                    case Activity.RESULT_CANCELED:
                        editor.putString("user_shortmsg", shortMsgEdit.getText().toString());
                        editor.apply();
                        Intent intent1 = new Intent(this, OnlineUserActivity.class);
                        intent1.putExtra("user_id", userId);
                        startActivity(intent1);
                        Toast.makeText(this, "Location Not Used", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * One handler serves the find, logout, edit-profile, profile-image and info views registered
     * in onCreate; the menu button has its own listener.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {

            case R.id.btnfinduser:
                // Permissions are requested only when neither fine nor coarse location is granted,
                // and holding either one goes straight to navigateToOnlineUsers. The request also
                // asks for storage read, under request code 1.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);
                } else {
                    navigateToOnlineUsers(userId);
                }
                break;
            case R.id.ivlogout:
                // Logout is allowed only with a network, since it sends the back message to the
                // server.
                if (MainActivity.isNetworkAvailable(getApplicationContext())) {
                    showLogoutDialog();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.editProfile:
            case R.id.profile_image:
                intent = new Intent(this, EditProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.ivinfo:
                intent = new Intent(this, UserInterfaceActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up views and listeners. The switch listener is attached last, after every view is
     * bound, and onResume then fills the views through loadProfile.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_user);

        // The socket is the one owned by the application and shared with other activities.
        // socket.connect() is called here and again on every resume.
        socket = ((BaseApplication) getApplication()).getSocket();
        socket.connect();

        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        findUserButton = findViewById(R.id.btnfinduser);
        RelativeLayout layout = findViewById(R.id.llfinduser);
        logoutButton = findViewById(R.id.ivlogout);
        menuButton = findViewById(R.id.menu);

        visibilitySwitch = findViewById(R.id.switch1);
        userNameText = findViewById(R.id.userName);
        profileImage = findViewById(R.id.profile_image);
        editProfileButton = findViewById(R.id.editProfile);
        shortMsgEdit = findViewById(R.id.edshortmsg);
        infoButton = findViewById(R.id.ivinfo);
        ImageView emojiButton = findViewById(R.id.img_emoji_btn);
        RelativeLayout rootView = findViewById(R.id.rl_root);
        // Keeps the soft keyboard hidden when the screen opens, even though the short message
        // field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        maleAvatars = new Integer[]{
                R.drawable.male1,
                R.drawable.male2,
                R.drawable.male3,
                R.drawable.male4,
                R.drawable.male5,
                R.drawable.male6,
                R.drawable.male7,
                R.drawable.male8
        };
        femaleAvatars = new Integer[]{
                R.drawable.fmale1,
                R.drawable.fmale1,
                R.drawable.fmale2,
                R.drawable.fmale3,
                R.drawable.fmale4,
                R.drawable.fmale5,
                R.drawable.fmale6,
                R.drawable.fmale7,
                R.drawable.fmale8
        };
        findUserButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        editProfileButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        // Popup entries work as follows: privacy opens Privacy with extra "main" set to true, rate
        // shows the rating dialog, and share sends a text with the store link through a chooser.
        // Remove calls updateVisibility(true), sending the same message as turning the switch on,
        // but without moving the switch.
        menuButton.setOnClickListener(new
                                              View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View view) {

                                                      PopupMenu popupMenu = new PopupMenu(FindUserActivity.this, menuButton);
                                                      popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
                                                      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                          @Override
                                                          public boolean onMenuItemClick(MenuItem item) {

                                                              if (item.getItemId() == R.id.privacy) {
                                                                  Intent intent = new Intent(FindUserActivity.this, Privacy.class);
                                                                  intent.putExtra("main", true);
                                                                  startActivity(intent);
                                                              } else if (item.getItemId() == R.id.rate) {
                                                                  showRatingDialog(FindUserActivity.this);
                                                              } else if (item.getItemId() == R.id.share) {
                                                                  String uri = "Find Nearby Friends https://play.google.com/store/apps/details?id=" + getPackageName();
                                                                  Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                                  shareIntent.setType("text/plain");
                                                                  shareIntent.putExtra(Intent.EXTRA_TEXT, uri);
                                                                  startActivity(Intent.createChooser(shareIntent, "Share link using"));

                                                              } else if (item.getItemId() == R.id.remove) {
                                                                  updateVisibility(true);
                                                              }
                                                              // Returning true marks every item as handled,
                                                              // including ids matched by no branch.
                                                              return true;
                                                          }
                                                      });
                                                      popupMenu.show();
                                                  }
                                              }
        );

        visibilitySwitch.setOnCheckedChangeListener(visibilityChangeListener);
    }

    /**
     * updateManager stays null when no update check was due during this activity's life, which is
     * why it is tested before the listener is removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (updateManager != null && updateCheckListener != null)
                updateManager.unregisterListener(updateCheckListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reconnects the shared socket and reloads the profile each time the screen comes back to the
     * front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        socket.connect();
        loadProfile();
    }

    /**
     * Runs on every start, but checkUpdateIfDue itself limits real checks to its day threshold.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkUpdateIfDue();
    }
}
