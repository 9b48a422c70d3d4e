package com.welvelia.shades.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welvelia.mns.R;

/**
 * Base of the settings screens: their content goes into the FrameLayout @id/content.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
