/*
 * Shows a screen whose text view displays the launching intent's "text" extra, keeping the
 * layout's own text when that extra is absent.
 */
package com.welvelia.mns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class AdInfoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_info);
        Intent intent = getIntent();
        String text = intent.getStringExtra("text");

        if (text != null) {
            ((TextView) findViewById(R.id.text)).setText(text);
        }
    }

}
