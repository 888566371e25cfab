/*
 * Holds contacts in the array inherited from List, with typed accessors that cast each stored
 * List.Entry to ContactList.Entry. Entry carries each contact's identity, contact details and
 * receive flags, and clone() on both the list and its entries builds new objects, so a copy can be
 * changed without touching the source. Lookups scan the entries array linearly and skip null
 * slots; an optional departmentList travels with the list and is cloned along with it.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class ContactList extends List {

    public static class Entry extends List.Entry
		implements Serializable 
    {
		/**
		 * Kept fixed so serialized entries still match this class after compatible field changes.
		 */
		private static final long serialVersionUID = 5639016565243174563L;
        public String  username = null;
        public String  firstName = null;          // name; optional
        public String  lastName = null;           // name; optional
        public String  countryCode = null;        // phone
        public String  phoneNumber = null;        // phone
        public String  emailAddress = null;       // email
        public String  customer = null;
        public int     networkType = 0;
        public String  networkDisplayName = null;
        public String  externalAlias = null;
        public boolean rxMessages = true;
        public boolean hasLocation = true;
        public boolean hasPresence = true;
        public boolean rxAlertCalls = true;
        public boolean rxBargeCalls = true;
        public boolean rxMultiAdhocCalls = true;
        public boolean blocked = false;
        public boolean favorite = false;
        /**
         * Transient, so Java serialization skips it and a deserialized entry starts with presence
         * 0; clone() still copies it.
         */
        transient public int presence = 0;

        /**
         * Copies every field declared here plus id and dId; String fields are either reused or
         * rebuilt with new String, and both give equal text.
         */
        @Override
        public Entry clone() {
            ContactList.Entry entry = new ContactList.Entry();
            entry.id = id;
            entry.dId = dId;
            entry.networkType = networkType;
            entry.networkDisplayName = networkDisplayName;
            entry.externalAlias = externalAlias;
            entry.blocked = blocked;
            entry.favorite = favorite;
            entry.rxMessages = rxMessages;
            entry.hasLocation = hasLocation;
            entry.hasPresence = hasPresence;
            entry.username =  username == null ? null : new String(username);
            entry.firstName = firstName == null ? null : new String(firstName);
            entry.lastName = lastName == null ? null : new String(lastName);
            entry.countryCode = countryCode == null ? null : new String(countryCode);
            entry.phoneNumber = phoneNumber == null ? null : new String(phoneNumber);
            entry.emailAddress = emailAddress == null ? null : new String(emailAddress);
            entry.customer =  customer == null ? null : new String(customer);
            entry.presence = presence;
            entry.rxAlertCalls = rxAlertCalls;
            entry.rxBargeCalls = rxBargeCalls;
            entry.rxMultiAdhocCalls = rxMultiAdhocCalls;
            return entry;
        }

        /**
         * Returns username unchanged, so the result is null when username was never set.
         */
        @Override
        public String getFullyQualifiedName() {
            return username;
        }

        @Override
        public int getPresence() {
            return presence;
        }
    }

    public final static class ContactListIterator extends List.ListIterator {
        public ContactListIterator(List.Entry[] entries) {
            super(entries);
        }

        /**
         * The cast succeeds only while every stored element is a ContactList.Entry.
         */
        @Override
        public Entry next() {
            return (Entry) super.next();
        }
    }


    public DepartmentList departmentList = null;

    public ContactList() {
        // Passes 895 to the same List constructor that ContactList(int) calls with its size
        // argument.
        super(895);
        type = 0;
        name = "Contacts";
    }

    public ContactList(int size) {
        super(size);
        type = 0;
        name = "Contacts";
    }

    @Override
    public ContactListIterator iterator() {
        ContactListIterator it = new ContactListIterator(entries);
        return it;
    }


    public Entry[] getEntriesUnderDepartment(int dId) {
        // Two passes over entries: the first counts matching dId values, the second fills an array
        // of exactly that length.
        int numEntriesInDepartment = 0;
        Entry[] entriesInDepartment = null;
        for (List.Entry entry : entries) {
            if (entry != null && entry.dId == dId) {
                ++numEntriesInDepartment;
            }
        }
        // Returns null, not an empty array, when nothing matches, so callers must check for null.
        if (numEntriesInDepartment == 0) {
            return null;
        }
        entriesInDepartment = new Entry[numEntriesInDepartment];
        int index = 0;
        for (List.Entry entry : entries) {
            if (entry != null && entry.dId == dId) {
                entriesInDepartment[index++] = (Entry) entry;
            }
        }
        return entriesInDepartment;
    }

    @Override
    public ContactList clone() {
        // Sized from entries.length so the copy can hold every slot of the source.
        ContactList clone = new ContactList(entries.length);
        clone.copyFrom(this); // clones the entries
        // A null departmentList stays null in the clone; otherwise the clone gets its own copy.
        if (departmentList != null) {
            clone.departmentList = departmentList.clone();
        }
        return clone;
    }

    public Entry getEntryByUid(int uid) {
        return (Entry)getEntryById(uid);
    }

    @Override
    public Entry getEntry(int index) {
        return (Entry)super.getEntry(index);
    }

    @Override
    public Entry getEntry(String name) {
        int index = getIndexOfName(name);
        return getEntry(index);
    }

    public int getIndex(int uid) {
        // Returns the first slot whose id equals uid, or -1 if none; null slots are skipped.
        // Example: entries [null, entry with id 7] and uid 7 give 1.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null && entries[i].id == uid) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasDuplicateUsername(Entry contact) {
        for (List.Entry idx_contact : entries) {
            // Skips the contact itself by reference, so a separate object with the same username,
            // such as a clone, counts as a duplicate. contact must be non-null, and every non-null
            // stored entry needs a non-null username because equals is called on it.
            if (idx_contact != null && idx_contact != contact && ((Entry)idx_contact).username.equals(contact.username)) {
                return true;
            }
        }
        return false;
    }
}
