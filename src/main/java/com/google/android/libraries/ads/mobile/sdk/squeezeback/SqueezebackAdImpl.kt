/*
 * Wraps a loaded native ad as a SqueezebackAd. show and destroy fetch the object held in loader.s,
 * cast it to pu3, and pass f34.a a block built from that object, the ad and the caller's
 * arguments. hide instead calls b() on the same object directly.
 */
package com.google.android.libraries.ads.mobile.sdk.squeezeback

import ads_mobile_sdk.ay3
import ads_mobile_sdk.cr
import ads_mobile_sdk.f34
import ads_mobile_sdk.h53
import ads_mobile_sdk.hu3
import ads_mobile_sdk.io0
import ads_mobile_sdk.pt3
import ads_mobile_sdk.pu3
import ads_mobile_sdk.qt3
import ads_mobile_sdk.rt3
import ads_mobile_sdk.xt3
import ads_mobile_sdk.y42
import android.app.Activity
import com.google.android.libraries.ads.mobile.sdk.internal.nativead.InternalNativeAd

internal class SqueezebackAdImpl(private val internalNativeAd: InternalNativeAd, private val loader: h53) :
  cr(internalNativeAd), SqueezebackAd {

  override fun destroy() {
    val squeezebackManager = loader.s.get() as pu3
    val onDestroyed = rt3(internalNativeAd)
    f34.a(squeezebackManager.b, null, xt3(squeezebackManager, onDestroyed, null), 3)
  }

  override var adEventCallback: SqueezebackAdEventCallback? by
    ay3(qt3(this), null)

  override fun show(activity: Activity) {
    // Uses options built with nothing set, so fallbackBackgroundColor is null.
    show(activity, SqueezebackAdOptions.Builder().build())
  }

  override fun show(activity: Activity, options: SqueezebackAdOptions) {
    val squeezebackManager = loader.s.get() as pu3
    val wrappedNativeAd = y42(internalNativeAd)
    // The listener is read from the native ad on every show call rather than cached.
    val listener: io0 = internalNativeAd.j()
    f34.a(
      squeezebackManager.b,
      null,
      hu3(squeezebackManager, listener, activity, options, wrappedNativeAd, null),
      3,
    )
  }

  override fun hide() {
    (loader.s.get() as pu3).b()
  }

  companion object {

    val helper: pt3 = pt3()
  }
}
