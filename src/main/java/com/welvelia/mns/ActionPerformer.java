/*
 * Opens the notification and quick settings panels and clicks a tile found by its visible text, on
 * request from a local broadcast. The receiver accepts a request only while idle, stores its
 * "label" and optional "label2" extras, opens the panels and schedules a reset 1100 ms later.
 * Window-state events from the system UI then search the event source for the text and click the
 * matching node or its parent, or show a dialog when nothing matches. Connecting registers the
 * receiver and the event filter; destroying unregisters it, and both record the service state in
 * default shared preferences.
 */
package com.welvelia.mns;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.welvelia.shades.activities.DialogInfo;

import java.util.List;

public class ActionPerformer extends AccessibilityService {
    /**
     * A non-null value marks a request in progress: the receiver ignores new broadcasts while it
     * is set, and events are ignored while it is null.
     */
    private String targetLabel;
    private String secondaryLabel;
    private Handler handler = new Handler();
    /**
     * Runs 1100 ms after each accepted request, whether or not a click happened, which closes the
     * panels and lets the next request in.
     */
    private Runnable resetStateTask = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
            targetLabel = null;
            secondaryLabel = null;
        }
    };

    /**
     * Formats targetLabel into the tile_not_found string; any exception is swallowed so event
     * handling goes on.
     */
    private void showNotFoundDialog() {
        try {
            String text = String.format(getResources().getString(R.string.tile_not_found), targetLabel);
            Intent intent = new Intent(this, DialogInfo.class);
            intent.putExtra("text", text);
            intent.putExtra("title", "Examplesoft");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A second broadcast arriving within 1100 ms of an accepted one is dropped, not
            // queued.
            if (targetLabel == null) {
                secondaryLabel = intent.getStringExtra("label2");
                targetLabel = intent.getStringExtra("label");
                openPanels();
                handler.postDelayed(resetStateTask, 1100L);
            }
        }
    };


    /**
     * Returns false without recycling when the node has no parent; both nodes are recycled only
     * when a parent exists.
     */
    private boolean performParentClick(AccessibilityNodeInfo node) {
        AccessibilityNodeInfo parent = node.getParent();
        boolean clicked;
        if (parent == null) {
            clicked = false;
        } else {
            clicked = parent.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            node.recycle();
            parent.recycle();
        }
        return clicked;
    }

    private void openPanels() {
        // The pair is issued twice.
        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        boolean isParentClick = false;
        AccessibilityNodeInfo root = event.getSource();
        if (root != null && targetLabel != null) {
            List<AccessibilityNodeInfo> nodeList;
            if (secondaryLabel==null) {
                nodeList = root.findAccessibilityNodeInfosByText(targetLabel);
                if (nodeList.isEmpty()) {
                    // Falls back to the first word, so "Mobile data" is searched as "Mobile"; a
                    // label without a space is searched unchanged.
                    nodeList = root.findAccessibilityNodeInfosByText(targetLabel.contains(" ") ? targetLabel.substring(0, targetLabel.indexOf(" ")) : targetLabel);
                }
            } else {
                // With a secondary label set, isParentClick is set whichever search finds the
                // nodes.
                nodeList = root.findAccessibilityNodeInfosByText(secondaryLabel);
                if (nodeList.isEmpty()) {
                    nodeList = root.findAccessibilityNodeInfosByText(targetLabel.contains(" ") ? targetLabel.substring(0, targetLabel.indexOf(" ")) : targetLabel);
                    isParentClick = true;
                } else {
                    isParentClick = true;
                }
            }
            if (!nodeList.isEmpty()) {
                for (AccessibilityNodeInfo node : nodeList) {
                    // When a node refuses the click, its parent is tried, and the loop stops at
                    // the first success.
                    boolean clicked = node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    if (isParentClick) {
                        // Keeps the text after the first space, so "Mobile data" becomes "data";
                        // with no space indexOf gives -1 and the label stays whole.
                        targetLabel = targetLabel.substring(targetLabel.indexOf(" ") + 1, targetLabel.length());
                        secondaryLabel = null;
                    }
                    if (clicked) {
                        node.recycle();
                        break;
                    }

                    if (performParentClick(node))
                        break;

                }

                root.recycle();
                return;
            }
            // Labels stay set until the reset task runs, so later events in that window search
            // again.
            showNotFoundDialog();
            return;
        }
    }

    @Override
    public void onDestroy() {
        // Writes false under isAccessibilityOn, matching the true written on connect.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isAccessibilityOn", false).apply();
        try {
            // The exception is swallowed, for example when the receiver was never registered.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onInterrupt() {
        // The service stays connected, so it stays on and the receiver keeps taking requests.
    }

    @Override
    public void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Limits events to window state changes from the system UI package, so the search runs as
        // the panels open.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.packageNames = new String[]{"com.android.systemui"};
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        // Requests are taken from the local broadcast with this action only.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.welvelia.mns.ACCESSIBILITY_PERFORM_ACTION"));
        setServiceInfo(info);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isAccessibilityOn", true).apply();
    }
}
