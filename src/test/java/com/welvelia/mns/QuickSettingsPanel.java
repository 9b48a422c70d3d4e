package com.welvelia.mns;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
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
 * The accessibility framework as a service sees it: a connection that keeps the service's info,
 * and the system UI's quick settings, a root node whose text search answers with the tiles whose
 * text contains the query.
 */
class QuickSettingsPanel {
    private static final int CONNECTION_ID = 4242;
    final AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
    private final List<AccessibilityNodeInfo> tiles = new ArrayList<>();
    private final IAccessibilityServiceConnection connection;
    /** What the connected service last set as its info. */
    AccessibilityServiceInfo info;
    private IAccessibilityServiceClient client;

    QuickSettingsPanel(String... labels) {
        root.setConnectionId(CONNECTION_ID);
        root.setSourceNodeId(1, 1);
        root.setSealed(true);
        for (String label : labels) {
            AccessibilityNodeInfo tile = AccessibilityNodeInfo.obtain();
            tile.setText(label);
            tiles.add(tile);
        }
        connection = new IAccessibilityServiceConnection.Default() {
            @Override
            public AccessibilityServiceInfo getServiceInfo() {
                return info;
            }

            @Override
            public void setServiceInfo(AccessibilityServiceInfo serviceInfo) {
                info = serviceInfo;
            }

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
        };
        AccessibilityInteractionClient.addConnection(CONNECTION_ID, connection, false);
    }

    /** Binds the service and connects it, as the system does once the user enables it. */
    void connect(AccessibilityService service) throws RemoteException {
        client = IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent()));
        client.init(connection, CONNECTION_ID, new Binder());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Interrupts the service's feedback, as the system does while the service stays connected. */
    void interrupt() throws RemoteException {
        client.onInterrupt();
        shadowOf(Looper.getMainLooper()).idle();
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
