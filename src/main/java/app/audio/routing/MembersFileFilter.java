/*
 * Filename filter that accepts only names starting with "members-", shared as one stateless
 * instance.
 */
package app.audio.routing;

import java.io.File;
import java.io.FilenameFilter;

public final class MembersFileFilter implements FilenameFilter {
    public static final MembersFileFilter INSTANCE = new MembersFileFilter();

    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith("members-");
    }
}
