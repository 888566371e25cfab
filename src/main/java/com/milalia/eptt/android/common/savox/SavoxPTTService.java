package com.milalia.eptt.android.common.savox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.core.api.AppLog;
import app.ptt.util.LogUtil;

import com.milalia.eptt.jcommon.Debugger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing the Bluetooth
 * connection with a Savox device. It has a thread for connecting with a
 * device, and a thread for receiving data when connected.
 */
public class SavoxPTTService {
    // Debugging
    private static final String TAG = "SPTTServ";
    /**
     * Number of consecutive failed connect attempts, each about one second apart, before
     * connectingState gives up and the service returns to DISABLED.
     */
    private static final int SPIN_COUNT_MAX = 10;

    // Serial Port Profile UUID, used for an insecure connection
    private static final UUID MY_UUID_INSECURE =
        UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    // Member fields
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private ConnectingThread mConnectingThread;
    private ConnectedThread mConnectedThread;

    private String address = null;
    private String name = "Unknown";

    private final DisabledState disabledState = new DisabledState();
    private final ConnectingState connectingState = new ConnectingState();
    private final ConnectedState connectedState = new ConnectedState();

    /**
     * Every state change goes through setState, which first tears down the thread owned by the
     * state being left, so at most one worker thread is live at a time.
     */
    private BaseState currentState = disabledState;

    /**
     * Constructor.
     * @param handler  A Handler to send messages to
     */
    public SavoxPTTService(Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        mHandler = handler;
    }

