// Stand-in for the trace service's binder interface (com.oplus.utrace.lib.IUTraceInterface), in the
// form an AIDL compiler gives: the SDK hands its window databases over in a Bundle ("send_dbs": file
// name -> ParcelFileDescriptor) and gets back "received_dbs" and "sdk_config".
package com.oplus.utrace.lib;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUTraceInterface extends IInterface {

    Bundle sendTraceFiles(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IUTraceInterface {
        private static final String DESCRIPTOR = "com.oplus.utrace.lib.IUTraceInterface";
        private static final int TRANSACTION_sendTraceFiles = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUTraceInterface asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IUTraceInterface ? (IUTraceInterface) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_sendTraceFiles) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            Bundle result = sendTraceFiles(data.readBundle(getClass().getClassLoader()));
            reply.writeNoException();
            reply.writeBundle(result);
            return true;
        }

        private static class Proxy implements IUTraceInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle sendTraceFiles(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeBundle(bundle);
                    remote.transact(TRANSACTION_sendTraceFiles, data, reply, 0);
                    reply.readException();
                    return reply.readBundle(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
