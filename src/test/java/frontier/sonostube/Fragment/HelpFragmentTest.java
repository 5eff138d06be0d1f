/*
 * Drives MainActivity under Robolectric through its help buttons and checks what each one shows.
 * Picture help opens a HelpFragment found by the tag "Help_Fragment": help() clicks, drains the
 * main looper and returns that fragment's view, and shown() reads one image's visibility from it.
 * Text help opens a MaterialDialog: text() clicks, checks the dialog title, reads the body and
 * closes the dialog with its negative button. The single test visits the library page first, then
 * the settings and info pages, switching pages before clicking the buttons found there.
 */
package frontier.sonostube.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosUpnpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** The help pages: the library's picture help, and the help texts of the library, settings and info pages. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The click alone does not finish the change; idling the main looper runs the posted work
     * before the fragment is looked up, and requireView throws if the fragment has no view.
     */
    private static View help(MainActivity main, int button) {
        main.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return ((HelpFragment) main.getSupportFragmentManager().findFragmentByTag("Help_Fragment")).requireView();
    }

    private static int shown(View page, int image) {
        return page.findViewById(image).getVisibility();
    }

    private String text(MainActivity main, int button) {
        main.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        // The cast assumes the most recent dialog is the help MaterialDialog opened by the click
        // above.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sonostube_help_document), dialog.getTitleView().getText().toString());
        String text = dialog.getContentView().getText().toString();
        // The dialog is closed before returning, so no help dialog is left open for the next call.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        return text;
    }

    @Test
    public void theHelpButtonsShowTheirPicturesAndTexts() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            // A bind to SonosUpnpService is answered with the binder of a service built by
            // Robolectric, so the activity receives a real IBinder when it binds.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SonosUpnpService.class),
                    Robolectric.setupService(SonosUpnpService.class).onBind(null));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The library page is shown first because the two picture-help buttons are looked up
            // on it.
            main.backToLibrary();
            ShadowLooper.idleMainLooper();

            // Playlists: two ways, two pictures each, headed "option 1" and "option 2".
            View page = help(main, R.id.sonostube_playlist_help_button);
            // Only the second header is checked; it must read the option word followed by " 2".
            assertEquals(app.getString(R.string.sonostube_option) + " 2", ((TextView) page.findViewById(R.id.help_header_second)).getText().toString());
            for (int image : new int[] {R.id.help_image_first, R.id.help_image_second, R.id.help_image_third, R.id.help_image_fourth})
                assertEquals(View.VISIBLE, shown(page, image));
            // getCreatedFromResId confirms that the first image was loaded from the playlist
            // picture resource, not merely made visible.
            assertEquals(R.mipmap.sonostube_playlist_1_1, shadowOf(((ImageView) page.findViewById(R.id.help_image_first)).getDrawable()).getCreatedFromResId());
            page.findViewById(R.id.help_close).performClick();
            ShadowLooper.idleMainLooper();
            // After the close click and an idle, no fragment with the help tag remains.
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("Help_Fragment") == null);

            // Favourite playlists: the first way has one picture only.
            page = help(main, R.id.favorite_playlist_help_button);
            assertEquals(View.VISIBLE, shown(page, R.id.help_image_first));
            // GONE rather than INVISIBLE, so the missing picture takes no space on the page.
            assertEquals(View.GONE, shown(page, R.id.help_image_second));
            assertEquals(View.VISIBLE, shown(page, R.id.help_image_fourth));
            page.findViewById(R.id.help_close).performClick();
            ShadowLooper.idleMainLooper();

            // The storage help text is two strings joined with nothing in between.
            assertEquals(app.getString(R.string.sonostube_storage_access_help) + app.getString(R.string.sonostube_support_formats),
                    text(main, R.id.storage_access_help_button));
            main.backToSettings();
            ShadowLooper.idleMainLooper();
            assertEquals(app.getString(R.string.sonostube_dropbox_sync_help), text(main, R.id.dropbox_sync_help_button));
            main.selectInfo();
            ShadowLooper.idleMainLooper();
            assertEquals(app.getString(R.string.sonostube_purchase_help), text(main, R.id.purchase_help_button));
            assertEquals(app.getString(R.string.sonostube_restore_help), text(main, R.id.restore_help_button));
        }
    }
}
