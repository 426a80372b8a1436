// Stand-in for the Google Mobile Ads SDK's mediation.MediationAdConfiguration (not served by
// this machine's registry), shaped after MediationSwipeableInterstitialAdConfiguration.kt: its
// 10-argument constructor and the 10 getters that file overrides.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

public class MediationAdConfiguration {
    private final Context context;
    private final String bidResponse;
    private final Bundle serverParameters;
    private final Bundle mediationExtras;
    private final boolean isTesting;
    private final Location location;
    private final int taggedForChildDirectedTreatment;
    private final int taggedForUnderAgeTreatment;
    private final String maxAdContentRating;
    private final String watermark;

    public MediationAdConfiguration(Context context, String bidResponse, Bundle serverParameters,
            Bundle mediationExtras, boolean isTesting, Location location,
            int taggedForChildDirectedTreatment, int taggedForUnderAgeTreatment,
            String maxAdContentRating, String watermark) {
        this.context = context;
        this.bidResponse = bidResponse;
        this.serverParameters = serverParameters;
        this.mediationExtras = mediationExtras;
        this.isTesting = isTesting;
        this.location = location;
        this.taggedForChildDirectedTreatment = taggedForChildDirectedTreatment;
        this.taggedForUnderAgeTreatment = taggedForUnderAgeTreatment;
        this.maxAdContentRating = maxAdContentRating;
        this.watermark = watermark;
    }

    public String getBidResponse() {
        return bidResponse;
    }

    public Context getContext() {
        return context;
    }

    public Location getLocation() {
        return location;
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public Bundle getMediationExtras() {
        return mediationExtras;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public int getTaggedForChildDirectedTreatment() {
        return taggedForChildDirectedTreatment;
    }

    public int getTaggedForUnderAgeTreatment() {
        return taggedForUnderAgeTreatment;
    }

    public String getWatermark() {
        return watermark;
    }

    public boolean isTesting() {
        return isTesting;
    }
}
