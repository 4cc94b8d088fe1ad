/*
 * Orders AppInfo entries by activity label, falling back to the activity class name when no label
 * loads, and compares them with a locale Collator at primary strength.
 */
package com.veltazo.wheellauncher.popup;

import android.content.pm.PackageManager;

import java.text.Collator;
import java.util.Comparator;

public class LabelComparator implements Comparator<AppInfo>
{
    private final Collator collator = Collator.getInstance();
    private PackageManager packageManager;

    public LabelComparator(PackageManager pm){
        packageManager = pm;
        // Primary strength ignores differences of case and accents, so "éclair" and "Eclair"
        // compare as equal.
        collator.setStrength(Collator.PRIMARY);
    }

    @Override
    public final int compare(AppInfo a, AppInfo b)
    {
        CharSequence sa = a.resolveInfo.loadLabel(packageManager);

        if (sa == null){
            sa = a.resolveInfo.activityInfo.name;
        }

        CharSequence sb = b.resolveInfo.loadLabel(packageManager);

        if (sb == null){
            sb = b.resolveInfo.activityInfo.name;
        }
        // The result is negative, zero or positive according to the collation order of the two
        // labels.
        return collator.compare(sa.toString(), sb.toString());
    }
}
