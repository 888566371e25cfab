/*
 * Builder for one settings group, driven from Kotlin lambdas. Each addCategory call hands a fresh
 * CategoryBuilder to the block and trims reserved icon space from its preference group when one
 * was set. The resulting Category is then appended in call order.
 */
package app.settings.model;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import app.drawer.dsl.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Collects categories for one group; show defaults to true.
 */
public final class GroupBuilder {
    public Preference preference;
    public final List<Category> categories = new ArrayList<>();
    public boolean show = true;

    public final void addCategory(Function1<? super CategoryBuilder, Unit> block) {
        List<Category> categories = this.categories;
        CategoryBuilder builder = new CategoryBuilder();
        block.invoke(builder);
        PreferenceGroup preference = builder.preference;
        if (preference != null) {
            ViewUtils.INSTANCE.removeReservedIconSpaceIfNoIconAvailable(preference);
        }
        // Appended even when the block set no preference group.
        categories.add(new Category(builder.preference, builder.settings));
    }
}
