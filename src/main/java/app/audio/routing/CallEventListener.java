package app.audio.routing;

import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.GroupList;

/**
 * Base class with empty default implementations of the call event callbacks,
 * for convenience in sub-class implementations.
 *
 */
public abstract class CallEventListener
{
	/**
	 * All callbacks are no-ops, so subclasses override only the ones they need.
	 */
	public void onAutoCallState(AutoCallState autoCallState){}

	public void onCallAdded(CallItem call){}
	public void onCallHistoryEntry(CallHistEntry histEntry){}
	public void onCallRemoved(CallItem call){}
	public void onCallsChanged(){}
	public void onCallSelected(CallItem call){}
	public void onCallUpdated(CallItem call){}

	public void onFloorChanged(boolean floorReleased, int talkingGroup, boolean local){}
	public void onGroupSelected(GroupList.Entry group){}

	public void onGroupListChanged(){}

	public void onTxChanged(int newTx){}

	public void onStatusChanged(int status, int subCode, String extraMsg){}

	public void onEmergencyCallCanceled(){}
	public void onAmrEmergencyRecordCanceled(CallItem call){}
	public void onAmrEmergencyRecordComplete(CallItem call){}
	public void onAmrEmergencyDeliveryStarted(CallItem call){}
	public void onAmrEmergencyDeliveryComplete(CallItem call){}

	/**
	 * Decides if the given call should be selected automatically.
	 * @return true if the call should be selected.
	 */
	public boolean shouldAutoSelect(CallItem call) {return false;}
}
