/*
 * Wraps the remote CSM service interface with one method per query or setting, and each method
 * makes a single blocking binder call. Every method catches RemoteException, prints its stack
 * trace, logs the outcome and returns a fixed default instead of throwing. The defaults are false
 * for booleans, 0 for the current channel, -1 for knob type and channel count, and an empty string
 * for the model ID. Instances come from CSMServiceProvider.get(Context) and keep the interface
 * they were given, even if the provider later looks the service up again.
 */
package com.britetia.csmlib;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import app.ptt.util.LogUtil;

import com.britetia.spccservice.aidl.ICSMServiceInterface;

public class CSMManager {
    private static final String TAG = "CSMLib"+":CSMManager";
    /**
     * Passed in by CSMServiceProvider, which makes no manager when the service lookup failed.
     */
    public ICSMServiceInterface mServiceInterface;
    public Context mContext;

    /**
     * Stores both references without checks, and the context is used only for its package name
     * during listener registration.
     */
    public CSMManager(ICSMServiceInterface iCSMServiceInterface, Context context) {
        mServiceInterface = iCSMServiceInterface;
        mContext = context;
    }
    /**
     * Passes the caller's package name and the listener's binder stub to the service, and after
     * success, service events reach the listener's on* hooks through its handler. Returns false if
     * the service reports failure or the call throws.
     */
    public boolean registerCSMEventListener(CSMEventListener listener) {
        boolean success = false;
        String pkg = mContext.getPackageName();
        try {
            success = mServiceInterface.registerCSMEventListener(pkg,
                    listener.callBack);
        } catch (RemoteException e){
            e.printStackTrace();
        }
        Log.d(TAG, LogUtil.newBuilder("registerCSMEventListener ").append(success ? "success" : "failure").toString());
        return success;
    }



    /**
     * Unlike the other int getters, the value left after a RemoteException here is 0, not -1.
     */
    public int getCurrentChannel(){
        int currentChannel = 0;
        try {
             currentChannel = mServiceInterface.getCurrentChannel();
        }catch (RemoteException e){
            e.printStackTrace();
        }
        LogUtil.logValue("CurrentChannel is ", currentChannel, TAG);
        return currentChannel;
    }

    /**
     * -1 is returned when the call throws, and no knob values are interpreted here.
     */
    public int getKnobType(){
        int knobType =-1;
        try {
            knobType = mServiceInterface.getKnobType();
        } catch (RemoteException e){
            e.printStackTrace();
        }
        LogUtil.logValue("Knob type : ", knobType, TAG);
        return knobType;

    }

    public int getTotalAvailableChannels(){
        int totalAvailableChannels = -1;
        try {
            totalAvailableChannels = mServiceInterface.getTotalAvailableChannels();
        }catch (RemoteException e){
            e.printStackTrace();

        }
        LogUtil.logValue("Available Channels : ", totalAvailableChannels, TAG);
        return totalAvailableChannels;
    }

    /**
     * On failure the result is the empty string, and a null returned by the service itself is
     * passed through unchanged.
     */
    public String getRSMModelID(){
        String modelId = "";
        try {
            modelId = mServiceInterface.getRSMModelID();
        }catch (RemoteException e){
            e.printStackTrace();
        }
        Log.d(TAG,"RSM model ID is : "+modelId);
        return modelId;

    }

    public boolean isUIEnabled(){
        boolean isUIEnabled = false;

        try {
            isUIEnabled = mServiceInterface.isUIEnabled();
        }catch (RemoteException e){
            e.printStackTrace();
        }
        Log.d(TAG,"isUIEnabled " + isUIEnabled );
        return isUIEnabled;
    }

    public boolean isCSMConnected(){
        boolean isCSMConnected = false;

        try {
            isCSMConnected = mServiceInterface.isCSMConnected();
        }catch (RemoteException e){
            e.printStackTrace();
        }
        Log.d(TAG,"isCSMConnected " + isCSMConnected);

        return isCSMConnected;
    }

    /**
     * Returns the service's own success flag for the request, not the new UI state, so call
     * isUIEnabled to read the state back.
     */
    public boolean setUIEnabled(boolean uiEnabled){
        boolean setUIEnabled = false;
        try {
            setUIEnabled = mServiceInterface.setUIEnabled(uiEnabled);
        }catch (RemoteException e){
            e.printStackTrace();
        }
        Log.d(TAG, LogUtil.newBuilder("setUIEnabled ").append(setUIEnabled ? "success" : "failure").toString());
        return setUIEnabled;
    }


    /**
     * As with setUIEnabled, the result reports whether the service accepted the change, and false
     * also covers a thrown RemoteException.
     */
    public boolean setAudioEnabled(boolean audioEnabled)
    {
        boolean setAudioEnabled = false;
        try {
            setAudioEnabled = mServiceInterface.setAudioEnabled(audioEnabled);
        }catch (RemoteException e){
            e.printStackTrace();
        }
        Log.d(TAG, LogUtil.newBuilder("setAudioEnabled ").append(setAudioEnabled ? "success" : "failure").toString());
        return setAudioEnabled;
    }

    public boolean isAudioEnabled(){
        boolean isAudioEnabled =false;
        try{
            isAudioEnabled = mServiceInterface.isAudioEnabled();
        }catch (RemoteException e){
            e.printStackTrace();
        }
        Log.d(TAG,"isAudioEnabled " + isAudioEnabled );
        return isAudioEnabled;
    }

    /**
     * Capability queries like this one and isStopperAvailable report false both when the feature
     * is absent and when the call fails.
     */
    public boolean isPosIndicatorAvailable(){
        boolean isPosIndAvail = false;
        try {
            isPosIndAvail = mServiceInterface.isPosIndicatorAvailable();
        } catch (RemoteException e){
            e.printStackTrace();
        }
        Log.d(TAG,"isPosIndicatorAvailable is " + isPosIndAvail );
        return isPosIndAvail;
    }

    public boolean isStopperAvailable(){
        boolean isStopperAvailable = false;
        try{
            isStopperAvailable= mServiceInterface.isStopperAvailable();
        }catch (RemoteException e){
            e.printStackTrace();
        }
        Log.d(TAG,"isStopperAvailable is " + isStopperAvailable );
        return isStopperAvailable;
    }

    public boolean isCSMSwitchedOn(){
        boolean isCSMSwitchedOn = false;
        try {
            isCSMSwitchedOn = mServiceInterface.isCSMSwitchedOn();
        } catch (RemoteException e){
            e.printStackTrace();
        }
        Log.d(TAG,"isCSMSwitchedOn " + isCSMSwitchedOn );
        return isCSMSwitchedOn;
    }

}
