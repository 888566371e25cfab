// Stand-in for Sonim's channel selector (CSM) system service interface
// com.britetia.spccservice.aidl.ICSMServiceInterface, an AIDL interface of Sonim's firmware that no
// package serves. Used by com.britetia.csmlib (CSMServiceProvider, CSMManager), which gets the
// "csmsystemservice" binder from ServiceManager and calls the members below.
// Stub.asInterface answers as a device without the service: null for no binder, and null for a
// binder of another process too, since the firmware's descriptor and transaction codes aren't
// known; an in-process Stub is returned as itself.
package com.britetia.spccservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICSMServiceInterface extends IInterface {

    boolean registerDeathRecepient(IBinder token, String packageName) throws RemoteException;

    boolean registerCSMEventListener(String packageName, ICSMEventListener listener) throws RemoteException;

    int getCurrentChannel() throws RemoteException;

    int getKnobType() throws RemoteException;

    int getTotalAvailableChannels() throws RemoteException;

    String getRSMModelID() throws RemoteException;

    boolean isUIEnabled() throws RemoteException;

    boolean isCSMConnected() throws RemoteException;

    boolean setUIEnabled(boolean enabled) throws RemoteException;

    boolean setAudioEnabled(boolean enabled) throws RemoteException;

    boolean isAudioEnabled() throws RemoteException;

    boolean isPosIndicatorAvailable() throws RemoteException;

    boolean isStopperAvailable() throws RemoteException;

    boolean isCSMSwitchedOn() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, no onTransact is overridden, so a subclass can answer only
     * in-process callers; transactions from other processes get Binder's default handling.
     */
    abstract class Stub extends Binder implements ICSMServiceInterface {
        private static final String DESCRIPTOR = "com.britetia.spccservice.aidl.ICSMServiceInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICSMServiceInterface asInterface(IBinder obj) {
            IInterface local = obj != null ? obj.queryLocalInterface(DESCRIPTOR) : null;
            return local instanceof ICSMServiceInterface ? (ICSMServiceInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
