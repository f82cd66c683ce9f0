/*
 * Main screen with a navigation drawer that swaps content fragments inside frame_content. The
 * toolbar slides down from above, and the held fragment (HomeFragment at first) is committed only
 * when that animation ends or is cancelled. Drawer entries either replace the fragment, open other
 * activities, or hand off to SocialLinks. Back closes the drawer first, then needs a second press
 * within four seconds to leave. A permission result either runs the slide-in again or closes the
 * activity.
 */
package com.mineren.app.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.mineren.app.MyApp;
import com.mineren.app.R;
import com.mineren.app.fragments.CategoriesFragment;
import com.mineren.app.fragments.CountriesFragment;
import com.mineren.app.fragments.HomeFragment;
import com.mineren.app.fragments.WatchlistFragment;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.AppDialogs;
import com.mineren.app.utils.SocialLinks;

public class Main extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener {
  
  private Toolbar toolbar;
  private ActionBar actionBar;
  /**
   * commitFragment always shows whatever is held here; the drawer handlers replace it before
   * committing.
   */
  private Fragment fragment = new HomeFragment();
  private Toast toast;
  /**
   * Starting at 0 makes the first back press always show the hint.
   */
  private long lastBackPressTime = 0;
  
  private void animateToolbarIn() {
    int height = 56;
    // The toolbar starts shifted up by its 56 dp height, converted to pixels, so it begins fully
    // out of view.
    int transY = -ApiHelper.dpToPx(this, height);
    
    toolbar.setTranslationY(transY);
    // It waits 700 ms and then slides for 300 ms; both end and cancel commit, so the content
    // appears even if the animation is cut short.
    toolbar.animate().translationY(0).setStartDelay(700).setDuration(300).
        setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            commitFragment();
          }
          
          @Override
          public void onAnimationCancel(Animator animation) {
            commitFragment();
          }
        });
  }
  
  public void commitFragment() {
    if (fragment != null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.frame_content, fragment);
      // The commit can run from an animation callback after the state has been saved, when a plain
      // commit would throw.
      transaction.commitAllowingStateLoss();
    }
  }
  
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();
    
    switch (id) {
      case R.id.nav_home:
        // A section that is already checked is skipped, so selecting it again keeps the current
        // fragment.
        if (!item.isChecked()) {
          actionBar.setSubtitle(null);
          item.setChecked(true);
          fragment = new HomeFragment();
          commitFragment();
        }
        break;
      case R.id.nav_watchlist:
        if (!item.isChecked()) {
          actionBar.setSubtitle(R.string.watchlist);
          item.setChecked(true);
          fragment = new WatchlistFragment();
          commitFragment();
        }
        break;
      case R.id.nav_categories:
        if (!item.isChecked()) {
          actionBar.setSubtitle(R.string.categories);
          item.setChecked(true);
          fragment = new CategoriesFragment();
          commitFragment();
        }
        break;
      case R.id.nav_countries:
        if (!item.isChecked()) {
          actionBar.setSubtitle(R.string.countries);
          item.setChecked(true);
          fragment = new CountriesFragment();
          commitFragment();
        }
        break;
      case R.id.nav_download:
        // Downloads and Settings open as separate activities and leave the current fragment and
        // checked item unchanged.
        Intent intent = new Intent(this, Downloads.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        break;
      case R.id.nav_set:
        Intent intentSet = new Intent(this, Settings.class);
        startActivity(intentSet);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        break;
      case R.id.nav_share:
        SocialLinks.shareApp(this);
        break;
      case R.id.nav_support:
        SocialLinks.openSupport(this);
        break;
      case R.id.nav_web:
        SocialLinks.openWebsite(this);
        break;
      case R.id.nav_fbGroup:
        SocialLinks.openGroup(this);
        break;
      case R.id.nav_fbPage:
        SocialLinks.openPage(this);
        break;
      case R.id.nav_teleg:
        SocialLinks.openTelegram(this);
        break;
    }
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    // Returning false stops NavigationView from marking the item itself; only the four content
    // entries become checked, through setChecked above.
    return false;
  }
  
  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else if (lastBackPressTime < System.currentTimeMillis() - 4000) {
      
      toast = Toast.makeText(this, R.string.back_press, Toast.LENGTH_LONG);
      toast.show();
      lastBackPressTime = System.currentTimeMillis();
    } else {
      if (toast != null) {
        // Cancelled so the hint does not stay on screen after the activity is gone.
        toast.cancel();
      }
      super.onBackPressed();
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    // Matches the toolbar icon to the drawer's current open or closed state.
    toggle.syncState();
    
    NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);
    
    MobileAds.initialize(this, "=");
    
    // This is what first puts HomeFragment on screen, through the animation callbacks.
    animateToolbarIn();
  }
  
  /*  ***************** Menu *****************   */
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    // Handle action bar item clicks here.
    switch (item.getItemId()) {
      case R.id.exit:
        AppDialogs.showExitDialog(this);
        break;
      case R.id.search:
        Intent intent = new Intent(this, Search.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        break;
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      // On denial the activity closes, since the content needs the permission.
      case ApiHelper.PERMISSION_REQUEST_CODE:
        if (ApiHelper.hasPermissions(this, Splash.permissions)) {
          // Running the slide-in again commits the held fragment again once the permissions
          // arrive.
          animateToolbarIn();
          Toast.makeText(getApplicationContext(), R.string.tnx_for_permission, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(getApplicationContext(), R.string.permission_required, Toast.LENGTH_LONG).show();
          MyApp.getInstance().trackEvent(Main.class.getSimpleName(), "request_permission", "permission_denied");
          finish();
        }
        break;
    }
  }
}
