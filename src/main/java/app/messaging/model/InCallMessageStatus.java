/*
 * Value holding three in-call messaging flags: new message, message read and previous unread.
 * Equality, hashing and the text form cover all three.
 */
package app.messaging.model;

/**
 * Status object of messaging platform in call
 */
public final class InCallMessageStatus extends Object {
    public final boolean newMessage;
    public final boolean messageRead;
    public final boolean prevUnreadMess;

    /**
     * Each set bit in mask forces its flag to false before the flag is stored. Bit 1 clears
     * newMessage, bit 2 clears messageRead and bit 4 clears prevUnreadMess. For example, mask 5
     * with all three arguments true stores false, true, false.
     */
    public InCallMessageStatus(boolean newMessage, boolean messageRead, boolean prevUnreadMess, int mask) {
        if ((mask & 1) != 0) {
            newMessage = false;
        }
        if ((mask & 2) != 0) {
            messageRead = false;
        }
        if ((mask & 4) != 0) {
            prevUnreadMess = false;
        }
        this.newMessage = newMessage;
        this.messageRead = messageRead;
        this.prevUnreadMess = prevUnreadMess;
    }

    public InCallMessageStatus() {
        // Mask 7 sets all three bits, so this constructor always yields all flags false, whatever
        // booleans are passed.
        this(false, false, false, 7);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof InCallMessageStatus) {
                InCallMessageStatus status = (InCallMessageStatus) other;
                if (this.newMessage == status.newMessage && this.messageRead == status.messageRead && this.prevUnreadMess == status.prevUnreadMess) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        // Each boolean counts as 1 or 0 in the 31-fold, so all flags true gives (1*31+1)*31+1 =
        // 993 and all false gives 0.
        int result = (this.newMessage ? 1 : 0) * 31;
        result = (result + (this.messageRead ? 1 : 0)) * 31;
        return result + (this.prevUnreadMess ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("InCallMessageStatus(newMessage=");
        builder.append(this.newMessage);
        builder.append(", messageRead=");
        builder.append(this.messageRead);
        builder.append(", prevUnreadMess=");
        return builder.append(this.prevUnreadMess).append(")").toString();
    }
}
