package com.veltazo.wheellauncher.contacts.model;

/**
 * POJO to hold phone number data and type
 */
public class PhoneNumber {
    /**
     * Contact uses the number alone to detect duplicates. The label is for display only.
     */
    public String label;
    public String number;

    public PhoneNumber(String number, String label) {
        this.number = number;
        this.label = label;
    }
}
