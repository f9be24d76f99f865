/*
 * Tests AddressBook against a ContactsStore content provider registered under the contacts
 * authority. It covers adding, counting, reading, iterating, committing and removing items, joined
 * contacts, and the rules for an item's attributes. setUp registers the provider before starting
 * the app and creating the book, and item() builds an item holding a name and one phone.
 */
package com.opera.pi.device_api.addressbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;

import com.opera.pi.Device;
import com.opera.pi.device_api.addressbook.AddressBookItem.Attribute;
import com.opera.stubs.ContactsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
    private AddressBook book;

    @Before
    public void setUp() {
        // Registered before the book is created, so its queries go to ContactsStore.
        Robolectric.buildContentProvider(ContactsStore.class).create(ContactsContract.AUTHORITY);
        Device.startApp();
        book = AddressBook.createInstance();
    }

    private static AddressBookItem item(String id, String name, Attribute phoneType, String phone) {
        // A null id uses the no-argument constructor, whose id is "-1" as the last test shows;
        // otherwise the given id is kept.
        AddressBookItem item = id == null ? new AddressBookItem() : new AddressBookItem(id);
        item.setAttribute(Attribute.FULL_NAME, name);
        item.setAttribute(phoneType, phone);
        return item;
    }

    @Test
    public void addCountGetIterateCommitAndRemove() {
        int ada = book.addItem(item(null, "Ada Lovelace", Attribute.MOBILE_PHONE, "555-0100"));
        int charles = book.addItem(item(null, "Charles Babbage", Attribute.HOME_PHONE, "555-0200"));
        // addItem returns a positive id for each new item; failed adds return -1, as tested below.
        assertTrue(ada > 0 && charles > 0);
        assertEquals(2, book.getItemCount());

        AddressBookItem got = book.getItem(ada);
        // getItem reports the id as a string and each attribute as an array of values.
        assertEquals(String.valueOf(ada), got.getId());
        assertArrayEquals(new String[] {"Ada Lovelace"}, got.getAttribute(Attribute.FULL_NAME));
        assertArrayEquals(new String[] {"555-0100"}, got.getAttribute(Attribute.MOBILE_PHONE));

        // Iteration takes the first item from the cursor, then next items until null. The order is
        // not relied on, so names are collected in a set.
        Cursor cursor = book.getIterationCursor();
        HashSet<String> names = new HashSet<String>();
        names.add(book.getFirstIterationItem(cursor).getAttribute(Attribute.FULL_NAME)[0]);
        names.add(book.getNextIterationItem(cursor).getAttribute(Attribute.FULL_NAME)[0]);
        assertNull(book.getNextIterationItem(cursor));
        assertEquals(new HashSet<String>(Arrays.asList("Ada Lovelace", "Charles Babbage")), names);

        // The engine commits the whole item with the changed phone and a new work phone.
        AddressBookItem changed = item(String.valueOf(ada), "Ada King", Attribute.MOBILE_PHONE, "555-0199");
        changed.setAttribute(Attribute.WORK_PHONE, "555-0300");
        // commitItem returns 0 on success, and the committed item replaces the stored one: the
        // name and mobile phone change and the work phone is added.
        assertEquals(0, book.commitItem(changed));
        got = book.getItem(ada);
        assertArrayEquals(new String[] {"Ada King"}, got.getAttribute(Attribute.FULL_NAME));
        assertArrayEquals(new String[] {"555-0199"}, got.getAttribute(Attribute.MOBILE_PHONE));
        assertArrayEquals(new String[] {"555-0300"}, got.getAttribute(Attribute.WORK_PHONE));

        // removeItem returns 0 for a stored id and -1 for an unknown one, and the count drops to
        // 1.
        assertEquals(0, book.removeItem(ada));
        assertNull(book.getItem(ada));
        assertEquals(1, book.getItemCount());
        assertEquals(-1, book.removeItem(9999));
    }

    @Test
    public void joinedContactsStayItemsOfTheirOwn() {
        int ada = book.addItem(item(null, "Ada Lovelace", Attribute.MOBILE_PHONE, "555-0100"));
        int charles = book.addItem(item(null, "Charles Babbage", Attribute.HOME_PHONE, "555-0200"));
        // The user joins Ada to Charles: one contact on the phone, still two raw contacts.
        ContentValues join = new ContentValues();
        // A KEEP_TOGETHER exception joins two raw contacts into one contact. The book still yields
        // one item per raw contact, so a third add makes the count three.
        join.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        join.put(AggregationExceptions.RAW_CONTACT_ID1, charles);
        join.put(AggregationExceptions.RAW_CONTACT_ID2, ada);
        RuntimeEnvironment.getApplication().getContentResolver().update(AggregationExceptions.CONTENT_URI, join, null, null);
        book.addItem(item(null, "Grace Hopper", Attribute.WORK_PHONE, "555-0300"));
        assertEquals(3, book.getItemCount());

        Cursor cursor = book.getIterationCursor();
        HashSet<String> names = new HashSet<String>();
        names.add(book.getFirstIterationItem(cursor).getAttribute(Attribute.FULL_NAME)[0]);
        names.add(book.getNextIterationItem(cursor).getAttribute(Attribute.FULL_NAME)[0]);
        names.add(book.getNextIterationItem(cursor).getAttribute(Attribute.FULL_NAME)[0]);
        assertNull(book.getNextIterationItem(cursor));
        assertEquals(new HashSet<String>(Arrays.asList("Ada Lovelace", "Charles Babbage", "Grace Hopper")), names);
    }

    @Test
    public void commitClearsKindsLeftUnsetAndReportsFailure() {
        int ada = book.addItem(item(null, "Ada Lovelace", Attribute.MOBILE_PHONE, "555-0100"));
        // The whole item the engine commits has a new name and no mobile phone any more.
        AddressBookItem renamed = new AddressBookItem(String.valueOf(ada));
        renamed.setAttribute(Attribute.FULL_NAME, "Ada King");
        // The item sets no mobile phone, so the commit clears the stored one and the attribute
        // reads null.
        assertEquals(0, book.commitItem(renamed));
        AddressBookItem got = book.getItem(ada);
        assertArrayEquals(new String[] {"Ada King"}, got.getAttribute(Attribute.FULL_NAME));
        assertNull(got.getAttribute(Attribute.MOBILE_PHONE));
        // An id with no stored contact is a failure.
        assertEquals(-1, book.commitItem(item("9999", "Nobody", Attribute.HOME_PHONE, "1")));
    }

    @Test
    public void itemRulesWithoutNameOrId() {
        AddressBookItem nameless = new AddressBookItem();
        nameless.setAttribute(Attribute.EMAIL, "x@example.org");
        // An item with no FULL_NAME cannot be added. Committing an item whose id is "-1" also
        // fails, so nothing is stored and the count stays 0.
        assertEquals(-1, book.addItem(nameless));
        assertEquals(-1, book.commitItem(item(null, "Never Stored", Attribute.HOME_PHONE, "1")));
        assertEquals(0, book.getItemCount());
    }

    @Test
    public void attributesAppendIgnoreNullsAndMatchByValueOrName() {
        AddressBookItem item = new AddressBookItem();
        assertEquals("-1", item.getId());
        item.setAttribute(Attribute.EMAIL, "a@example.org");
        // Number 4 addresses the same attribute as EMAIL, as the read-back shows. Values append in
        // order, while a null value and the unknown number 99 are ignored.
        item.setAttribute(4, "b@example.org");
        item.setAttribute(Attribute.EMAIL, null);
        item.setAttribute(99, "ignored");
        assertArrayEquals(new String[] {"a@example.org", "b@example.org"}, item.getAttribute(Attribute.EMAIL));
        // getAttribute returns a copy, so changing an element of the result leaves the stored
        // value as it was.
        item.getAttribute(Attribute.EMAIL)[0] = "changed";
        assertEquals("a@example.org", item.getAttribute(4)[0]);
        // An attribute with no values gives null, not an empty array.
        assertNull(item.getAttribute(Attribute.TITLE));
        assertNull(item.getAttribute(99));
        // Lookup by display name: "E-MAIL" finds EMAIL, and an unknown name gives null.
        assertEquals(Attribute.EMAIL, Attribute.getAttributeByName("E-MAIL"));
        assertNull(Attribute.getAttributeByName("Fax"));
    }
}
