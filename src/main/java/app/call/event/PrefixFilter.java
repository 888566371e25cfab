/*
 * A FilenameFilter accepting names that start with the given prefix, case-sensitively;
 * SecureFileDb uses it to list files for deletion.
 */
package app.call.event;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixFilter implements FilenameFilter {
    public final String prefix;

    public PrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith(prefix);
    }
}
