/*
 * Returns the numeric error code carried by an AconfigStorageReadException through one static
 * helper.
 */
package flags;

import android.os.flagging.AconfigStorageReadException;

public abstract class StorageErrors {

    public static int errorCodeOf(AconfigStorageReadException exception) {
        return exception.getErrorCode();
    }
}
