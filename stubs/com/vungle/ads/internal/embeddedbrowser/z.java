// Stand-in for the Vungle SDK's obfuscated embeddedbrowser.z: the result "resolved to this
// config" that ClickConfigResolver (first commit) returns.
package com.vungle.ads.internal.embeddedbrowser;

public final class z extends c0_2 {
    public final w_2 a;

    public z(w_2 config) {
        this.a = config;
    }
}
