// Stand-in for the Vungle SDK's obfuscated embeddedbrowser.a0: the result "invalid index", with
// its reason, that ClickConfigResolver (first commit) returns.
package com.vungle.ads.internal.embeddedbrowser;

public final class a0 extends c0_2 {
    public final String a;

    public a0(String reason) {
        this.a = reason;
    }
}
