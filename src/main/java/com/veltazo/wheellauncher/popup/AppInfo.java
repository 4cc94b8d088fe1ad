/*
 * Carries one app entry for the popup. Besides a label, it holds an intent and ResolveInfo, a
 * local package name, or a preselected position, depending on which constructor built it.
 */
package com.veltazo.wheellauncher.popup;

import android.content.Intent;
import android.content.pm.ResolveInfo;

public class AppInfo
{
    public String title = "";
    public String label = "";
    public boolean selected;
    public String packageName = "";
    /**
     * Stays -1 unless the position constructor sets it.
     */
    public int position = -1;
    public boolean local;
    public Intent intent;
    /**
     * A flag separate from selected, read and written through isChecked and setChecked.
     */
    private boolean checked = false;
    /**
     * LabelComparator reads this directly, so entries built by the package-name, position or empty
     * constructors, which leave it null, cannot be sorted with it.
     */
    ResolveInfo resolveInfo = null;

    public AppInfo(Intent i, ResolveInfo arg, String l)
    {
        label = l;
        resolveInfo = arg;
        this.intent = i;

    }

    public AppInfo(com.veltazo.wheellauncher.apps.AppEntry arg)
    {

        this.setResolveInfo(arg.resolveInfo);
        label = arg.label;

    }

    public AppInfo(String pn, String l)
    {
        label = l;
        packageName = pn;
        resolveInfo = null;
        local = true;

    }

    public AppInfo(int pos, String l)
    {
        label = l;
        position = pos;

        resolveInfo = null;
        selected = true;

    }

    public AppInfo()
    {

        resolveInfo = null;

        label = "";
    }

    public ResolveInfo getResolveInfo()
    {
        return resolveInfo;
    }

    public void setResolveInfo(ResolveInfo ri)
    {
        resolveInfo = ri;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean b)
    {
        checked = b;
    }
}
