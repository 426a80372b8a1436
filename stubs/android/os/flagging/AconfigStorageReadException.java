// Stand-in for android.os.flagging.AconfigStorageReadException (API 36, absent from the SDK 35
// android-all the build uses); only what flags/StorageErrors.java calls.
package android.os.flagging;

public class AconfigStorageReadException extends RuntimeException {
    private final int errorCode;

    public AconfigStorageReadException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
