/*
 * Shows an upgrade screen by inflating a shared layout, styling the system bars, making a card the
 * purchase button through UpgradeButtonController, and linking a stacked pager to its page
 * indicator. The controller and pager are kept in fields so onDestroy can release them.
 */
package com.welvelia.mns;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.welvelia.mns.notificationpanel.qs.PageIndicator;
import com.welvelia.mns.util.UpgradeStackLayout;
import com.welvelia.mns.widgets.UpgradeButtonController;

public class UpgradeActivity extends AppCompatActivity{

    private UpgradeButtonController upgradeButtonController;
    private UpgradeStackLayout viewPager;

    @Override
    public View findViewById(int i){
        // Looks up views through the AppCompat delegate rather than the framework activity.
        return getDelegate().findViewById(i);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_upgrade);
        // The layout is shared with the newer upgrade screen, whose discount card has no use here.
        ((View) findViewById(R.id.card_prefs).getParent()).setVisibility(View.GONE);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The light-status-bar flag and Context.getColor both need API 23, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setNavigationBarColor(getColor(R.color.colorPrimaryDark));
        }
        CardView button = (CardView) findViewById(R.id.upgrade_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read only when a click arrives, by which time onCreate has assigned
                // it, even though the controller is built after this listener.
                upgradeButtonController.launchPurchase();
            }
        });
        upgradeButtonController = new UpgradeButtonController(this, button, false);
        upgradeButtonController.initialize(null);

        PageIndicator indicator = (PageIndicator) findViewById(R.id.upgrade_page_indicator);
        indicator.setTintColor(0xff388E3C);

        viewPager = (UpgradeStackLayout) findViewById(R.id.upgrade_viewPager);
        viewPager.setPageIndicator(indicator);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields are assigned in onCreate, so they are non-null here once onCreate has
        // finished.
        upgradeButtonController.release();
        viewPager.release();
    }
}
