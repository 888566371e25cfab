/*
 * Mutable entry for one group of a settings screen: its header preference, the categories beneath
 * it, and open and shown flags. Equality and hash include the two mutable flags, so changing open
 * or show changes the results of equals and hashCode.
 */
package app.settings.model;

import androidx.preference.Preference;

import java.util.List;
import java.util.Objects;

public final class Group2 {
    public final Preference preference;
    /**
     * Mutable, unlike the preference and the category list.
     */
    public boolean open;
    public final List<Category> categories;
    public boolean show;

    public Group2(Preference preference, boolean open, List<Category> categories, boolean show) {
        this.preference = preference;
        this.open = open;
        this.categories = categories;
        this.show = show;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Group2) {
                Group2 other = (Group2) o;
                if (Objects.equals(preference, other.preference) && open == other.open
                        && Objects.equals(categories, other.categories) && show == other.show) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Preference preference = this.preference;
        int result = (preference != null ? preference.hashCode() : 0) * 31;
        result = (result + (open ? 1 : 0)) * 31;
        List<Category> categories = this.categories;
        result = (result + (categories != null ? categories.hashCode() : 0)) * 31;
        // Example: a null preference, open true, null categories and show false give
        // ((0*31+1)*31+0)*31+0 = 961.
        return result + (show ? 1 : 0);
    }

    @Override
    public String toString() {
        // Prints as Group rather than the class name.
        return "Group(preference=" + preference + ", open=" + open
                + ", categories=" + categories + ", show=" + show + ")";
    }
}
