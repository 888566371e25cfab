/*
 * Defines a client view of a system service reached over binder, with methods to register a client
 * binder, read an IMEI for a slot, end a call and read a version string. Stub.asInterface returns
 * a local implementation when one is attached to the binder, and a Proxy otherwise. Each Proxy
 * method writes the interface token and its arguments, then makes a synchronous transaction under
 * a fixed code (20, 145, 15, 160). It calls readException to rethrow any exception the service
 * reported, then reads the result. Both parcels are recycled in finally, so an exception does not
 * leak them.
 */
package spcc.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServiceInterface extends IInterface {
    void registerClient(IBinder object, String pkgName) throws RemoteException;
    String getImei(int slot) throws RemoteException;
	boolean endCall() throws RemoteException;
	String getVersion() throws RemoteException;

    abstract class Stub extends Binder implements ServiceInterface {

        public Stub() {
        }

        /**
         * Null input gives null; a binder whose local interface under the token string is a
         * ServiceInterface is returned directly, and any other binder becomes a Proxy.
         */
        public static ServiceInterface asInterface(IBinder binder) {
            if(binder == null) {
                return (ServiceInterface)null;
            } else {
                IInterface iin = binder.queryLocalInterface("com.britetia.spccservice.aidl.IServiceInterface");
                return (ServiceInterface)(iin != null && iin instanceof ServiceInterface?(ServiceInterface)iin:new ServiceInterface.Stub.Proxy(binder));
            }
        }

        public static class Proxy implements ServiceInterface {
            public IBinder remote;

            public Proxy(IBinder remote1) {
                this.remote = remote1;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean endCall() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken("com.britetia.spccservice.aidl.IServiceInterface");
                    // Flag 0 makes the call wait for the reply that readException and readInt then
                    // consume; the boolean comes back as an int, nonzero meaning true.
                    this.remote.transact(15, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
            
            public void registerClient(IBinder binder, String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.britetia.spccservice.aidl.IServiceInterface");
                    // The client's own binder is sent as a strong reference, followed by the
                    // package name; the reply carries no value, only a possible exception.
                    _data.writeStrongBinder(binder);
                    _data.writeString(pkgName);
                    this.remote.transact(20, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getImei(int slot) throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.britetia.spccservice.aidl.IServiceInterface");
                    _data.writeInt(slot);
                    // The slot number is the only argument; the reply is a string read after the
                    // exception header.
                    this.remote.transact(145, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

			@Override
			public String getVersion() throws RemoteException {
				String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.britetia.spccservice.aidl.IServiceInterface");
                    this.remote.transact(160, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
			}
        }
    }
}
