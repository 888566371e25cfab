/*
 * Receives CSM events from the remote service through the callBack binder stub and replays each
 * one on the thread that owns mHandler, where the matching public on* method runs. Each stub
 * method copies its argument into a final local, wraps the call in a Runnable and sends it as a
 * message. As a result the hooks run one after another on that thread instead of on a binder
 * thread. The public hooks only log by default, and callBack is the object
 * CSMManager.registerCSMEventListener hands to the service.
 */
package com.britetia.csmlib;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import app.ptt.util.LogUtil;

import com.britetia.spccservice.aidl.ICSMEventListener;
import com.britetia.spccservice.aidl.RSMInfo;

public class CSMEventListener {
    private static final String TAG = "CSMLib"+":CSMEventListener";
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * this listener, and that thread must have a Looper or construction fails. Messages sent here
     * carry a Runnable callback, which Handler runs in place of handleMessage, so handleMessage
     * does nothing for them.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler
            = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

        }
    };

    public ICSMEventListener callBack
            = new ICSMEventListener.Stub() {

        @Override
        public void onCSMConnected(RSMInfo info) throws RemoteException {
            // The final copy lets the anonymous Runnable capture the value, and the other
            // callbacks with arguments follow the same pattern.
            final RSMInfo rsmInfo = info;
            Message
                    .obtain(mHandler, new Runnable() {
                        @Override
                        public void run() {
                            CSMEventListener.this.onCSMConnected(rsmInfo);
                        }
                    })
                    .sendToTarget();
        }

        @Override
        public void onCSMDisconnected() throws RemoteException {
            Message.obtain(mHandler, new Runnable() {
                @Override public void run() {
                    CSMEventListener.this.onCSMDisconnected();
                }
            }).sendToTarget();
        }


        @Override
        public void onCSMChannelChanged(int channelNum) throws RemoteException {
            final int channel = channelNum;

            Message.obtain(mHandler, new Runnable() {
                @Override
                public void run() {
                    CSMEventListener.this.onCSMChannelChanged(channel);
                }
            }).sendToTarget();
        }

        @Override
        public void onCSMVolumeChanged(int value) throws RemoteException {
            final int volume = value;
            Message.obtain(mHandler, new Runnable() {
                @Override
                public void run() {
                    CSMEventListener.this.onCSMVolumeChanged(volume);
                }
            }).sendToTarget();
        }

        @Override
        public void onCSMChannelOff() throws RemoteException {
            Message.obtain(mHandler, new Runnable() {
                @Override
                public void run() {
                    CSMEventListener.this.onCSMChannelOff();
                }
            }).sendToTarget();

        }

        @Override
        public void onCSMChannelOn() throws RemoteException {
            Message.obtain(mHandler, new Runnable() {
                @Override
                public void run() {
                    CSMEventListener.this.onCSMChannelOn();
                }
            }).sendToTarget();

        }
    };

    /**
     * Runs on the handler thread, and by default it only logs and ignores rsmInfo.
     */
    public void onCSMConnected(RSMInfo rsmInfo){
        Log.d(TAG,"CSM Connected");
    }

    public void onCSMDisconnected(){
        Log.d(TAG,"CSM Disconnected");
    }

    public void onCSMChannelChanged(int channel){
        LogUtil.logValue("CSM Channel changed ", channel, TAG);
    }

    public void onCSMVolumeChanged(int volume){
        LogUtil.logValue("CSM volume changed ", volume, TAG);
    }

    public void onCSMChannelOn(){
        Log.d(TAG,"CSM Channel ON");
    }

    public void onCSMChannelOff(){
        Log.d(TAG,"CSM Channel Off");
    }
}
