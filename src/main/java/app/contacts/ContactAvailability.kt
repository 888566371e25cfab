package app.contacts

import com.milalia.eptt.core.common.ContactList

/**
 * A contact is reachable unless its presence is UNAVAILABLE (0) or SIGNED_OUT (8); an entry that
 * reports no presence at all always counts as available.
 */
fun ContactList.Entry.isAvailable() = presence != 8 && presence != 0 || !hasPresence
