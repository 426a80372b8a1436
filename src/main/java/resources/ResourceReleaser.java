package resources;

/**
 * Closes or releases a runtime resource. Each supported type has its own cleanup path;
 * anything else is rejected by {@link UnknownResourceHandler#rejectUnknown(Object)}.
 */
public abstract class ResourceReleaser {

    public static void release2(Object resource) {
        try {
            // The first matching branch wins, so any object that is also AutoCloseable is closed
            // here rather than by a later branch.
            if (resource instanceof AutoCloseable) {
                ((AutoCloseable) resource).close();
            } else if (resource instanceof java.util.concurrent.ExecutorService) {
                ExecutorCloser.close((java.util.concurrent.ExecutorService) resource);
            } else if (resource instanceof android.content.res.TypedArray) {
                ((android.content.res.TypedArray) resource).recycle();
            } else if (resource instanceof android.media.MediaMetadataRetriever) {
                ((android.media.MediaMetadataRetriever) resource).release();
            } else if (resource instanceof android.media.MediaDrm) {
                ((android.media.MediaDrm) resource).release();
            } else {
                UnknownResourceHandler.rejectUnknown(resource);
            }
        } catch (Throwable t) {
            // Any failure, checked or not, propagates as its original type, not wrapped.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is erased at runtime, so the original throwable is thrown. The return type only
        // lets callers write "throw".
        throw (T) t;
    }
}
