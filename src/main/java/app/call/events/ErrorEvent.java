/*
 * Holds an integer error code with an optional extra text, and compares and hashes events by both
 * values.
 */
package app.call.events;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorEvent {

    public final int error;

    public final String extra;


    public ErrorEvent(int errorCode, String extraMessage) {
        this.error = errorCode;
        this.extra = extraMessage;
    }


    /**
     * Two events are equal when the codes match and the extra texts are equal or both null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ErrorEvent) {
                ErrorEvent errorEvent = (ErrorEvent) obj;
                if (this.error != errorEvent.error) {
                    return false;
                }
                if (!Intrinsics.areEqual(this.extra, errorEvent.extra)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * The result is error * 31 plus the text's hash, counting 0 for null; error 2 with a null
     * extra gives 62.
     */
    @Override
    public int hashCode() {
        int result = this.error * 31;
        String extraText = this.extra;
        return result + (extraText != null ? extraText.hashCode() : 0);
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ErrorEvent(error=");
        builder.append(this.error);
        builder.append(", extra=");
        return builder.append(this.extra).append(")").toString();
    }
}
