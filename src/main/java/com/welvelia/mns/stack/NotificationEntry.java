package com.welvelia.mns.stack;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

/**
 * One row of the panel: what it shows of a posted notification, and its place in the ranking.
 */
public class NotificationEntry {
    public final String key;
    public final CharSequence title, text;
    public final PendingIntent contentIntent;
    public final boolean clearable;
    private final String packageName;
    /**
     * Place in the system's ranking; entries the ranking doesn't know go last.
     */
    public int rank = Integer.MAX_VALUE;

    public NotificationEntry(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        key = sbn.getKey();
        packageName = sbn.getPackageName();
        title = extras.getCharSequence(Notification.EXTRA_TITLE);
        text = extras.getCharSequence(Notification.EXTRA_TEXT);
        contentIntent = sbn.getNotification().contentIntent;
        clearable = sbn.isClearable();
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return key;
    }
}
