/*
 * Handles a tap on one contact row. After asking the contact reader for the contact's emails and
 * phones, it opens the choice dialog when either list has more than one entry and shows a toast
 * when both are empty. Otherwise it adds the shortcut at once, passing an empty string for
 * whichever field is missing.
 */
package com.veltazo.wheellauncher.activity;

import android.view.View;
import android.widget.Toast;

import com.veltazo.wheellauncher.contacts.model.Contact;
import com.veltazo.wheellauncherfull.R;

class ContactClickListener implements View.OnClickListener {
    final ContactSection section;
    final Contact contact;

    ContactClickListener(ContactSection section, Contact contact) {
        this.section = section;
        this.contact = contact;
    }

    @Override
    public void onClick(View view) {
        section.activity.contactLoader.readEmails(contact.id);
        section.activity.contactLoader.readPhones(contact.id);
        String number = "";
        String email = "";
        // Example: one phone and no email reaches the last branch, so the shortcut gets that
        // number and an empty email.
        if (contact.emails.size() > 1 || contact.phones.size() > 1) {
            section.activity.showContactDialog(contact);
        } else if (contact.emails.size() == 0 && contact.phones.size() == 0) {
            Toast.makeText(section.activity, section.activity.getString(R.string.empty_contact), Toast.LENGTH_LONG).show();
        } else {
            if(contact.phones.size() > 0)
                number = contact.phones.get(0).number;
            if(contact.emails.size() > 0)
                email = contact.emails.get(0).address;
            section.activity.addShortcut(contact, number, email);
        }
    }
}
