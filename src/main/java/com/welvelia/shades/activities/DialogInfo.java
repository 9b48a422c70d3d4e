/*
 * Shows a Material alert dialog in place of this activity's own content, with the message from the
 * "text" extra and a button that updates the wallpaper through WallpaperUtils. The activity ends
 * when that button is pressed or when the dialog is dismissed.
 */
package com.welvelia.shades.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welvelia.mns.R;
import com.welvelia.shades.util.WallpaperUtils;

public class DialogInfo extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        String message = i.getStringExtra("text");
        // The layout is inflated without a parent because the dialog builder attaches it.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_dialog_info, null, false);
        // Without the extra, the text view keeps whatever text the layout gives it.
        if (message != null){
            ((TextView) dialogView.findViewById(R.id.text)).setText(message);
        }

        TextView updateButton = dialogView.findViewById(android.R.id.button1);
        updateButton.setText("Update wallpaper");
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WallpaperUtils.updateWallpaper(DialogInfo.this);
                finish();
            }
        });

        // Finishing on dismiss keeps this activity from staying open with nothing on screen once
        // the dialog goes away.
        new MaterialAlertDialogBuilder(this).setView(dialogView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).show();
    }
}
