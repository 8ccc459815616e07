/*
 * Base for binder objects that receive calls. The constructor registers the object as the local
 * interface for its descriptor, and onTransact checks each incoming call before handing it to
 * dispatchTransaction, which a subclass overrides to decode the arguments.
 */
package app.signin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    protected boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        // throw null raises NullPointerException, so every subclass that receives calls must
        // override this.
        throw null;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // codes above the user range are system transactions handled by Binder itself
        if (code > 16777215) {
            // A system code that Binder does not handle itself still falls through to
            // dispatchTransaction.
            if (super.onTransact(code, parcel, reply, flags)) {
                return true;
            }
        } else {
            // Throws SecurityException unless the parcel starts with this object's descriptor
            // token, as ServiceProxy.obtainData writes it.
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(code, parcel, reply, flags);
    }
}
