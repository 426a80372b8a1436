/*
 * Defines a Binder IPC contract for a message port that closes and sends strings or byte arrays,
 * either inline in a Parcel or through an AssetFileDescriptor. Stub.asInterface turns an IBinder
 * into an IMessagePort: a binder whose local interface is an IMessagePort is returned as is, and
 * any other binder is wrapped in Proxy2. Proxy2 writes the DESCRIPTOR token and then the arguments
 * into a Parcel and calls transact with a TRANSACTION_ code. Stub.onTransact checks the token,
 * reads the arguments in the same order and calls the abstract methods. Both sides use the same
 * codes and DESCRIPTOR.
 */
package org.chromium.android_webview.js_sandbox.common;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import androidx.annotation.RestrictTo;

/**
 * Marks the interface for use only inside its own library; lint performs this check, not the
 * runtime.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface IMessagePort extends IInterface
{
  /** Default implementation for IMessagePort. */
  public static class Default implements IMessagePort
  {
    /**
     * Each method of Default does nothing, asBinder returns null and getInterfaceVersion returns
     * 0, so no transaction ever happens through it.
     */
    @Override public void close() {}
    @Override public void sendString(java.lang.String message) {}
    @Override public void sendStringOverFd(android.content.res.AssetFileDescriptor message) {}
    @Override public void sendArrayBuffer(byte[] message) {}
    @Override public void sendArrayBufferOverFd(android.content.res.AssetFileDescriptor message) {}
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
    @Override
    public int getInterfaceVersion() {
      return 0;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IMessagePort
  {
    /** Construct the stub and attach it to the interface. */
    @SuppressWarnings("this-escape")
    public Stub() {
      // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface can hand
      // it back directly, with no Parcel round trip.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an org.chromium.android_webview.js_sandbox.common.IMessagePort interface,
     * generating a proxy if needed.
     */
    public static IMessagePort asInterface(android.os.IBinder obj) {
      // A null binder maps to a null interface, not to a Proxy2.
      if ((obj == null)) {
        return null;
      }
      // queryLocalInterface returns non-null only for a binder that attached an interface under
      // this DESCRIPTOR; the instanceof check makes sure that interface really is an IMessagePort
      // before the cast.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IMessagePort))) {
        return ((IMessagePort) iin);
      }
      // Any other binder gets a Proxy2, which forwards each call through transact.
      return new Proxy2(obj);
    }
    @Override
    public android.os.IBinder asBinder() {
      return this;
    }
    /**
     * Returns true when this interface handled the code.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      // Only user-call codes must carry the caller's token; enforceInterface throws
      // SecurityException when data does not begin with DESCRIPTOR, so Proxy2 writes the token
      // before any argument.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        // INTERFACE_TRANSACTION lies outside the user range, so it is answered with the descriptor
        // without a token check.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        // Its code, 1 + 16777214 = 16777215, equals LAST_CALL_TRANSACTION, so the token check
        // above still applies.
        case TRANSACTION_getInterfaceVersion:
        {
          // The no-exception header must come before the int because Proxy2 calls readException
          // before readInt.
          reply.writeNoException();
          reply.writeInt(getInterfaceVersion());
          return true;
        }
      }
      // Each case reads its arguments in exactly the order Proxy2 wrote them, calls the
      // implementation, then writes the no-exception header that Proxy2's readException consumes.
      switch (code)
      {
        case TRANSACTION_close:
        {
          this.close();
          reply.writeNoException();
          break;
        }
        case TRANSACTION_sendString:
        {
          java.lang.String _arg0;
          // writeString accepts null, so this may be null.
          _arg0 = data.readString();
          this.sendString(_arg0);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_sendStringOverFd:
        {
          android.content.res.AssetFileDescriptor _arg0;
          // readTypedObject reads the presence marker written by writeTypedObject and returns null
          // when the sender passed null.
          _arg0 = data.readTypedObject(android.content.res.AssetFileDescriptor.CREATOR);
          this.sendStringOverFd(_arg0);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_sendArrayBuffer:
        {
          byte[] _arg0;
          // createByteArray allocates a new array of the written length, or returns null for a
          // null array.
          _arg0 = data.createByteArray();
          this.sendArrayBuffer(_arg0);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_sendArrayBufferOverFd:
        {
          android.content.res.AssetFileDescriptor _arg0;
          _arg0 = data.readTypedObject(android.content.res.AssetFileDescriptor.CREATOR);
          this.sendArrayBufferOverFd(_arg0);
          reply.writeNoException();
          break;
        }
        default:
        {
          // Codes outside this interface go to Binder.onTransact.
          return super.onTransact(code, data, reply, flags);
        }
      }
      // Returning true makes the caller's transact return true, which Proxy2 treats as
      // implemented.
      return true;
    }
    /**
     * Client side: it holds only the remote binder and a cached version. Each call obtains two
     * pooled Parcels and recycles them in finally, even when transact throws.
     */
    private static class Proxy2 implements IMessagePort
    {
      private android.os.IBinder remote;
      /**
       * -1 means not yet fetched; a remote answer of -1 would be fetched again on every call.
       */
      private int cachedVersion = -1;
      Proxy2(android.os.IBinder remote) {
        this.remote = remote;
      }
      @Override
      public android.os.IBinder asBinder() {
        return remote;
      }
      @Override public void close() throws android.os.RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          // The token must precede the arguments because Stub checks it first.
          data.writeInterfaceToken(Proxy2.DESCRIPTOR);
          // transact returns false when the remote onTransact did not handle the code, which is
          // reported as an unimplemented method.
          boolean _status = remote.transact(Stub.TRANSACTION_close, data, reply, 0);
          if (!_status) {
            throw new android.os.RemoteException("Method close is unimplemented.");
          }
          // readException rethrows an exception the remote wrote into the reply; otherwise it
          // consumes the no-exception header.
          reply.readException();
        }
        finally {
          // Recycling returns both Parcels to the pool, so neither may be used afterwards.
          reply.recycle();
          data.recycle();
        }
      }
      @Override 
      public int getInterfaceVersion() throws android.os.RemoteException {
        // Only the first call crosses to the remote; a returned 1 is cached, and later calls
        // return it with no transaction.
        if (cachedVersion == -1) {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(Stub.TRANSACTION_getInterfaceVersion, data, reply, 0);
            reply.readException();
            cachedVersion = reply.readInt();
          } finally {
            reply.recycle();
            data.recycle();
          }
        }
        return cachedVersion;
      }
      @Override public void sendString(java.lang.String message) throws android.os.RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(Proxy2.DESCRIPTOR);
          // A null message is written as null and read back as null by Stub.
          data.writeString(message);
          boolean _status = remote.transact(Stub.TRANSACTION_sendString, data, reply, 0);
          if (!_status) {
            throw new android.os.RemoteException("Method sendString is unimplemented.");
          }
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override public void sendStringOverFd(android.content.res.AssetFileDescriptor message) throws android.os.RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(Proxy2.DESCRIPTOR);
          // Flags 0 with writeTypedObject writes a presence marker and then the descriptor, so a
          // null message arrives as null.
          data.writeTypedObject(message, 0);
          boolean _status = remote.transact(Stub.TRANSACTION_sendStringOverFd, data, reply, 0);
          if (!_status) {
            throw new android.os.RemoteException("Method sendStringOverFd is unimplemented.");
          }
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override public void sendArrayBuffer(byte[] message) throws android.os.RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(Proxy2.DESCRIPTOR);
          // The bytes are copied into the Parcel, so later changes to message do not reach the
          // receiver.
          data.writeByteArray(message);
          boolean _status = remote.transact(Stub.TRANSACTION_sendArrayBuffer, data, reply, 0);
          if (!_status) {
            throw new android.os.RemoteException("Method sendArrayBuffer is unimplemented.");
          }
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override public void sendArrayBufferOverFd(android.content.res.AssetFileDescriptor message) throws android.os.RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(Proxy2.DESCRIPTOR);
          data.writeTypedObject(message, 0);
          boolean _status = remote.transact(Stub.TRANSACTION_sendArrayBufferOverFd, data, reply, 0);
          if (!_status) {
            throw new android.os.RemoteException("Method sendArrayBufferOverFd is unimplemented.");
          }
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
    /**
     * Stub and Proxy2 both read these constants, so each code stays identical on both sides; close
     * uses offset 5, the send methods use offsets 1 to 4, and no method uses offset 0.
     */
    static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_sendString = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_sendStringOverFd = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_sendArrayBuffer = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_sendArrayBufferOverFd = (IBinder.FIRST_CALL_TRANSACTION + 4);
    /**
     * 1 + 16777214 = 16777215, the top of the user range, well clear of the method codes.
     */
    static final int TRANSACTION_getInterfaceVersion = (IBinder.FIRST_CALL_TRANSACTION + 16777214);
  }
  static final int VERSION = 1;
  /**
   * The '$' characters become dots when the interface is initialised; Proxy2 writes the resulting
   * name as its token, Stub checks it and passes it to attachInterface.
   */
  static final String DESCRIPTOR = "org$chromium$android_webview$js_sandbox$common$IMessagePort".replace('$', '.');
  /**
   * Through Proxy2, each method throws RemoteException when transact returns false or the remote
   * reply carries an exception.
   */
  public void close() throws android.os.RemoteException
;
  public void sendString(java.lang.String message) throws android.os.RemoteException
;
  public void sendStringOverFd(android.content.res.AssetFileDescriptor message) throws android.os.RemoteException
;
  public void sendArrayBuffer(byte[] message) throws android.os.RemoteException
;
  public void sendArrayBufferOverFd(android.content.res.AssetFileDescriptor message) throws android.os.RemoteException
;
  public int getInterfaceVersion() throws android.os.RemoteException;
}
