// Stand-in for the Vungle SDK's obfuscated embeddedbrowser.r: the base of the click behaviours
// ClickDisabledBehavior and ClickPassthroughBehavior (first commit), keeping their kind.
package com.vungle.ads.internal.embeddedbrowser;

public abstract class r {
    public final int a;

    r(int kind) {
        this.a = kind;
    }
}
