package start;

/*
 * The program's start under Robolectric (not a test; README "Start"): starts the stand-ins
 * (standin.StandIns, free ports; they set standin.hosts and standin.ssdp), gives the phone a device
 * id and puts it on a Wi-Fi network with this machine's address, lets Robolectric create the
 * application from the manifest, opens the launcher activity that the manifest names, then plays
 * the system's part until stopped: drives the main looper with the clock in step with real time,
 * opens the activities the app starts (an open one of the class takes the intent when its launch
 * mode or the intent's flags say so), pauses, resumes and closes them as they finish, creates the
 * services the app starts and destroys those it stops, each as a message to the main thread (bound ones
 * Robolectric creates itself: robolectric.bindRealServices),
 * gives each shown TextureView its surface and a shown dialog the screen's width, lets the shown
 * windows' views take their frame step (computeScroll: a drawer slides, a wheel or a fling settles), and
 * prints the activity in front, its visible texts (a switch's state, a number picker's value), shown
 * dialogs and popup windows, toasts and the app's notifications whenever they change. The phone's screen is 411 × 891 dp,
 * and it turns when the activity in front asks for a fixed landscape or portrait orientation.
 * Permission requests and the document picker wait for an answer; the phone has a call state and a
 * home key. As the phone's browser it fetches a web page the app opens on a host the stand-ins
 * answer and hands a redirect to a non-web address (a sign-in's answer) to the activity that takes it.
 * An in-app web page renders nothing here: its engine keeps the history of the pages loaded, and the
 * screen shows its address.
 * Commands on standard input, one a line: "share TEXT" sends TEXT as shared text to the app
 * (ACTION_SEND, text/plain, as another app would); "tap TEXT" touches, as a finger does, the shown
 * view with that text or content description ("tap #NAME[:N] [P%]": the N-th shown view with that
 * resource id, at P % of its width); "swipe TARGET up|down|left|right [DP]" presses it, moves and
 * lets go ("drag": after a long press); "type TEXT" fills the focused text field (else the first
 * shown one, a dialog's first); "enter" sends that field's keyboard action; "back" presses the back key;
 * "allow" / "deny" answer the permission request; "pick PATH" / "cancel" answer the document
 * picker (a content: URI of the picker's provider, Documents); "notification TITLE" taps that notification action; "call" rings the phone and "hangup"
 * ends the call; "home" presses the home key and "launch" taps the app's launcher icon; "go URL" loads URL
 * into the shown web view, as the user following the site's links there would.
 * The system property start.seconds=N stops it after N seconds (0: until Ctrl-C); start.nosearch=true
 * plays a network where the search finds nothing: it goes to a closed port, and the rooms listen on
 * Sonos's own ports (1400, 1401), where the discovery page's typed address reaches them.
 * JUnit's runner is Robolectric's only way into its sandbox, so main() runs this class with it.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.HostMap;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.StartedServices.class, Start.Pages.class}, qualifiers = "w411dp-h891dp")
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>(), paused = new HashSet<>(), pictureInPicture = new HashSet<>();
    private final Set<TextureView> surfaced = Collections.newSetFromMap(new WeakHashMap<>());
    /** What waits for the user's answer to the system: permission requests and document picks, each with the activity that asked. */
    private final List<Map.Entry<Activity, Intent>> asked = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final long started = System.currentTimeMillis();
    private int startId, toasts;
    private long clock = System.currentTimeMillis();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        StartedServices.system = this;
        long seconds = Long.getLong("start.seconds", 0);
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(commands::add), "stdin");
        input.setDaemon(true);
        input.start();
        boolean noSearch = Boolean.getBoolean("start.nosearch");
        if (noSearch)
            System.setProperty("standin.sonos.port", "1400");
        try (StandIns standIns = StandIns.start(true)) {
            if (noSearch)
                try (ServerSocket closed = new ServerSocket(0)) {
                    System.setProperty("standin.ssdp", standIns.sonosHost + ":" + closed.getLocalPort());
                }
            say("stand-ins: web " + standIns.webBase + ", Sonos rooms " + standIns.sonosHost + ":" + standIns.sonosPort
                    + " and :" + standIns.sonosPort2 + ", SSDP " + System.getProperty("standin.ssdp"));
            phone();
            Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
            say("application " + app.getClass().getName() + ", launcher " + launcher.getComponent().getClassName());
            open(launcher);
            String shown = "", shade = "";
            while (!stack.isEmpty() && (seconds <= 0 || System.currentTimeMillis() - started < seconds * 1000)) {
                Thread.sleep(20);
                tick();
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                    open(next);
                closeFinished();
                if (stack.isEmpty())
                    break;
                turn(stack.get(stack.size() - 1));
                Activity front = stack.get(stack.size() - 1).get();
                surfaces(front.getWindow().getDecorView());
                dialogWidths();
                String screen = screen(front);
                if (!screen.equals(shown))
                    say(shown = screen);
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    say("toast: " + ShadowToast.getTextOfLatestToast());
                }
                String notifications = notifications();
                if (!notifications.equals(shade))
                    say("notifications:" + (shade = notifications));
                String command = commands.poll();
                if (command == null || command.isBlank())
                    continue;
                say("> " + command);
                String[] words = command.trim().split("\\s+", 2);
                String argument = words.length == 2 ? words[1] : null;
                if (words[0].equals("share") && argument != null)
                    open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, argument).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else if (words[0].equals("tap") && argument != null)
                    tap(front, argument);
                else if (words[0].matches("swipe|drag") && argument != null)
                    swipe(front, argument, words[0].equals("drag"));
                else if (words[0].equals("type") && argument != null)
                    type(front, argument);
                else if (words[0].equals("enter"))
                    enter(front);
                else if (words[0].equals("back"))
                    back(front);
                else if (words[0].matches("allow|deny|cancel") || words[0].equals("pick") && argument != null)
                    answer(words[0], argument);
                else if (words[0].equals("notification") && argument != null)
                    notification(argument);
                else if (words[0].equals("call") || words[0].equals("hangup"))
                    call(words[0].equals("call"));
                else if (words[0].equals("home"))
                    home(stack.get(stack.size() - 1));
                else if (words[0].equals("launch"))
                    open(pm.getLaunchIntentForPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                else if (words[0].equals("go") && argument != null)
                    go(front, argument);
                else
                    say("commands: share TEXT | tap TEXT | tap #NAME[:N] [P%] | swipe|drag TARGET up|down|left|right [DP] | type TEXT | enter | back | allow | deny | pick PATH | cancel"
                            + " | notification TITLE | call | hangup | home | launch | go URL");
            }
            say(stack.isEmpty() ? "stopped: no activity left" : "stopped after " + seconds + " s");
        }
    }

    /** The windows in front: the shown popup windows, then the shown dialogs, the latest first, then the activity's. */
    private static List<View> roots(Activity front) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs())
            roots.add(0, dialog.getWindow().getDecorView());
        roots.addAll(0, popups());
        roots.add(front.getWindow().getDecorView());
        return roots;
    }

    /** The shown dialogs, the oldest first. */
    private static List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.getWindow() != null)
                dialogs.add(dialog);
        return dialogs;
    }

    /** The shown popup windows (a spinner's list), the latest first. */
    private static List<View> popups() {
        List<View> popups = new ArrayList<>();
        WindowManager windows = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
            if (window.getClass().getName().startsWith(PopupWindow.class.getName() + "$") && window.isShown())
                popups.add(0, window);
        return popups;
    }

    /**
     * The main looper runs the time that has passed since it last ran: the clock keeps in step with real
     * time. Then the front windows' shown views take their frame step, as the screen draws them once a
     * frame: computeScroll moves those that move in their draw pass (a drawer slides, a wheel or a fling settles).
     */
    private void tick() {
        long now = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
        clock = now;
        List<View> shown = new ArrayList<>();
        if (!stack.isEmpty())
            for (View root : roots(stack.get(stack.size() - 1).get()))
                all(root, view -> true, shown);
        shown.forEach(View::computeScroll);
    }

    /**
     * The shown view that TARGET names, in a shown popup window or dialog first and then in the order the screen lists
     * them: "#NAME" by its resource id (":N" the N-th such, from 1), else the first whose text or
     * content description (an icon button's) reads TARGET.
     */
    private static View target(Activity front, String target) {
        Matcher id = Pattern.compile("#(\\w+)(?::(\\d+))?").matcher(target);
        Predicate<View> match = id.matches()
                ? view -> view.getId() != View.NO_ID && view.getId() >>> 24 != 0 && view.getResources().getResourceEntryName(view.getId()).equals(id.group(1))
                : view -> view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(target)
                        || view.getContentDescription() != null && view.getContentDescription().toString().trim().equalsIgnoreCase(target);
        List<View> found = new ArrayList<>();
        for (View root : roots(front))
            all(root, match, found);
        int n = id.matches() && id.group(2) != null ? Integer.parseInt(id.group(2)) : 1;
        return n >= 1 && n <= found.size() ? found.get(n - 1) : null;
    }

    private static void all(View view, Predicate<View> match, List<View> found) {
        if (!view.isShown())
            return;
        if (match.test(view))
            found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all(((ViewGroup) view).getChildAt(i), match, found);
    }

    private static View find(View view, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        all(view, match, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** "tap TARGET": a finger's press and release at the target's centre, or P % along its width ("#NAME P%": a seek bar jumps there). */
    private void tap(Activity front, String argument) throws InterruptedException {
        Matcher at = Pattern.compile("(#\\S+)\\s+(\\d+)%").matcher(argument);
        String target = at.matches() ? at.group(1) : argument;
        View view = target(front, target);
        if (view == null)
            say("nothing shown to tap reads \"" + target + "\"");
        else if (!touch(front, view, at.matches() ? Integer.parseInt(at.group(2)) / 100f : .5f, 0, 0, 0))
            say("the tap on \"" + target + "\" landed on nothing that takes a touch");
    }

    /**
     * "swipe TARGET up|down|left|right [DP]": the finger presses the target's centre, moves DP that way
     * (else the target's own size) and lets go; "drag" holds it there for a long press before it moves.
     */
    private void swipe(Activity front, String argument, boolean hold) throws InterruptedException {
        Matcher swipe = Pattern.compile("(.+?)\\s+(up|down|left|right)(?:\\s+(\\d+))?").matcher(argument);
        View view = swipe.matches() ? target(front, swipe.group(1)) : null;
        if (view == null) {
            say(swipe.matches() ? "nothing shown to swipe reads \"" + swipe.group(1) + "\"" : "swipe TARGET up|down|left|right [DP]");
            return;
        }
        boolean vertical = swipe.group(2).matches("up|down");
        float distance = swipe.group(3) != null ? Integer.parseInt(swipe.group(3)) * view.getResources().getDisplayMetrics().density
                : vertical ? view.getHeight() : view.getWidth();
        if (swipe.group(2).matches("up|left"))
            distance = -distance;
        if (!touch(front, view, .5f, vertical ? 0 : distance, vertical ? distance : 0, hold ? ViewConfiguration.getLongPressTimeout() * 3 / 2 : 0))
            say("the swipe on \"" + swipe.group(1) + "\" landed on nothing that takes a touch");
    }

    /**
     * A finger on the screen: it presses the view at its middle height, the fraction `across` along
     * its content (between its paddings: a seek bar's track), holds it there for `hold` ms, moves by
     * (dx, dy) pixels in steps a frame apart, and lets go. The events go to the front window only (the
     * latest shown popup window's or dialog's, else the activity's), so the view that is really under the finger takes
     * them and a modal dialog keeps them. A view the page must scroll to show is scrolled into view
     * first. False when nothing took the press.
     */
    private boolean touch(Activity front, View view, float across, float dx, float dy, long hold) throws InterruptedException {
        int x = view.getPaddingLeft() + Math.round((view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) * across), y = view.getHeight() / 2;
        Rect shown = new Rect();
        if (!view.getLocalVisibleRect(shown) || !shown.contains(x, y)) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            tick();
        }
        View window = roots(front).get(0);
        int[] at = new int[2], origin = new int[2];
        view.getLocationOnScreen(at);
        window.getLocationOnScreen(origin);
        float px = at[0] - origin[0] + x, py = at[1] - origin[1] + y;
        long down = SystemClock.uptimeMillis();
        boolean taken = window.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, px, py));
        for (long held = 0; held < hold; held += 16) {
            Thread.sleep(16);
            tick();
        }
        for (int i = 1, steps = dx == 0 && dy == 0 ? 0 : 10; i <= steps; i++) {
            Thread.sleep(16);
            tick();
            window.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, px + dx * i / steps, py + dy * i / steps));
        }
        window.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, px + dx, py + dy));
        return taken;
    }

    private static MotionEvent event(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    /** The text field typing goes to: the focused shown one, else the first shown one, in the front window. */
    private static EditText field(Activity front) {
        for (View root : roots(front)) {
            View focused = root.findFocus();
            View field = focused instanceof EditText && focused.isShown() ? focused : find(root, view -> view instanceof EditText);
            if (field != null)
                return (EditText) field;
        }
        return null;
    }

    /** Types the text into the field, in place of what it held, as the keyboard would. */
    private void type(Activity front, String text) {
        EditText field = field(front);
        if (field == null) {
            say("no text field is shown");
            return;
        }
        field.requestFocus();
        field.setText(text);
        field.setSelection(field.length());
    }

    /** The soft keyboard's action key: the field's editor action, through its input connection. */
    private void enter(Activity front) {
        EditText field = field(front);
        EditorInfo info = new EditorInfo();
        InputConnection connection = field == null ? null : field.onCreateInputConnection(info);
        if (connection == null) {
            say("no text field is shown");
            return;
        }
        connection.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
    }

    /** The back key, pressed and let go in the front window: a shown popup window's or dialog's, else the activity's. */
    private static void back(Activity front) {
        View window = roots(front).get(0);
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The user on the shown web page goes to URL by the site's links: the page loads it (Pages). */
    private void go(Activity front, String url) {
        View web = find(front.getWindow().getDecorView(), view -> view instanceof WebView);
        if (web == null)
            say("no web page is shown");
        else
            ((WebView) web).loadUrl(url);
    }

    /**
     * A dialog whose window wraps its content gets the screen's width to lay it out in, as a phone's
     * window manager gives it: Robolectric lays such a window out at the width its content first
     * measured with no room at all, so rows that fill their parent shrink to nothing and no finger
     * could reach them.
     */
    private static void dialogWidths() {
        for (Dialog dialog : dialogs())
            if (dialog.getWindow().getAttributes().width == ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
    }

    /**
     * The phone turns as the activity in front asks (a fixed landscape or portrait orientation: the player's
     * full screen): the screen's configuration turns, and the activity hears it as its manifest says
     * (onConfigurationChanged, or it is made anew).
     */
    private static void turn(ActivityController<? extends Activity> front) {
        int requested = front.get().getRequestedOrientation();
        Configuration now = front.get().getResources().getConfiguration();
        boolean landscape = ActivityInfo.isFixedOrientationLandscape(requested);
        if (landscape && now.orientation != Configuration.ORIENTATION_LANDSCAPE || ActivityInfo.isFixedOrientationPortrait(requested) && now.orientation != Configuration.ORIENTATION_PORTRAIT) {
            LocaleList language = now.getLocales();
            RuntimeEnvironment.setQualifiers(landscape ? "+w891dp-h411dp-land" : "+w411dp-h891dp-port");
            Configuration turned = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            turned.setLocales(language); // the language the app gives its pages stays
            front.configurationChange(turned);
        }
    }

    /** Gives each shown TextureView its surface once, as Android does when it first draws the view in a shown window. */
    private void surfaces(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null && surfaced.add((TextureView) view))
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            surfaces(((ViewGroup) view).getChildAt(i));
    }

    /** What the system shows for a request that waits for the user: the permissions asked, or the picker's file types. */
    private static String question(Intent request) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()))
            return "permission asked: " + String.join(", ", request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (allow | deny)";
        String[] types = request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        return "document picker: " + (types != null ? String.join(", ", types) : request.getType()) + " (pick PATH | cancel)";
    }

    /**
     * Answers the oldest waiting request as the user would: "allow" or "deny" grants the permissions or
     * not, "pick PATH" chooses a file on this machine, "cancel" leaves the picker; the activity that
     * asked gets the result as Android delivers it (onRequestPermissionsResult, onActivityResult).
     */
    private void answer(String command, String path) {
        boolean permissions = command.equals("allow") || command.equals("deny");
        Map.Entry<Activity, Intent> request = asked.isEmpty() ? null : asked.get(0);
        if (request == null || permissions != PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getValue().getAction())) {
            say(permissions ? "no permission is asked" : "no document picker is open");
            return;
        }
        asked.remove(0);
        Intent result = new Intent();
        int code = Activity.RESULT_OK;
        if (permissions) {
            String[] names = request.getValue().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            Arrays.fill(results, command.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (command.equals("allow"))
                shadowOf(app).grantPermissions(names);
            else
                shadowOf(app).denyPermissions(names);
            result.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        } else if (command.equals("pick"))
            result.setData(Documents.uri(new File(path))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        else {
            code = Activity.RESULT_CANCELED;
            result = null;
        }
        shadowOf(request.getKey()).receiveResult(request.getValue(), code, result);
        if (!asked.isEmpty())
            say(question(asked.get(0).getValue()));
    }

    /** The app's notifications in the shade: title, text and the titles of their actions. */
    private String notifications() {
        StringBuilder out = new StringBuilder();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.append("\n    ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (int i = 0; n.actions != null && i < n.actions.length; i++)
                out.append(i == 0 ? " | actions: " : ", ").append(n.actions[i].title);
        }
        return out.toString();
    }

    /** Taps the notification action with that title, as in the shade. */
    private void notification(String title) throws PendingIntent.CanceledException {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            for (int i = 0; n.actions != null && i < n.actions.length; i++)
                if (n.actions[i].title.toString().equalsIgnoreCase(title)) {
                    n.actions[i].actionIntent.send();
                    return;
                }
        say("no notification action reads \"" + title + "\"");
    }

    /** A call rings the phone (or ends): the call state changes for each listener, as the telephony service reports it. */
    private void call(boolean ringing) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(ringing ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE, "5550100");
    }

    /**
     * The home key: the front activity hears the user leave and pauses; one that enters
     * picture-in-picture then stays shown in its small window, any other stops.
     */
    private void home(ActivityController<? extends Activity> front) {
        front.userLeaving();
        pause(front);
        if (front.get().isInPictureInPictureMode()) {
            pictureInPicture.add(front.get());
            front.get().onPictureInPictureModeChanged(true, front.get().getResources().getConfiguration());
        } else
            stop(front);
    }

    /**
     * The phone: its device id (Robolectric leaves it unset), picture-in-picture, a Wi-Fi network with
     * this machine's address, where the stand-ins answer.
     */
    private void phone() {
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new Random().nextLong()));
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        shadowOf(manager).setLinkProperties(network, properties);
    }

    /**
     * Opens the activity the intent resolves to, as the system would; a permission request or a
     * document pick waits for the user's answer; intents for other apps are only told.
     */
    private void open(Intent intent) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) || Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
            asked.add(Map.entry(stack.get(stack.size() - 1).get(), intent));
            if (asked.size() == 1)
                say(question(intent));
            return;
        }
        ResolveInfo info = pm.resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            if (!browse(intent))
                say("(for another app: " + intent + ")");
            return;
        }
        ActivityInfo target = info.activityInfo;
        intent = new Intent(intent).setComponent(new ComponentName(target.packageName, target.name));
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        int reuse = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        for (ActivityController<? extends Activity> open : stack)
            if (open.get().getClass().getName().equals(target.name) && !open.get().isFinishing()
                    && (target.launchMode != ActivityInfo.LAUNCH_MULTIPLE || (intent.getFlags() & reuse) != 0)) {
                pause(top);
                if (open != top) {
                    stack.remove(open);
                    stack.add(open);
                }
                resume(open, intent);
                if (open != top)
                    stop(top);
                return;
            }
        if (top != null)
            pause(top);
        ActivityController<? extends Activity> created = Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), intent);
        // The app runs in one task: only its first activity is the task's root.
        shadowOf(created.get()).setIsTaskRoot(stack.isEmpty());
        created.setup();
        stack.add(created);
        if (top != null && !created.get().isFinishing())
            stop(top);
    }

    /** The browser, for a web page on a host that standin.hosts maps: fetched; a redirect to a non-web address opens what takes it. */
    private boolean browse(Intent intent) throws Exception {
        String url = intent.getDataString();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || url == null || !url.matches("(?i)https?://.*") || HostMap.map(url).equals(url))
            return false;
        HttpURLConnection page = (HttpURLConnection) new URL(HostMap.map(url)).openConnection(Proxy.NO_PROXY);
        page.setInstanceFollowRedirects(false);
        say("(browser: " + url + ": " + page.getResponseCode() + ")");
        String location = page.getHeaderField("Location");
        if (location != null && !location.matches("(?i)https?:.*"))
            open(new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE));
        return true;
    }

    private void pause(ActivityController<? extends Activity> c) {
        if (paused.add(c.get()))
            c.pause();
    }

    private void stop(ActivityController<? extends Activity> c) {
        if (stopped.add(c.get()))
            c.stop();
    }

    /** Brings a paused or stopped activity back to the front, handing it the intent if one came; it leaves picture-in-picture. */
    private void resume(ActivityController<? extends Activity> c, Intent intent) {
        if (stopped.remove(c.get()))
            c.restart();
        if (intent != null)
            c.newIntent(intent);
        if (paused.remove(c.get()))
            c.resume();
        if (pictureInPicture.remove(c.get())) {
            ReflectionHelpers.setField(shadowOf(c.get()), "isInPictureInPictureMode", false);
            c.get().onPictureInPictureModeChanged(false, c.get().getResources().getConfiguration());
        }
    }

    /** Ends the activities that finished; when the front one ends, the one below comes back. */
    private void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing())
                continue;
            stack.remove(i);
            if (i == stack.size()) {
                pause(c);
                if (!stack.isEmpty())
                    resume(stack.get(stack.size() - 1), null);
            }
            stop(c);
            stopped.remove(c.get());
            paused.remove(c.get());
            c.destroy();
        }
    }

    /** Creates the service the app started, if it is not running, and hands it the start. */
    private void startService(Intent intent) {
        ResolveInfo info = pm.resolveService(intent, 0);
        if (info == null)
            return;
        ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        ServiceController<? extends Service> service = services.get(name);
        if (service == null)
            services.put(name, service = Robolectric.buildService(ReflectionHelpers.loadClass(Start.class.getClassLoader(), name.getClassName()).asSubclass(Service.class), intent).create());
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Destroys the service the app stopped, if it runs. */
    private void stopService(Intent intent) {
        ResolveInfo info = pm.resolveService(intent, 0);
        ServiceController<? extends Service> service = info == null ? null
                : services.remove(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        if (service != null)
            service.destroy();
    }

    /**
     * Robolectric records a started service among the bound ones and creates neither: as Android does, the
     * system creates and starts it, or destroys a stopped one, as a message to the main thread, after
     * what the main thread already has to do.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class StartedServices extends ShadowContextImpl {
        static Start system;

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            new Handler(Looper.getMainLooper()).post(() -> system.startService(service));
            return super.startService(service);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent name) {
            new Handler(Looper.getMainLooper()).post(() -> system.stopService(name));
            return super.stopService(name);
        }
    }

    /**
     * The document picker's provider: a picked file is content://start.documents/document/PATH, whose row
     * gives the file's name and size, whose type is the file's, and which opens the file for reading.
     */
    public static class Documents extends ContentProvider {
        static final String AUTHORITY = "start.documents";

        static Uri uri(File file) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("document").appendPath(file.getAbsolutePath()).build();
        }

        private static File file(Uri uri) {
            return new File(uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /** The file's row: the columns asked for that a document has (all of them when none are named). */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = file(uri);
            Map<String, Object> document = new LinkedHashMap<>();
            document.put(OpenableColumns.DISPLAY_NAME, file.getName());
            document.put(OpenableColumns.SIZE, file.length());
            List<String> columns = new ArrayList<>(projection != null ? Arrays.asList(projection) : document.keySet());
            columns.retainAll(document.keySet());
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            if (file.isFile())
                cursor.addRow(columns.stream().map(document::get).toArray());
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            try {
                return Files.probeContentType(file(uri).toPath());
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * A web view's page engine, which renders nothing here: each page loaded joins the page's history (Robolectric's
     * web view records none), under the address a browser gives it (a bare host's with its "/").
     */
    @Implements(WebView.class)
    public static class Pages extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url = url.replaceFirst("(?i)^(https?://[^/?#]+)$", "$1/"), headers);
            pushEntryToHistory(url);
        }
    }

    /**
     * The activity's class name (and whether it is in picture-in-picture or behind the home screen),
     * then the texts of its shown views and of the dialogs shown over it.
     */
    private String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName());
        if (pictureInPicture.contains(activity))
            out.append(" (picture-in-picture)");
        else if (stopped.contains(activity))
            out.append(" (home screen in front)");
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            out.append(" (landscape)");
        texts(activity.getWindow().getDecorView(), out);
        View web = find(activity.getWindow().getDecorView(), view -> view instanceof WebView);
        if (web != null)
            out.append("\n    web: ").append(((WebView) web).getUrl());
        for (Dialog dialog : dialogs()) {
            out.append("\n    [dialog]");
            texts(dialog.getWindow().getDecorView(), out);
        }
        for (View popup : popups()) {
            out.append("\n    [popup]");
            texts(popup, out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown())
            return;
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim().replaceAll("\\s+", " ") : "";
        NumberPicker picker = view instanceof NumberPicker ? (NumberPicker) view : null;
        if (picker != null) // the value the wheel shows, which it draws itself
            text = picker.getDisplayedValues() != null ? picker.getDisplayedValues()[picker.getValue() - picker.getMinValue()] : String.valueOf(picker.getValue());
        // A switch, check box or radio button, or a list row with a check mark (a Material button is Checkable too, but no switch).
        if (view instanceof CompoundButton || view instanceof CheckedTextView && ((CheckedTextView) view).getCheckMarkDrawable() != null)
            text = (text + (((Checkable) view).isChecked() ? " [on]" : " [off]")).trim();
        if (!text.isEmpty())
            out.append("\n    ").append(text);
        if (view instanceof ViewGroup && picker == null)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    private void say(String line) {
        System.out.printf("[%6.1f s] %s%n", (System.currentTimeMillis() - started) / 1000.0, line);
    }
}
