package com.google.android.libraries.ads.mobile.sdk.squeezeback

import androidx.annotation.ColorInt
import com.google.android.libraries.ads.mobile.sdk.common.ExperimentalApi

/**
 * [SqueezebackAd] options.
 *
 * The squeezeback API is experimental and may be changed incompatibly in the future.
 */
@ExperimentalApi public class SqueezebackAdOptions private constructor(fallbackBackgroundColor: Int?) {

  /** The desired fallback background color. */
  public val fallbackBackgroundColor: Int? = fallbackBackgroundColor

  /** A [Builder] for building [SqueezebackAdOptions]. */
  public class Builder {
    /**
     * This is null by default, so options built without the setter carry no fallback color.
     */
    private var fallbackBackgroundColor: Int? = null

    /** Sets the fallback background color [fallbackBackgroundColor]. */
    public fun setFallbackBackgroundColor(@ColorInt fallbackBackgroundColor: Int?): Builder = apply {
      // Passing null clears a color set earlier.
      this.fallbackBackgroundColor = fallbackBackgroundColor
    }

    /** Builds a [SqueezebackAdOptions] from this [Builder] object. */
    public fun build(): SqueezebackAdOptions {
      return SqueezebackAdOptions(fallbackBackgroundColor = fallbackBackgroundColor)
    }
  }
}
