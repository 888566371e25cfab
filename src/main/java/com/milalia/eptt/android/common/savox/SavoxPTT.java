/*
 * Adapts a Bluetooth PTT accessory to the ServiceControl interface by owning a SavoxPTTService and
 * turning the messages it posts into PTT and emergency callbacks. setContext must be called before
 * start. start creates the service once and starts it on the given address only when a local
 * Bluetooth adapter exists. The service reports through SavoxPttHandler: read messages carry raw
 * bytes that are matched at fixed offsets, and device-name messages record the connected name. The
 * handler reads the listener fields on each message, so a newly registered listener applies from
 * the next message on.
 */
package com.milalia.eptt.android.common.savox;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.base.ButtonSource;
import app.base.ServiceControl;

import app.core.api.AppLog;
import app.ptt.util.LogUtil;

import com.milalia.eptt.jcommon.Debugger;

public class SavoxPTT implements ServiceControl {
    private static final String TAG = "SPTT";

    public static final int MESSAGE_READ = 1;
    public static final int MESSAGE_DEVICE_NAME = 2;
    public static final String DEVICE_NAME = "device_name";
    public static final String MESSAGE_DATA = "mesg_data";

    private String mConnectedDeviceName = null;
    private SavoxPTTService mPTTService = null;
    /**
     * Created with this instance and given to the service built in start, so all service messages
     * are handled here. The no-argument Handler constructor binds it to the Looper of the thread
     * that constructs SavoxPTT.
     */
    private final SavoxPttHandler mHandler = new SavoxPttHandler(this);
    private Context context = null;

    private ButtonSource.PttListener pttListener = null;
    private ButtonSource.EmergencyListener emergencyListener = null;
    /**
     * Null when the device has no Bluetooth; start then still creates the service but never starts
     * it.
     */
    private final BluetoothAdapter mBluetoothAdapter;

    public SavoxPTT() {
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Debugger.e(TAG, "Bluetooth is not available");
        }
    }

    @Override
    public void registerEmergencyListener(ButtonSource.EmergencyListener pListener) {
        this.emergencyListener = pListener;
    }

    @Override
    public void registerEmergencyActionListener(ButtonSource.EmergencyActionListener pListener) {
        // Not supported.
    }

    @Override
    public void registerOtherEventListener(ButtonSource.OtherEventListener pListener) {
        // Not supported.
    }

    @Override
    public void registerPttListener(ButtonSource.PttListener pListener) {
        this.pttListener = pListener;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void start(String macAddr) {
        // Without a context nothing is created. The context is only checked here and is not passed
        // to the service.
        if (context == null) {
            Debugger.e(TAG, "No context!");
            return;
        }
        
        // Later start calls reuse the existing service and call start on it again with the new
        // address.
        if (mPTTService == null) {
            Debugger.i(TAG, "Create Savox PTT service");
            // Initialize the SavoxPTTService
            mPTTService = new SavoxPTTService(mHandler);
        }

        if (mBluetoothAdapter != null) mPTTService.start(macAddr);
    }

    @Override
    public void stop() {
        // The service object is kept after stopping, so a later start reuses it.
        if (mPTTService != null) {
            Debugger.i(TAG, "Stop Savox PTT Service");
            mPTTService.stop();
        }
    }

    // We just pick out all PTT, Emergency events and skip the rest.
    public static final class SavoxPttHandler extends Handler {
        private final SavoxPTT savoxPtt;
        
        public SavoxPttHandler(SavoxPTT savoxPtt) {this.savoxPtt = savoxPtt; }

        /**
         * These flags track the last reported state so that each press and each release is
         * reported once. Repeated press frames after a down are ignored until a release frame
         * arrives.
         */
        private boolean pttPressed = false;
        private boolean emergencyPressed = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_READ:
                byte[] readBuf = msg.getData().getByteArray(MESSAGE_DATA);
                if (readBuf != null) {
                    int len = readBuf.length;
                    final int max_len = 8;
                    // Only the first eight bytes are logged; the full buffer is still used for
                    // matching.
                    if (len > max_len) len = max_len;
                    Debugger.i(TAG, LogUtil.startBuilder("PTT data=").append(AppLog.hexDump(readBuf, 0, len)).toString());
                    if (savoxPtt.pttListener != null) {
                        boolean sendPTTDown = false;
                        boolean sendPTTUp = false;
                        // Two frame layouts are accepted: one tested on bytes 4 and 5, the other
                        // on bytes 4 and 6. Example: a press frame while pttPressed is false sets
                        // it and sends one onPttDown, and a second press frame sends nothing.
                        if (readBuf[4] == 0x3d && readBuf[5] == 0x50 || readBuf[4] == 0x53 && readBuf[6] == 0x50) {
                            if (!pttPressed) {
                                pttPressed = true;
                                sendPTTDown = true;
                            }
                        } else if (readBuf[4] == 0x3d && readBuf[5] == 0x52 || readBuf[4] == 0x53 && readBuf[6] == 0x52) {
                            if (pttPressed) {
                                pttPressed = false;
                                sendPTTUp = true;
                            }
                        }
                        if (sendPTTDown) savoxPtt.pttListener.onPttDown();
                        else if (sendPTTUp) savoxPtt.pttListener.onPttUp();
                    }
                    if (savoxPtt.emergencyListener != null) {
                        boolean sendEmerDown = false;
                        boolean sendEmerUp = false;
                        // Checked separately from the PTT result on the same frame. Press and
                        // release use the same frame test and differ only in byte 6.
                        if (readBuf[4] == 0x45 || (readBuf[1] == 0x45 && readBuf[5] == 0x3D)) {
                            if (readBuf[6] == 0x50) {
                                if (!emergencyPressed) {
                                    emergencyPressed = true;
                                    sendEmerDown = true;
                                }
                            }
                        }
                        if (readBuf[4] == 0x45 || (readBuf[1] == 0x45 && readBuf[5] == 0x3D)) {
                            if (readBuf[6] == 0x52) {
                                if (emergencyPressed) {
                                    emergencyPressed = false;
                                    sendEmerUp = true;
                                }
                            }
                        }
                        // At most one emergency callback per frame, and only when the pressed
                        // state changes.
                        if (sendEmerDown) savoxPtt.emergencyListener.onEmergencyDown();
                        else if (sendEmerUp) savoxPtt.emergencyListener.onEmergencyUp();
                    }
                }
                break;
            case MESSAGE_DEVICE_NAME:
                // Stored only for logging; nothing else in this class reads it.
                savoxPtt.mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Debugger.i(TAG, "Connected to " + savoxPtt.mConnectedDeviceName);
                break;
            default:
                break;
            }
        }
    }

    // Tell base class what to support (True/False) here.
    @Override public boolean hasPttButton() {return true;}
    @Override public boolean hasEmergencyButton() {return true;}
    @Override public boolean hasEmergencyAction() {return false;}
    @Override public boolean hasOtherEvents() {return false;}
    @Override public boolean debounceEvents() {return false;}
    /**
     * Accepts every name without looking at the argument.
     */
    public boolean isDeviceSupported(String name) {
        return true;
    }
}
