/*
 * HashSet preloaded with AinaBleButton's single notify characteristic UUID at construction.
 */
package com.milalia.eptt.android.common.aina;

import java.util.HashSet;
import java.util.UUID;

@SuppressWarnings("serial")
public class AinaUuids extends HashSet<UUID> {

  public AinaUuids() {
    add(AinaBleButton.notifyUuid);
  }
}
