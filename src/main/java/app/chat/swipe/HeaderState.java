/*
 * Immutable holder for three header names, with null-tolerant equality, hashing and text.
 */
package app.chat.swipe;

import java.util.Objects;

public final class HeaderState {

    public final String userName;
    public final String customerName;
    public final String departName;

    public HeaderState(String userName, String customerName, String departName) {
        this.userName = userName;
        this.customerName = customerName;
        this.departName = departName;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof HeaderState) {
                HeaderState other = (HeaderState) o;
                if (Objects.equals(userName, other.userName) && Objects.equals(customerName, other.customerName)
                        && Objects.equals(departName, other.departName)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null name contributes 0, and the result equals (user hash × 31 + customer hash) × 31 +
        // department hash. All-null fields hash to 0.
        int result = (userName != null ? userName.hashCode() : 0) * 31;
        result = (result + (customerName != null ? customerName.hashCode() : 0)) * 31;
        return result + (departName != null ? departName.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "HeaderState(userName=" + userName + ", customerName=" + customerName
                + ", departName=" + departName + ")";
    }
}
