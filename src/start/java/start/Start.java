package start;

/*
 * The program's start under Robolectric (not a test; README "Start"): starts the stand-ins
 * (standin.StandIns, free ports; they set standin.hosts and standin.ssdp), gives the phone a device
 * id and puts it on a Wi-Fi network with this machine's address, lets Robolectric create the
 * application from the manifest, opens the launcher activity that the manifest names, then plays
 * the system's part until stopped: drives the main looper with the clock in step with real time,
 * opens the activities the app starts (an open one of the class takes the intent when its launch
 * mode or the intent's flags say so), pauses, resumes and closes them as they finish, creates the
 * services the app starts (bound ones Robolectric creates itself: robolectric.bindRealServices),
 * and prints the activity in front, its visible texts, shown dialogs and toasts whenever they
 * change. As the phone's browser it fetches a web page the app opens on a host the stand-ins answer
 * and hands a redirect to a non-web address (a sign-in's answer) to the activity that takes it.
 * Commands on standard input, one a line: "share TEXT" sends TEXT as shared text to the app
 * (ACTION_SEND, text/plain, as another app would); "tap TEXT" clicks the shown view with that text.
 * The system property start.seconds=N stops it after N seconds (0: until Ctrl-C).
 * JUnit's runner is Robolectric's only way into its sandbox, so main() runs this class with it.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import standin.HostMap;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.StartedServices.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final long started = System.currentTimeMillis();
    private int startId, toasts;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        long seconds = Long.getLong("start.seconds", 0);
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(commands::add), "stdin");
        input.setDaemon(true);
        input.start();
        try (StandIns standIns = StandIns.start(true)) {
            say("stand-ins: web " + standIns.webBase + ", Sonos rooms " + standIns.sonosHost + ":" + standIns.sonosPort
                    + " and :" + standIns.sonosPort2 + ", SSDP " + standIns.ssdp);
            phone();
            Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
            say("application " + app.getClass().getName() + ", launcher " + launcher.getComponent().getClassName());
            open(launcher);
            String shown = "";
            long clock = System.currentTimeMillis();
            while (!stack.isEmpty() && (seconds <= 0 || System.currentTimeMillis() - started < seconds * 1000)) {
                Thread.sleep(20);
                long now = System.currentTimeMillis();
                ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
                clock = now;
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                    open(next);
                startServices();
                closeFinished();
                if (stack.isEmpty())
                    break;
                Activity front = stack.get(stack.size() - 1).get();
                String screen = screen(front);
                if (!screen.equals(shown))
                    say(shown = screen);
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    say("toast: " + ShadowToast.getTextOfLatestToast());
                }
                String command = commands.poll();
                if (command == null || command.isBlank())
                    continue;
                say("> " + command);
                String[] words = command.trim().split("\\s+", 2);
                if (words[0].equals("share") && words.length == 2)
                    open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, words[1]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else if (words[0].equals("tap") && words.length == 2)
                    tap(front, words[1]);
                else
                    say("commands: share TEXT | tap TEXT");
            }
            say(stack.isEmpty() ? "stopped: no activity left" : "stopped after " + seconds + " s");
        }
    }

    /** Clicks the shown view (or its nearest clickable parent) whose text is the given one, in a shown dialog first. */
    private void tap(Activity front, String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.getWindow() != null)
                roots.add(0, dialog.getWindow().getDecorView());
        roots.add(front.getWindow().getDecorView());
        for (View root : roots)
            for (View view = find(root, text); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
                if (view.isClickable()) {
                    view.performClick();
                    return;
                }
        say("nothing shown to tap reads \"" + text + "\"");
    }

    private static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The phone: its device id (Robolectric leaves it unset), a Wi-Fi network with this machine's address, where the stand-ins answer. */
    private void phone() {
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

    /** Opens the activity the intent resolves to, as the system would; intents for other apps are only told. */
    private void open(Intent intent) throws Exception {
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
                if (open == top) {
                    open.pause().newIntent(intent).resume();
                    return;
                }
                top.pause();
                stack.remove(open);
                stack.add(open);
                if (stopped.remove(open.get()))
                    open.restart();
                open.newIntent(intent).resume();
                stop(top);
                return;
            }
        if (top != null)
            top.pause();
        ActivityController<? extends Activity> created = Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), intent).setup();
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

    private void stop(ActivityController<? extends Activity> c) {
        if (stopped.add(c.get()))
            c.stop();
    }

    /** Ends the activities that finished; when the front one ends, the one below comes back. */
    private void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing())
                continue;
            stack.remove(i);
            if (i == stack.size()) {
                c.pause();
                if (!stack.isEmpty()) {
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                    if (stopped.remove(below.get()))
                        below.restart();
                    below.resume();
                }
            }
            stop(c);
            stopped.remove(c.get());
            c.destroy();
        }
    }

    /** Creates each service the app started and hands it the start; destroys those it stopped. */
    private void startServices() throws Exception {
        for (Intent intent; (intent = StartedServices.intents.poll()) != null; ) {
            ResolveInfo info = pm.resolveService(intent, 0);
            if (info == null)
                continue;
            ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            ServiceController<? extends Service> service = services.get(name);
            if (service == null)
                services.put(name, service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create());
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ResolveInfo info = pm.resolveService(intent, 0);
            ServiceController<? extends Service> service = info == null ? null
                    : services.remove(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            if (service != null)
                service.destroy();
        }
    }

    /** Robolectric records a started service among the bound ones and creates neither: this tells the started ones apart. */
    @Implements(className = "android.app.ContextImpl")
    public static class StartedServices extends ShadowContextImpl {
        static final Queue<Intent> intents = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            intents.add(service);
            return super.startService(service);
        }
    }

    /** The activity's class name, then the texts of its shown views and of the dialogs shown over it. */
    private static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName());
        texts(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.append("\n    [dialog]");
                texts(dialog.getWindow().getDecorView(), out);
            }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim().replaceAll("\\s+", " ");
            if (!text.isEmpty())
                out.append("\n    ").append(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    private void say(String line) {
        System.out.printf("[%6.1f s] %s%n", (System.currentTimeMillis() - started) / 1000.0, line);
    }
}
