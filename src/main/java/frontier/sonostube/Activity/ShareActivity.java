package frontier.sonostube.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import frontier.sonostube.Utils;


import unnamed.AppRegistry;
import unnamed.Logger3;

/**
 * Receives shared text and forwards it to the main page when that page is alive, otherwise to the discovery page, then finishes at once.
 */
public class ShareActivity extends Activity {

    @Override // Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only handled text opens a page. The activity finishes in every case.
        if (Utils.handleShareIntent(getIntent())) {
            String message = "Share: a text came in, to the " + (MainActivity.activityVisible ? "main page" : "start page");
            Logger3.log(message);
            try {
                // A main page that is alive also gets FLAG_ACTIVITY_REORDER_TO_FRONT, so the
                // existing one comes forward instead of a new copy.
                Intent page = new Intent(this, MainActivity.activityVisible ? MainActivity.class : DiscoveryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (MainActivity.activityVisible) {
                    page.addFlags(131072);
                }
                startActivity(page);
            } catch (RuntimeException e) {
                AppRegistry.error("Share: " + AppRegistry.describe(e));
            }
        }
        finish();
    }
}
