/*
 * Defines the request for a squeezeback ad. A Builder is seeded with an ad unit ID and collects
 * targeting and settings through its base builder. build() reads those values in one pass and
 * hands them to the private constructor, which forwards all twelve unchanged to AdRequest.
 */
package com.google.android.libraries.ads.mobile.sdk.squeezeback

import android.os.Bundle
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.BaseAdRequestBuilder
import com.google.android.libraries.ads.mobile.sdk.common.ExperimentalApi
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * A request for a [SqueezebackAd].
 *
 * The squeezeback API is experimental and may be changed incompatibly in the future.
 */
@ExperimentalApi
public class SqueezebackAdRequest private constructor(
  adUnitId: String,
  keywords: LinkedHashSet<String>,
  contentUrl: String,
  customTargeting: LinkedHashMap<String, Any>,
  extras: Bundle,
  categoryExclusions: HashSet<String>,
  neighboringContentUrls: HashSet<String>,
  requestOptions: LinkedHashMap<String, Any>,
  publisherProvidedId: String,
  requestAgent: String,
  expiryMillis: Long,
  nonPersonalizedAdsOnly: Boolean,
) :
  AdRequest(
    adUnitId,
    keywords,
    contentUrl,
    customTargeting,
    extras,
    categoryExclusions,
    neighboringContentUrls,
    requestOptions,
    publisherProvidedId,
    requestAgent,
    expiryMillis,
    nonPersonalizedAdsOnly,
  ) {

  /** A builder for creating a [SqueezebackAdRequest] instance. */
  public class Builder(adUnitId: String) : BaseAdRequestBuilder<Builder>(adUnitId) {
    /**
     * Returns this instance typed as Builder, matching the type argument given to
     * BaseAdRequestBuilder.
     */
    override fun self(): Builder = this

    /** Creates an instance of [SqueezebackAdRequest]. */
    public fun build(): SqueezebackAdRequest {
      // Throws IllegalArgumentException with the message below when b() yields null, before any
      // other builder value is read. Each remaining value goes to the named constructor parameter;
      // for example, a() supplies requestOptions and i() supplies expiryMillis.
      return SqueezebackAdRequest(
        adUnitId = requireNotNull(b()) { "Ad unit ID cannot be null." },
        keywords = c(),
        contentUrl = d(),
        customTargeting = e(),
        extras = f(),
        categoryExclusions = g(),
        neighboringContentUrls = h(),
        requestOptions = a(),
        publisherProvidedId = j(),
        requestAgent = k(),
        expiryMillis = i(),
        nonPersonalizedAdsOnly = l(),
      )
    }
  }
}
