/*
 * An accessibility service that opens the status-bar panels and clicks a quick-settings tile found
 * by its text, and that can also report the label of a tile the user clicks. Keys arriving on
 * event-bus channel 6 drive it: -1 switches it to watching clicks and touch ends, -2 switches it
 * back to watching window changes, and other keys pick a label from the stored list or from the
 * event's payload. While that label is pending, each window change searches the active window for
 * matching nodes and clicks one, until a delayed task collapses the panels and clears the label.
 * In click-watching mode, a clicked view's description is shortened and posted on channel 10, the
 * view is clicked again and the panels collapse.
 */
package com.welvelia.mns;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.StatusBarManager;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.welvelia.shades.activities.DialogInfo;

import event.bus.core.Event;
import event.bus.core.EventBus;
import event.bus.core.EventListener;

import java.util.List;

public class ActionPerformer14 extends AccessibilityService {
    private Handler handler = new Handler();
    StatusBarManager statusBarManager;
    /**
     * Label being searched for; while non-null, new label keys are ignored until resetStateTask
     * clears it.
     */
    private String pendingLabel;
    /**
     * Cleared for 600 ms after each handled click, so any click event arriving in that window is
     * skipped.
     */
    private boolean canProcessEvent = true;
    /**
     * Keys 0, 1 and 2 map to the first, second and third stored labels.
     */
    public static int labelKeyFirst;
    public static int labelKeySecond = 1;
    public static int labelKeyThird = 2;
    /**
     * Filled from the comma-separated "autoTileLabels" preference when the service connects and
     * when it switches back to window-change mode.
     */
    private SparseArray<String> labelsByKey = new SparseArray<>(3);
    private EventListener labelListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            int key = event.getCode();
            // Mode switches are handled even while a label is pending.
            if (key == -1) {
                configureServiceEvents(true);
                return;
            } else if (key == -2) {
                configureServiceEvents(false);
                return;
            } else if (pendingLabel != null) {
                return;
            } else {
                // Key 0 with a payload uses the payload as the label; any other key is looked up,
                // and an unknown key gives null and returns without opening the panels.
                if (key != 0 || event.getPayload() == null) {
                    pendingLabel = labelsByKey.get(key);
                    // Only the first stored label turns on word stripping during the search.
                    if (key == labelKeyFirst) {
                        firstKeyMatched = true;
                    }
                } else {
                    pendingLabel = (String) event.getPayload();
                }
                if (pendingLabel == null) {
                    return;
                }
                expandPanels();
                // The reset runs 1150 ms after the panels open, whether or not a tile was clicked.
                handler.postDelayed(resetStateTask, 1150);
                return;
            }
        }
    };
    private boolean firstKeyMatched;
    private boolean wordsStripped;
    /**
     * Collapses the panels and returns every search flag to its idle state, so the next key is
     * accepted.
     */
    private Runnable resetStateTask = new Runnable() {
        @Override
        public void run() {
            collapsePanels();
            pendingLabel = null;
            firstKeyMatched = false;
            wordsStripped = false;
        }
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            final AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root != null && this.pendingLabel != null) {
                List<AccessibilityNodeInfo> nodes = findNodesByLabel(this.pendingLabel, root);
                // The dialog names the pending label when neither the full label nor its first
                // word matched.
                if (nodes.isEmpty()) {
                    showNotFoundDialog();
                    return;
                }
                for (AccessibilityNodeInfo node : nodes) {
                    if (this.firstKeyMatched) {
                        // Once the first word is stripped, skip nodes without text
                        if (this.wordsStripped && node.getText() == null) {
                            continue;
                        }
                        // Each visited node drops one leading word, e.g. "Mobile data" becomes
                        // "data"; with no space, indexOf gives -1, so substring(0) leaves the
                        // label unchanged.
                        this.pendingLabel = this.pendingLabel.substring(this.pendingLabel.indexOf(" ") + 1, this.pendingLabel.length());
                        this.wordsStripped = true;
                    }
                    // A successful click recycles the node and ends the loop; otherwise the parent
                    // is tried, and the loop moves on if that fails too.
                    if (node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                        node.recycle();
                        break;
                    } else if (clickParent(node)) {
                        break;
                    }
                }
                root.recycle();
            }
        } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            if (!this.canProcessEvent) {
                return;
            }
            this.canProcessEvent = false;
            final AccessibilityNodeInfo source = event.getSource();
            // Without a source there is nothing to re-click, so the flag is restored at once.
            if (source == null) {
                this.canProcessEvent = true;
                return;
            }
            CharSequence desc = source.getContentDescription();
            if (desc == null) {
                desc = source.getText();
            }
            if (desc == null) {
                // With neither description nor text, code 10 is posted without a payload.
                EventBus.getInstance().post(10);
            } else {
                String str = desc.toString();
                // A spaced description keeps its first two words, e.g. "Mobile data on" posts
                // "Mobile data". A comma-separated one joins its first two parts with a space,
                // e.g. "Wi-Fi,On" posts "Wi-Fi On". A one-word description is posted whole.
                String[] pieces = str.split(str.contains(" ") ? "\\s" : str.contains(",") ? "," : "\\s");
                if (pieces.length > 1) {
                    EventBus.getInstance().post(10, pieces[0] + " " + pieces[1]);
                } else {
                    EventBus.getInstance().post(10, str);
                }
            }
            // Repeats the click on the source node 101 ms later.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    source.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
            }, 101);
            // Runs after the 101 ms re-click, then lets click events be handled again.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    collapsePanels();
                    canProcessEvent = true;
                }
            }, 600);
        } else if (event.getEventType() == AccessibilityEvent.TYPE_TOUCH_INTERACTION_END) {
            // Reopens the panels after each touch gesture ends.
            expandPanels();
        }
    }

    /**
     * Returns false, without recycling, when the node has no parent; otherwise both nodes are
     * recycled and the parent's click result is returned.
     */
    private boolean clickParent(AccessibilityNodeInfo node) {
        AccessibilityNodeInfo parent = node.getParent();
        if (parent == null) {
            return false;
        }
        boolean success = parent.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        node.recycle();
        parent.recycle();
        return success;
    }

    private void showNotFoundDialog() {
        try {
            // The pending label fills both placeholders of the message.
            String text = String.format(getResources().getString(R.string.tile_not_found), this.pendingLabel, this.pendingLabel);
            Intent intent = new Intent(this, DialogInfo.class);
            intent.putExtra("text", text);
            intent.putExtra("title", "Bummer");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Searches for the full label first; if nothing matches and it has a space, searches for its
     * first word, e.g. "Mobile data" falls back to "Mobile".
     */
    private List<AccessibilityNodeInfo> findNodesByLabel(String label, AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(label);
        // Fall back to the first word of the label
        return (nodes.isEmpty() && label.contains(" ")) ? root.findAccessibilityNodeInfosByText(label.substring(0, label.indexOf(" "))) : nodes;
    }

    @Override
    public void onServiceConnected() {
        // If this lookup fails, expandPanels and collapsePanels use global actions and a broadcast
        // instead.
        statusBarManager = (StatusBarManager) getSystemService("statusbar");
        EventBus.getInstance().register(6, this.labelListener);
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            info = new AccessibilityServiceInfo();
        }
        String fromPrefs = PreferenceManager.getDefaultSharedPreferences(this).getString("autoTileLabels", null);
        if (fromPrefs != null) {
            // The stored value must hold at least three comma-separated labels; any past the third
            // are ignored.
            String[] labels = fromPrefs.split(",");
            this.labelsByKey.put(labelKeyFirst, labels[0]);
            this.labelsByKey.put(labelKeySecond, labels[1]);
            this.labelsByKey.put(labelKeyThird, labels[2]);
            // Window state changes are watched; long clicks are used when no labels are stored.
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        } else {
            info.eventTypes = AccessibilityEvent.TYPE_VIEW_LONG_CLICKED;
        }
        // Events are taken only from the system UI package.
        info.packageNames = new String[]{"com.android.systemui"};
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags |= AccessibilityServiceInfo.DEFAULT;
        setServiceInfo(info);
    }

    /**
     * A missing service info is rebuilt with the same package filter and feedback settings as in
     * onServiceConnected.
     */
    private void configureServiceEvents(boolean observeNotifications) {
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            info = new AccessibilityServiceInfo();
            info.packageNames = new String[]{"com.android.systemui"};
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            info.flags |= AccessibilityServiceInfo.DEFAULT;
        }
        if (observeNotifications) {
            info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_TOUCH_INTERACTION_END;
        } else {
            String fromPrefs = PreferenceManager.getDefaultSharedPreferences(this).getString("autoTileLabels", null);
            // Without a stored preference, labels loaded earlier stay in place.
            if (fromPrefs != null) {
                String[] labels = fromPrefs.split(",");
                this.labelsByKey.put(labelKeyFirst, labels[0]);
                this.labelsByKey.put(labelKeySecond, labels[1]);
                this.labelsByKey.put(labelKeyThird, labels[2]);
            }
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        }
        setServiceInfo(info);
    }

    @Override
    public void onInterrupt() {
        // The service stays connected, so the listener keeps taking keys.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops channel 6 keys from reaching the listener once the service is gone.
        EventBus.getInstance().unregister(6, this.labelListener);
    }

    /**
     * Opens the notification and settings panels twice in turn through the status bar manager,
     * falling back to the same sequence of global actions when the manager is missing or throws.
     */
    private void expandPanels() {
        if (statusBarManager != null) {
            try {
                statusBarManager.expandNotificationsPanel();
                statusBarManager.expandSettingsPanel();
                statusBarManager.expandNotificationsPanel();
                statusBarManager.expandSettingsPanel();
                return;
            } catch (Exception e) {
                expandPanelsViaGlobalActions();
                return;
            }
        }
        expandPanelsViaGlobalActions();
    }

    private void expandPanelsViaGlobalActions() {
        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
    }

    /**
     * Falls back to the close-system-dialogs broadcast when the manager is missing or its collapse
     * throws.
     */
    private void collapsePanels() {
        if (statusBarManager != null) {
            try {
                statusBarManager.collapsePanels();
                return;
            } catch (Exception e) {
                sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                return;
            }
        }
        sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
    }
}
