/*
 * Holds the inputs for loading a mediated swipeable interstitial ad. Each constructor value except
 * adSize goes to MediationAdConfiguration and is also kept privately here. Each getter override
 * returns that kept value as passed, with no copying or checks. adSize is public and is not handed
 * to the superclass.
 */
package com.google.android.gms.ads.mediation

import android.content.Context
import android.location.Location
import android.os.Bundle
import com.google.android.gms.ads.AdSize

class MediationSwipeableInterstitialAdConfiguration(
    private val context: Context,
    private val bidResponse: String,
    private val serverParameters: Bundle,
    private val mediationExtras: Bundle,
    private val isTesting: Boolean,
    private val location: Location?,
    private val taggedForChildDirectedTreatment: Int,
    private val taggedForUnderAgeTreatment: Int,
    private val maxAdContentRating: String?,
    private val watermark: String,
    val adSize: AdSize
) :
    MediationAdConfiguration(
        context,
        bidResponse,
        serverParameters,
        mediationExtras,
        isTesting,
        location,
        taggedForChildDirectedTreatment,
        taggedForUnderAgeTreatment,
        maxAdContentRating,
        watermark
    ) {

    override fun getBidResponse(): String = bidResponse

    override fun getContext(): Context = context

    /**
     * Null when the caller supplied no location; the value is returned as given.
     */
    override fun getLocation(): Location? = location

    override fun getMaxAdContentRating(): String? = maxAdContentRating

    override fun getMediationExtras(): Bundle = mediationExtras

    override fun getServerParameters(): Bundle = serverParameters

    /**
     * Returned as the raw Int passed in; no range is checked here.
     */
    override fun getTaggedForChildDirectedTreatment(): Int = taggedForChildDirectedTreatment

    override fun getTaggedForUnderAgeTreatment(): Int = taggedForUnderAgeTreatment

    override fun getWatermark(): String = watermark

    override fun isTesting(): Boolean = isTesting
}
