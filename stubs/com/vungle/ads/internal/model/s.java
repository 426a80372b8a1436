// Stand-in for the Vungle SDK's obfuscated model.s: one click-config entry of an ad's model, as
// its key/value fields, read by ClickConfigResolver (first commit).
package com.vungle.ads.internal.model;

import java.util.Map;

public final class s {
    public final Map<String, String> a;

    public s(Map<String, String> fields) {
        this.a = fields;
    }
}
