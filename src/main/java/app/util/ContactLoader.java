/*
 * Loads the device contacts in the background and hands the results to one listener. getInstance
 * creates the single loader and calls startLoad, which runs a LoadTask on the application stored
 * by AppUtils.init. The task fills the loader's shared map and two lists and sorts the lists. Its
 * onPostExecute callback then marks the state Done and notifies the listener. The state moves
 * NotStart, MakingList, Done. setListener either delivers finished results at once or, with
 * autoRefresh, puts a Done loader back to NotStart and loads again. Failures are kept as
 * stack-trace text and reported through onError after onLoaded.
 */
package app.util;

import android.app.Application;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;

public class ContactLoader {

    /**
     * onLoaded receives the loader's own collections, not copies, so a later reload first clears
     * the ones already handed out.
     */
    public static interface Listener {
        public void onLoaded(Hashtable<String, Contact> contactsById, ArrayList<Contact> sortedList, ArrayList<Contact> sortedListWithPhone);

        void onError(String msg);
    }

    public static interface Callback {
        void onDone();
    }

    /**
     * One is built per contact row. Phones hold digits only, and primaryPhone and primaryEmail are
     * the first entries, or null when there are none.
     */
    public class Contact {
        public String contactId;
        public String displayName;
        public String primaryPhone;
        public String primaryEmail;
        public ArrayList<String> phones = new ArrayList<String>();
        public ArrayList<String> emails = new ArrayList<String>();

        public String extra;
    }

    /**
     * doInBackground writes into the enclosing loader's fields off the main thread. Only
     * onPostExecute signals completion through the callback.
     */
    public class LoadTask extends AsyncTask<Long, Long, Long> {

        private Application context = null;
        private Callback callback = null;

        /**
         * Strips every non-digit, so "+82 10-1234-5678" becomes "821012345678".
         */
        private String digitsOnly(String phoneNumber) {
            return phoneNumber.replaceAll("[^0-9]", "");
        }

        /**
         * Accepts "true" in any letter case, or "1", after trimming.
         */
        private boolean isTruthy(String str) {
            str = str.trim().toLowerCase();
            return Boolean.parseBoolean(str) || str.equalsIgnoreCase("1");
        }

