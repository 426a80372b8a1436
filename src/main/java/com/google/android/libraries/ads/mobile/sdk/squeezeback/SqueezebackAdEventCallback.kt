package com.google.android.libraries.ads.mobile.sdk.squeezeback

import com.google.android.libraries.ads.mobile.sdk.common.AdEventCallback
import com.google.android.libraries.ads.mobile.sdk.common.ExperimentalApi
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError

/** Callbacks for [SqueezebackAd]. */
@ExperimentalApi
interface SqueezebackAdEventCallback : AdEventCallback {

  /** Called when the ad fails to show. */
  fun onAdFailedToShow(error: FullScreenContentError) {}

  /** Called when the ad is shown. */
  fun onAdShown() {}

  /** Called when the ad is hidden. */
  fun onAdHidden() {}
}
