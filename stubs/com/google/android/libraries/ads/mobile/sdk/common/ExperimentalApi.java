// Stand-in for the Next-Gen Google Mobile Ads SDK's common.ExperimentalApi (not served by this
// machine's registry): the marker on the squeezeback .kt files of the first commit.
package com.google.android.libraries.ads.mobile.sdk.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ExperimentalApi {}
