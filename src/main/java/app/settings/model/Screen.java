/*
 * Top-level value for a settings screen, holding its ordered groups. Equality and hash delegate to
 * the list, so two screens match when their groups match pairwise in order.
 */
package app.settings.model;

import java.util.List;
import java.util.Objects;

public final class Screen {
    public final List<Group2> groups;

    public Screen(List<Group2> groups) {
        this.groups = groups;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Screen) {
                Screen other = (Screen) o;
                if (Objects.equals(groups, other.groups)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        List<Group2> groups = this.groups;
        // A null list hashes to 0, while an empty list hashes to 1.
        return groups != null ? groups.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Screen(groups=" + groups + ")";
    }
}
