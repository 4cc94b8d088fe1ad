/*
 * Turns one StatusBarNotification into what the badge code keeps: package, key, title, text,
 * content intent and one icon. The large icon is used unless the badge icon type asks for the
 * small one or there is no large icon, in which case the small icon is loaded. If the chosen icon
 * fails to load or comes back null, the badge icon type is set to none.
 */
package com.veltazo.wheellauncher.badges;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;

import com.veltazo.wheellauncher.data.WheelData;

public class LauncherItem {
    public final String packageName;
    public final String key;
    public final CharSequence title;
    public final CharSequence text;
    private Drawable icon;
    public final PendingIntent contentIntent;
    private int badgeIconType;
    private boolean largeIconUsed;

    public LauncherItem(Context c, StatusBarNotification sbn) {
        packageName = sbn.getPackageName();
        key = sbn.getKey();

        Notification n =
                sbn.getNotification();

        // getBadgeIconType exists from API 26, so this constructor needs that level.
        badgeIconType = n.getBadgeIconType();

        title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        text = n.extras.getCharSequence(Notification.EXTRA_TEXT);

        // A small badge icon type skips the large icon
        Icon largeIcon = null;
        if (badgeIconType != Notification.BADGE_ICON_SMALL) {
            largeIcon = n.getLargeIcon();
        }
        // A failed load is only logged, leaving icon null for the check below.
        try {
            if (largeIcon == null) {
                icon = n.getSmallIcon().loadDrawable(c);
                int popupTextColor = WheelData.getInstance(c).popupTextColor;
                largeIconUsed = false;
            } else {
                icon = largeIcon.loadDrawable(c);
                largeIconUsed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (icon == null) {
            badgeIconType = Notification.BADGE_ICON_NONE;
        }

        contentIntent = n.contentIntent;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isLargeIconUsed() {
        return largeIconUsed;
    }
}
