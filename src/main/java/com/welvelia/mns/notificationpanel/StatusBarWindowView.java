package com.welvelia.mns.notificationpanel;

import android.content.Context;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.welvelia.mns.NLService6;
import com.welvelia.mns.R;
import com.welvelia.mns.stack.NotificationEntry;
import com.welvelia.mns.stack.ScrimView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Root of the status bar window: keeps the active notifications in ranking order and hands them to
 * the panel.
 */
public class StatusBarWindowView extends FrameLayout {

    /**
     * Whether a snapshot covers the window while the accessibility service acts; read from
     * isAccessibilityOn on every inflate.
     */
    public static boolean useTransitionOverlay;
    /**
     * Whether rows hide their content while the keyguard is locked.
     */
    public static boolean lockscreenPrivacy;
    private final List<NotificationEntry> entries = new ArrayList<>();
    private NotificationPanelView panel;
    private boolean publicMode;

    public StatusBarWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        useTransitionOverlay = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("isAccessibilityOn", false);
        panel = findViewById(R.id.notification_panel);
    }

    public void setNoMan(NLService6.NotificationCanceller canceller) {
        panel.canceller = canceller;
    }

    public void setScrimControllerWithNavbar(ScrimView scrim) {
        panel.scrim = scrim;
    }

    public void setLockscreenPublicMode(boolean publicMode) {
        this.publicMode = publicMode;
        panel.showEntries(entries, publicMode);
    }

    public void setNotifications(StatusBarNotification[] notifications, RankingMap ranking) {
        entries.clear();
        for (StatusBarNotification sbn : notifications) {
            entries.add(new NotificationEntry(sbn));
        }
        updateRanking(ranking);
    }

    /**
     * Adds the notification, or replaces the entry with the same key.
     */
    public void addNotification(StatusBarNotification sbn, RankingMap ranking) {
        addEntry(new NotificationEntry(sbn), ranking);
    }

    public void addEntry(NotificationEntry entry) {
        addEntry(entry, null);
    }

    private void addEntry(NotificationEntry entry, RankingMap ranking) {
        removeEntry(entry.key);
        entries.add(entry);
        updateRanking(ranking);
    }

    public void removeNotification(String key, RankingMap ranking) {
        removeEntry(key);
        updateRanking(ranking);
    }

    private void removeEntry(String key) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).key.equals(key)) {
                entries.remove(i);
            }
        }
    }

    /**
     * Takes each entry's rank from the map (entries it doesn't know keep theirs) and reorders.
     */
    public void updateRanking(RankingMap ranking) {
        if (ranking != null) {
            Ranking outRanking = new Ranking();
            for (NotificationEntry entry : entries) {
                if (ranking.getRanking(entry.key, outRanking)) {
                    entry.rank = outRanking.getRank();
                }
            }
        }
        Collections.sort(entries, new Comparator<NotificationEntry>() {
            @Override
            public int compare(NotificationEntry a, NotificationEntry b) {
                return Integer.compare(a.rank, b.rank);
            }
        });
        panel.showEntries(entries, publicMode);
    }
}
