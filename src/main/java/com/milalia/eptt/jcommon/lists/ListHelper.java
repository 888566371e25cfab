/*
 * Splits group name strings into their parts and answers small questions about contacts and users.
 * parseName starts from an EntryInfo with default values, and fillEntryInfo overwrites them from
 * the first separator it finds in the name. The humanized-name methods build their display text
 * from that parsed result. The Participant overloads pass the participant's id and name to the
 * id/name versions. The print methods write lists and entries to the debug log.
 */
package com.milalia.eptt.jcommon.lists;

import app.core.api.AppLog;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;

public class ListHelper {

  /**
   * Parts of a parsed group name. A new instance has networkType 0, groupType 2 (enterprise) and
   * no owner.
   */
  public static class EntryInfo {
    public String name;
    public int networkType;
    public int groupType;
    public String owner;

    /**
     * Indexed by groupType: 0 gives "@", 1 gives "%", and 2 gives no separator.
     */
    private static final String[] groupSuffixes = new String[]{"@", "%", ""};

    public EntryInfo() {
      networkType = 0;
      groupType = 2;
      owner = null;
    }

    public String getFullName() {
      // Types above 2 are clamped to 2 so that the lookup stays in range. For example, "ops" with
      // groupType 1 and owner "admin" gives "ops%admin", while groupType 6 gives just "ops".
      int gtype = (groupType > 2) ? 2 : groupType;
      String own = (owner == null)  ? "" : owner;

      return name + groupSuffixes[gtype] + own;
    }

    public String getFormattedGroupTypeStr() {
      String rc;

      // Any nonzero networkType is reported as a remote group, whatever the groupType.
      if (networkType == 0) {
        switch (groupType) {
          case 0: rc = "Personal Group"; break;
          case 1: rc = "Member Group (owner: " + owner + ")"; break;
          default: rc = "Enterprise Group"; break;
        }
      } else {
        rc = "Remote Group";
      }

      return rc;
    }
  }

  public static final int INVALID_UID = 65535;

  /**
   * Makes two passes: it first counts the contacts that receive messages, then fills an array of
   * exactly that size with their ids. Every entry is cast to ContactList.Entry. The result is null
   * for null input or when no contact receives messages.
   */
  public static int[] contactsToMessageReceivers(List.Entry[] contacts) {

    if(contacts != null) {
      int countRxMsg=0;
      int i=0;
      for(List.Entry e : contacts) {
        if(((ContactList.Entry)e).rxMessages) {
          countRxMsg++;
        }
      }
      if(countRxMsg > 0) {
        int[] ids = new int[countRxMsg];
        for(List.Entry e : contacts) {
          if(((ContactList.Entry)e).rxMessages) {
            ids[i++] = e.id;
          }
        }
        return ids;
      }
    }
    return null;
  }

  public static final ContactList.Entry getContact(List contacts, int userId, String userName) {
    ContactList.Entry contact = null;

    if (contacts != null) {
      // A positive id takes precedence, and the name is used only when the id is zero or negative.
      if (userId > 0) {
        contact = (ContactList.Entry) contacts.getEntryById(userId);
      } else {
        contact = (ContactList.Entry) contacts.getEntry(userName);
      }
    }

    return contact;
  }

  public static String getHumanizedGroupName(String name) {
    String rc = name;

    // For example, "ops%admin" and "ops:2" both humanize to "ops", and a null or empty name gives
    // "".
    ListHelper.EntryInfo ei = ListHelper.parseName(name, 0);
    if (ei != null) {
      if (ei.name != null) {
        rc = ei.name;
      }
    }

    return rc;
  }

  /**
   * Builds a display name for a group: the name part, followed by the owner in
   * parentheses for member groups and by the resource name in brackets if given.
   *
   * @param name the group name to parse
   * @param resourceName pre-fetched resource name for this group
   * @return the display name
   * */
  public static String getHumanizedGroupNameEx(String name, String resourceName) {
    String rc;

    ListHelper.EntryInfo ei = ListHelper.parseName(name, 0);
    // The owner is shown only for member groups (type 1), such as "ops (admin)".
    String own = ((ei != null) && (ei.owner != null) && (ei.groupType == 1)) ? (" (" + ei.owner + ")") : "";
    String resName = ((resourceName != null) && (resourceName.length() > 0)) ? (" [" + resourceName + "]") : "";
    rc = ((ei != null) && (ei.name != null) ? (ei.name + own) : name) + resName;

    return rc;
  }

