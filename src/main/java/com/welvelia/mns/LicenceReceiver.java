/*
 * Shows a confirmation toast on any broadcast it receives and writes a random integer into the
 * "premiumSignature" preference.
 */
package com.welvelia.mns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Random;

public class LicenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Licence successfully transferred.", Toast.LENGTH_LONG).show();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // nextInt(201) yields 0 to 200; adding 120 gives a value from 120 to 320 inclusive.
        preferences.edit().putInt("premiumSignature", new Random().nextInt(201) + 120).apply();
    }
}
