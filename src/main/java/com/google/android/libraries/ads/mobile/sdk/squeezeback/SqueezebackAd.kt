package com.google.android.libraries.ads.mobile.sdk.squeezeback

import ads_mobile_sdk.d21
import ads_mobile_sdk.dp1
import ads_mobile_sdk.gr
import ads_mobile_sdk.hr
import ads_mobile_sdk.i53
import ads_mobile_sdk.nt3
import ads_mobile_sdk.ot3
import ads_mobile_sdk.vh0
import android.app.Activity
import com.google.android.libraries.ads.mobile.sdk.common.Ad
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadResult
import com.google.android.libraries.ads.mobile.sdk.common.ExperimentalApi

/**
 * Represents a loaded [SqueezebackAd].
 *
 * The squeezeback API is experimental and may be changed incompatibly in the future.
 */
@ExperimentalApi
interface SqueezebackAd : Ad {

  /** Sets or gets the [SqueezebackAdEventCallback] to receive ad event notifications. */
  var adEventCallback: SqueezebackAdEventCallback?

  /**
   * Shows the ad with default options.
   *
   * @param activity The activity from which the ad is shown.
   */
  fun show(activity: Activity)

  /**
   * Shows the ad with the specified [SqueezebackAdOptions].
   *
   * @param activity The activity from which the ad is shown.
   * @param options The [SqueezebackAdOptions] for controlling the ad's display.
   */
  fun show(activity: Activity, options: SqueezebackAdOptions)

  /** Hides the ad. */
  fun hide()

  /**
   * Both load variants look up their dependencies from the same shared object on every call, so
   * nothing is cached between loads.
   */
  companion object {

    /**
     * Loads a [SqueezebackAd] asynchronously.
     *
     * The result of the load is provided through the [adLoadCallback].
     *
     * @param adRequest The [SqueezebackAdRequest] to perform the load with.
     * @param adLoadCallback The [AdLoadCallback] to notify of the asynchronous ad load result.
     */
    @JvmStatic
    fun load(adRequest: SqueezebackAdRequest, adLoadCallback: AdLoadCallback<SqueezebackAd>) {
      // A loader is built from the request first, then passed on with the callback, so this call
      // returns without waiting and the result arrives only through adLoadCallback.
      val loader = ((d21.a() as vh0).H3.get() as i53).a(adRequest)
      ((d21.a() as vh0).D3.get() as dp1).a(ot3(loader, adLoadCallback, null))
    }

    /**
     * Loads a [SqueezebackAd] asynchronously.
     *
     * @param adRequest The [SqueezebackAdRequest] to perform the load with.
     * @return The [AdLoadResult] from the ad load.
     */
    suspend fun load(adRequest: SqueezebackAdRequest): AdLoadResult<SqueezebackAd> {
      // This uses the same loader setup as the callback variant, but the caller suspends until the
      // result is ready and gets it as the return value.
      val loader = ((d21.a() as vh0).H3.get() as i53).a(adRequest)
      return hr.b(loader, gr(nt3(loader), null))
    }
  }
}
