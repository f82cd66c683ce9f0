package com.mineren.app.utils;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;

class AdManager$2 extends AdListener {
    final AdManager adManager;
    final RelativeLayout layout;

    AdManager$2(AdManager adManager, RelativeLayout relativeLayout) {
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
        if (errorCode == 2 && ApiHelper.isNetworkAvailable(adManager.context)) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }
}
