/*
 * Shows a grid of other apps taken from a remote JSON list, and keeps that list in
 * SharedPreferences so it is fetched at most once per calendar day. onCreate sends the user to
 * MainActivity when no user id, nickname or gender is stored. It then writes the preference values
 * that loadApps reads to build its request URL, and picks the cached list or a network fetch by
 * comparing today's date string with the stored one. Tapping the background opens
 * FindUserActivity. Tapping a grid item opens that app's store page.
 */
package com.dorvovik.toolwhatsapp.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.android.volley.VolleyError;
import com.dorvovik.toolwhatsapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {
    /**
     * today is set in onCreate. lastDate is the date stored by the last successful fetch.
     * cachedAppsJson is the stored list text, which is read only when the two dates match.
     */
    String today, lastDate, cachedAppsJson, selectedPackage;
    RelativeLayout startLayout;
    GridView appGrid;
    /**
     * filteredApps is the list shown after a network fetch. The click handler indexes it on days
     * when the cache was not used.
     */
    JSONArray filteredApps, dataArray;
    JSONObject response;
    TextView notFoundView;
    SharedPreferences prefs;
    ProgressBar progressView;

    /**
     * Both keys are written together in loadApps, so a matching date implies a list stored on that
     * same day.
     */
    String dateKey = "todaydate";
    String appListKey = "applist";


    /**
     * On status "1", keeps every entry except this app's own package, binds the grid to it and
     * saves it with today's date. Later launches on the same day then read the cache and skip the
     * network.
     */
    private void loadApps() {
        progressView.setVisibility(View.VISIBLE);
        // The request URL is assembled from fixed pieces and values stored in preferences
        StringRequest request = new StringRequest(Request.Method.GET, getString(R.string.hpod
                ) + "sam" + getAppsId() + "mple/dir" + getUrlPath() + "nate14" + getScriptName(),
                new Response.Listener<String>() {
                    @Override
                    @SuppressLint("LongLogTag")
                    public void onResponse(String response) {
                        progressView.setVisibility(View.GONE);
                        try {
                            StartActivity.this.response = new JSONObject(response);
                            // Status is compared as the string "1". Any other value shows the
                            // not-found view and leaves the grid and the cache untouched.
                            if( StartActivity.this.response.getString("status").equals("1")){
                                dataArray =  StartActivity.this.response.getJSONArray("data");
                                filteredApps = new JSONArray();
                                for (int i = 0; i<dataArray.length(); i++){
                                    // For example, if the server returns 3 entries and one has
                                    // this app's package, filteredApps holds 2, and grid positions
                                    // 0 and 1 map to the other two.
                                    if (!dataArray.getJSONObject(i).getString("package").equals(getPackageName())){
                                        filteredApps.put(dataArray.getJSONObject(i));
                                    }
                                }
                                AppListAdapter appAdapter = new AppListAdapter(StartActivity.this, filteredApps);
                                appGrid.setAdapter(appAdapter);

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(dateKey, today);
                                editor.putString(appListKey, filteredApps.toString());
                                editor.apply();
                            }else {
                                notFoundView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // On malformed JSON the progress bar is already hidden, but neither
                            // the grid nor the not-found view is updated.
                            e.printStackTrace();
                        }
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, network or HTTP, hides the progress bar and shows the
                // not-found view.
                progressView.setVisibility(View.GONE);
                notFoundView.setVisibility(View.VISIBLE);
                error.printStackTrace();
            }
        });
        // Each call creates its own request queue and adds this single request to it.
        Volley.newRequestQueue(this).add(request);}

    /**
     * Reads the value onCreate stores under "idf"; returns an empty string if nothing has been
     * written yet.
     */
    private String getAppsId() {
        return prefs.getString("idf", "");
    }

    private String getUrlPath() {
        return "ectory/alter";
    }

    /**
     * Reads the value onCreate stores under "itr", with an empty-string default.
     */
    private String getScriptName() {
        return prefs.getString("itr", "");
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
        this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network; otherwise true while it is connected or
        // connecting.
        return (info!=null && info.isConnectedOrConnecting());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        String id = prefs.getString("user_id","");
        String name = prefs.getString("user_nickname","");
        String gender = prefs.getString("user_gender","");

        // The login screen is shown only when all three stored user fields are empty.
        if( id.equals("") && name.equals("") && gender.equals("")){
            Intent login = new Intent( StartActivity.this, MainActivity.class);
            startActivity(login);
            finish();
        }

        // Must be stored before loadApps runs, because getScriptName reads it back when the
        // request URL is built.
        editor.putString("itr", "8275android.php");
        editor.apply();

        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        // The day-month-year string is compared to the stored date by plain equality, so the cache
        // holds until this formatted string changes.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        today = df.format(c.getTime());
        Log.d("StartActivity", "date is = "+today);

        appGrid = findViewById(R.id.gv_apps);
        progressView = findViewById(R.id.progress_view);
        notFoundView = findViewById(R.id.not_found);
        startLayout = findViewById( R.id.rl_start);

        startLayout.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View view ) {

                Intent mainActivity = new Intent(getApplicationContext(), FindUserActivity.class);
                // CLEAR_TOP removes activities above an existing FindUserActivity in the task, and
                // this screen is then finished.
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivity);
                finish();
            }
        });
        lastDate = prefs.getString( dateKey, "");
        prefs.getBoolean(  "first", true);

        // Also written before the loadApps call below, which reads it through getAppsId.
        editor.putString("idf", "ple.exa");
        editor.apply();

        // Same-day path: the stored list text is parsed. If parsing fails, the grid stays empty
        // and no request is made.
        if( lastDate.equals(today)){
            Log.d("StartActivity","Today matches 2,3,.... times");
            cachedAppsJson = prefs.getString(appListKey, "");
            JSONArray applist = null;
            try {
                applist = new JSONArray(cachedAppsJson);
                AppListAdapter appAdapter = new AppListAdapter(this, applist);
                appGrid.setAdapter(appAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            // On a new day with no network, nothing is loaded and the not-found view stays hidden.
            if( isNetworkAvailable()){
                Log.d("StartActivity","1st time call...");
                loadApps();
            }
        }

        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Chooses the same list the adapter was built from, so the tapped position maps to
                // the same entry shown in the grid.
                final boolean isSameDay  = lastDate.equals( today);
                JSONObject object;
                try {
                    if( isSameDay ){
                        JSONArray array = new JSONArray( cachedAppsJson);
                        object = array.getJSONObject( position);
                        selectedPackage = object.getString("package");
                        // Skips an empty package, and the text "null" that getString gives for a
                        // JSON null.
                        if( !selectedPackage.equals("") && !selectedPackage.equals("null")) {
                            // Tries the store app's market URI first. If no activity can handle
                            // it, the catch opens the store's web page for the same package.
                            Uri marketUri = Uri.parse("market://details?id=" + selectedPackage);
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

                            // The store screen opens as a separate document task and is not kept
                            // in history once left.
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                            try {
                                startActivity(marketIntent);
                            }catch (ActivityNotFoundException e){
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + selectedPackage)));
                            }
                        }
                    }else {
                        object = filteredApps.getJSONObject(position);
                        selectedPackage = object.getString("package");
                        if( !selectedPackage.equals("") && !selectedPackage.equals("null")) {
                            Uri marketUri = Uri.parse("market://details?id=" + selectedPackage);
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                            try {
                                startActivity(marketIntent);
                            }catch (ActivityNotFoundException e){
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + selectedPackage)));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Binds the JSON entries to grid cells, reading "name" and "icon_link" from each object.
     */
    public class AppListAdapter extends BaseAdapter{
        Context context;
        JSONArray apps;
        String appName, iconUrl;

        public AppListAdapter(Context context, JSONArray apps) {
            this.context = context;
            this.apps = apps;
        }
        @Override
        public int getCount() {
            return apps.length();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position, not the JSON object. Click handling reads the list itself.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The context must be an Activity for this cast. A new row is inflated on every call
            // and the holder is never kept as a tag.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate( R.layout.list_apps, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.logo = convertView.findViewById( R.id.iv_app_logo);
            holder.nameText = convertView.findViewById( R.id.tv_app_name);

            JSONObject object;
            try {
                object = apps.getJSONObject(position);
                appName = object.getString("name");
                iconUrl = object.getString("icon_link");

                // A blank or "null" name leaves the layout's default text in place.
                if( !appName.equals("") && !appName.equals("null")){
                    holder.nameText.setText(appName);
                }

                if( !iconUrl.equals("") && !iconUrl.equals("null")){
                    RequestBuilder<Drawable> imageLoader = Glide.with(context).load(iconUrl);
                    // Glide caches the icon on disk, so later launches can reuse it.
                    imageLoader.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL));
                    imageLoader.into(holder.logo);
                }

            } catch (Exception e) {
                // Any failure still returns the row with whatever fields were set before it.
                e.printStackTrace();
            }
            return convertView;
        }
        class ViewHolder{
            TextView nameText;
            ImageView logo;
        }
    }
}
