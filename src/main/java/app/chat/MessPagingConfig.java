/*
 * Immutable pair of paging sizes, a page size and a maximum, with value-based equality. Nothing
 * here checks that pageSize is positive or that it stays within maxPageSize.
 */
package app.chat;

import app.ptt.util.LogUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessPagingConfig {
    public final int pageSize;

    public final int maxPageSize;

    public MessPagingConfig(int pageSize, int maxPageSize) {
        this.pageSize = pageSize;
        this.maxPageSize = maxPageSize;
    }

    public final int getPageSize() {
        return this.pageSize;
    }

    public final int getMaxPageSize() {
        return this.maxPageSize;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (this != object) {
            if (object instanceof MessPagingConfig) {
                object = (MessPagingConfig)object;
                // Both sizes must match for two configs to be equal.
                if (this.pageSize == ((MessPagingConfig)object).pageSize && this.maxPageSize == ((MessPagingConfig)object).maxPageSize) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: pageSize 20 and maxPageSize 100 hash to 20*31+100 = 720. Swapping them gives
        // 100*31+20 = 3,120, so order matters.
        return this.pageSize * 31 + this.maxPageSize;
    }

    @Override
    @NotNull
    public String toString() {
        StringBuilder stringBuilder = LogUtil.startBuilder("MessPagingConfig(pageSize=");
        stringBuilder.append(this.pageSize);
        stringBuilder.append(", maxPageSize=");
        stringBuilder.append(this.maxPageSize);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
