/*
 * Asks the system for the permissions named in the "list" string-array extra, using request code
 * 69. The activity finishes in onResume, or when onActivityResult reports code 69 with RESULT_OK.
 */
package com.welvelia.shades.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PermissionRequestActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 69 matches the request code passed to requestPermissions in onCreate.
        if (requestCode == 69 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra("list"), 69);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so this activity never stays in the foreground.
        finish();
    }
}
