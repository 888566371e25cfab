/*
 * Message metadata carrying a RecordState payload plus optional label and detail text.
 */
package app.base;

import com.milalia.eptt.core.common.MessageMetaData;

public class PttMetaData extends MessageMetaData
{
  public RecordState payload;
  public String label = null;
  public String detail = null;
}
