// Stand-in for Cronet's org.chromium.net.impl.CronetLogger: only the terminal-state enum that
// org/chromium/net/impl/j0_2.java returns.
package org.chromium.net.impl;

public abstract class CronetLogger {
    public static class CronetTrafficInfo {
        public enum RequestTerminalState {
            SUCCEEDED,
            ERROR,
            CANCELLED
        }
    }
}
