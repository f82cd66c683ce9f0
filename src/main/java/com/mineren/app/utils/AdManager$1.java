package com.mineren.app.utils;

import com.google.android.gms.ads.AdListener;

class AdManager$1 extends AdListener {
    final AdManager adManager;

    AdManager$1(AdManager adManager) {
        super();
        this.adManager = adManager;
    }

    @Override
    public void onAdLoaded() {
        AdManager.interstitialAd.show();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (errorCode == 2 && ApiHelper.isNetworkAvailable(adManager.context)) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }
}
