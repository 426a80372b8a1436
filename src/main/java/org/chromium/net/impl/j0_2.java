/*
 * Provides helpers for traffic logging. One estimates header size as the total character count of
 * all names and values, and the other maps an integer terminal state to CronetLogger's
 * RequestTerminalState.
 */
package org.chromium.net.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class j0_2 {
    // Sums the lengths of all header names and values.
    public static long a(Map headers) {
        if (headers == null) {
            return 0L;
        }
        long sum = 0;
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            String key = (String) entry.getKey();
            if (key != null) {
                sum += key.length();
            }
            if (entry.getValue() == null) {
                continue;
            } else {
                for (String value : (List<String>) entry.getValue()) {
                    sum += value.length();
                }
            }
        }
        return sum;
    }

    public static CronetLogger.CronetTrafficInfo.RequestTerminalState b(int terminalState) {
        // Only 0 and 1 are mapped explicitly, so any other value, such as 2 or -1, yields
        // CANCELLED.
        switch (terminalState) {
            case 0:
                return CronetLogger.CronetTrafficInfo.RequestTerminalState.SUCCEEDED;
            case 1:
                return CronetLogger.CronetTrafficInfo.RequestTerminalState.ERROR;
            default:
                return CronetLogger.CronetTrafficInfo.RequestTerminalState.CANCELLED;
        }
    }
}
