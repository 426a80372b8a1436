/*
 * Holds an s2 that must not be null. When run, it calls s2.R with the result of s2.v, then s2.a
 * with null, then s2.g.
 */
package org.chromium.net.impl;

final class b1_2 implements Runnable {
    final s2 b;

    b1_2(s2 engine) {
        if (engine != null) {
            this.b = engine;
            return;
        }
        throw new NullPointerException();
    }

    @Override
    public final void run() {
        s2.R(this.b, s2.v(this.b));
        s2.a(this.b, null);
        s2.g(this.b);
    }
}
