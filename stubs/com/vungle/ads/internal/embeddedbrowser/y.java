// Stand-in for the Vungle SDK's obfuscated embeddedbrowser.y: the result "the chosen click config
// is empty" that ClickConfigResolver (first commit) returns.
package com.vungle.ads.internal.embeddedbrowser;

public final class y extends c0_2 {
    public static final y a = new y();

    private y() {}
}
