/*
 * Returns a new platform QuicOptions.Builder on each call to a.
 */
package org.chromium.net.impl;

import android.net.http.QuicOptions;

public abstract class i2 {
    public static QuicOptions.Builder a() {
        return new QuicOptions.Builder();
    }
}
