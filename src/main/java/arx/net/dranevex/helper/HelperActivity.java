/*
 * Shows a one-page helper screen. Leaving it by the next button or by back plays a slide animation
 * and stores show_helper as false in the shared preferences.
 */
package arx.net.dranevex.helper;

import android.os.Bundle;
import android.view.View;

import arx.net.cosmotesmile.R;
import net.dranevex.MainApplication;
import arx.net.dranevex.ui.BaseActivity;

public class HelperActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helper_layout);
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // finish() comes first so that the transition set in exitHelper applies to this
                // activity's exit.
                exitHelper();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity before the same exit steps run.
        super.onBackPressed();
        exitHelper();
    }

    private void exitHelper() {
        applyExitTransition();
        markHelperSeen();
    }

    private void applyExitTransition() {
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void markHelperSeen() {
        MainApplication.getInstance().getPreferences().edit().putBoolean("show_helper", false).commit();
    }
}