  public static boolean isRadio(ContactList.Entry contact) {
    // A contact counts as a radio when it accepts alert calls but not barge calls.
    return (contact != null) && !contact.rxBargeCalls && contact.rxAlertCalls;
  }

  public static final boolean isSameUser(int userId1, String userName1, int userId2, String userName2) {
    boolean rc;

    // Ids are compared only when both are positive; otherwise the names decide, and a null first
    // name never matches.
    if ((userId1 > 0) && (userId2 > 0)) {
      rc = (userId1 == userId2);
    } else {
      rc = (userName1 != null) && (userName1.equals(userName2));
    }

    return rc;
  }

  public static final boolean isValidNumber(String number) {
    boolean rc;

    // The number needs at least three characters and must not start with "000". For example, "12"
    // and "0001" are false, while "1000" is true.
    rc = (number != null) && (number.length() > 2) && !number.substring(0, 3).equals("000");

    return rc;
  }

  public static final boolean isValidUser(int userId, String userName) {
    boolean rc;

    // A user is valid when it has either a positive id or a non-empty name.
    rc = (userId > 0) || ((userName != null) && (userName.length() > 0));

    return rc;
  }

  public static EntryInfo parseName(String name, int networkType) {
    EntryInfo ei = new EntryInfo();
    // networkType is stored only for non-empty names; otherwise it stays 0.
    fillEntryInfo(ei, name, networkType);
    return ei;
  }

  public static void printList(List list) {
    if (list != null) {
      int type = list.type;
      if (list instanceof GroupMemberList) {
        type = ((GroupMemberList) list).id;
      }
      // For group member lists, the second type field logs the list's id instead.
      AppLog.debug6(32, "LIH List ", list.name, " (", list.type, ":", type, ")");
      List.ListIterator listIterator = list.iterator();
      while (listIterator.hasNext()) {
        listIterator.next();
      }
    }
  }

  public static void printListEntry(List.Entry e) {
    if (e != null) {
      AppLog.debug5(32, "LIH Entry: ", e.getFullyQualifiedName(), ": ",
        e.id + ": " + e.dId, ": ", e.getPresence());
    }
  }

  private static void fillEntryInfo(EntryInfo outInfo, String name, int networkType) {
    if ((name == null) || (name.length() == 0)) {
      outInfo.name = "";
    } else {
      // '%' is checked before '@', so "a%b@c" becomes member group "a" with owner "b@c". A
      // separator at index 0 is not used, so "%x" falls through to the later checks.
      int index = name.indexOf('%');
      outInfo.networkType = networkType;
      if (index > 0) {
        outInfo.groupType = 1;
        outInfo.name = name.substring(0, index);
        outInfo.owner = name.substring(index + 1);
      } else {
        index = name.indexOf('@');
        if (index > 0) {
          // A name that starts with "COCL" and contains '@' gets groupType 6.
          if (name.startsWith("COCL")) {
            outInfo.groupType = 6;
          } else {
            outInfo.groupType = 0;
          }
          outInfo.name = name.substring(0, index);
          outInfo.owner = name.substring(index + 1);
        } else {
          index = name.indexOf(':');
          // A ':' only trims the text after it; groupType stays 2 and owner stays null.
          if (index > 0) {
            outInfo.name = name.substring(0, index);
          } else {
            outInfo.name = name;
          }
        }
      }
    }
  }

  public static final boolean isSameUser(CallHistEntry.Participant participant, int userId, String userName) {
    // A null participant never matches any user.
    if (participant != null) {
      return isSameUser(participant.userId, participant.username, userId, userName);
    } else {
      return false;
    }
  }

  public static final boolean isValidUser(CallHistEntry.Participant participant) {
    if (participant != null) {
      return isValidUser(participant.userId, participant.username);
    } else {
      return false;
    }
  }

}
