/*
 * Serializable identity of a message participant: username, customer, first and last name, and
 * uid.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class MessageParticipant implements Serializable
{
  private static final long serialVersionUID = 6687739229138017816L;

  public String username;
  public String customer;

  public String first;
  public String last;
  public int uid;
}
