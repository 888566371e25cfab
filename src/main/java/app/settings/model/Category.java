/*
 * Value holder pairing a preference group with the settings listed under it. Equality, hash and
 * text form are all built from these two fields.
 */
package app.settings.model;

import androidx.preference.PreferenceGroup;

import java.util.List;
import java.util.Objects;

public final class Category {
    public final PreferenceGroup preference;
    public final List<Setting> settings;

    public Category(PreferenceGroup preference, List<Setting> settings) {
        this.preference = preference;
        this.settings = settings;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Category) {
                Category other = (Category) o;
                // Settings are compared with List.equals, so the same settings in a different
                // order do not match.
                if (Objects.equals(preference, other.preference) && Objects.equals(settings, other.settings)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        PreferenceGroup preference = this.preference;
        // Uses the 31-multiplier pattern with null fields counting as 0. For example, a null
        // preference with an empty list gives 0*31 + 1 = 1.
        int result = (preference != null ? preference.hashCode() : 0) * 31;
        List<Setting> settings = this.settings;
        return result + (settings != null ? settings.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Category(preference=" + preference + ", settings=" + settings + ")";
    }
}
