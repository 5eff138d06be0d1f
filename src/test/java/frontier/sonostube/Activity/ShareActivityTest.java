/*
 * Drives ShareActivity with an ACTION_SEND intent in three situations: no main page open, a
 * non-text type, and a running MainActivity. The link travels through the shared field
 * Utils.receivedYouTubeUrl: ShareActivity stores it and starts the next page, and MainActivity
 * clears it once the forwarded intent reaches it through newIntent. Each started intent is read
 * from Robolectric's shadow rather than launched.
 */
package frontier.sonostube.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import frontier.sonostube.Sonos.SonosUpnpService;
import frontier.sonostube.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;

/** Shared text reaches the start page, or the main page when it is open, which takes the link. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void aSharedLinkGoesToTheStartPageOrToTheOpenMainPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = "Slow Morning https://www.youtube.com/watch?v=hL7kP2vQx9A";
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        try (StandIns standIns = StandIns.start(true)) {
            // With no main page open, ShareActivity starts DiscoveryActivity in a new task, stores
            // the link and finishes itself.
            ShareActivity first = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
            Intent next = shadowOf(first).getNextStartedActivity();
            assertEquals(DiscoveryActivity.class.getName(), next.getComponent().getClassName());
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertEquals(link, Utils.receivedYouTubeUrl);
            assertTrue(first.isFinishing());

            // Something that is not text opens nothing.
            Intent image = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, link);
            // The image/png type carries the same text extra but starts nothing, so the type
            // decides, not the extra.
            assertNull(shadowOf(Robolectric.buildActivity(ShareActivity.class, image).setup().get()).getNextStartedActivity());

            // The main page's own room search binds the UPnP service, as Android would.
            SonosUpnpService service = Robolectric.setupService(SonosUpnpService.class);
            // Robolectric does not bind services by itself; this maps the component to the
            // service's binder, so the bindService call made by MainActivity receives it.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SonosUpnpService.class), service.onBind(null));
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            ShareActivity second = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
            next = shadowOf(second).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // REORDER_TO_FRONT brings the running main page forward instead of creating a new one.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            assertEquals(link, Utils.receivedYouTubeUrl);
            // Delivering the intent to the running page consumes the link, which leaves the shared
            // field null.
            main.newIntent(next);
            assertNull(Utils.receivedYouTubeUrl);
            // Destroys the page so it does not outlive the test.
            main.pause().stop().destroy();
        }
    }
}
