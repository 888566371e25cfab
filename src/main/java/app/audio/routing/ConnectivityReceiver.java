/*
 * Tracks the device's active data network from connectivity broadcasts and tells a listener when
 * connectivity is lost, restored or switched. onReceive compares each broadcast's active network
 * with the remembered type, subtype and per-type address held in the public fields. It updates
 * those fields and only then calls the listener, so callbacks see the new state. The listener is
 * set from outside and is cast to NetworkStateManager.ConnectivityListener at each call.
 * notifyListener replays the remembered state on demand, and getLocalAddresses lists addresses for
 * logging when the expected interface yields none.
 */
package app.audio.routing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.milalia.eptt.jcommon.Debugger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class ConnectivityReceiver extends BroadcastReceiver
{
    /**
     * Type and subtype of the last connected network; both are -1 until the first connected
     * broadcast, so that broadcast always counts as a network change.
     */
    public int lastType = -1;
    public int lastSubtype = -1;
    /**
     * Starts true, so the first loss is reported; it flips only on transitions, so repeated loss
     * broadcasts call the listener once.
     */
    public boolean active = true;
    /**
     * Last address seen for each network type; kept across losses so a reconnection on the same
     * type can be compared with the address from before.
     */
    public InetAddress mobileAddress = null;
    public InetAddress wifiAddress = null;

    public ConnectivityListener listener;

    public interface ConnectivityListener
    {
    }

    /**
     * Replays the current state: applyNetworkChange with the remembered type and subtype while
     * active, otherwise onConnectivityChanged. Before any connected broadcast this passes -1 and
     * -1.
     */
    public void notifyListener()
    {
        if (listener != null)
        {
            if (active)
            {
                ((NetworkStateManager.ConnectivityListener) listener).applyNetworkChange(lastType, lastSubtype);
            }
            else
            {
                ((NetworkStateManager.ConnectivityListener) listener).onConnectivityChanged();
            }
        }
    }

    /**
     * Collects every non-loopback address of every interface and logs each one. Returns null
     * rather than an empty array when none is found, including when enumerating the interfaces
     * throws, since that exception is only logged.
     */
    public InetAddress[] getLocalAddresses()
    {
        ArrayList<InetAddress> allAddresses = new ArrayList<>(2);
        try
        {
            for (Enumeration<NetworkInterface> interfaces =
                     NetworkInterface.getNetworkInterfaces();
                    interfaces.hasMoreElements();)
            {
                NetworkInterface iface = interfaces.nextElement();
                for (Enumeration<InetAddress> addresses = iface.getInetAddresses();
                        addresses.hasMoreElements();)
                {
                    InetAddress add = addresses.nextElement();
                    if (!add.isLoopbackAddress())
                    { allAddresses.add(add); }
                }
            }
        }
        catch (SocketException e)
        {
            Debugger.i("CR", e.toString());
        }
        if (allAddresses.size() > 0)
        {
            for (int i = 0; i < allAddresses.size(); i++)
            {
                Debugger.i("CR", "LocalIP["+i+"]: "+allAddresses.get(i));
            }
            InetAddress[] addresses = new InetAddress[allAddresses.size()];
            return allAddresses.toArray(addresses);
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent != null ? intent.getAction() : null;
        if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo activeNetwork;
            NetworkInfo intentNetwork = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            int intentType = -1;
            boolean intentConnected = false;
            String intentTypeString = "Unknown";
            if (intentNetwork != null)
            {
                intentType = intentNetwork.getType();
                if (intentType == ConnectivityManager.TYPE_MOBILE)
                { intentTypeString = "Mobile"; }
                else if (intentType == ConnectivityManager.TYPE_WIFI)
                { intentTypeString = "WiFi"; }
                intentConnected = intentNetwork.isConnected();
            }

            Debugger.i("CR", "Received: [" + intentTypeString + "(" +
                    intentType + ")], noConnectivity:" + noConnectivity +
                    ", connected:" + intentConnected + ", networkInfo: " + intentNetwork);
            // The active network, not the broadcast's network, decides the outcome; the
            // broadcast's info only stands in when the system service is unavailable.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null)
            {
                activeNetwork = cm.getActiveNetworkInfo();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    Debugger.w("CR", "RestrictedBackgroundStatus=" + cm.getRestrictBackgroundStatus());
                }
            }
            else
            {
                // without a ConnectivityManager the broadcast's network info is used
                activeNetwork = intentNetwork;
            }

            boolean networkConnected = false;
            String networkTypeString = "Unknown";
            if (activeNetwork == null)
            { Debugger.i("CR", "Active network null"); }
            else
            {
                int activeType = activeNetwork.getType();
                if (activeType == ConnectivityManager.TYPE_MOBILE)
                { networkTypeString = "Mobile"; }
                else if (activeType == ConnectivityManager.TYPE_WIFI)
                { networkTypeString = "WiFi"; }
                networkConnected = activeNetwork.isConnected();
                Debugger.i("CR", "ActiveNetwork: [" + networkTypeString + "(" +
                        activeType + ")], connected:" + networkConnected + ", networkInfo: " +
                        activeNetwork);
            }

            // A null active network leaves networkConnected false, so it counts as lost. The
            // remembered type, subtype and addresses are left untouched so the next connection is
            // compared against the network from before the loss.
            if (noConnectivity || !networkConnected)
            {
                if (active)
                {
                    active = false;
                    if (listener != null) { ((NetworkStateManager.ConnectivityListener) listener).onConnectivityChanged(); }
                }
                return;
            }

            boolean changedNetwork;
            int type = activeNetwork.getType();
            int subtype = activeNetwork.getSubtype();
            // Example: going from WiFi to mobile, the type differs, so this is true before any
            // address is looked at.
            changedNetwork = (lastType != type || lastSubtype != subtype);

            String dataDevice;
            // Maps the type to the interface whose address is read; any type other than mobile or
            // WiFi gets no lookup and leaves currentIP null.
            switch(type)
            {
                case ConnectivityManager.TYPE_MOBILE:
                    dataDevice = "rmnet_data0";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    dataDevice = "wlan0";
                    break;
                default:
                    dataDevice = null;
                    Debugger.w("CR", "Don't know how to get IP for type: " + type);
                    break;
            }
            InetAddress currentIP = null;
            if (dataDevice != null)
            {
                try
                {
                    NetworkInterface connectIf = NetworkInterface.getByName(dataDevice);
                    if (connectIf != null)
                    {
                        for (Enumeration<InetAddress> addresses =
                             connectIf.getInetAddresses();
                                addresses.hasMoreElements();)
                        {
                            InetAddress currentAddr = addresses.nextElement();
                            if (!currentAddr.isLoopbackAddress())
                            {
                                currentIP = currentAddr;
                                Debugger.i("CR", "IP Address[" + dataDevice + "]: " + currentIP.toString());
                                break;
                            }
                        }
                    }
                }
                catch (SocketException e)
                {
                    // handled below like a missing interface
                }
                if (currentIP == null)
                {
                    Debugger.w("CR", "Could not get IP for type: " + type);
                    // logs every local address for diagnosis
                    getLocalAddresses();
                }
            }

            if (changedNetwork)
            {
                Debugger.i("CR", "Network changed: type " + lastType + "->" + type +
                        ", subtype " + lastSubtype + "->" + subtype);
            }
            else
            {
                // Same type and subtype: the network still counts as changed when the address
                // differs from the one stored for this type, or none was stored. A type other than
                // mobile or WiFi never has a stored address, so it is reported as changed on every
                // broadcast.
                InetAddress lastIP = null;
                if (type == ConnectivityManager.TYPE_MOBILE) { lastIP = mobileAddress; }
                else if (type == ConnectivityManager.TYPE_WIFI) { lastIP = wifiAddress; }
                if (lastIP == null || !lastIP.equals(currentIP))
                {
                    Debugger.i("CR", "IP Address Change " + lastIP + "->" + currentIP);
                    changedNetwork = true;
                }
            }

            // State is stored before any callback, so a listener calling notifyListener from
            // inside its callback sees the new type and subtype.
            lastType = type;
            lastSubtype = subtype;
            if (type == ConnectivityManager.TYPE_MOBILE) { mobileAddress = currentIP; }
            else if (type == ConnectivityManager.TYPE_WIFI) { wifiAddress = currentIP; }
            // Coming back from loss, applyNetworkChange is always called and onNetworkChanged only
            // on a change; lastType already equals type here, so both calls get the new values.
            if (!active)
            {
                active = true;
                if (listener != null)
                {
                    ((NetworkStateManager.ConnectivityListener) listener).applyNetworkChange(type, subtype);
                    if (changedNetwork)
                    { ((NetworkStateManager.ConnectivityListener) listener).onNetworkChanged(lastType, lastSubtype); }
                }
            }
            else if (changedNetwork && listener != null)
            {
                ((NetworkStateManager.ConnectivityListener) listener).onNetworkChanged(type, subtype);
            }
        }
    }
}
