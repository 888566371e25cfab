/*
 * Holds group members in the inherited entries array, filled slot by slot by addRow from a
 * colon-separated field string that parseMemberFields splits up. Members can be found by user id
 * or by name. clone() copies the entries, a cloned department list, and the id.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class GroupMemberList extends List  {

	public int id = 0;
	public DepartmentList departmentList = null;

	public GroupMemberList() {
		super(255);

		this.type = 3;
		this.name = "Group Member List";
	}

	public GroupMemberList(int size) {
		super(size);

		this.type = 3;
		this.name = "Group Member List";
	}

	// fields are "username:firstName:lastName:phoneNumber"
	private static void parseMemberFields(GroupMemberList.Entry entry, String memberFields) {
		// Fields that the string does not supply keep the values they had on the entry, which are
		// null on a new Entry.
		String fieldStr;
		// A null or empty string still sets username to "", so the entry always gets a non-null
		// username here.
		if (memberFields == null || memberFields.length() == 0) {
			entry.username = "";
		} else {

			int fieldIndex = memberFields.indexOf(':');
			// The first colon has to come after at least one character. A leading colon, or no
			// colon at all, makes the whole string the username.
			if (fieldIndex > 0) {
				entry.username  = memberFields.substring(0, fieldIndex);
				fieldStr = memberFields.substring(fieldIndex+1);

				// For example, "jdoe:John:Doe:555" gives jdoe, John, Doe and 555. "jdoe:John"
				// leaves firstName null because there is no second colon, and the phone number
				// takes everything after the third colon, colons included.
				fieldIndex = fieldStr.indexOf(':');
				if (fieldIndex >= 0) {
					if (fieldIndex == 0) {
						entry.firstName = "";
					} else {
						entry.firstName = fieldStr.substring(0, fieldIndex);
					}

					fieldStr = fieldStr.substring(fieldIndex+1);
					fieldIndex = fieldStr.indexOf(':');
					if (fieldIndex >= 0) {
						if (fieldIndex == 0) {
							entry.lastName = "";
						} else {
							entry.lastName = fieldStr.substring(0, fieldIndex);
						}

						entry.phoneNumber = fieldStr.substring(fieldIndex+1);
					}
				}
			} else {
				entry.username = memberFields;	// it's just the username by itself, no first/last name or phone #
			}
		}
	}

	/**
	 * Both branches put a new Entry at the index, so nothing from an entry already there is kept.
	 * The index has to be within the entries array.
	 */
	public void addRow(int index, String memberFields, int rdsMemberId) {
		GroupMemberList.Entry entry = getEntry(index);
		if (entry == null) {
			entry = new GroupMemberList.Entry();
			entries[index] = entry;
		} else {
			entry = new GroupMemberList.Entry();
			entries[index] = entry;
		}

		entry.id = index;
		entry.userId = rdsMemberId;

		GroupMemberList.parseMemberFields(entry, memberFields);
		dirtyState = 1;
	}	
	
	
	/**
	 * Returns the first non-null entry in array order with this userId, or null if there is none.
	 */
	public GroupMemberList.Entry getEntryByUserId(int uid) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null && ((GroupMemberList.Entry)entries[i]).userId == uid) {
				return (GroupMemberList.Entry)entries[i];
			}
		}
		return null;
	}
	
	
	public GroupMemberListIterator iterator() {
		return new GroupMemberListIterator(entries);
	}
	
	/**
	 * Copies the entries, then clones the department list when there is one and copies the id.
	 */
	public GroupMemberList clone() {
		GroupMemberList copy = new GroupMemberList(entries.length);

		copy.copyFrom(this);
		if (departmentList != null) {
			copy.departmentList = departmentList.clone();
		}
		copy.id = id;

		return copy;
	}

	@Override
	public GroupMemberList.Entry getEntry(int index) {
		return (GroupMemberList.Entry)super.getEntry(index);
	}

	@Override
	public GroupMemberList.Entry getEntry(String memberName) {
		return getEntry(getIndexOfName(memberName));
	}

	public static final class GroupMemberListIterator extends List.ListIterator {

		public GroupMemberListIterator(List.Entry[] entries) {
			super(entries);
		}		

		public GroupMemberList.Entry next() {
			return (GroupMemberList.Entry)super.next();
		}
	};

	
	public static class Entry extends List.Entry implements Serializable {
		
		private static final long serialVersionUID = 2932248912974022194L;
		
		public String username = null;
		public int userId = 0;	
		public String firstName = null;		
		public String lastName = null;
		public String countryCode = null;	
		public String phoneNumber = null;
		public String emailAddress = null;
		public String customer = null;
		public boolean isReceiver = true;
		public boolean canInitiate = true;
		public int talkerPrioirty = 0;
		public boolean listenOnly = false;

		public transient int presence = 0;
		
		public Entry() {
			super();
		}

		@Override
		public String getFullyQualifiedName() {
			return username;    // member list username  is full name
		}

		@Override
		public int getPresence() { return presence; }

		@Override
		public GroupMemberList.Entry clone() {
			Entry clone = new Entry();

			clone.id = this.id;
			clone.dId = this.dId;
			clone.userId = this.userId;
			clone.username = this.username == null ? null : new String(this.username);
			clone.firstName = this.firstName == null ? null : new String(this.firstName);
			clone.lastName = this.lastName == null ? null : new String(this.lastName);
			clone.countryCode = this.countryCode == null ? null : new String(this.countryCode);
			clone.phoneNumber = this.phoneNumber == null ? null : new String(this.phoneNumber);
			clone.emailAddress = this.emailAddress == null ? null : new String(this.emailAddress);
			clone.customer = this.customer != null ? new String(this.customer) : null;
			clone.isReceiver = this.isReceiver;
			clone.canInitiate = this.canInitiate;
			clone.talkerPrioirty = this.talkerPrioirty;
			clone.listenOnly = this.listenOnly;
			clone.presence = this.presence;

			return clone;
		}
    }
}
