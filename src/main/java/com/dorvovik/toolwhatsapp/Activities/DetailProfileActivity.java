/*
 * Parses the "obj" extra into a user and fills the name, phone, gender and message views. The
 * picture is loaded with Glide when user_profile is non-empty; otherwise the drawable id from the
 * "img" extra is shown. The send button passes mobile_no, with "+" removed, to
 * OnlineUserActivity.openWhatsAppChat. If name or mobile_no is missing, the JSONException stops
 * the fill at that point, and no click handler is set.
 */
package com.dorvovik.toolwhatsapp.Activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.dorvovik.toolwhatsapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one user from the "obj" extra (the user's JSON text). Without a picture URL it shows the
 * avatar drawable of the "img" extra.
 */
public class DetailProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CircularImageView profileImage = findViewById(R.id.profile_image);
        TextView nameView = findViewById(R.id.name);
        TextView phoneView = findViewById(R.id.phone);
        TextView genderView = findViewById(R.id.gender);
        TextView messageView = findViewById(R.id.message);
        try {
            JSONObject user = new JSONObject(getIntent().getStringExtra("obj"));
            final String mobile = user.getString("mobile_no");
            // optString gives "" when the key is absent, and that selects the drawable branch
            // below.
            String profileUrl = user.optString("user_profile");
            getSupportActionBar().setTitle(user.getString("name"));
            nameView.setText(user.getString("name"));
            phoneView.setText(mobile);
            genderView.setText(user.optString("user_gender"));
            messageView.setText(user.optString("short_message"));
            if (!profileUrl.equals("")) {
                // Caches every form of the image on disk and shows the default picture until the
                // load finishes.
                Glide.with(this).load(profileUrl)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.user_profile))
                        .into(profileImage);
            } else {
                // Falls back to the default profile drawable when the caller passed no "img"
                // extra.
                profileImage.setImageResource(getIntent().getIntExtra("img", R.drawable.user_profile));
            }
            findViewById(R.id.sendwhatsapp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For "+911234" the chat is opened with "911234".
                    OnlineUserActivity.openWhatsAppChat(mobile.replace("+", ""), DetailProfileActivity.this);
                }
            });
        } catch (JSONException e) {
            // The views set before the failing key keep their values; the rest stay as the layout
            // defines them.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
