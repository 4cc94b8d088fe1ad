/*
 * Loads device contacts on a background thread and rewrites the lists passed in, in place, only
 * when the loaded contacts differ from them. doInBackground calls loadContacts, which queries the
 * contacts provider, keeps rows with a non-empty display name, gives them cycling colors, sorts
 * them by name, compares the result with the current list and rebuilds the letter sections.
 * onPostExecute passes true to the listener's onSuccess with those same list objects. It passes
 * false to onFailure, which covers an unchanged list, a collected context and a thrown exception.
 * setListener must be called before execute for any result to arrive, and once the task finishes
 * it drops its listener, lists and context.
 */
package com.veltazo.wheellauncher.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.veltazo.wheellauncher.contacts.model.Contact;
import com.veltazo.wheellauncher.contacts.model.ContactNameComparator;
import com.veltazo.wheellauncher.helpers.ArrayUtils;
import com.veltazo.wheellauncher.icons.IconPackManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsLoader extends AsyncTask<Void, Void, Boolean> {

    /**
     * Counts kept rows for this task only; each new task starts at 0, so a contact's color follows
     * cursor order, not the sorted order.
     */
    private int colorIndex = 0;
    private WeakReference<Context> contextRef;
    private ContactsListener listener;
    private List<Contact> contacts;
    private List<Section> sections;

    /**
     * Maps provider id to Contact for the rows kept in the latest query; a new map is created on
     * each load.
     */
    private Map<String, Contact> contactsById;

    public ContactsLoader(Context context, List<Contact> contacts,  List<Section> sections) {

        this.contextRef = new WeakReference<>(context);
        this.contacts = contacts;
        this.sections = sections;
    }

    /**
     * Reports a change when either list is null, the sizes differ, or any position holds a contact
     * that differs by id, name or photo. Order counts: [A, B] against [B, A] is a change.
     */
    private static boolean hasChanged(List<Contact> it1, List<Contact> it2) {

        if (it1 == null ||  it2 == null) {
            return true;
        }

        if (it1.size() != it2.size()) {
            return true;
        }

        for (int i = 0; i < it1.size(); i++) {
            if (!it1.get(i).equals(it2.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Assumes contactList is sorted so that contacts sharing a first letter sit next to each
     * other; each Section records where such a run starts and how many entries it spans.
     */
    private static void buildSections(List<Contact> contactList, List<Section> sectionList) {
        try {
            int listCount = contactList.size();

            // Cleared first so sections are rebuilt from scratch and never appended to earlier
            // ones.
            sectionList.clear();

            // previousText begins as a single space, so a section opens at the first contact whose
            // letter differs from it.
            final String abcHashes = " ";
            String previousText = abcHashes;
            Section lastSection = null;

            for (int i = 0; i < listCount; i++) {
                // A contact with a null or empty name falls under "?".
                String cLetter = "?";
                Contact item = contactList.get(i);
                if (item != null) {
                    if (item.name != null && item.name.length() > 0) {
                        cLetter = String.valueOf(Character.toUpperCase(item.name.charAt(0)));
                        cLetter = ArrayUtils.normalize(cLetter);
                    }
                    if (!cLetter.equals(previousText)) {
                        Section section = new Section(cLetter, i);
                        sectionList.add(section);
                        if (sectionList.size() != 0) {
                            if (lastSection != null) {
                                // A run's count is the next run's start minus its own: Ann, Amy,
                                // Bob give A at 0 with count 2, then B at 2.
                                lastSection.count = i - lastSection.start;
                            }

                            lastSection = section;
                        }
                        previousText = cLetter;
                    }
                }
            }

            if (lastSection != null) {
                // The final run reaches the end of the list; in the example B gets 3 - 2 = 1.
                lastSection.count = listCount - lastSection.start;
            }

        } catch (Exception e) {
            // An exception leaves sectionList holding only the sections added before it.
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Background task to fetch contacts
        if (contextRef.get() != null) {
            // Any exception from loading is reported as false, which the listener receives as
            // onFailure.
            try {
                return loadContacts(contextRef.get(), contacts, this.sections);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean hasLoaded) {
        try {
            // Runs on the main thread after doInBackground; with no listener set, the result is
            // dropped.
            if(this.listener != null){
                if(hasLoaded){
                    listener.onSuccess(this.contacts, this.sections);
                } else {
                    listener.onFailure();
                }
            }
            // Releasing these references means the finished task holds neither the caller's lists
            // nor the context.
            this.listener = null;
            this.contacts = null;
            this.sections = null;
            this.contextRef.clear();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        super.onPostExecute(hasLoaded);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Loads all contacts and rebuilds the sections
     * when the list has changed.
     */
    public boolean loadContacts(Context context, List<Contact> contacts, List<Section> sections) {
        // The resolver comes from contextRef; the context argument is used only to reach the
        // application context further down.
        ContentResolver cr = contextRef.get().getContentResolver();
        ArrayList<Contact> alContacts = new ArrayList<>();

        String[] PROJECTION = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI
        };

        String SELECTION = null;
        String[] selectionArgs = null;
        // The query already orders by display name, and the list is sorted again below with a
        // case-insensitive comparison, which buildSections relies on.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                PROJECTION, SELECTION, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME);

        if (cur != null) {
            contactsById = new HashMap<>(cur.getCount());
            if (cur.moveToFirst()) {
                int idIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);
                int nameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int photoIndex = cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);

                do {

                    String id = cur.getString(idIndex);
                    String name = cur.getString(nameIndex);
                    String photoUri = cur.getString(photoIndex);

                    if ((name != null) && (!name.equals(""))) {

                        Contact contact = new Contact(id, name, photoUri);
                        // Example: the 13th kept row has colorIndex 12 and gets 12 % 12 = 0.
                        contact.color = colorIndex++ % 12; // 12 max, 0:11

                        // Add contact to hash map
                        contactsById.put(id, contact);

                        // Save contact into list
                        alContacts.add(contact);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
            // Case-insensitive sorting puts "adam" before "Ben", keeping same-letter contacts
            // together whatever their case.
            Collections.sort(alContacts, new ContactNameComparator());
        }


        // contacts and sections are the same lists that onPostExecute hands to the listener, so
        // they are replaced in place and only when the content differs.
        if (hasChanged(alContacts, contacts)) {
            contacts.clear();
            contacts.addAll(alContacts);

            // Sections are built from the updated contacts list, so their start indices point into
            // that list.
            buildSections(contacts, sections);

            Context appContext = context.getApplicationContext();
            IconPackManager iconPackManager = new IconPackManager(appContext);
            // Icon migration runs only on loads that changed the contact list.
            iconPackManager.migrateOldIcons();
            return true;
        }

        // Returning false here means the list was unchanged, and the caller's lists are left as
        // they were.
        alContacts.clear();

        return false;
    }

    public void setListener(ContactsListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
