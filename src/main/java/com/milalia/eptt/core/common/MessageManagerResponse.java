/*
 * Public data holder for a message-manager reply, with nested types for message metadata, content
 * references and per-recipient state. No field is required by the class itself; unset arrays stay
 * null and numbers stay zero.
 */
package com.milalia.eptt.core.common;

public class MessageManagerResponse
{
  public static class ContentMetaData
  {
    public String type;
    public int id;
  }
  
  public static class MetaData
  {
  	public int mid;
  	public String fromCustomer;
  	public int fromUid;
  	public String fromFirst;
  	public String fromLast;
    public String from;
    public String toGroup;
    public int toGid;
    public long timestamp;
    public int status;
    public String summary;
    public int total;
    public int received;
    public int opened;
    public boolean senderNotReceiver = false;
    public MessageParticipant[] receivers;
    public ContentMetaData[] content; 
    
  }
  
  /**
   * Unlike MessageDeliveryStatus.RecipientInfo, this type stores its timestamps as raw long values
   * rather than Date objects.
   */
  public static class RecipientInfo
  {
  	public int uid;
    public boolean received;
    public long receivedTimestamp;
    public boolean opened;
    public long openedTimestamp;
  }
  
  public int version;
  public int mid;
  public int unopened;
  public int total;
  public RecipientInfo[] receivers;
  public MetaData[] messages;
  public boolean hasMore;
  public MessageStatusMetaData[] statuses;
  public MessageContent[] content;
}
