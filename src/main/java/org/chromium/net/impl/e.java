/*
 * Creates a new, unconfigured platform HttpEngine.Builder for the given Context on each call.
 */
package org.chromium.net.impl;

import android.content.Context;
import android.net.http.HttpEngine;

public abstract class e {
    public static HttpEngine.Builder a(Context context) {
        return new HttpEngine.Builder(context);
    }
}
