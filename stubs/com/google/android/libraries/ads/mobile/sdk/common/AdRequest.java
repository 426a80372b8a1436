// Stand-in for the Next-Gen Google Mobile Ads SDK's common.AdRequest (not served by this
// machine's registry): the 12-argument constructor SqueezebackAdRequest.kt calls.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Bundle;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class AdRequest {
    public final String adUnitId;
    public final LinkedHashSet<String> keywords;
    public final String contentUrl;
    public final LinkedHashMap<String, Object> customTargeting;
    public final Bundle extras;
    public final HashSet<String> categoryExclusions;
    public final HashSet<String> neighboringContentUrls;
    public final LinkedHashMap<String, Object> requestOptions;
    public final String publisherProvidedId;
    public final String requestAgent;
    public final long expiryMillis;
    public final boolean nonPersonalizedAdsOnly;

    public AdRequest(String adUnitId, LinkedHashSet<String> keywords, String contentUrl,
            LinkedHashMap<String, Object> customTargeting, Bundle extras,
            HashSet<String> categoryExclusions, HashSet<String> neighboringContentUrls,
            LinkedHashMap<String, Object> requestOptions, String publisherProvidedId,
            String requestAgent, long expiryMillis, boolean nonPersonalizedAdsOnly) {
        this.adUnitId = adUnitId;
        this.keywords = keywords;
        this.contentUrl = contentUrl;
        this.customTargeting = customTargeting;
        this.extras = extras;
        this.categoryExclusions = categoryExclusions;
        this.neighboringContentUrls = neighboringContentUrls;
        this.requestOptions = requestOptions;
        this.publisherProvidedId = publisherProvidedId;
        this.requestAgent = requestAgent;
        this.expiryMillis = expiryMillis;
        this.nonPersonalizedAdsOnly = nonPersonalizedAdsOnly;
    }
}
