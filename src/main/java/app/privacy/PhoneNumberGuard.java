/*
 * Static gate that the phone number lookup consults; it cannot be instantiated.
 */
package app.privacy;

/**
 * Decides whether the device's own phone number may be read (NetworkStateManager.getPhoneNumber).
 * Nothing in the app restricts it beyond the phone permission, which the caller checks itself.
 */
public final class PhoneNumberGuard {

    private PhoneNumberGuard() {
    }

    /**
     * Always false, so reading is never blocked here.
     */
    public static boolean isBlocked() {
        return false;
    }
}
