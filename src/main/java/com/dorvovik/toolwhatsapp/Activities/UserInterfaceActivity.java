/*
 * A simple screen with a toolbar titled with the app name. Both the toolbar's up arrow and the
 * explore text go back and then finish this activity.
 */
package com.dorvovik.toolwhatsapp.Activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvovik.toolwhatsapp.R;

public class UserInterfaceActivity extends AppCompatActivity {
    TextView exploreView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_user_interface);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar just installed by setSupportActionBar, so these
        // calls have an action bar to act on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

        exploreView = findViewById( R.id.tv_explore);

        exploreView.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View view ) {
                onBackPressed();
                finish();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId()) {
            // The up arrow reports android.R.id.home. It is handled here and returns true; every
            // other item goes to the superclass.
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
