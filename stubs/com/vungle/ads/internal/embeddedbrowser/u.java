// Stand-in for the Vungle SDK's obfuscated embeddedbrowser.u: turns a click-config model entry
// into a config for ClickConfigResolver (first commit); null when the entry is empty ({}).
package com.vungle.ads.internal.embeddedbrowser;

import com.vungle.ads.internal.model.s;

import java.util.Collections;
import java.util.LinkedHashMap;

public final class u {
    private u() {}

    public static w_2 a(s entry) {
        if (entry == null || entry.a.isEmpty()) {
            return null;
        }
        return new w_2(Collections.unmodifiableMap(new LinkedHashMap<>(entry.a)));
    }
}
