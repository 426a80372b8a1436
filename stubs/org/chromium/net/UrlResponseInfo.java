// Stand-in for Cronet's org.chromium.net.UrlResponseInfo: only the nested HeaderBlock that
// org/chromium/net/impl/a1_2.java extends.
package org.chromium.net;

import java.util.List;
import java.util.Map;

public abstract class UrlResponseInfo {
    public abstract static class HeaderBlock {
        public abstract List<Map.Entry<String, String>> getAsList();

        public abstract Map<String, List<String>> getAsMap();
    }
}
