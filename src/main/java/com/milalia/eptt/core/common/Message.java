package com.milalia.eptt.core.common;

/**
 * Information about an individual text message.
 */
public final class Message
{
  /**
   * Identifies the message; it has no default.
   */
  public long mid;
  
  public String text = null;
  public String image = null;
}
