/*
 * Runs the launch screen once every permission in permissions is held. If Prefs already has user
 * data it goes straight to the logo; otherwise it fetches a Firebase instance id token and
 * registers the device with the server. registerDevice posts the device data and the token, and a
 * reply without error stores the user and app objects in Prefs under ud and ad and then shows the
 * logo. showLogo waits three seconds before goToMain opens Main and finishes. A failed token
 * fetch, request or reply opens showErrorDialog, whose retry button runs checkAndFetchToken again.
 */
package com.mineren.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mineren.app.MyApp;
import com.mineren.app.R;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.Logger;
import com.mineren.app.utils.Prefs;
import com.mineren.app.utils.loading.MyLoading;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    /**
     * Share checks and requests this same list, and all three must be granted before either screen
     * continues.
     */
    public static String[] permissions = {"android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    private ImageView logoView;
    private MyLoading loadingView;

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; it only reads SharedPreferences and shows toasts.
        showReleaseToasts();
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
        logoView = findViewById(R.id.imageView);
        // The logo stays hidden until showLogo makes it visible and animates it.
        logoView.setVisibility(View.GONE);
        loadingView = findViewById(R.id.loading);
        MyApp.getInstance().trackScreenView(Splash.class.getSimpleName());
        MobileAds.initialize(this, "=");
        if (ApiHelper.hasPermissions(this, permissions)) {
            checkAndFetchToken();
        } else {
            ApiHelper.requestPermissions(this, permissions);
            MyApp.getInstance().trackEvent(Splash.class.getSimpleName(), "request_permission", "");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Every permission must be held to go on.
            case ApiHelper.PERMISSION_REQUEST_CODE:
                if (ApiHelper.hasPermissions(this, Splash.permissions)) {
                    checkAndFetchToken();
                    Toast.makeText(getApplicationContext(), R.string.tnx_for_permission, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.permission_required, Toast.LENGTH_LONG).show();
                    MyApp.getInstance().trackEvent(Splash.class.getSimpleName(), "request_permission", "permission_denied");
                    finish();
                }
                break;
        }
    }

    private void showReleaseToasts() {
        // The Lib flag in the UI preferences defaults to true, so these toasts appear on the first
        // launch only. commit writes false synchronously before they show, so later starts skip
        // them.
        if (getSharedPreferences("UI", Context.MODE_PRIVATE).getBoolean("Lib", true)) {
            getSharedPreferences("UI", Context.MODE_PRIVATE).edit().putBoolean("Lib", false).commit();
            // The same long toast is queued three times in a row.
            Toast.makeText(this, "<<<  Release by PixelFox  >>>", Toast.LENGTH_LONG).show();
            Toast.makeText(this, "<<<  Release by PixelFox  >>>", Toast.LENGTH_LONG).show();
            Toast.makeText(this, "<<<  Release by PixelFox  >>>", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A failed register request hides the spinner and offers the retry dialog.
     */
    private void handleError(VolleyError volleyError) {
        loadingView.setVisibility(View.GONE);
        showErrorDialog(getString(R.string.conn_error));
        MyApp.getInstance().trackException(volleyError);
    }

    private void handleToken(InstanceIdResult iid) {
            String token = iid.getToken();
            // The token from the instance id result goes straight to registration.
            registerDevice(token);
    }

    private void handleTokenError(Exception e) {
        loadingView.setVisibility(View.GONE);
        MyApp.getInstance().trackEvent(Splash.class.getSimpleName(), "fcm", "error");
        showErrorDialog(getString(R.string.conn_error));
    }

    private void checkAndFetchToken() {
        // Stored user data skips the token fetch and registration entirely. The Firebase listeners
        // are bound to this activity, so they are dropped once it stops.
        if (Prefs.hasUserData(this)) {
            showLogo();
        } else {
            loadingView.setVisibility(View.VISIBLE);
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, this::handleToken)
                    .addOnFailureListener(this, this::handleTokenError);
        }
    }

    private void showErrorDialog(String errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
        builder.setTitle(R.string.important);
        builder.setMessage(errMsg)
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit ends the whole process instead of only finishing this activity.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                });
        AlertDialog alertDialog;
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry repeats the whole check, so a device that has user data by now goes
                // straight to the logo.
                checkAndFetchToken();
            }
        });
        builder.setNeutralButton(R.string.contact_us, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.facebook.com/app.support"));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The splash finishes after the page opens or after the attempt fails, without
                // going on to Main.
                finish();
            }
        });
        alertDialog = builder.create();
        // Outside taps do not dismiss it; the buttons are the intended way out.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void goToMain() {
        // Once the splash is closed (Back, or an earlier goToMain), Main is not started again.
        if (isFinishing()) {
            return;
        }
        Intent main = new Intent(this, Main.class);
        startActivity(main);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    private void handleRegisterResponse(String response) {
        loadingView.setVisibility(View.GONE);
        Logger.logDebug(response);
        try {
            JSONObject jObj = new JSONObject(response);
            // Success needs error to be false and data to hold user and app objects. Otherwise the
            // error dialog is shown, and a malformed reply is also reported to tracking.
            if (!jObj.getBoolean("error")) {
                jObj = jObj.getJSONObject("data");
                // Stored under ud and ad, the same keys Share writes after a fetch.
                Prefs.putString(getApplicationContext(), "ud", jObj.getJSONObject("user").toString());
                Prefs.putString(getApplicationContext(), "ad", jObj.getJSONObject("app").toString());
                MyApp.getInstance().trackEvent(Splash.class.getSimpleName(), "register", "done");
                showLogo();
            } else {
                showErrorDialog(getString(R.string.an_error));
                MyApp.getInstance().trackEvent(Splash.class.getSimpleName(), "register", "error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.an_error));
            MyApp.getInstance().trackException(e);
        }
    }

    public void showLogo() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.logo);
        // A repeat call leaves an already visible logo unanimated but still schedules another
        // goToMain; the isFinishing check there keeps Main from starting twice.
        if (logoView.getVisibility() != View.VISIBLE) {
            logoView.setVisibility(View.VISIBLE);
            logoView.setAnimation(anim);
        }
        // Main opens 3000 ms after the logo appears.
        new Handler().postDelayed(this::goToMain, 3000);
    }

    public void registerDevice(final String token) {
        final String data = ApiHelper.getDeviceData(this);

        // Registration goes to API url 1 with the form fields data and fcm, queued under the tag
        // register.
        StringRequest stringPost = new StringRequest(Request.Method.POST, ApiHelper.getApiUrl(1), this::handleRegisterResponse, this::handleError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", data);
                params.put("fcm", token);
                return params;
            }
        };
        MyApp.getInstance().addToRequestQueue(stringPost, "register");
    }
}
