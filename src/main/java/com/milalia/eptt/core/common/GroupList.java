/*
 * Holds group entries in the inherited entries array and finds them by department, channel number,
 * group id, server index, uid or name. sort() orders the entries by channel number, then favorite
 * flag, then case-insensitive name, and gives a channel number to every group that has none. It
 * also resets the cached channel count and highest channel number, which their getters rebuild
 * lazily on the next call. The nested code classes convert integer settings to and from their
 * names, and updateGroupTypes rewrites enterprise and personal groups into more specific types
 * from their flags and names.
 */
package com.milalia.eptt.core.common;

import app.core.api.AppLog;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class GroupList extends List {

    /**
     * Only updateGroupTypes reads this: a PERSONAL group whose name starts with it,
     * case-sensitively, becomes CONTACT_ON_CHANNEL_LIST.
     */
    public static final String CONTACT_ON_CHANNEL_LIST_PREFIX = "COCL";

    public DepartmentList departmentList = null;

    /**
     * Cached count of non-null entries, with -1 meaning not yet computed; only sort() resets it,
     * and clone() copies it as is.
     */
    private transient int channelCount = -1;
    /**
     * Cached highest channel number, with -1 meaning not yet computed; it is reset and copied the
     * same way as channelCount.
     */
    private transient int maxChannelNumber = -1;

    public GroupList() {
        // The default capacity of 511 is passed to the inherited List constructor.
        super(511);

        this.type = 1;
        this.name = "Groups";
    }

    public GroupList(int initialSize) {
        super(initialSize);

        this.type = 1;
        this.name = "Groups";
    }

    /**
     * Integer codes stored in Entry.groupType. getName returns "UNKNOWN" for a code it does not
     * know, and parseString returns -1 for a name it does not know.
     */
    public static final class GroupType {
        public static final int PERSONAL = 0;   // individual group you created
        public static final int MEMBER = 1;     // group you're a member of
        public static final int ENTERPRISE = 2; // enterprise group
        public static final int BROADCAST = 3;  // Broadcast group
        public static final int DISPATCH = 4;   // Dispatch group
        public static final int SURVEILLANCE = 5; // Surveillance group
        public static final int CONTACT_ON_CHANNEL_LIST = 6; // Contact on Channel List

        public static String getName(int type) {
            switch (type) {
                case PERSONAL:
                    return "PERSONAL";
                case MEMBER:
                    return "MEMBER";
                case ENTERPRISE:
                    return "ENTERPRISE";
                case BROADCAST:
                    return "BROADCAST";
                case DISPATCH:
                    return "DISPATCH";
                case SURVEILLANCE:
                    return "SURVEILLANCE";
                case CONTACT_ON_CHANNEL_LIST:
                    return "CONTACT_ON_CHANNEL_LIST";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * The match is exact and case-sensitive, and a null argument throws NullPointerException
         * because the switch is on a String.
         */
        public static int parseString(String type){
            switch (type) {
                case "PERSONAL":
                    return PERSONAL;
                case "MEMBER":
                    return MEMBER;
                case "ENTERPRISE":
                    return ENTERPRISE;
                case "BROADCAST":
                    return BROADCAST;
                case "DISPATCH":
                    return DISPATCH;
                case "SURVEILLANCE":
                    return SURVEILLANCE;
                case "CONTACT_ON_CHANNEL_LIST":
                    return CONTACT_ON_CHANNEL_LIST;
            }
            return -1;
        }
    }

    /**
     * Codes for Entry.initiateType, whose default is MEMBER (1); updateGroupTypes acts only on
     * ANYONE and BROADCAST.
     */
    public static final class InitiateType {
        public static final int OWNER = 0;
        public static final int MEMBER = 1;
        public static final int ANYONE = 2;
        public static final int BROADCAST = 3;

        public static String getName(int type) {
            switch (type) {
                case OWNER:
                    return "OWNER";
                case MEMBER:
                    return "MEMBER";
                case ANYONE:
                    return "ANYONE";
                case BROADCAST:
                    return "BROADCAST";
                default:
                    return "UNKNOWN";
            }
        }

        public static int parseString(String type) {
            switch (type) {
                case "OWNER":
                    return OWNER;
                case "MEMBER":
                    return MEMBER;
                case "ANYONE":
                    return ANYONE;
                case "BROADCAST":
                    return BROADCAST;
                default:
                    return -1;
            }
        }
    }

    /**
     * Codes for Entry.cleanupCallCondition, whose default is WITH_ONE_OR_LESS_MEMBERS (1).
     */
    public static final class CleanupCallCondition {

        public static final int WITHOUT_INITIATOR = 0;
        public static final int WITH_ONE_OR_LESS_MEMBERS = 1;
        public static final int WITH_ZERO_MEMBERS = 2;

        public static String getName(int type) {
            switch (type) {
                case WITHOUT_INITIATOR:
                    return "WITHOUT_INITIATOR";
                case WITH_ONE_OR_LESS_MEMBERS:
                    return "WITH_ONE_OR_LESS_MEMBERS";
                case WITH_ZERO_MEMBERS:
                    return "WITH_ZERO_MEMBERS";
                default:
                    return "UNKNOWN";
            }
        }

        public static int parseString(String type) {
            switch (type) {
                case "WITHOUT_INITIATOR":
                    return WITHOUT_INITIATOR;
                case "WITH_ONE_OR_LESS_MEMBERS":
                    return WITH_ONE_OR_LESS_MEMBERS;
                case "WITH_ZERO_MEMBERS":
                    return WITH_ZERO_MEMBERS;
                default:
                    return -1;
            }
        }
    }

    /**
     * Counts the non-null slots only on the first call after construction or sort(). Later changes
     * to entries are not reflected until sort() runs again.
     */
    public int getChannelCount() {
        if (channelCount < 0) {
            channelCount = 0;
            for (List.Entry e : entries) {
                if (e != null) {
                    channelCount++;
                }
            }
        }
        return channelCount;
    }

    /**
     * Makes two passes, one to count the matches and one to fill them in, so the result array has
     * exactly that length. It returns null rather than an empty array when no entry has this
     * department id.
     */
    public GroupList.Entry[] getEntriesUnderDepartment(int did) {
        int count = 0;
        for (List.Entry e : entries) {
            if (e != null) {
                if (e.dId == did) {
                    count++;
                }
            }
        }
        if (count == 0) {
            return null;
        }
        GroupList.Entry[] es = new GroupList.Entry[count];
        int i = 0;
        for (List.Entry e : entries) {
            if (e != null) {
                if (e.dId == did) {
                    es[i++] = (GroupList.Entry) e;
                }
            }
        }
        return es;
    }

    /**
     * Scans in array order and returns the first entry with this channel number, or null if none
     * has it.
     */
    public GroupList.Entry getEntryByChannel(int channelNumber) {
        for (List.Entry e : entries) {
            if (e != null) {
                GroupList.Entry ge = (GroupList.Entry) e;
                if (ge.channelNumber == channelNumber) {
                    return ge;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the inherited id field; it is not synchronized, but getServerIndexOfEntry calls
     * it while holding the list's lock.
     */
    public GroupList.Entry getEntryByGid(int groupId) {
        for (List.Entry e : entries) {
            if (e != null && e.id == groupId) {
                return (GroupList.Entry) e;
            }
        }
        return null;
    }

    /**
     * Each slot is cast before its null check; a null passes the cast, so empty slots are skipped
     * safely.
     */
    public synchronized GroupList.Entry getEntryByServerIndex(int serverIndex) {
        AppLog.debug1(8, "LIST: getEntryByServerIndex ", serverIndex);

        for (List.Entry e : entries) {
            GroupList.Entry ge = (GroupList.Entry) e;
            if (ge != null && ge.serverIndex == serverIndex) {
                return ge;
            }
        }
        return null;
    }

    /**
     * Uses instanceof instead of a plain cast, which skips null slots and any entry that is not a
     * GroupList.Entry. An entry still holding the default uid of -1 matches a lookup for -1.
     */
    public GroupList.Entry getEntryByUid(int uid) {
        for (List.Entry e : entries) {
            if (e instanceof GroupList.Entry) {
                GroupList.Entry ge = (GroupList.Entry) e;
                if (ge.uid == uid) {
                    return ge;
                }
            }
        }
        return null;
    }

    /**
     * Takes the largest positive channel number and caches it. The result is 0 for an empty list
     * or when no group has a channel.
     */
    public int getMaxChannelNumber() {

        if (maxChannelNumber < 0) {
            maxChannelNumber = 0;

            for (List.Entry e : entries) {
                if (e != null) {
                    int cn = ((GroupList.Entry) e).channelNumber;
                    if (cn > maxChannelNumber) {
                        maxChannelNumber = cn;
                    }
                }
            }
        }

        return maxChannelNumber;
    }

    /**
     * Returns -1 when no group has this id, which is the same value as an entry whose server index
     * was never set.
     */
    public synchronized int getServerIndexOfEntry(int id) {
        AppLog.debug1(8, "LIST: getServerIndexOfEntry ", id);
        GroupList.Entry entry = getEntryByGid(id);
        if (entry != null) {
            return entry.serverIndex;
        } else {
            return -1;
        }
    }

    /**
     * Reorders the entries in place and assigns channel numbers that are missing. Both caches are
     * cleared first because the order and the channel numbers can change.
     */
    public void sort() {
        channelCount = -1;
        maxChannelNumber = -1;

        boolean updateServerIndicies = false;

        // Only the first entry is checked: a negative serverIndex there is taken to mean that no
        // server indices have been set yet.
        if (entries.length > 0) {
            updateServerIndicies = ((GroupList.Entry) entries[0]).serverIndex < 0;
        }
        AppLog.debug1(2, "LIST: sort, updateServerIndicies?", updateServerIndicies);

        // Each entry records its position before sorting, so serverIndex keeps the order the
        // server sent. This loop reads every slot, so it expects the array to hold no null
        // entries.
        if (updateServerIndicies) {
            for (int i = 0; i < entries.length; i++) {
                GroupList.Entry entry = (GroupList.Entry) entries[i];
                entry.serverIndex = i;
            }
        }

        Arrays.sort(entries, new EntryOrderComparator());

        // groups without a channel number get the next free one after their predecessor
        int fcn = 1;
        // After sorting, the groups that have a channel come first in ascending order. For
        // example, channels [3, 7, 0, 0] become [3, 7, 8, 9], because each unnumbered group takes
        // the number after the one before it.
        for (List.Entry e : entries) {
            GroupList.Entry ge = (GroupList.Entry) e;
            // A negative channel number counts as missing, just as zero does.
            if (ge.channelNumber <= 0) {
                ge.channelNumber = fcn;
            }
            fcn = ge.channelNumber + 1;
        }
    }

    // enterprise groups:
    //    alertGroupMembers = false  -> SURVEILLANCE
    //    initiateType = ANYONE      -> DISPATCH
    //    initiateType = BROADCAST   -> BROADCAST (rxMessages = false)
    // personal groups named with the COCL prefix -> CONTACT_ON_CHANNEL_LIST
    public void updateGroupTypes() {
        for (List.Entry e : entries) { // look only at group entries
            if (e instanceof GroupList.Entry) {
                GroupList.Entry ge = (GroupList.Entry) e;
                // Only ENTERPRISE and PERSONAL groups are rewritten. The new types are neither of
                // those, so calling this again leaves converted groups alone, and an enterprise
                // group with initiateType OWNER or MEMBER stays ENTERPRISE.
                int gt = ge.groupType;

                // check for surveillance
                if (gt == GroupList.GroupType.ENTERPRISE) {
                    if (!ge.alertGroupMembers) {
                        ge.groupType = GroupList.GroupType.SURVEILLANCE;
                        // The continue makes SURVEILLANCE win even when initiateType is ANYONE or
                        // BROADCAST.
                        continue;
                    }

                    // check for broadcast/dispatch
                    if (ge.initiateType == GroupList.InitiateType.ANYONE) {
                        ge.groupType = GroupList.GroupType.DISPATCH;
                    } else if (ge.initiateType == GroupList.InitiateType.BROADCAST) {
                        ge.groupType = GroupList.GroupType.BROADCAST;
                        ge.rxMessages = false;
                    }
                }
                else if (gt == GroupList.GroupType.PERSONAL) {
                    // A PERSONAL group with a null name would throw NullPointerException here.
                    if (ge.name.startsWith(CONTACT_ON_CHANNEL_LIST_PREFIX)) {
                        ge.groupType = GroupList.GroupType.CONTACT_ON_CHANNEL_LIST;
                    }
                }
            }
        }
    }

    @Override
    public GroupListIterator iterator() {
        // Gives the list's current entries array to an iterator whose next() casts each element to
        // GroupList.Entry.
        return new GroupListIterator(entries);
    }

    /**
     * Copies the cached count and maximum so the copy does not recompute them. The department list
     * is cloned only when one is present; otherwise the copy's stays null.
     */
    public GroupList clone() {
        GroupList copy = new GroupList(entries.length);
        copy.copyFrom(this);
        copy.channelCount = channelCount;
        copy.maxChannelNumber = maxChannelNumber;
        if (departmentList != null) {
            copy.departmentList = departmentList.clone();
        }

        return copy;
    }

    @Override
    public GroupList.Entry getEntry(int index) {
        return (GroupList.Entry) super.getEntry(index);
    }

    @Override
    public GroupList.Entry getEntry(String groupName) {
        // Turns the name into an index with the inherited getIndexOfName, then uses the index
        // overload, which casts the result.
        return getEntry(getIndexOfName(groupName));
    }

    public static final class GroupListIterator extends List.ListIterator {

        public GroupListIterator(List.Entry[] entries) {
            super(entries);
        }

        public GroupList.Entry next() {
            return (GroupList.Entry) super.next();
        }
    }

    /**
     * Orders groups that have a channel first, by ascending channel number, then favorites before
     * the rest, then by lowercased name.
     */
    public static class EntryOrderComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            Entry e1 = (Entry) o1;
            Entry e2 = (Entry) o2;

            // A negative result puts e1 first and a positive result puts e2 first.
            final int ONE_IS_BIGGER = 1;
            final int TWO_IS_BIGGER = -1;

            int cn1 = ((GroupList.Entry) e1).channelNumber;
            int cn2 = ((GroupList.Entry) e2).channelNumber;

            // For example, channels 4 and 2 return ONE_IS_BIGGER, so channel 2 sorts first.
            // Channels 3 and 0 return TWO_IS_BIGGER, so the group with a channel sorts first.
            if (cn1 > 0 && cn2 > 0) {
                if (cn1 < cn2) {    // channel 1 index is before channel 2 index
                    return TWO_IS_BIGGER;
                } else if (cn2 < cn1) {    // channel 2 index is before channel 1 index
                    return ONE_IS_BIGGER;
                }
                // else they are equal, test on the other fields
            } else if (cn1 > 0) {  // group 1 has channel but group 2 does not
                return TWO_IS_BIGGER;
            } else if (cn2 > 0) {  // group 2 has channel but group 1 does not
                return ONE_IS_BIGGER;
            }

            // This point is reached only when both groups have the same channel number or neither
            // has one.
            boolean f1 = ((GroupList.Entry) e1).favorite;
            boolean f2 = ((GroupList.Entry) e2).favorite;

            if (f1 && !f2) {    // group 1 is a favorite
                return TWO_IS_BIGGER;
            }
            if (!f1 && f2) {    // group 2 is a favorite
                return ONE_IS_BIGGER;
            }

            // toLowerCase() uses the default locale, and a null name throws NullPointerException.
            String s1 = ((GroupList.Entry) e1).name.toLowerCase();  // non-case-sensitive
            String s2 = ((GroupList.Entry) e2).name.toLowerCase();
            return s1.compareTo(s2);
        }

        @Override
        public boolean equals(Object o) {
            return false;
        }
    }

    /**
     * Holds one group's settings. The defaults below apply until they are filled in, and sort()
     * and updateGroupTypes change groupType, channelNumber, serverIndex and rxMessages.
     */
    public static class Entry extends List.Entry implements Serializable {

        private static final long serialVersionUID = -8952336162770109013L;
        /**
         * getName and getOwner split the name at the first "%" if one is present, and otherwise at
         * the first "@".
         */
        public static final String[] nameSeparators = {"@", "%", ""};

        public int version = 0;
        public String name = null;
        public int groupType = 2;   // default ENTERPRISE
        public String description = null;
        public String customer = null;
        public int priority = 0;
        /**
         * The default of 1 is InitiateType.MEMBER.
         */
        public int initiateType = 1;
        public boolean canInitiate = true;
        public boolean isReceiver = true;
        public boolean joinCallInProgress = true;
        public boolean editorOption = true;
        public boolean visibilityOption = true;
        public boolean alertGroupMembers = true;
        /**
         * The default of 1 is CleanupCallCondition.WITH_ONE_OR_LESS_MEMBERS.
         */
        public int cleanupCallCondition = 1;
        public int floorTakenDuration = 30;
        public int callIdleTimeout = 30;
        public int networkType = 0;
        public String networkDisplayName = null;
        public String externalAlias = null;
        public boolean rxMessages = true;
        public boolean hasLocation = true;
        public boolean viewGroupAllowed = true;
        public boolean listenOnly = false;
        public boolean blocked = false;
        public boolean favorite = false;
        /**
         * A value of 0 or less means the group has no channel yet; sort() then gives it the number
         * after its predecessor's.
         */
        public int channelNumber = 0;
        public boolean largeGroup = false;
        public int uid = -1;
        public MessageTemplate[] messageTemplates = null;

        /**
         * This field is transient, so it is not serialized, but clone() copies it.
         */
        public transient int presence = 0;

        // server's index
        public int serverIndex = -1;

        public Entry() {
            super();
        }

        @Override
        public String getFullyQualifiedName() {
            // Returns the whole stored name, including any separator and owner part.
            return name;
        }

        /**
         * Returns the part before the separator: "team%alice" gives "team", and "a@b%c" gives
         * "a@b" because "%" takes precedence. A separator at position 0, as in "%x", returns the
         * whole name, and a null name returns null.
         */
        public String getName() {
            String n = null;
            if (name != null) {
                int index = -1;
                if (name.indexOf(nameSeparators[1]) >= 0) {  	// %
                    index = name.indexOf(nameSeparators[1]);
                } else {
                    index = name.indexOf(nameSeparators[0]);   	// @
                }
                if (index > 0) {
                    n = name.substring(0, index);
                } else {
                    n = name;
                }
            }
            return n;
        }

        /**
         * Returns the part after the separator: "team@alice" gives "alice", and "a@b%c" gives "c".
         * It returns "" for a null name, a name with no separator, or a separator at position 0.
         */
        public String getOwner() {
            String o = "";
            if (name != null) {
                int index = -1;
                if (name.indexOf(nameSeparators[1]) >= 0) {  	// %
                    index = name.indexOf(nameSeparators[1]);
                } else {
                    index = name.indexOf(nameSeparators[0]);   	// @
                }
                if (index > 0) {
                    o = name.substring(index + 1);
                }
            }
            return o;
        }

        /**
         * Any networkType other than 0 gives "Remote Group". A case label is matched wherever it
         * appears, so BROADCAST still reaches its own case even though it comes after default.
         * ENTERPRISE, DISPATCH, SURVEILLANCE, CONTACT_ON_CHANNEL_LIST and unknown codes all give
         * "Enterprise Group".
         */
        public String getFormattedGroupTypeStr() {
            String str = "";

            if (networkType == 0) {
                switch (groupType) {
                    case GroupType.PERSONAL:
                        str = "Personal Group";
                        break;
                    case GroupType.MEMBER:
                        str = "Member Group (owner: " + getOwner() + ")";
                        break;
                    default:
                        str = "Enterprise Group";
                        break;
                    case GroupType.BROADCAST:
                        str = "Broadcast Group";
                        break;
                }
            } else {
                str = "Remote Group";
            }

            return str;
        }

        @Override
        public int getPresence() {
            return presence;
        }

        @Override
        public GroupList.Entry clone() {
            GroupList.Entry clone = new GroupList.Entry();

            clone.id = this.id;
            clone.dId = this.dId;
            clone.version = this.version;
            clone.networkType = this.networkType;
            clone.networkDisplayName = this.networkDisplayName != null ? new String(this.networkDisplayName) : null;
            clone.externalAlias = this.externalAlias != null ? new String(this.externalAlias) : null;
            clone.rxMessages = this.rxMessages;
            clone.hasLocation = this.hasLocation;
            clone.blocked = this.blocked;
            clone.favorite = this.favorite;
            clone.channelNumber = this.channelNumber;
            clone.name = this.name != null ? new String(this.name) : null;
            clone.groupType = this.groupType;
            clone.description = this.description != null ? new String(this.description) : null;
            clone.customer = this.customer != null ? new String(this.customer) : null;
            clone.priority = this.priority;
            clone.initiateType = this.initiateType;
            clone.canInitiate = this.canInitiate;
            clone.isReceiver = this.isReceiver;
            clone.joinCallInProgress = this.joinCallInProgress;
            clone.editorOption = this.editorOption;
            clone.visibilityOption = this.visibilityOption;
            clone.alertGroupMembers = this.alertGroupMembers;
            clone.cleanupCallCondition = this.cleanupCallCondition;
            clone.floorTakenDuration = this.floorTakenDuration;
            clone.callIdleTimeout = this.callIdleTimeout;
            clone.viewGroupAllowed = this.viewGroupAllowed;
            clone.listenOnly = this.listenOnly;
            clone.presence = this.presence;
            clone.serverIndex = this.serverIndex;
            clone.uid = this.uid;
            clone.largeGroup = this.largeGroup;

            if (messageTemplates == null) {
                clone.messageTemplates = null;
            } else {
                clone.messageTemplates = new MessageTemplate[this.messageTemplates.length];
                for (int i = 0; i < clone.messageTemplates.length; i++) {
                    clone.messageTemplates[i] = this.messageTemplates[i].clone();
                }
            }

            return clone;
        }
    }
}
