// Stand-in for the Vungle SDK's obfuscated embeddedbrowser.b0: the result "no click configs"
// that ClickConfigResolver (first commit) returns.
package com.vungle.ads.internal.embeddedbrowser;

public final class b0 extends c0_2 {
    public static final b0 a = new b0();

    private b0() {}
}
