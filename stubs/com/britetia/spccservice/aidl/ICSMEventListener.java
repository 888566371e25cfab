// Stand-in for the callback interface of Sonim's channel selector (CSM) service,
// com.britetia.spccservice.aidl.ICSMEventListener (an AIDL interface of Sonim's firmware, no
// package anywhere). com.britetia.csmlib.CSMEventListener implements its Stub and hands it to the
// service, which calls the members below; see ICSMServiceInterface for what the stand-in answers.
package com.britetia.spccservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICSMEventListener extends IInterface {

    void onCSMConnected(RSMInfo info) throws RemoteException;

    void onCSMDisconnected() throws RemoteException;

    void onCSMChannelChanged(int channel) throws RemoteException;

    void onCSMVolumeChanged(int volume) throws RemoteException;

    void onCSMChannelOff() throws RemoteException;

    void onCSMChannelOn() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one overrides no onTransact, so calls from another
     * process never reach the listener methods.
     */
    abstract class Stub extends Binder implements ICSMEventListener {
        private static final String DESCRIPTOR = "com.britetia.spccservice.aidl.ICSMEventListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
