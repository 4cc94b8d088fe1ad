/*
 * Contract for handing back the result of a contacts load, with one method for each outcome.
 */
package com.veltazo.wheellauncher.contacts;

import com.veltazo.wheellauncher.contacts.model.Contact;

import java.util.List;

/**
 * Result of a ContactsLoader run: onSuccess with the new lists when they changed, onFailure when
 * nothing changed or the load failed.
 */
public interface ContactsListener {
    /**
     * No cause is passed, so an unchanged result and a failed load look the same to the receiver.
     */
    void onFailure();

    void onSuccess(List<Contact> contacts, List<Section> sections);
}
