// Stand-in for Kyocera's MDM policy service interface com.kyocera.mdm.IMdmPolicyManager (an AIDL
// interface of Kyocera's firmware, no package anywhere). Used by app/mdm/MdmPolicyManager.java,
// which gets the "mdm_policy" binder from ServiceManager and calls the four members below.
// Written as AIDL generates it: Stub.asInterface gives null for a null binder (a device without
// Kyocera's service, e.g. any non-Kyocera device or Robolectric), the local object for an
// in-process Stub, and otherwise a Proxy that makes binder transactions.
// UNSURE: the descriptor and the transaction codes (FIRST_CALL_TRANSACTION + 0..3 in the order
// below) are guesses; they must match Kyocera's service to work on a device.
package com.kyocera.mdm;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMdmPolicyManager extends IInterface {

    int getVersion() throws RemoteException;

    String getAssignedPttIntentName(ComponentName who, int userId) throws RemoteException;

    String getAssignedPttPackageName(ComponentName who, int userId) throws RemoteException;

    boolean setAssignePttApp(ComponentName who, String packageName, String intentName, int userId)
            throws RemoteException;

    abstract class Stub extends Binder implements IMdmPolicyManager {
        private static final String DESCRIPTOR = "com.kyocera.mdm.IMdmPolicyManager";

        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getAssignedPttIntentName = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAssignedPttPackageName = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setAssignePttApp = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMdmPolicyManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMdmPolicyManager) {
                return (IMdmPolicyManager) iin;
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
                case TRANSACTION_getVersion:
                    data.enforceInterface(DESCRIPTOR);
                    int version = getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                case TRANSACTION_getAssignedPttIntentName: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName who = readComponent(data);
                    String result = getAssignedPttIntentName(who, data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getAssignedPttPackageName: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName who = readComponent(data);
                    String result = getAssignedPttPackageName(who, data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setAssignePttApp: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName who = readComponent(data);
                    String packageName = data.readString();
                    String intentName = data.readString();
                    boolean result = setAssignePttApp(who, packageName, intentName, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static ComponentName readComponent(Parcel data) {
            return data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
        }

        private static void writeComponent(Parcel data, ComponentName who) {
            if (who != null) {
                data.writeInt(1);
                who.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        private static final class Proxy implements IMdmPolicyManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getVersion, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getAssignedPttIntentName(ComponentName who, int userId) throws RemoteException {
                return callForString(TRANSACTION_getAssignedPttIntentName, who, userId);
            }

            @Override
            public String getAssignedPttPackageName(ComponentName who, int userId) throws RemoteException {
                return callForString(TRANSACTION_getAssignedPttPackageName, who, userId);
            }

            private String callForString(int code, ComponentName who, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeComponent(data, who);
                    data.writeInt(userId);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setAssignePttApp(ComponentName who, String packageName, String intentName, int userId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeComponent(data, who);
                    data.writeString(packageName);
                    data.writeString(intentName);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_setAssignePttApp, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
