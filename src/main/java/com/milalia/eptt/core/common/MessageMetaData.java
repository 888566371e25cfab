/*
 * Summary of one message: sender, target group, time, counts of recipients, received and opened,
 * and the receivers.
 */
package com.milalia.eptt.core.common;

import java.util.Date;

/**
 * Describes a text message.
 */
public class MessageMetaData
{
  public long mid;
  public MessageParticipant sender;
  public String group;
  public Date timestamp;
  public int type;
  public int status;
  public String summary;
  public int total;
  public int received;
  public int opened;
  public MessageParticipant[] receivers = null;
  public int gid;
  public boolean senderNotReceiver;

  /**
   * A null timestamp prints as "NULL", but sender must be non-null because its username is read
   * directly.
   */
  public String toString()
  {
    String dateStr;
    
    if( timestamp != null )
    {
      dateStr = timestamp.toString();
    }
    else
    {
      dateStr = "NULL";
    }

    return "MID: " + mid + " Fr: " + sender.username + " G: " + group + " T: "
        + dateStr + " : " + type + " : " + status + 
        " : " + summary + " : " + total + " : " + received + " : " + opened;
  }
}
