/*
 * Pairs the sorted contact list with its letter sections; ContactsViewModel publishes a new
 * instance after each load that changes the list.
 */
package com.veltazo.wheellauncher.contacts;

import com.veltazo.wheellauncher.contacts.model.Contact;

import java.util.List;

public class ContactState {

    public List<Contact> contacts;

    public List<Section> sections;

    public ContactState(List<Contact> contacts, List<Section> sections) {
        this.contacts = contacts;
        this.sections = sections;
    }
}
