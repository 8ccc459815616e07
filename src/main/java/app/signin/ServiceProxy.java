/*
 * Client side of a binder call. It holds the remote binder and its descriptor; obtainData starts a
 * request parcel with the interface token, a subclass writes its arguments, and transactAndRecycle
 * sends the parcel and releases it with the reply.
 */
package app.signin;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class ServiceProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected ServiceProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    protected final Parcel obtainData() {
        Parcel data = Parcel.obtain();
        // The token goes first so the receiving side's enforceInterface, as in RemoteStub, accepts
        // the call.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    // sends the call and recycles both parcels; any failure is rethrown unchecked
    protected final void transactAndRecycle(int code, Parcel parcel) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                this.remote.transact(code, parcel, reply, 0);
                // Rethrows an exception the remote side wrote into the reply.
                reply.readException();
            } finally {
                // The request parcel is recycled here, so callers must not touch it after this
                // call.
                parcel.recycle();
                reply.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so checked exceptions such as RemoteException pass out
        // undeclared and unwrapped; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
