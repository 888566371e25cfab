/*
 * A hash set that starts out holding the Pryme characteristic UUID.
 */
package com.milalia.eptt.android.common.pryme;

import java.util.HashSet;
import java.util.UUID;

public class UuidSet extends HashSet<UUID> {
    public UuidSet() {
        add(PrymeAccessory.characteristicUuid);
    }
}
