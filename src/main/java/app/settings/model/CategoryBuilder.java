/*
 * Builder, driven from Kotlin lambdas, that collects the Setting entries for one category. Each
 * addSetting call hands a fresh SettingBuilder to the block, then reconciles its preference with
 * any configuration parameter. The parameter sets the shown flag, any locally stored value is
 * deleted, and persistence is turned off; the finished Setting is then appended in call order.
 */
package app.settings.model;

import android.content.SharedPreferences;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import app.drawer.dsl.ViewUtils;

import com.milalia.eptt.core.common.Configuration;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CategoryBuilder {
    public PreferenceGroup preference;
    public final List<Setting> settings = new ArrayList<>();

    public final void addSetting(Function1<? super SettingBuilder, Unit> block) {
        List<Setting> settings = this.settings;
        SettingBuilder builder = new SettingBuilder();
        block.invoke(builder);
        Preference preference = builder.preference;
        if (preference != null) {
            Configuration.Parameter param = builder.param;
            // Passing param.show through setShow yields param.show && param.show, so a parameter
            // replaces the builder's own flag. Without a parameter, the flag passes through
            // unchanged.
            builder.setShow(param != null ? param.show : builder.show);
            SharedPreferences preferences = preference.getSharedPreferences();
            if (preferences != null) {
                // A setting driven by a configuration parameter must not keep a locally stored value
                if (builder.param != null && preferences.contains(preference.getKey())) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(preference.getKey());
                    // commit writes synchronously, so the key is gone before setPersistent runs.
                    editor.commit();
                }
                // Only settings without a parameter keep saving user changes.
                preference.setPersistent(builder.param == null);
            }
            ViewUtils.INSTANCE.removeReservedIconSpaceIfNoIconAvailable(preference);
        }
        // The Setting is added even when the block set no preference, in which case it carries a
        // null preference.
        settings.add(new Setting(builder.preference, builder.param, builder.show, builder.dependency));
    }
}
