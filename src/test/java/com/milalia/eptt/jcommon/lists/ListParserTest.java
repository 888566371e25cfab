/*
 * Packs a one-entry ContactList with RealJsonParser's packListFile and reads it back with
 * parseListFile. It also feeds parseListFile a server failure body, which must give null and leave
 * the code and details for getLastError.
 */
package com.milalia.eptt.jcommon.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.RealJsonParser;

import org.junit.Test;

/** Contact lists are stored as JSON files through the parser the service creates. */
public class ListParserTest {

    @Test
    public void aNameThatNeedsEscapingIsWrittenEscapedAndReadBackUnchanged() {
        RealJsonParser parser = new RealJsonParser();
        ContactList list = new ContactList(1);
        ContactList.Entry entry = new ContactList.Entry();
        entry.id = 7;
        entry.username = "O'Brien & <Sons> \"Ops\"";
        list.entries[0] = entry;

        String json = parser.packListFile(list);
        // HTML entities, which gson then writes in its HTML-safe form.
        assertTrue(json.contains("\\u0026amp;"));
        assertTrue(json.contains("\\u0026lt;Sons\\u0026gt;"));

        List back = parser.parseListFile(json, 0);
        assertTrue(back instanceof ContactList);
        // Equal names show that both escape layers were undone and that the quote and apostrophe
        // survived.
        assertEquals(entry.username, ((ContactList.Entry) back.entries[0]).username);
    }

    @Test
    public void aFailureBodyIsReportedAndGivesNoList() {
        RealJsonParser parser = new RealJsonParser();
        assertNull(parser.parseListFile("{\"failure\":{\"code\":7,\"details\":{\"param\":\"uid\",\"value\":\"3\"}}}", 0));
        assertEquals(7, parser.getLastError().code);
        assertEquals("uid", parser.getLastError().details.param);
    }
}
