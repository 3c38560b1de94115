/*
 * Checks that the contact loader reads a fake contacts provider and hands its listener a sorted
 * name list and a list of contacts with a phone number. The provider has to be registered and
 * AppUtils given the application before the listener is set, because setting the listener is what
 * starts the load. The listener writes into one shared list, and the test waits until that list
 * holds anything: names, the phone-list size or an error message.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import app.util.AppUtils;
import app.util.ContactLoader;

/** The device's contacts, loaded once and sorted with Korean names first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class ContactTest {
    /** The contacts app: a contact without a name whose number can't be formatted, and two others. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true reports the provider as ready, so Robolectric keeps it registered for
         * queries.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The contacts query yields three rows: id 1 has no name but a phone flag of 1, id 2
            // has a Korean name and a phone flag of 1, and id 3 has a Latin name and a phone flag
            // of 0.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[] {"_id", "display_name", "has_phone_number"});
                contacts.addRow(new Object[] {"1", null, "1"});
                contacts.addRow(new Object[] {"2", "나라", "1"});
                contacts.addRow(new Object[] {"3", "Amy", "0"});
                return contacts;
            }
            // Any other URI gets a one-column cursor. Only the phone URI gets a row in it, so
            // every other data query comes back empty.
            MatrixCursor data = new MatrixCursor(new String[] {"data1"});
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                // A selection ending in "1" gets a number that cannot be read as a phone number.
                // Any other selection gets a mobile-style number.
                data.addRow(new Object[] {selection.endsWith("1") ? "unknown" : "010-1234-5678"});
            }
            return data;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void everyContactIsLoadedWithKoreanNamesFirst() throws Exception {
        // Must come before the load so that resolver queries for the contacts authority reach this
        // fake instead of an empty provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AppUtils.init(RuntimeEnvironment.getApplication());
        // Holds the sorted names in order, then the size of the phone list as its last element. On
        // failure it holds only the error message.
        List<Object> loaded = new ArrayList<>();
        ContactLoader.getInstance().setListener(new ContactLoader.Listener() {
            @Override
            public void onLoaded(Hashtable<String, ContactLoader.Contact> byId, ArrayList<ContactLoader.Contact> sorted,
                                 ArrayList<ContactLoader.Contact> withPhone) {
                for (ContactLoader.Contact contact : sorted) {
                    loaded.add(contact.displayName);
                }
                loaded.add(withPhone.size());
            }

            @Override
            public void onError(String msg) {
                loaded.add(msg);
            }
        }, false);
        // The wait ends on an error as well. In that case the size check below fails, because the
        // list then has one element instead of four.
        assertTrue(SampleServer.waitFor(() -> !loaded.isEmpty()));
        // Only the one with a mobile number is in the phone list.
        assertEquals("나라", loaded.get(0));
        // Three names plus one count gives four elements.
        assertEquals(4, loaded.size());
        // containsAll ignores order, so this only checks that the other two names are present (the
        // nameless contact as null) and that the phone-list size 1 is present.
        assertTrue(loaded.containsAll(Arrays.asList("Amy", null, 1)));
    }
}
