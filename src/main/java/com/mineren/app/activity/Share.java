/*
 * Opens a shared app link as a media item. The last path segment of a VIEW intent becomes an item
 * id, and that id is posted to the server together with device data. A successful reply opens
 * Details with a MediaItem built from the reply. Loading starts only once every permission in
 * Splash.permissions is held; otherwise the permissions are requested and
 * onRequestPermissionsResult starts loading again. A non-link intent, a failed request, a reply
 * flagged as error or unparsable JSON each end in goToMain.
 */
package com.mineren.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mineren.app.MyApp;
import com.mineren.app.R;
import com.mineren.app.models.MediaItem;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.Durations;
import com.mineren.app.utils.Logger;
import com.mineren.app.utils.Prefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Share extends AppCompatActivity {

    /**
     * Id sent to the server. handleIntent sets it before startLoading, and getParams reads it only
     * when Volley builds the request body, so a newer link overwrites it.
     */
    private int itemId = 0;
    /**
     * Back and outside touches cannot cancel it, so it stays up until handleResponse or
     * handleError dismisses it.
     */
    private ProgressDialog progressDialog;

    private void startLoading() {
        if (ApiHelper.hasPermissions(this, Splash.permissions)) {
            progressDialog.show();
            // The dialog is already showing while the fetch waits Durations.duration ms to run.
            new Handler().postDelayed(this::fetchItem, Durations.duration);
        } else {
            ApiHelper.requestPermissions(this, Splash.permissions);
            MyApp.getInstance().trackEvent(Details.class.getSimpleName(), "request_permission", "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        // Created before handleIntent so that startLoading can show it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link that arrives while this activity still exists goes the same way as the launching
        // one and replaces itemId.
        handleIntent(intent);
    }

    private void handleIntent(Intent appLinkIntent) {
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();

        // Only a VIEW intent carrying a URI counts as a link. For example, a path ending in /42
        // gives itemId 42, and one ending in /abc gives 0.
        if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null) {
            try {
                // Integer.parseInt throws NumberFormatException on null as well, so a link with no
                // path segment also gets id 0.
                itemId = Integer.parseInt(appLinkData.getLastPathSegment());
            } catch (NumberFormatException e) {
                // not an id: 0 is sent, not an earlier link's id
                itemId = 0;
            }
            startLoading();
        } else {
            goToMain();
        }

    }

    /**
     * The dialog is closed first, then goToMain leaves for Main and finishes this activity.
     */
    private void handleError(VolleyError error) {
        progressDialog.dismiss();
        goToMain();
        MyApp.getInstance().trackException(error);
    }

    private void handleResponse(String response) {
        progressDialog.dismiss();
        Logger.logMessage(response);
        try {
            JSONObject jObj = new JSONObject(response);
            // The reply needs a boolean error field. When error is false, data must hold user, app
            // and details objects; any missing key throws JSONException and leads to Main.
            if (!jObj.getBoolean("error")) {
                jObj = jObj.getJSONObject("data");
                // The user and app objects are stored as JSON strings under ud and ad, the same
                // keys Splash writes after registration.
                Prefs.putString(this, "ud", jObj.getJSONObject("user").toString());
                Prefs.putString(this, "ad", jObj.getJSONObject("app").toString());

                JSONObject jdetails = jObj.getJSONObject("details");
                MediaItem media = new MediaItem();
                media.setId(jdetails.getInt("id"));
                media.setTitle(jdetails.getString("title"));
                media.setBadge(jdetails.getString("badge"));
                // poster must hold both an l and a p string: l becomes the large poster and p the
                // small one.
                media.setPosterLarge(jdetails.getJSONObject("poster").getString("l"));
                media.setPosterSmall(jdetails.getJSONObject("poster").getString("p"));

                Intent intent = new Intent(this, Details.class);
                intent.putExtra("extra_obj", media);
                startActivity(intent);
                // On success no error toast is shown, and this activity is finished once Details
                // starts.
                finish();
            } else {
                goToMain();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            goToMain();
            MyApp.getInstance().trackException(e);
        }
    }

    private void fetchItem() {
        final String data = ApiHelper.getDeviceData(this);

        // The form fields are the ones getParams returns.
        StringRequest stringPost = new StringRequest(Request.Method.POST, ApiHelper.getApiUrl(3), this::handleResponse, this::handleError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", data);
                params.put("id", String.valueOf(itemId));
                return params;
            }
        };
        // The request is queued under the tag get, and its form fields are data and id.
        MyApp.getInstance().addToRequestQueue(stringPost, "get");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Any other code is ignored.
            case ApiHelper.PERMISSION_REQUEST_CODE:
                // The grant counts only once every requested permission is held, as startLoading
                // checks them all.
                if (ApiHelper.hasPermissions(this, Splash.permissions)) {
                    // startLoading checks the permissions again, then shows the dialog and
                    // schedules the fetch.
                    startLoading();
                    Toast.makeText(getApplicationContext(), R.string.tnx_for_permission, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.permission_required, Toast.LENGTH_LONG).show();
                    MyApp.getInstance().trackEvent(Splash.class.getSimpleName(), "request_permission", "permission_denied");
                    // Without every permission the share screen closes and no item is opened.
                    finish();
                }
                break;
        }
    }

    private void goToMain() {
        // Every caller reaches this on a failure or a non-link intent, so the toast is always the
        // generic error message.
        Toast.makeText(this, getString(R.string.an_error), Toast.LENGTH_LONG).show();
        Intent main = new Intent(this, com.mineren.app.activity.Main.class);
        startActivity(main);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }
}
