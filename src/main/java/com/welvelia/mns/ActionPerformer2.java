/*
 * Accessibility service that, on a local broadcast carrying a label and an optional second label,
 * opens the system notification and quick settings panels, then clicks a system UI node whose text
 * matches. The receiver sets targetLabel, which acts as the gate for onAccessibilityEvent.
 * Window-state events from com.android.systemui then search the event source for the label, the
 * fallback label or the label's first word. A delayed reset closes system dialogs after 950 ms and
 * clears both labels, ending the attempt. While logging is on, each step is collected and written
 * out at reset.
 */
package com.welvelia.mns;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.welvelia.mns.util.LogWriter;

import java.util.List;

public class ActionPerformer2 extends AccessibilityService {

    private static final String ACCESSIBILITY_PERFORM_ACTION = "com.welvelia.mns.ACCESSIBILITY_PERFORM_ACTION";

    private String targetLabel;
    private String fallbackLabel;
    private Handler handler = new Handler();
    private StringBuilder log;
    private boolean logging = false;

    /**
     * Issues the notification and quick settings global actions twice, alternating, in that order.
     */
    private void expandPanels() {
        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A request that arrives while another is active is dropped until resetRunnable clears
            // targetLabel.
            if (targetLabel != null) return;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACCESSIBILITY_PERFORM_ACTION));
            targetLabel = intent.getStringExtra("label");
            fallbackLabel = intent.getStringExtra("label2");
            expandPanels();
            log = new StringBuilder();
            appendLog("Searching for: " + targetLabel);
            // Gives the search 950 ms; a forced click in onAccessibilityEvent restarts this
            // window.
            handler.postDelayed(resetRunnable, 950);
        }
    };

    /**
     * Records nothing unless logging is true, and creates the builder lazily if no request has
     * made one yet.
     */
    private void appendLog(String s) {
        if (logging) {
            if (log == null)
                log = new StringBuilder();
            log.append(s).append("\n");
        }
    }

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing targetLabel makes onAccessibilityEvent ignore later events and lets the
            // receiver accept a new request.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            targetLabel = null;
            fallbackLabel = null;
            if (logging) {
                LogWriter.write(log.toString());
                log = null;
            }
        }
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        AccessibilityNodeInfo source = event.getSource();
        // Events are ignored unless a request is active.
        if (source == null || targetLabel == null) return;
        List<AccessibilityNodeInfo> labeledItems = source.findAccessibilityNodeInfosByText(targetLabel);
        boolean forceClick = false;
        // For label "Mobile data" with no fallback, a miss retries with "Mobile". With a fallback,
        // the fallback is searched first and a hit sets forceClick; only if that also misses is
        // the first word used.
        if (labeledItems.isEmpty()) {
            if (fallbackLabel == null) {
                labeledItems = source.findAccessibilityNodeInfosByText(targetLabel.contains(" ") ? targetLabel.substring(0, targetLabel.indexOf(" ")) : targetLabel);
            } else {
                labeledItems = source.findAccessibilityNodeInfosByText(fallbackLabel);
                forceClick = !labeledItems.isEmpty();
                if (labeledItems.isEmpty())
                    labeledItems = source.findAccessibilityNodeInfosByText(targetLabel.contains(" ") ? targetLabel.substring(0, targetLabel.indexOf(" ")) : targetLabel);
            }
        }
        for (AccessibilityNodeInfo item : labeledItems) {

            boolean res = item.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            appendLog("Clicked the item: " + res);
            appendLog("Class: " + item.getClassName());
            // After a fallback match, the reset is pushed back a further 950 ms, and the detail
            // header nodes are clicked in order until one accepts.
            if (forceClick) {
                handler.removeCallbacks(resetRunnable);
                handler.postDelayed(resetRunnable, 950);
                List<AccessibilityNodeInfo> nodes = source.findAccessibilityNodeInfosByViewId("com.android.systemui:id/qs_detail_header");
                // Click the detail header switches until one accepts the click
                for (AccessibilityNodeInfo node : nodes) {
                    boolean switched = node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    appendLog("Clicked the switch: " + switched);
                    if (switched) break;
                }
            }
            // Stops at the first item that accepts the click. Otherwise it clicks the item's
            // parent and moves on to the next match, returning at once if there is no parent.
            if (res) {
                item.recycle();
                break;
            } else {//Trying the parent node
                AccessibilityNodeInfo parent = item.getParent();
                if (parent == null) return;
                appendLog("Trying to click parent: " + parent.performAction(AccessibilityNodeInfo.ACTION_CLICK));
                item.recycle();
                parent.recycle();
            }
        }
        source.recycle();

    }

    @Override
    public void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onInterrupt() {
        // The service stays connected, so the receiver keeps taking requests.
    }

    @Override
    public void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window-state changes from the system UI package are delivered, and view IDs are
        // reported so the detail header can be found by its ID.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.packageNames = new String[]{"com.android.systemui"};
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ACCESSIBILITY_PERFORM_ACTION));
        info.flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        setServiceInfo(info);
    }
}
