package com.milalia.eptt.android.common.tunable.platforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 * Maps a signature to the tunable classes registered for it, each with a version.
 * Supports prefix matching of signatures and selection by version.
 */
public class FuzzyHashMap extends HashMap<String, ArrayList<FuzzyHashMap.VersionedEntry>> {

        /**
         * Appends rather than replaces, so one signature can hold several classes, each tagged
         * with a version.
         */
        public void add(String m, Class klass, long version) {
            ArrayList<VersionedEntry> platforms = super.get(m);
            if (platforms == null) {
                platforms = new ArrayList<>(1);
                super.put(m, platforms);
            }
            platforms.add(new VersionedEntry(klass, version));
        }

        // return the first result found
        public Class get(String name) {
            ArrayList<VersionedEntry> platforms = super.get(name);
            if (platforms != null && platforms.size() > 0) {
                VersionedEntry platform = platforms.get(0);
                return platform.type;
            } else {
                return null;
            }
        }

        // fuzzy match: the longest key that is a prefix of the given name
        public Class getFuzzy(String name) {
            // When several keys prefix the name, the longest (most specific) one wins. For
            // example, "cat" and "cat.s42" both prefix "cat.s42", and "cat.s42" is chosen.
            String best = null;
            Iterator i = this.keySet().iterator();
            while (i.hasNext()) {
                String next = (String) i.next();
                // Throws NullPointerException when name is null.
                if (name.startsWith(next) && (best == null || next.length() > best.length())) {
                    best = next;
                }
            }
            return best != null ? get(best) : null;
        }

        // get the entry with the highest version not above the given one;
        // a negative version returns the first entry
        public Class getWithVersion(String name, long version) {
            if (version < 0) {
                return get(name);
            }
            ArrayList<VersionedEntry> platforms = super.get(name);
            VersionedEntry latestEntry = null;
            if (platforms != null) {
                for (VersionedEntry entry : platforms) {
                    long entryVersion = entry.version;
                    // Skips entries newer than the requested version. For example, with entries at
                    // versions 3, 7 and 9, a request for 8 returns the entry at 7.
                    if (version < entryVersion) {
                        continue;
                    }
                    if (latestEntry == null) {
                        latestEntry = entry;
                    } else if (entryVersion > latestEntry.version) {
                        latestEntry = entry;
                    }
                }
            }
            return latestEntry != null ? latestEntry.type : null;
        }

        public static class VersionedEntry {
            public Class type;
            public long version;

            public VersionedEntry(Class type, long version) {
                this.type = type;
                this.version = version;
            }
        }
}
