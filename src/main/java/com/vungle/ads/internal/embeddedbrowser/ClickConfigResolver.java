/*
 * Maps a click-config index, given as text or as an int, to a c0_2 result. A null list gives b0.a.
 * A non-integer, negative or too-large index gives an a0 with a reason tag. A chosen entry for
 * which u.a gives null yields y.a; otherwise the result is a z wrapping u.a's result. Each a0 or
 * y.a case first passes its reason to dbg.
 */
package com.vungle.ads.internal.embeddedbrowser;

import java.util.List;

import kotlin.text.StringsKt;

/** Resolves the click behavior for an index into a list of click configs. */
public abstract class ClickConfigResolver {

    public static c0_2 resolveBehavior(String indexValue, List<com.vungle.ads.internal.model.s> configs) {
        // This check comes before parsing, so a null list returns b0.a even when indexValue is not
        // an integer.
        if (configs == null) {
            return b0.a;
        }
        int idx;
        if (indexValue == null) {
            // A missing index selects the first config.
            idx = 0;
        } else {
            // toIntOrNull yields null instead of throwing on text such as "1.5".
            Integer parsed = StringsKt.toIntOrNull(indexValue);
            if (parsed == null) {
                dbg("index is not an integer");
                return new a0("non_integer");
            }
            idx = parsed;
        }
        return resolveBehaviorAt(configs, idx);
    }

    public static c0_2 resolveBehaviorAt(List<com.vungle.ads.internal.model.s> configs, int index) {
        if (configs == null) {
            return b0.a;
        }
        if (index < 0) {
            dbg("index " + index + " is negative");
            return new a0("negative");
        }
        // For example, index 3 on a 3-entry list returns out_of_bounds.
        if (index >= configs.size()) {
            dbg("index " + index + " out of bounds (" + configs.size() + ")");
            return new a0("out_of_bounds");
        }
        w_2 config = u.a(configs.get(index));
        if (config == null) {
            dbg("configs[" + index + "] is {}");
            return y.a;
        }
        return new z(config);
    }

    private static void dbg(String reason) {
        boolean logFlag = com.vungle.ads.internal.util.v_2.a;
        com.vungle.ads.internal.util.u.a("EmbeddedBrowser", reason + ", original click behavior");
    }
}
