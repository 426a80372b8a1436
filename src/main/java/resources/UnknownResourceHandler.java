package resources;

/**
 * Fallback for unsupported resource types: any release request that is not of one of the
 * recognized resource types aborts immediately.
 */
public abstract class UnknownResourceHandler {

    /** Always rejects the supplied object. */
    public static void rejectUnknown(Object resource) {
        // The exception has no message, and ResourceReleaser rethrows it unchanged.
        throw new IllegalArgumentException();
    }
}
