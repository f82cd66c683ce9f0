/*
 * Loads AdMob ads from an ad configuration stored as JSON under the "ad" preference, using the
 * unit id and enable flag of the "int" or "ban" entry inside its "ads" object. An interstitial is
 * shown as soon as it loads. The banner container is shown only once a banner loads, and it is
 * hidden when the config is missing, disabled or unparsable. Both listeners end the process when a
 * load fails with error code 2 while ApiHelper reports a network connection.
 */
package com.mineren.app.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mineren.app.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    Context context;
    /**
     * Static so the listener can reach the ad it must show; each loadInterstitialAd call replaces
     * it, so an earlier listener's onAdLoaded shows whichever instance was created last.
     */
    static InterstitialAd interstitialAd;

    public AdManager(Context context) {
        this.context = context;
    }

    public void loadInterstitialAd() {

        // An empty stored value means no config: nothing loads here and, unlike the banner path,
        // no view is touched.
        String ad = Prefs.getString(context, "ad", "");
        if (!ad.equals("")) {
            try {
                JSONObject jObject = new JSONObject(ad);
                JSONObject jAd = jObject.getJSONObject("ads");
                // Expected shape is {"ads":{"int":{"id":..., "enable":...}}}; a missing "ads",
                // "int" or "id" throws JSONException and nothing loads, while a missing "enable"
                // reads as "" and counts as disabled.
                JSONObject jIntAd = jAd.getJSONObject("int");
                String intId = jIntAd.getString("id");
                String intEnable = jIntAd.optString("enable");
                // Only the exact string "1" enables the unit; "true" or 1 stored as a number turns
                // into a string other than "1" and is treated as disabled.
                boolean enable = intEnable.equals("1");
                if (!TextUtils.isEmpty(intId) && enable) {
                    interstitialAd = new InterstitialAd(context);
                    interstitialAd.setAdUnitId(intId);
                    // Requests from the two listed test devices receive test ads rather than live
                    // ones.
                    AdRequest interstitialRequest = new AdRequest.Builder()
                            .addTestDevice("BF241EBD78C66C0D0D9E4D48A8A98589")
                            .addTestDevice("4D170CB16CCFC3E7B78476AB98148966")
                            .build();

                    interstitialAd.setAdListener(new InterstitialAdListener(this));
                    interstitialAd.loadAd(interstitialRequest);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void loadBannerAd(final RelativeLayout layout) {

        String ad = Prefs.getString(context, "ad", "");
        if (!ad.equals("")) {
            try {
                JSONObject jObject = new JSONObject(ad);
                JSONObject jAd = jObject.getJSONObject("ads");
                JSONObject jBanAd = jAd.getJSONObject("ban");
                String banId = jBanAd.getString("id");
                String banEnable = jBanAd.optString("enable");
                boolean enable = banEnable.equals("1");
                if (!TextUtils.isEmpty(banId) && enable) {
                    // On API 23 no AdView is created and the layout's visibility is left as it
                    // was.
                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                        AdView adView = new AdView(context);
                        adView.setAdUnitId(banId);
                        adView.setAdSize(AdSize.SMART_BANNER);
                        adView.setAdListener(new BannerAdListener(this, layout));
                        // The view is added before the request, but the container becomes visible
                        // only in BannerAdListener.onAdLoaded.
                        layout.addView(adView);
                        AdRequest adRequest = new AdRequest.Builder()
                                .addTestDevice("BF241EBD78C66C0D0D9E4D48A8A98589")
                                .addTestDevice("4D170CB16CCFC3E7B78476AB98148966")
                                .build();

                        adView.loadAd(adRequest);
                    }
                } else {
                    // Reached when the id is empty or "enable" is not "1".
                    layout.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                layout.setVisibility(View.GONE);
                // Only the banner path reports parse failures to MyApp; the interstitial path only
                // prints them.
                MyApp.getInstance().trackException(e);
            }
        } else
            layout.setVisibility(View.GONE);
    }

    static class InterstitialAdListener extends AdListener {
        final AdManager adManager;

        InterstitialAdListener(AdManager adManager) {
            super();
            this.adManager = adManager;
        }

        @Override
        public void onAdLoaded() {
            AdManager.interstitialAd.show();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Code 2 is AdRequest.ERROR_CODE_NETWORK_ERROR; when it arrives while a network is
            // reported available, the process is killed and exit(1) runs as a follow-up.
            if (errorCode == 2 && ApiHelper.isNetworkAvailable(adManager.context)) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        }
    }

    static class BannerAdListener extends AdListener {
        final AdManager adManager;
        final RelativeLayout layout;

        BannerAdListener(AdManager adManager, RelativeLayout relativeLayout) {
            super();
            this.adManager = adManager;
            layout = relativeLayout;
        }

        @Override
        public void onAdLoaded() {
            layout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Same termination rule as the interstitial listener; other error codes leave the
            // banner container in whatever state it had.
            if (errorCode == 2 && ApiHelper.isNetworkAvailable(adManager.context)) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        }
    }
}
