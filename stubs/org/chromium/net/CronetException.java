// Stand-in for Cronet's org.chromium.net.CronetException, the base of the exceptions
// org/chromium/net/impl/h0.java returns.
package org.chromium.net;

import java.io.IOException;

public abstract class CronetException extends IOException {
    protected CronetException(String message, Throwable cause) {
        super(message, cause);
    }
}
