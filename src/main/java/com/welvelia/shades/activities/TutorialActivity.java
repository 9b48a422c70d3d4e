/*
 * Tutorial screen built on TutorialBaseActivity. Its page list depends on night mode, API level
 * and whether Chrome is installed. Three pages are always added, a Wi-Fi page is added on API 28
 * and later, and a Chrome page is added when Chrome can be launched. The "jump_to_page" extra can
 * then select a start page in the view pager.
 */
package com.welvelia.shades.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.welvelia.mns.R;
import com.welvelia.shades.util.DisplayUtils;
import com.welvelia.shades.util.tutorial.TutorialBaseActivity;
import com.welvelia.shades.util.tutorial.TutorialPage;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends TutorialBaseActivity {

    @Override
    public void onFinishRequested() {
        finishAfterTransition();
    }

    /**
     * Returns false when the package manager has no launch intent for the Chrome package.
     * Otherwise it returns true only if at least one activity resolves that intent with
     * MATCH_DEFAULT_ONLY.
     */
    public boolean isChromeInstalled() {
        Intent chromeIntent = getPackageManager().getLaunchIntentForPackage("com.android.chrome");
        if (chromeIntent == null) {
            return false;
        }
        return getPackageManager().queryIntentActivities(chromeIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        List<TutorialPage> pages = new ArrayList<>();
        // In night mode the status bar is black, and on API 26 and later the navigation bar takes
        // the card background color.
        if (DisplayUtils.isNightMode(getResources())){
            getWindow().setStatusBarColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                getWindow().setNavigationBarColor(getResources().getColor(R.color.card_background_color));
        }
        pages.add(new TutorialPage(4,
                getString(R.string.title_tiles_tutorial), resources.getString(R.string.description_tiles_tutorial)));

        pages.add(new TutorialPage(5,
                getString(R.string.title_wallpaper),resources.getString(R.string.description_wallpaper)));

        pages.add(new TutorialPage(0,
                getString(R.string.title_launcher_gesture), resources.getString(R.string.description_launcher_gesture)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pages.add(new TutorialPage(1,
                    getString(R.string.title_setup_wifi), resources.getString(R.string.description_wifi_pie_message)));
        }
        if (isChromeInstalled()) {
            pages.add(new TutorialPage(3,
                    getString(R.string.title_chrome_tabs), resources.getString(R.string.description_chrome_tutorial)));
        }
        setPages(pages);
        // The extra is an index into the list as built, which has 3 to 5 pages depending on API
        // level and Chrome. A missing extra gives -1, and only values above 0 move the pager, so 0
        // and -1 both stay on the first page.
        int pageToGoTo = getIntent().getIntExtra("jump_to_page", -1);
        if (pageToGoTo > 0){
            viewPager.setCurrentItem(pageToGoTo);
        }
    }
}
