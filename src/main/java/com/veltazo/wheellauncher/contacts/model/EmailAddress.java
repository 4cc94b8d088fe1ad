/*
 * Holds one email address and its type label; Contact compares entries by address alone.
 */
package com.veltazo.wheellauncher.contacts.model;

public class EmailAddress {
    public String address;
    public String label;

    public EmailAddress(String address, String label) {
        this.address = address;
        this.label = label;
    }
}
