/*
 * Shows the status icons of the quick settings header: cellular signal for one or two SIMs,
 * airplane mode, a headset and a VPN. setListening registers one receiver for headset plug and
 * airplane mode changes and starts or stops the phone state listeners, so calls must alternate
 * between true and false. Airplane mode stops both listeners and clears their labels; leaving it
 * restarts them for signal strength and data connection state.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.mns.R;
import com.welvelia.shades.widgets.SignalIconView;

public class QSStatusIconsHolder extends LinearLayout {

    private boolean airplaneMode;
    private ImageView airplaneIcon;
    private TextView carrierText;
    private ImageView secondaryIcon;
    private TextView secondaryText;
    private SignalListener primaryListener;
    private ImageView baseIcon;
    private SignalListener secondaryListener;
    private SignalIconView signalView;
    private TelephonyManager telephonyManager;
    private TelephonyManager secondaryTelephony;
    private ConnectivityManager connectivityManager;

    private ImageView headsetIcon;
    private ImageView vpnIcon;
    /**
     * Despite its name, the filter also carries the headset plug action.
     */
    private final IntentFilter airplaneFilter = new IntentFilter();
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The headset extras report plugged as state 1 and a microphone as microphone 1.
                // State 1 with microphone 0 shows the plain headset icon.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                if (plugged) {
                    headsetIcon.setVisibility(VISIBLE);
                    boolean hasMic =  intent.getIntExtra("microphone", 0) == 1;
                    headsetIcon.setImageResource(hasMic ? R.drawable.ic_headset_mic :
                            R.drawable.ic_headset);
                } else {
                    headsetIcon.setVisibility(GONE);
                }
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                updateAirplaneMode();
            }
        }
    };

    public QSStatusIconsHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        airplaneFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        airplaneFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    }

    private void syncIconLayout() {
        // The airplane icon borrows the base icon's layout params to match its size. The identity
        // check avoids a redundant layout request.
        if (airplaneIcon.getLayoutParams() != baseIcon.getLayoutParams()) {
            airplaneIcon.setLayoutParams(baseIcon.getLayoutParams());
        }
    }

    private abstract class SignalListener extends PhoneStateListener {
        /**
         * Set to -99 when airplane mode turns on.
         */
        int signalLevel;
        public abstract void setLabel(String text);
    }

    private void stopListeners() {
        telephonyManager.listen(primaryListener, PhoneStateListener.LISTEN_NONE);
        if (secondaryListener != null) {
            secondaryTelephony.listen(secondaryListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Called on each listen start and on each airplane broadcast, and it reads the current global
     * setting rather than the broadcast's extra.
     */
    private void updateAirplaneMode() {
        airplaneMode = isAirplaneModeOn(mContext);
        if (airplaneMode) {
            applyAirplaneIcon();
            stopListeners();
            primaryListener.setLabel("");
            if (secondaryListener != null) {
                secondaryListener.setLabel("");
            }
        } else {
            telephonyManager.listen(primaryListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            if (secondaryListener != null) {
                // The second icon that airplane mode hid is shown again when airplane mode ends.
                secondaryIcon.setVisibility(VISIBLE);
                secondaryTelephony.listen(secondaryListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            }
        }
    }

    /**
     * Any nonzero global setting counts as on.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }


    private void applyAirplaneIcon() {
        airplaneIcon.setImageLevel(20);
        primaryListener.signalLevel = -99;
        syncIconLayout();
        airplaneIcon.invalidate();

        if (secondaryIcon != null) {
            secondaryListener.signalLevel = -99;
            secondaryIcon.setVisibility(GONE);
        }
    }

    @SuppressLint("NewApi")
    private void updateVpnIcon() {
        // Checks only the active network. Without a connectivity manager, the icon is left as it
        // is.
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(
                    network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                vpnIcon.setVisibility(VISIBLE);
            } else {
                vpnIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * An empty carrier label marks the matching icon as having no carrier.
     */
    public void refreshDrawables() {
        ((StatusIconDrawable) airplaneIcon.getDrawable()).setNoCarrier(carrierText.getText().length() == 0);
        if (secondaryIcon != null) {
            ((StatusIconDrawable) secondaryIcon.getDrawable()).setNoCarrier(secondaryText.getText().length() == 0);
        }
    }

    /**
     * The signal view is created lazily, hidden, at the front of the row, with the carrier text's
     * color. Hiding it removes it and drops the reference, so the next show builds a new one.
     */
    public void setSignalVisible(boolean visible) {
        if (visible && signalView == null) {
            signalView = new SignalIconView(mContext);
            signalView.setVisibility(GONE);
            if (carrierText != null) {
                signalView.setTextColor(carrierText.getCurrentTextColor());
            }
            addView(signalView, 0);
        } else if (!visible && signalView != null) {
            removeView(signalView);
            signalView = null;
        }
    }

    public void setListening(boolean listening) {
        if (listening) {
            mContext.registerReceiver(receiver, airplaneFilter);
            updateAirplaneMode();
            updateVpnIcon();
        } else {
            // Unregistering a receiver that is not registered throws, so this must follow a call
            // with true.
            mContext.unregisterReceiver(receiver);
            stopListeners();
        }
        if (signalView != null) {
            // The optional signal view counts only while the holder is listening.
            signalView.setCounting(listening);
        }
    }

}
