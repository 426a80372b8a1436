// Stand-in for the Next-Gen Google Mobile Ads SDK's common.BaseAdRequestBuilder (not served by this
// machine's registry): the constructor, self() and the obfuscated getters a()..l() that
// SqueezebackAdRequest.kt's Builder reads. No setter is called, so the values stay the defaults.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Bundle;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public abstract class BaseAdRequestBuilder<T> {
    private final String adUnitId;
    private final LinkedHashSet<String> keywords = new LinkedHashSet<>();
    private final LinkedHashMap<String, Object> customTargeting = new LinkedHashMap<>();
    private final LinkedHashMap<String, Object> requestOptions = new LinkedHashMap<>();
    private final Bundle extras = new Bundle();
    private final HashSet<String> categoryExclusions = new HashSet<>();
    private final HashSet<String> neighboringContentUrls = new HashSet<>();

    public BaseAdRequestBuilder(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public abstract T self();

    /** Request options. */
    protected LinkedHashMap<String, Object> a() {
        return requestOptions;
    }

    /** Ad unit id. */
    protected String b() {
        return adUnitId;
    }

    /** Keywords. */
    protected LinkedHashSet<String> c() {
        return keywords;
    }

    /** Content URL. */
    protected String d() {
        return "";
    }

    /** Custom targeting. */
    protected LinkedHashMap<String, Object> e() {
        return customTargeting;
    }

    /** Network extras. */
    protected Bundle f() {
        return extras;
    }

    /** Category exclusions. */
    protected HashSet<String> g() {
        return categoryExclusions;
    }

    /** Neighboring content URLs. */
    protected HashSet<String> h() {
        return neighboringContentUrls;
    }

    /** Expiry in milliseconds (0: none). */
    protected long i() {
        return 0L;
    }

    /** Publisher provided id. */
    protected String j() {
        return "";
    }

    /** Request agent. */
    protected String k() {
        return "";
    }

    /** Non-personalized ads only. */
    protected boolean l() {
        return false;
    }
}
