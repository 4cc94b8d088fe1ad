/*
 * Wraps a contact list in a public field; this constructor adds nothing to the ArrayList it
 * extends.
 */
package com.veltazo.wheellauncher.contacts.model;

import java.util.ArrayList;

public class ContactList extends ArrayList {

    /**
     * The public contacts object
     */
    public final ArrayList<Contact> contacts;

    public ContactList(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }
}
