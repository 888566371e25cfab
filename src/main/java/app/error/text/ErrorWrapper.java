/*
 * Value object built by ErrorTextKt.getErrorWrapper. equals, hashCode and toString all use both
 * final fields, so two wrappers with the same text and resId are interchangeable.
 */
package app.error.text;

import java.util.Objects;

/**
 * Error text together with the string resource id it was read from.
 */
public final class ErrorWrapper {
    public final String string;
    public final int resId;

    public ErrorWrapper(final String string, final int resId) {
        this.string = string;
        this.resId = resId;
    }

    @Override
    public boolean equals(final Object obj) {
        return this == obj || (obj instanceof ErrorWrapper && Objects.equals(this.string, ((ErrorWrapper) obj).string) &&
			this.resId == ((ErrorWrapper) obj).resId);
    }

    @Override
    public int hashCode() {
        String str = this.string;
        // A null string hashes as 0, consistent with equals, which treats two null strings as
        // equal.
        return ((str != null ? str.hashCode() : 0) * 31) + this.resId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ErrorWrapper(string=");
        sb.append(this.string);
        sb.append(", resId=");
        sb.append(this.resId);
        sb.append(")");
        return sb.toString();
    }
}