    /**
     * Set the current state of the connection
     *
     * @param state The new connection state
     */
    private synchronized void setState(State state) {
        // Close resources for current state
        switch (currentState.getState()) {
            // Leaving DISABLED begins a fresh round of attempts, so the retry budget starts again
            // at zero.
            case DISABLED:
                connectingState.resetSpinCount();
                break;
            case CONNECTED:
                // Cancel any thread currently running a connection
                if (mConnectedThread != null) {
                    // Closing the socket makes the blocked read in the connected thread throw,
                    // which ends its loop; it still calls currentState.connectionLost(), but by
                    // then the new state ignores it.
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                break;
            case CONNECTING:
                // Cancel any thread attempting to make a connection
                if (mConnectingThread != null) {
                    // Closing the socket aborts a blocking connect(); the connecting thread then
                    // reports connectionFailed() to whichever state is current.
                    mConnectingThread.cancel();
                    mConnectingThread = null;
                }
                break;
        }

        // Set new state
        switch (state) {
            case DISABLED:
                currentState = disabledState;
                break;
            case CONNECTING:
                currentState = connectingState;
                break;
            case CONNECTED:
                currentState = connectedState;
                break;
        }
    }


    /**
     * Start connecting to the device with the given Bluetooth address.
     */
    public void start(String address) {
        LogUtil.logWithText("start to ", address, TAG);
        this.address = address;
        // Only DisabledState acts on start(); calling it while connecting or connected just
        // updates the address used by the next attempt.
        currentState.start();
    }

    /**
     * Stop all threads
     */
    public void stop() {
        currentState.stop();
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    public class ConnectingThread extends Thread {
        private BluetoothSocket mmSocket = null;

        private ConnectingThread() {}

        public void run() {
            Debugger.i(TAG, "connecting start to " + address);

            setName("SavoxConnectThread");

            try {
                // Discovery is cancelled before connecting because an ongoing scan slows down or
                // breaks an RFCOMM connect.
                mAdapter.cancelDiscovery();

                BluetoothDevice device = mAdapter.getRemoteDevice(address);
                name = device.getName();
                Debugger.i(TAG, "Got device " + name);

                // The socket is saved in a field before connect() so that cancel() can close it
                // and abort the blocking connect.
                mmSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                mmSocket.connect();
            } catch (Exception e) {
                Debugger.e(TAG, "Failed to connect to Savox");
                AppLog.exception(e);
                try {
                    if (mmSocket != null) mmSocket.close();
                } catch (Exception e1) {/*ignore*/}
                currentState.connectionFailed();
                return;
            }

            // On success, ownership of the socket passes to the current state; any state other
            // than connecting just closes it.
            currentState.connected(mmSocket);
        }

        public void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming data.
     */
    public class ConnectedThread extends Thread {
        private BluetoothSocket mmSocket;
        private InputStream mmInStream = null;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        public void run() {
            byte[] mesg_data = new byte [1024];

                try {
                    mmInStream = mmSocket.getInputStream();
                } catch (Exception e) {
                    Debugger.e(TAG, "Failed to get socket input stream for Savox");
                    AppLog.exception(e);
                    try {
                        if (mmSocket != null) mmSocket.close();
                    } catch (Exception e1) {/*ignore*/}
                    currentState.connectionLost();
                    return;
                }

                Debugger.i(TAG, "start connected run loop");
                while (true) try {
                    // Read from the InputStream
                    int len = mmInStream.read(mesg_data);
                    if (len < 0) break;

                    // Send a copy of the obtained bytes to the handler (message 1: data read),
                    // padded with zeros to the eight bytes that the handler reads
                    Message msg = mHandler.obtainMessage(1);
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("mesg_data", Arrays.copyOf(mesg_data, Math.max(len, 8)));
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                } catch (IOException e) {
                    AppLog.exception(e);
                    break;
                }

            try {
                mmInStream.close();
            } catch (Exception e) {/*ignore*/}
            try {
                mmSocket.close();
            } catch (Exception e) {/*ignore*/}
            // Reached on any read error, including a close caused by cancel(); only ConnectedState
            // turns this into a reconnect.
            currentState.connectionLost();
        }

        public void cancel() {
            try {
                if (mmInStream != null) mmInStream.close();
            } catch (Exception e) {/*ignore*/}
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (Exception e) {/*ignore*/}
        }
    }

    public abstract class BaseState {
        private BaseState() {}

        public void start() {}
        public abstract State getState();

        /**
         * Default for states that did not start a connection, such as a connect completing after
         * stop(): the socket is closed rather than leaked.
         */
        public void connected(BluetoothSocket socket) {
            // Not expected in this state; just close the socket.
            if (socket != null) try {
                socket.close();
            } catch (Exception e) {/*ignore*/}
        }

        public void stop() {
            setState(State.DISABLED);
        }

        public void connectionFailed() {/*ignore*/}
        public void connectionLost() {/*ignore*/}
    }

    public final class DisabledState extends BaseState {
        private DisabledState() {}

        @Override
        public State getState() {
            return State.DISABLED;
        }
        @Override
        public void start() {
            setState(State.CONNECTING);
            mConnectingThread = new ConnectingThread();
            mConnectingThread.start();
        }
    }

    public final class ConnectingState extends BaseState {
        private int spinCount = 0;

        private ConnectingState() {}

        @Override
        public State getState() {
            return State.CONNECTING;
        }

        public void resetSpinCount() {
            spinCount = 0;
        }

        @Override
        public void connected(BluetoothSocket socket) {
            Debugger.i(TAG, "connected to " + name + " (" + address + ")");

            spinCount = 0; // reset count
            // Cleared before setState so the CONNECTING teardown doesn't close the socket that is
            // now being handed to the connected thread.
            mConnectingThread = null;
            setState(State.CONNECTED);

            mConnectedThread = new ConnectedThread(socket);
            mConnectedThread.start();

            // Send the name of the connected device to the handler (message 2: device name)
            Message msg = mHandler.obtainMessage(2);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", name);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }

        @Override
        public void connectionFailed() {
            ++spinCount;
            Debugger.e(TAG, "Failed to connect to " + name + ". Spin=" + spinCount);

            // With SPIN_COUNT_MAX = 10, there are nine retries after the first failure; the tenth
            // consecutive failure disables the service.
            if (spinCount < SPIN_COUNT_MAX) {
                try {
                    // Sleeps on the failing connect thread, not the caller's thread, so the retry
                    // is paced at about one second.
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }

                // stop() may have run during the sleep; retry only if still connecting.
                if (currentState.getState() == State.CONNECTING) {
                    mConnectingThread = new ConnectingThread();
                    mConnectingThread.start();
                }
            } else {
                Debugger.e(TAG, "Giving up connecting");
                mConnectingThread = null;
                setState(State.DISABLED);
            }
        }
    }

    public final class ConnectedState extends BaseState {
        private ConnectedState() {}

        @Override
        public State getState() {
            return State.CONNECTED;
        }

        @Override
        public void connectionLost() {
            Debugger.e(TAG, "Connection lost to " + name + ". Try again.");
            // Cleared before setState so the CONNECTED teardown doesn't cancel the thread that is
            // reporting the loss; its socket is already closed.
            mConnectedThread = null;
            setState(State.CONNECTING);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
            }

            // As with connect failures, a stop() during the sleep suppresses the reconnect.
            if (currentState.getState() == State.CONNECTING) {
                mConnectingThread = new ConnectingThread();
                mConnectingThread.start();
            }
        }
    }

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED
    }
}
