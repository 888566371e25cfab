/*
 * Immutable record of one setting: its preference, the configuration parameter that may drive it,
 * whether it is shown, and the key of a setting it depends on. Equality compares all four fields,
 * and a null field matches only another null.
 */
package app.settings.model;

import androidx.preference.Preference;

import com.milalia.eptt.core.common.Configuration;

import java.util.Objects;

public final class Setting {
    public final Preference preference;
    public final Configuration.Parameter param;
    public final boolean show;
    /**
     * SettingBuilder starts this as the empty string, so an unset dependency arrives as "" rather
     * than null.
     */
    public final String dependency;

    public Setting(Preference preference, Configuration.Parameter param, boolean show, String dependency) {
        this.preference = preference;
        this.param = param;
        this.show = show;
        this.dependency = dependency;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Setting) {
                Setting other = (Setting) o;
                if (Objects.equals(preference, other.preference) && Objects.equals(param, other.param)
                        && show == other.show && Objects.equals(dependency, other.dependency)) {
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
        Configuration.Parameter param = this.param;
        result = (result + (param != null ? param.hashCode() : 0)) * 31;
        // Example: all references null and show true give ((0*31+0)*31+1)*31+0 = 31.
        result = (result + (show ? 1 : 0)) * 31;
        String dependency = this.dependency;
        return result + (dependency != null ? dependency.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Setting(preference=" + preference + ", param=" + param
                + ", show=" + show + ", dependency=" + dependency + ")";
    }
}
