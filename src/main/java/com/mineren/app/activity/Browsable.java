/*
 * Hosts a BrowsableFragment for the "url" extra, under a toolbar whose up arrow acts as Back. The
 * fragment is added only on first creation; after a restart the fragment manager restores it.
 * Leaving slides the screen out to the right.
 */
package com.mineren.app.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.mineren.app.R;
import com.mineren.app.fragments.BrowsableFragment;

/**
 * Shows the page of the "url" extra in a BrowsableFragment.
 */
public class Browsable extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the intent has no such extra; it is handed to the fragment as is.
        String url = getIntent().getStringExtra("url");
        setContentView(R.layout.activity_browsable);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.browsable_container, BrowsableFragment.newInstance(url))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called right after super, which finishes the activity, so it replaces the default
        // closing animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
