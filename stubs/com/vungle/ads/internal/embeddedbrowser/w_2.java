// Stand-in for the Vungle SDK's obfuscated embeddedbrowser.w_2: a non-empty click config, read
// from the model by u.a for ClickConfigResolver (first commit).
package com.vungle.ads.internal.embeddedbrowser;

import java.util.Map;

public final class w_2 {
    public final Map<String, String> a;

    w_2(Map<String, String> fields) {
        this.a = fields;
    }
}
