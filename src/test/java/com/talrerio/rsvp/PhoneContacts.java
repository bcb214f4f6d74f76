/*
 * Provides a read-only ContentProvider that stands in for the device contacts store during
 * Robolectric tests. install registers it under ContactsContract.AUTHORITY and then clears
 * ContactsUtil's static contacts list and loaded flag, so the next read queries this provider
 * instead of reusing a list kept from an earlier test. Only two query shapes are answered; every
 * other query returns null and every write changes nothing.
 */
package com.talrerio.rsvp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.talrerio.rsvp.framewrok.utils.ContactsUtil;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The phone's address book for tests: a contacts provider answering the two queries ContactsUtil
 * makes (all contacts by name; one contact's numbers by contact_id), over a fixed set of contacts
 * written as people type them into a phone.
 */
public class PhoneContacts extends ContentProvider {

    /** id, name, numbers. */
    static final Object[][] BOOK = {
            {"1", "Avi Cohen", new String[]{"050-123-4567"}},
            {"2", "Bella Levi", new String[]{"052-111-2222", "(03) 555-1234"}},
            {"3", "Dana Mizrahi", new String[]{"+972 54-777-8888"}},
            {"4", "Avi Cohen Work", new String[]{"0501234567"}},
            {"5", "Gil No Phone", new String[]{}},
            {"6", "Eli Shapiro", new String[]{"058-999-0000"}},
    };

    /** Registers the address book for the current application; ContactsUtil reads it afresh, as a new process would. */
    public static void install() throws Exception {
        // The provider is registered first; the reset below then makes ContactsUtil load from it.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        // Both fields are static and set by reflection with a null receiver: contacts gets a fresh
        // empty list and isContactsLoaded gets false.
        for (String name : new String[]{"contacts", "isContactsLoaded"}) {
            Field field = ContactsUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("contacts") ? new ArrayList<>() : (Object) false);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.equals(Contacts.CONTENT_URI)) {
            // HAS_PHONE_NUMBER is "1" when the entry has any number and "0" otherwise, so Gil No
            // Phone reports none.
            MatrixCursor cursor = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
            // Sorts a shallow copy, so BOOK's own order is untouched for the phone query. By
            // String.compareTo, the rows come out as Avi Cohen, Avi Cohen Work, Bella Levi, Dana
            // Mizrahi, Eli Shapiro, Gil No Phone.
            Object[][] sorted = BOOK.clone();
            java.util.Arrays.sort(sorted, (a, b) -> ((String) a[1]).compareTo((String) b[1]));
            for (Object[] c : sorted)
                cursor.addRow(new Object[]{c[0], c[1], ((String[]) c[2]).length > 0 ? "1" : "0"});
            return cursor;
        }
        // Answers only when the selection is exactly Phone.CONTACT_ID + " = ?"; any other
        // selection, like any other uri, falls through to null.
        if (uri.equals(Phone.CONTENT_URI) && (Phone.CONTACT_ID + " = ?").equals(selection)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER});
            // Matches the string id against args[0]: contact 2 yields two rows and contact 5
            // yields none.
            for (Object[] c : BOOK)
                if (c[0].equals(args[0]))
                    for (String number : (String[]) c[2])
                        cursor.addRow(new Object[]{c[0], number});
            return cursor;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, since the data is the static BOOK.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
