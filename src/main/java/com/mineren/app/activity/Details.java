/*
 * Shows one MediaItem taken from the intent: a large poster loaded by Picasso, the title, and a
 * badge that is hidden when empty. The item's page is shown in a BrowsableFragment, at
 * getApiUrl(3) with the item's id as a query. start opens it with a shared-element poster
 * animation from the tapped banner. The title is also written to the static downloadName. Being
 * static, it keeps the title of the most recently created Details screen, even after going back to
 * an older one.
 */
package com.mineren.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mineren.app.MyApp;
import com.mineren.app.R;
import com.mineren.app.fragments.BrowsableFragment;
import com.mineren.app.models.MediaItem;
import com.mineren.app.utils.ApiHelper;
import com.squareup.picasso.Picasso;

/**
 * The item's screen: large poster, title and badge, and below them the item's page in a
 * BrowsableFragment. The item comes in the intent under "extra_obj".
 */
public class Details extends AppCompatActivity {

    private static final String POSTER_TRANSITION = "poster";

    /**
     * The shown item's title; a download started from its page is named after it.
     */
    public static String downloadName;

    /**
     * The banner and the details poster must carry the same transition name for the animation to
     * match them; onCreate gives the poster that name.
     */
    public static void start(AppCompatActivity activity, View bannerView, MediaItem media) {
        Intent intent = new Intent(activity, Details.class);
        intent.putExtra("extra_obj", media);
        // The poster grows from the tapped banner
        ViewCompat.setTransitionName(bannerView, POSTER_TRANSITION);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, bannerView, POSTER_TRANSITION);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry the item under "extra_obj", as start puts it.
        MediaItem media = (MediaItem) getIntent().getSerializableExtra("extra_obj");
        downloadName = media.getTitle();

        setContentView(R.layout.activity_details);
        MyApp.getInstance().trackScreenView(Details.class.getSimpleName());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        ImageView poster = findViewById(R.id.details_poster);
        ViewCompat.setTransitionName(poster, POSTER_TRANSITION);
        Picasso.with(this).load(media.getPosterLarge()).into(poster);

        TextView title = findViewById(R.id.details_title);
        title.setText(media.getTitle());

        TextView badge = findViewById(R.id.details_badge);
        if (TextUtils.isEmpty(media.getBadge())) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setText(media.getBadge());
            badge.setVisibility(View.VISIBLE);
        }

        // After a restart the fragment manager brings the page back itself
        if (savedInstanceState == null) {
            // For an item with id 42, the fragment gets getApiUrl(3) followed by "?id=42".
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.browsable_container, BrowsableFragment.newInstance(ApiHelper.getApiUrl(3) + "?id=" + media.getId()))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
