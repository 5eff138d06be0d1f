package frontier.sonostube.Fragment;

import static frontier.sonostube.MainPageDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Subscriptions: a channel subscribed from its page, listed in the library with its new videos, sorted, removed. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFragmentTest {
    private final File file = new File(Environment.getExternalStorageDirectory(), "SonosTube/SonosTubeSubscriptions");
    private StandIns standIns;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        standIns = StandIns.start(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        standIns.close();
    }

    private void start() throws Exception {
        controller = launch();
        main = controller.get();
        await(() -> Utils.searchList.size() > 3 && Utils.bLoadedSonosTubeSubscriptions | !file.exists(), 20000);
    }

    /** Opens the page of the first channel the query finds and presses subscribe. */
    private void subscribe(String query) throws Exception {
        search(main, query);
        int position = 0;
        for (YouTubeMedia media : Utils.searchList) if (!media.kind.equals("youtube#channel")) position++; else break;
        click(row(main.findViewById(R.id.search_list), position).itemView, R.id.channel_item_select);
        click(dialogView(main, "Channel_Fragment"), R.id.subscription_videos_subscribe_button);
    }

    private RecyclerView subscriptions() {
        main.backToLibrary();
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.sonostube_subscriptions);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(list, i).itemView.findViewById(R.id.sonostube_subscription_item_title)).getText().toString());
        return titles;
    }

    @Test
    public void aSubscribedChannelIsListedWithItsNewVideosSortedAndRemoved() throws Exception {
        start();
        subscribe("harbor");
        assertEquals(main.getString(R.string.sonostube_do_subscribe), messageText());
        answer(DialogAction.POSITIVE);
        assertEquals(main.getString(R.string.sonostube_subscribed), ShadowToast.getTextOfLatestToast());
        // A harmless mistake: subscribing again.
        click(dialogView(main, "Channel_Fragment"), R.id.subscription_videos_subscribe_button);
        assertEquals(main.getString(R.string.sonostube_already_existed), ShadowToast.getTextOfLatestToast());
        click(dialogView(main, "Channel_Fragment"), R.id.subscription_videos_close_button);
        subscribe("trio");
        answer(DialogAction.POSITIVE);

        // A new process lists it; it opens with the channel's recent videos and no subscribe button.
        controller.pause().stop().destroy();
        freshProcess();
        start();
        RecyclerView list = subscriptions();
        await(() -> list.getAdapter().getItemCount() == 2, 5000);
        assertEquals(List.of("Harbor Lights", "Blue Hour Trio"), titles(list));
        click(row(list, 0).itemView, R.id.sonostube_subscription_item_select);
        View page = dialogView(main, "Subscription_Fragment");
        assertEquals(View.INVISIBLE, page.findViewById(R.id.subscription_videos_subscribe_button).getVisibility());
        RecyclerView videos = page.findViewById(R.id.subscription_videos_list);
        // The channel's three uploads that are not live.
        await(() -> videos.getAdapter().getItemCount() == 3, 10000);
        click(page, R.id.subscription_videos_close_button);

        // Sorted by title, then removed; with none left the file goes.
        View library = list.getRootView();
        click(library, R.id.sort_subscription_button);
        answer(DialogAction.POSITIVE);
        assertEquals(List.of("Blue Hour Trio", "Harbor Lights"), titles(list));
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(stored.indexOf("Blue Hour") < stored.indexOf("Harbor"));
        click(library, R.id.toolbar_edit);
        for (int i = 0; i < 2; i++) {
            click(row(list, 0).itemView, R.id.sonostube_subscription_item_delete);
            answer(DialogAction.POSITIVE);
        }
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(file.exists());
        click(library, R.id.sort_subscription_button);
        assertEquals(main.getString(R.string.sonostube_no_sonostube_subscriptions), ShadowToast.getTextOfLatestToast());
    }
}
