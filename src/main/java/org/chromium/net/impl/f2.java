/*
 * Returns a new, unconfigured platform ConnectionMigrationOptions.Builder each time a is called.
 */
package org.chromium.net.impl;

import android.net.http.ConnectionMigrationOptions;

public abstract class f2 {
    public static ConnectionMigrationOptions.Builder a() {
        return new ConnectionMigrationOptions.Builder();
    }
}
