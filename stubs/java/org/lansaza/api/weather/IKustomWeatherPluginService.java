// Stand-in for the host's plug-in service interface (the host-plug-in API can't be had here), written
// by hand in the form the AIDL tool gives. The method names are the host's own; the transaction codes
// follow the method order (L0 first, X0 second), as the host expects.
//   L0(): refresh the plug-in's purchases.
//   X0(): the plug-in's purchases, encrypted for the host.
package org.lansaza.api.weather;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKustomWeatherPluginService extends IInterface {

    void L0() throws RemoteException;

    String X0() throws RemoteException;

    abstract class Stub extends Binder implements IKustomWeatherPluginService {

        private static final String DESCRIPTOR = "org.lansaza.api.weather.IKustomWeatherPluginService";

        static final int TRANSACTION_L0 = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_X0 = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKustomWeatherPluginService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IKustomWeatherPluginService) {
                return (IKustomWeatherPluginService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_L0:
                    data.enforceInterface(DESCRIPTOR);
                    L0();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_X0:
                    data.enforceInterface(DESCRIPTOR);
                    String result = X0();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IKustomWeatherPluginService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void L0() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_L0, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String X0() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_X0, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
