package com.veltazo.wheellauncher.contacts.model;

import java.util.Comparator;

/**
 * Comparator, that is sorting the Names Alphabetical
 */
public class ContactNameComparator implements Comparator<Contact> {

    @Override
    public final int compare(Contact a, Contact b) {
        return a.name.compareToIgnoreCase(b.name);
    }
}
