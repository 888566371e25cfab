/*
 * Allows a call to start only while no call is active, and makes PTT pressable while a call is
 * active or a default callee is set.
 */
package app.call2;

/**
 * Handles originating [DefaultCallee] based calls.
 */
public final class OriginateDefaultCalleeCall extends CallInitiator {

    @Override
    public boolean canStartCall2() {
        return !getCallManager().isCallActive();
    }

    @Override
    public boolean isPttPressable2() {
        return getCallManager().isCallActive() || defaultCallee.hasDefaultCallee();
    }

    @Override
    public String toString() {
        return "OCCM";
    }
}
