/*
 * Declares a static no-argument method whose body is empty.
 */
package org.chromium.net.impl;

public abstract class f {
    public static void a() {
    }
}
