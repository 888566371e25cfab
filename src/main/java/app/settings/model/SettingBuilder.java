/*
 * Mutable fields that a settings lambda fills in before CategoryBuilder turns them into a Setting.
 */
package app.settings.model;

import androidx.preference.Preference;

import com.milalia.eptt.core.common.Configuration;

public final class SettingBuilder {
    public Preference preference;
    public Configuration.Parameter param;
    public boolean show;
    public String dependency;

    public SettingBuilder() {
        Configuration.Parameter param = this.param;
        // param is always null while the constructor runs, so show starts out false.
        show = param != null ? param.show : false;
        dependency = "";
    }

    public final void setShow(boolean show) {
        Configuration.Parameter param = this.param;
        if (param != null) {
            // A configuration parameter can only hide a setting, never force it visible
            show = param.show && show;
        }
        this.show = show;
    }
}
