package com.welvelia.mns.common;

import android.view.View;

/**
 * A permission the app needs: its name, whether it is granted, and what opens its settings.
 */
public class PermissionItem {
    public String title;
    public boolean enabled;
    public View.OnClickListener action;
}
