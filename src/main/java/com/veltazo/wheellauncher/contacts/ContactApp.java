/*
 * Holds one contact action: its type code, the ResolveInfo of the app that handles it, and strings
 * for the target and the label.
 */
package com.veltazo.wheellauncher.contacts;

import android.content.pm.ResolveInfo;

import com.veltazo.wheellauncher.wrapper.WrapperBase;

public class ContactApp extends WrapperBase {
    public ResolveInfo resolveInfo;
    public String note = "";
    private String data = "";
    private String name = "";
    /**
     * 1 call, 2 SMS, 3 to 5 helper-launched apps, 6 email, as read by AppItemView.
     */
    private int type;

    /**
     * Arguments are stored by position, not by name: data becomes getName, note becomes getData,
     * note_addon becomes the public note, and name goes to setSubtitle, which keeps nothing.
     */
    public ContactApp(ResolveInfo resolveInfo, int type, String name, String data, String note, String note_addon) {
        setResolveInfo(resolveInfo);
        setType(type);
        setSubtitle(name);
        setName(data);
        setData(note);
        this.note = note_addon;
    }

    public String getData() {
        return this.data;
    }

    public String getName() {
        return this.name;
    }

    public ResolveInfo getResolveInfo() {
        return this.resolveInfo;
    }

    public int getType() {
        return this.type;
    }

    public void setData(String name) {
        this.data = name;
    }

    public void setSubtitle(String name) {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResolveInfo(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    public void setType(int type) {
        this.type = type;
    }
}
