/*
 * Supplies either an object or a short diagnostic string, chosen by a byte kind fixed at
 * construction and built from the stored Context. get() returns a new object for kinds 0 to 3; for
 * any other kind it returns a process-wide BandwidthEstimator that is created once under the class
 * lock. value() returns a text line for kinds 5 to 8: app version, device and OS with power state,
 * active network, or free storage. Any other kind gives memory use. Each value() call reads live
 * system services again, and nothing here is kept between calls except the estimator singleton.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;

import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class ContextInfoProvider implements ObjectSupplier, InfoProvider {
    /**
     * Selects which branch of get() or value() runs. The two methods have their own ranges of
     * kinds, and an unlisted value falls to each method's default branch.
     */
    public final byte kind;
    public final Context context;

    public ContextInfoProvider(Context context, byte kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object get() {
        Context ctx = this.context;
        switch (this.kind) {
            case 0:
                return AudioManagerUtil.obtain(ctx);
            case 1:
                return new ActionModeCallback(ctx, (byte) 22);
            case 2: {
                new DefaultOptions();
                new DelegatingHandler((byte) 20);
                ctx.getApplicationContext();
                ModeHolder holder = new ModeHolder((byte) 18);
                HashMap strings = new HashMap<>();
                HashMap values = new HashMap<>();
                strings.clear();
                values.clear();
                return holder;
            }
            case 3: {
                PanelView panel = new PanelView(25000);
                return new AudioCapabilities2(ctx, panel);
            }
            default: {
                // Reading the static field makes sure the class is initialized first
                RateTable rates = BandwidthEstimator.initialRates;
                BandwidthEstimator estimator;
                // The null check and the creation happen under one lock on the class, so
                // concurrent callers all receive the same estimator instance.
                synchronized (BandwidthEstimator.class) {
                    estimator = BandwidthEstimator.singleton;
                    if (estimator == null) {
                        // One boxed value shared by seven of the eight keys put below; key 0 alone
                        // gets 1000000, and the map's capacity of 8 matches that key count.
                        Long none = -9223372036854775807L;
                        // The estimator gets the application context rather than ctx, because it
                        // is kept in a static field for the life of the process.
                        Context appCtx = ctx.getApplicationContext();
                        HashMap<Integer, Long> values = new HashMap<>(8);
                        values.put(0, 1000000L);
                        values.put(2, none);
                        values.put(3, none);
                        values.put(4, none);
                        values.put(5, none);
                        values.put(10, none);
                        values.put(9, none);
                        values.put(7, none);
                        estimator = new BandwidthEstimator(appCtx, values);
                        BandwidthEstimator.singleton = estimator;
                    }
                }
                return estimator;
            }
        }
    }

    @Override
    public final String value() {
        Context ctx = this.context;
        switch (this.kind) {
            case 5:
                return SupportHelper.getAppVersionInfo(ctx);
            case 6: {
                // Produces text of the form "<model>, Android <release> (API <sdk>)", and the
                // power checks below may add more to it.
                StringBuilder builder = new StringBuilder(QueueUtil.deviceModel()).append(", Android ")
                        .append(Build.VERSION.RELEASE).append(" (API ");
                int sdk = Build.VERSION.SDK_INT;
                String info = StringFormat.finishWithInt(builder, sdk, ")");
                // System services are looked up by string name and may come back null, so each
                // result is checked before use here and in the other branches.
                PowerManager power = (PowerManager) ctx.getSystemService("power");
                if (power != null && power.isPowerSaveMode()) {
                    info = info.concat(", power saving mode");
                }
                // getCurrentThermalStatus exists only from API 29, so the SDK check guards the
                // call; a status of 3 or above appends ", hot".
                return power != null && sdk >= 29 && power.getCurrentThermalStatus() >= 3
                        ? info.concat(", hot") : info;
            }
            case 7: {
                // A missing connectivity service and a missing active network both lead to the
                // text "none".
                ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService("connectivity");
                NetworkCapabilities capabilities = null;
                if (connectivity != null) {
                    capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
                }

                String empty;
                if (capabilities == null) {
                    empty = "none";
                } else {
                    ArrayList<String> transports = new ArrayList<>();
                    // Each transport flag is tested on its own and the labels are joined with " +
                    // ", so a VPN over Wi-Fi reads like "Wi-Fi + VPN".
                    if (capabilities.hasTransport(1)) {
                        String subnet;
                        // The Wi-Fi label gets the stored address prefix followed by ".x" in
                        // parentheses when a prefix is known, and no suffix otherwise.
                        if (Utils.ipAddressPrefix == null) {
                            subnet = "";
                        } else {
                            subnet = StringFormat.finishWithString(new StringBuilder(" ("), Utils.ipAddressPrefix, ".x)");
                        }

                        transports.add("Wi-Fi".concat(subnet));
                    }

                    if (capabilities.hasTransport(0)) {
                        transports.add("cellular");
                    }

                    if (capabilities.hasTransport(3)) {
                        transports.add("Ethernet");
                    }

                    if (capabilities.hasTransport(4)) {
                        transports.add("VPN");
                    }

                    String part;
                    // When none of the four known transports is present, the label is "other".
                    if (transports.isEmpty()) {
                        part = "other";
                    } else {
                        part = String.join(" + ", transports);
                    }

                    StringBuilder builder = new StringBuilder().append(part);
                    // Capability 16 is NET_CAPABILITY_VALIDATED; a network without it gets ", no
                    // internet" appended.
                    if (capabilities.hasCapability(16)) {
                        part = "";
                    } else {
                        part = ", no internet";
                    }

                    builder = builder.append(part).append(", speed class ");
                    // Values 1, 2 and 3 of AppGlobals.spanCount map to Low, Mid and High; any
                    // other value prints the literal text "null".
                    int speedClass = AppGlobals.spanCount;
                    if (speedClass == 1) {
                        part = "Low";
                    } else if (speedClass == 2) {
                        part = "Mid";
                    } else if (speedClass == 3) {
                        part = "High";
                    } else {
                        part = "null";
                    }

                    empty = builder.append(part).toString();
                }

                return empty;
            }
            case 8:
                // Reports free bytes on the volume holding the files directory in decimal
                // gigabytes; for example, 12345000000 bytes gives "12.3 GB".
                return String.format(Locale.US, "%.1f GB",
                        Double.valueOf(new StatFs(ctx.getFilesDir().getPath()).getAvailableBytes() / 1.0E9D));
            default: {
                // Reports available and total memory, such as "1.5 GB of 4.0 GB", plus ", low"
                // when the system flags low memory. The result is null if the activity service is
                // missing.
                ActivityManager activityManager = (ActivityManager) ctx.getSystemService("activity");
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                String result = null;
                if (activityManager != null) {
                    activityManager.getMemoryInfo(memory);
                    result = String.format(Locale.US, "%.1f GB of %.1f GB", Double.valueOf(memory.availMem / 1.0E9D),
                            Double.valueOf(memory.totalMem / 1.0E9D)).concat(memory.lowMemory ? ", low" : "");
                }

                return result;
            }
        }
    }
}
