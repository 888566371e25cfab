/*
 * Immutable description of one tab: an int icon, a tab name and a content description. equals,
 * hashCode and toString are based on these three values.
 */
package app.drawer.dsl;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class TabItem {
    public final int icon;

    public final String tabName;

    @NotNull
    public final String contentDesc;

    public TabItem(int icon,  String tabName,  String contentDesc) {
        // Both strings are rejected when null, even though only contentDesc carries @NotNull, so
        // equality and hashing can rely on both being present.
        Intrinsics.checkNotNullParameter(tabName, "tabName");
        Intrinsics.checkNotNullParameter(contentDesc, "contentDesc");
        this.icon = icon;
        this.tabName = tabName;
        this.contentDesc = contentDesc;
    }

    public final int getIcon() {
        return icon;
    }

    public final String getTabName() {
        return tabName;
    }

    public final String getContentDesc() {
        return contentDesc;
    }

    @Override
    public boolean equals(Object other) {
        return this == other ||
                (other instanceof TabItem && icon == ((TabItem) other).icon && Intrinsics.areEqual(tabName, ((TabItem) other).tabName)
                        && Intrinsics.areEqual(contentDesc, ((TabItem) other).contentDesc));
    }

    @Override
    public int hashCode() {
        // Example: icon 0 hashes to 31*(31*0 + tabName.hashCode()) + contentDesc.hashCode(). The
        // null guards would add 0, but they cannot fire after the constructor checks.
        int result = icon;
        String str = tabName;
        result = 31 * result + (str != null ? str.hashCode() : 0);
        String str2 = contentDesc;
        result = 31 * result + (str2 != null ? str2.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TabItem(icon=" + icon + ", tabName=" + tabName + ", contentDesc=" + contentDesc + ")";
    }
}
