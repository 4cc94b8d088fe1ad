/*
 * Reads contacts synchronously through CursorLoader.loadInBackground, then fills in emails and
 * phones for one contact at a time on request. readContacts must be called first. It creates the
 * contactsById map that readEmails and readPhones use to find the Contact to update, and it
 * returns those same Contact objects inside a ContactList. Rows with a null or empty display name
 * are skipped, and the results keep the provider's display_name ordering, with no colors assigned.
 * The detail readers query the email and phone data tables filtered by contact id and add each row
 * through Contact.addEmail or addPhone, which drop duplicates.
 */
package com.veltazo.wheellauncher.contacts.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactsReader {

    private final Context context;

    /**
     * Filled by readContacts and read by readEmails and readPhones; it stays null until
     * readContacts has run.
     */
    private Map<String, Contact> contactsById;

    public ContactsReader(Context context) {
        this.context = context;
    }

    public ContactList readContacts() {

        String[] PROJECTION = new String[]{
                "_id",
                "display_name",
                "photo_uri"
        };

        ArrayList<Contact> alContacts = new ArrayList<>();

        String SELECTION = null;
        String[] selectionArgs = null;
        // loadInBackground runs the query on the calling thread and returns the cursor directly,
        // with no loader lifecycle involved.
        Cursor cur = new CursorLoader(context, ContactsContract.Contacts.CONTENT_URI,
                PROJECTION, SELECTION, selectionArgs, "display_name").loadInBackground();

        if (cur != null) {
            // Recreated on each call, so only contacts from the latest read can receive emails or
            // phones.
            contactsById = new HashMap<>(cur.getCount());
            if (cur.moveToFirst()) {
                int idIndex = cur.getColumnIndex("_id");
                int nameIndex = cur.getColumnIndex("display_name");
                int photoIndex = cur.getColumnIndex("photo_uri");
                do {

                    String id = cur.getString(idIndex);
                    String name = cur.getString(nameIndex);
                    String photoUri = cur.getString(photoIndex);

                    if ((name != null) && (!name.equals(""))) {

                        Contact contact = new Contact(id, name, photoUri);

                        // Add contact to hash map
                        contactsById.put(id, contact);

                        // Save contact into list
                        alContacts.add(contact);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // The contacts go into the ContactList's contacts field, not into its own list elements.
        return new ContactList(alContacts);
    }

    /**
     * Read contact emails.
     */
    public void readEmails(String contactId) {

        final String[] EMAIL_PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID
        };

        // The id is bound to the "=?" placeholder through selectionArgs rather than written into
        // the selection string.
        final String SELECTION = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
        String[] selectionArgs = {contactId};

        Cursor emailCur = new CursorLoader(context,
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION, SELECTION,
                selectionArgs, null).loadInBackground();

        if (emailCur != null) {
            if (emailCur.moveToFirst()) {
                int emailIndex = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                int typeIndex = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);

                // moveToFirst has already placed the cursor on the first row, so each pass reads a
                // row and then advances, stopping after the last row.
                while (!emailCur.isAfterLast()) {
                    String address = emailCur.getString(emailIndex);
                    int type = emailCur.getInt(typeIndex);
                    // The lookup key is the method's contactId and is the same for every row; if
                    // readContacts did not keep that contact, every row is skipped.
                    Contact contact = contactsById.get(contactId);
                    if (contact == null) {
                        emailCur.moveToNext();
                        continue;
                    }
                    // convert to label
                    CharSequence label = ContactsContract.CommonDataKinds.Email
                            .getTypeLabel(context.getResources(), type, "Custom");
                    // getTypeLabel turns the numeric type into a label, using "Custom" when the
                    // type is the custom one.
                    contact.addEmail(address, label.toString());
                    emailCur.moveToNext();
                }
            }
            // The cursor is closed whether or not any rows matched.
            emailCur.close();
        }
    }

    /**
     * Read contact contact phones.
     */
    public void readPhones(String contactId) {

        final String[] PHONE_PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        };

        final String SELECTION = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
        String[] selectionArgs = {contactId};

        Cursor phoneCur = new CursorLoader(context,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, SELECTION,
                selectionArgs, null).loadInBackground();


        if (phoneCur != null) {
            if (phoneCur.moveToFirst()) {
                int numberIndex = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int typeIndex = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                // Walks the rows the same way readEmails does.
                while (!phoneCur.isAfterLast()) {
                    String number = phoneCur.getString(numberIndex);
                    Contact contact = contactsById.get(contactId);
                    if (contact == null) {
                        phoneCur.moveToNext();
                        continue;
                    }
                    // The type is read only once a matching contact has been found.
                    int type = phoneCur.getInt(typeIndex);
                    // convert to label
                    CharSequence label = ContactsContract.CommonDataKinds.Phone
                            .getTypeLabel(context.getResources(), type, "Custom");
                    contact.addPhone(number, label.toString());
                    phoneCur.moveToNext();
                }
            }
            phoneCur.close();
        }
    }
}
