/*
 * Delivery report for one message id, with each recipient's uid and whether and when the message
 * was received and opened.
 */
package com.milalia.eptt.core.common;

import java.util.Date;

public class MessageDeliveryStatus
{
  public final static class RecipientInfo
  {
  	public int uid;
    public boolean received;
    public Date receivedTimestamp;
    public boolean opened;
    public Date openedTimestamp;
  }

  public long mid = 0;
  public RecipientInfo[] receivers = null;
}
