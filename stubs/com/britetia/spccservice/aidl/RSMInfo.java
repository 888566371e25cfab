// Stand-in for com.britetia.spccservice.aidl.RSMInfo, the description of a connected remote
// speaker microphone that Sonim's channel selector service hands to ICSMEventListener.onCSMConnected.
// The app only passes it on and reads none of its fields, so it carries none.
package com.britetia.spccservice.aidl;

/**
 * Not Parcelable here, unlike a type passed over binder.
 */
public class RSMInfo {
}