        @Override
        protected Long doInBackground(Long... params) {
            // Without setContext nothing is loaded, yet onPostExecute still runs the callback, so
            // the loader reaches Done with empty results.
            if (context == null) return null;

            // Old results and the old error are wiped first, so a reload starts from empty
            // collections.
            errorMessage = "";
            contactsById.clear();
            sortedContacts.clear();
            sortedWithPhone.clear();

            {
                boolean success = true;
                try {
                    Cursor phones = context.getContentResolver().query(
                            ContactsContract.Contacts.CONTENT_URI
                            , null, null, null
                            , null);
                    if (phones != null) {
                        // Cancellation is checked once per contact; contacts read before it stay
                        // in the map.
                        while (phones.moveToNext() && !isCancelled()) {
                            Contact contact = new Contact();
                            contact.contactId = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                            contact.displayName = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                            String hasPhoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                            if (isTruthy(hasPhoneNumber)) {
                                // Rows are filtered by the contact id, which is placed directly
                                // into the selection string.
                                Cursor phoneCursor = context.getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contact.contactId, null, null);
                                if (phoneCursor != null) {
                                    while (phoneCursor.moveToNext()) {
                                        String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        String formattedNumber;
                                        // Below API 21 the one-argument formatter is used; from 21
                                        // the country of the default locale guides the format.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            formattedNumber = PhoneNumberUtils.formatNumber(number);
                                        } else {
                                            formattedNumber = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
                                        }
                                        // A number that can't be formatted is kept as stored.
                                        if (formattedNumber == null) {
                                            formattedNumber = number;
                                        }

                                        if (PhoneNumberUtils.isEmergencyNumber(formattedNumber)) {
                                            // emergency numbers are left out
                                            continue;
                                        }

                                        // Stored without formatting characters so that
                                        // isMobileNumber can test plain digit prefixes.
                                        contact.phones.add(digitsOnly(formattedNumber));
                                    }
                                    phoneCursor.close();
                                }

                                // The first kept number becomes primaryPhone; a contact whose
                                // numbers were all emergency numbers gets none.
                                if (contact.phones.size() > 0) {
                                    contact.primaryPhone = contact.phones.get(0);
                                }
                            }
                            // Emails are queried for every contact, with or without phone numbers.
                            Cursor e = context.getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contact.contactId, null, null);
                            if (e != null) {
                                while (e.moveToNext()) {
                                    contact.emails.add(e.getString(e.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                                }
                                e.close();
                            }
                            if (contact.emails.size() > 0) {
                                contact.primaryEmail = contact.emails.get(0);
                            }
                            // Keyed by contact id, so a repeated id replaces the earlier entry.
                            contactsById.put(contact.contactId, contact);
                        }
                        phones.close();
                    }

                } catch (Exception e) {
                    // Any failure stops the scan. Contacts already mapped stay, but no lists are
                    // built, and the trace becomes the error.
                    success = false;
                    errorMessage = AppUtils.stackTraceToString(e);
                }

                // The lists are filled in the map's iteration order, which carries no meaning
                // until they are sorted.
                if (success && contactsById.size() > 0) {
                    for (Contact contact : contactsById.values()) {
                        sortedContacts.add(contact);

                        // Only the primary (first) number decides whether a contact joins the
                        // phone list.
                        if (isMobileNumber(contact.primaryPhone)) {
                            sortedWithPhone.add(contact);
                        }
                    }

                    success = true;
                    try {
                        // switch to the legacy merge sort before sorting
                        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                    } catch (Exception e) {
                        success = false;
                        errorMessage = AppUtils.stackTraceToString(e);
                    }

                    if (success) {
                        // If a sort throws, its trace becomes the error and the Korean-first pass
                        // is skipped, so any list not yet sorted keeps the map's order.
                        try {
                            Collections.sort(sortedContacts, new ContactComparator());
                            Collections.sort(sortedWithPhone, new ContactComparator());
                        } catch (IllegalArgumentException e)
                        {
                            success = false;
                            errorMessage = AppUtils.stackTraceToString(e);
                        }

                        if (success) {
                            // This runs after the name sort so each group keeps its name order;
                            // each field is replaced by a new list.
                            sortedContacts = sortKoreanLast(sortedContacts);
                            sortedWithPhone = sortKoreanLast(sortedWithPhone);
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Examples: "01012345678" passes on "010" and "821012345678" passes on "8210". null, or
         * any string of three characters or fewer, fails.
         */
        public boolean isMobileNumber(String number) {
            int length = number != null ? number.length() : 0;
            boolean isKoreanMobile = false;
            if (length > 3) {
                isKoreanMobile = number.substring(0, 3).matches("01[0-9]");
            }
            if (!isKoreanMobile && length > 4) {
                isKoreanMobile = number.substring(0, 4).matches("821[0-9]");
            }
            return isKoreanMobile;
        }

        public String getError() {
            return errorMessage;
        }

        public void setContext(Application context) {
            this.context = context;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        /**
         * Runs after doInBackground finishes; a cancelled task does not reach it, so the state
         * would stay MakingList.
         */
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            if (callback != null) {
                callback.onDone();
            }
        };
    }

    // Names whose first character is U+AC00 or above come first, all others (and contacts without a
    // name) follow in their order.
    public ArrayList<Contact> sortKoreanLast(ArrayList<Contact> unsorted) {
        ArrayList<Contact> regular = new ArrayList<>();
        ArrayList<Contact> korean = new ArrayList<>();

        for (Contact c : unsorted) {
            // Only the first UTF-16 unit of the name is tested.
            if (!TextUtils.isEmpty(c.displayName) && c.displayName.charAt(0) >= 0xAC00) {
                korean.add(c);

            } else {
                regular.add(c);
            }
        }
        // Both groups keep the order they had in the input.
        korean.addAll(regular);
        return korean;
    }

    class ContactComparator implements Comparator<Contact> {
        /**
         * A null contact or a null name compares equal to everything. Other names use
         * String.compareTo, so uppercase Latin letters sort before lowercase ones.
         */
        public int compare(Contact first, Contact second) {
            if (first == null || second == null) return 0;
            try {
                if (first.displayName == null || second.displayName == null) {
                    return 0;
                }
                return first.displayName.compareTo(second.displayName);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * MakingList keeps startLoad from starting a second task until the state reaches Done.
     */
    enum LoadState {
        NotStart,
        MakingList,
        Done,
    }

    // Creates the singleton on first use and starts loading the contacts right away.
    public static ContactLoader getInstance() {
        // AppUtils.init must have run before the first call, because startLoad takes the
        // application from it here.
        if (instance == null) {
            instance = new ContactLoader();
            instance.startLoad();
        }
        return instance;
    }
    private static ContactLoader instance = null;
    private Hashtable<String, Contact> contactsById = new Hashtable<String, Contact>();
    private ArrayList<Contact> sortedContacts = new ArrayList<>();
    private ArrayList<Contact> sortedWithPhone = new ArrayList<>();
    private String errorMessage = "";
    private LoadState state = LoadState.NotStart;
    private LoadTask loadTask = null;
    private Listener listener = null;

    private void startLoad() {
        // Returns at once unless the state is NotStart, so calls made while MakingList or Done
        // start nothing.
        if (state != LoadState.NotStart) return;
        state = LoadState.MakingList;
        loadTask = new LoadTask();
        loadTask.setContext(AppUtils.getApplication());
        // The callback reads the listener field only when the task finishes, so a listener set
        // during loading still gets the results.
        loadTask.setCallback(new Callback() {
            @Override
            public void onDone() {
                state = LoadState.Done;
                if (listener != null) {
                    listener.onLoaded(contactsById, sortedContacts, sortedWithPhone);
                }

                if (listener != null && errorMessage.length() > 0) {
                    listener.onError(errorMessage);
                }
            }
        });
        loadTask.execute();
    }

    /**
     * While MakingList this only registers the listener, and the pending callback delivers the
     * results later. A null listener just clears the field and starts nothing.
     */
    public void setListener(Listener listener, boolean autoRefresh) {
        this.listener = listener;

        if (this.listener != null) {
            // autoRefresh matters only on a Done loader; it turns the loader back to NotStart so
            // the branch below starts a new load.
            if (autoRefresh) {
                if (state == LoadState.Done) {
                    state = LoadState.NotStart;
                }
            }
            if (state == LoadState.Done) {
                this.listener.onLoaded(contactsById, sortedContacts, sortedWithPhone);
                if (errorMessage.length() > 0) {
                    this.listener.onError(errorMessage);
                }

            } else if (state == LoadState.NotStart) {
                startLoad();
            }
        }
    }
}
