// Stand-in for the Vungle SDK's obfuscated embeddedbrowser.c0_2: the result of
// ClickConfigResolver (first commit) for one click-config index.
package com.vungle.ads.internal.embeddedbrowser;

public abstract class c0_2 {
    c0_2() {}
}
