/*
 * Holds one contact's provider id, display name, photo URI and color slot, plus any phones and
 * emails added to it. addPhone and addEmail skip an entry whose number or address is already
 * present, comparing strings exactly and ignoring labels. equals and hashCode use id, name and
 * photo only, and ContactsLoader relies on that to detect a changed list. toString and the join
 * methods turn the collected phones and emails into text.
 */
package com.veltazo.wheellauncher.contacts.model;

import com.veltazo.wheellauncher.wrapper.WrapperBase;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Contact Model
 * class, that holds all the information of one single contact
 */
public class Contact extends WrapperBase {
    public ArrayList<PhoneNumber> phones;
    public ArrayList<EmailAddress> emails;
    public String photoUri;
    public String name;
    public String id;
    public int color;

    public Contact(String id, String name, String photoUri) {
        this.id = id;
        this.photoUri = photoUri;
        this.name = name;
        this.emails = new ArrayList<>();
        this.phones = new ArrayList<>();
    }

    public void addEmail(String address, String label) {
        EmailAddress email = new EmailAddress(address, label);
        // The same address with a different label is dropped: adding "a" as Home and then "a" as
        // Work keeps Home.
        if (hasEmail(email)) {
            return;
        }
        this.emails.add(email);
    }

    public void addPhone(String number, String label) {
        PhoneNumber phone = new PhoneNumber(number, label);
        if (hasPhone(phone)) {
            return;
        }
        this.phones.add(phone);
    }

    /**
     * Each address is followed by a comma, so two addresses give "a,b," and none gives an empty
     * string.
     */
    public String joinEmails() {
        StringBuilder sb = new StringBuilder();
        for (EmailAddress email : emails) {
            sb.append(email.address);
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Follows the same format as joinEmails, with a comma after every number.
     */
    public String joinPhones() {
        StringBuilder sb = new StringBuilder();
        for (PhoneNumber phone : phones) {
            sb.append(phone.number);
            sb.append(",");
        }
        return sb.toString();
    }

    boolean hasEmail(EmailAddress e) {
        for (EmailAddress email : emails) {
            if (email.address.equals(e.address)) {
                return true;
            }
        }
        return false;
    }

    boolean hasPhone(PhoneNumber number) {
        for (PhoneNumber phone : phones) {
            if (phone.number.equals(number.number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two contacts are equal when id, name and photo match; phones and emails are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) o;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(photoUri, other.photoUri);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal contacts produce equal
        // hashes.
        return Objects.hash(id, name, photoUri);
    }

    @Override
    public String toString() {
        // Only the first phone and the first email appear: Ann with phone 555 labeled Home and no
        // email gives "Ann (555 - Home)".
        String result = name;

        if (phones.size() > 0) {
            PhoneNumber phone = phones.get(0);
            result += " (" + phone.number + " - " + phone.label + ")";
        }

        if (emails.size() > 0) {
            EmailAddress email = emails.get(0);
            result += " [" + email.address + " - " + email.label + "]";
        }

        return result;
    }
}
