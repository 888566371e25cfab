package app.audio.routing;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts file names that start with the given prefix.
 */
public final class PrefixFilter implements FilenameFilter {
	/**
	 * Matching is case-sensitive. A null prefix makes accept throw.
	 */
	public final String prefix;

	@Override
	public final boolean accept(File dir, String name) {
		return name.startsWith(prefix);
	}

	public PrefixFilter(final String prefix) {
		this.prefix = prefix;
	}

}
