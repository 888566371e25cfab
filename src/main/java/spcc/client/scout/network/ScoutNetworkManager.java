/*
 * Built by SpccManager.createFeature for id 14, it forwards an IMEI query for one slot to the
 * service; a RemoteException is logged and yields an empty string.
 */
package spcc.client.scout.network;

import android.os.RemoteException;
import android.util.Log;

import spcc.service.aidl.ServiceInterface;

public class ScoutNetworkManager {
	public ServiceInterface service;
	
	public ScoutNetworkManager(ServiceInterface service) {
		this.service = service;
	}
	
	public String getImei(int slot) {
		String s="";
		try {
			s=service.getImei(slot);
		}catch (RemoteException e) {  
			Log.e("SPCCScoutNetworkManager", 
			" : getImei : "+e.getMessage());
		}
		return s;
	} 
}
