package com.welvelia.mns;

import android.accessibilityservice.IAccessibilityServiceConnection;
import android.os.RemoteException;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.IAccessibilityInteractionConnectionCallback;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The system UI's quick settings as the accessibility framework shows them to a service: a root
 * node whose text search answers with the tiles whose text or description contains the query.
 */
class QuickSettingsPanel {
    private static final int CONNECTION_ID = 4242;
    final AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
    private final List<AccessibilityNodeInfo> tiles = new ArrayList<>();

    QuickSettingsPanel(String... labels) {
        root.setConnectionId(CONNECTION_ID);
        root.setSourceNodeId(1, 1);
        root.setSealed(true);
        for (String label : labels) {
            AccessibilityNodeInfo tile = AccessibilityNodeInfo.obtain();
            tile.setText(label);
            tiles.add(tile);
        }
        AccessibilityInteractionClient.addConnection(CONNECTION_ID, new IAccessibilityServiceConnection.Default() {
            @Override
            public String[] findAccessibilityNodeInfosByText(int windowId, long nodeId, String text, int interactionId,
                                                             IAccessibilityInteractionConnectionCallback callback, long threadId) throws RemoteException {
                List<AccessibilityNodeInfo> found = new ArrayList<>();
                for (AccessibilityNodeInfo tile : tiles) {
                    if (tile.getText().toString().toLowerCase().contains(text.toLowerCase())) {
                        found.add(tile);
                    }
                }
                callback.setFindAccessibilityNodeInfosResult(found, interactionId);
                return new String[]{"com.android.systemui"};
            }
        }, false);
    }

    AccessibilityEvent windowChanged() {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(root);
        return event;
    }

    /** The actions performed on the tile with this label. */
    List<Integer> actions(String label) {
        for (AccessibilityNodeInfo tile : tiles) {
            if (tile.getText().toString().equals(label)) {
                return ((ShadowAccessibilityNodeInfo) Shadow.extract(tile)).getPerformedActions();
            }
        }
        return null;
    }
}
