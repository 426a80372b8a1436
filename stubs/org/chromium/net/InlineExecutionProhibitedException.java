// Stand-in for Cronet's org.chromium.net.InlineExecutionProhibitedException, thrown by
// org/chromium/net/impl/h0.java.
package org.chromium.net;

import java.util.concurrent.RejectedExecutionException;

public final class InlineExecutionProhibitedException extends RejectedExecutionException {
    public InlineExecutionProhibitedException() {
        super("Inline execution is prohibited for this request");
    }
}
