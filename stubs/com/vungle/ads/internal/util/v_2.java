// Stand-in for the Vungle SDK's obfuscated util.v_2: the debug-logging switch that
// ClickConfigResolver (first commit) reads.
package com.vungle.ads.internal.util;

public final class v_2 {
    public static boolean a = false;

    private v_2() {}
}
