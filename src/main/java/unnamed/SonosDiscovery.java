/*
 * Five untyped fields take different meanings depending on the constructor, and each method
 * expects the layout its constructor set up. The context form prepares network service discovery:
 * f starts searching for _sonos._tcp with a listener kept in images, and g stops that search. The
 * no-argument form builds an HTTP request, with h setting the URL, c and e editing headers, d
 * setting method and body, and b creating the builder. The jd2 form indexes a document's sample
 * times for a, t and i, and q builds cues for a given time. get assembles a ty from five providers
 * read from the fields.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.nsd.NsdManager;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.View;

import frontier.sonostube.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class SonosDiscovery implements ri1, SampleTimeIndex {
    /**
     * Meaning varies by constructor. service holds the NsdManager, the x31 menu, the parsed URL,
     * the parser or a provider. times holds the callback, the anchor, the method string, the
     * sample-time array or a provider.
     */
    public Object headers;
    public Object times;
    public Object styles;
    public Object service;
    public Object images;

    public SonosDiscovery(Context ctx, Consumer onService, AtomicBoolean isSearching) {
        // headers gets a fresh queue, and styles holds the shared searching flag. images stays
        // null until f succeeds.
        headers = new LinkedBlockingQueue();
        // getSystemService may return null, and both f and g check for that before use.
        service = (NsdManager) ctx.getApplicationContext().getSystemService("servicediscovery");
        times = onService;
        styles = isSearching;
    }

    public SonosDiscovery(ContextThemeWrapper themeWrapper, View anchor) {
        // The anchor goes in times, the x31 in service, and in styles a MenuHelper built over that
        // x31 and anchored to the view. The x31 and the helper each receive a wrapper object that
        // points back to this.
        times = anchor;
        service = new x31(themeWrapper);
        ((x31) service).k = new ObjectWrapper(this, (byte) 20);
        styles = new MenuHelper(R.attr.popupMenuStyle, 0, (x31) service, themeWrapper, anchor, false);
        ((MenuHelper) styles).g = 8388613;
        ((MenuHelper) styles).k = new i41(this, (byte) 1);
    }

    public SonosDiscovery() {
        // The method defaults to GET, and headers live in a new HeadersBuilder. service, the URL,
        // stays null until h parses one, and b requires it.
        times = "GET";
        styles = new HeadersBuilder((byte) 1);
    }

    public SonosDiscovery(jd2 parser, HashMap globalStyles, HashMap regions, HashMap images) {
        service = parser;
        headers = regions;
        this.images = images;
        styles = Collections.unmodifiableMap(globalStyles);
        TreeSet sampleTimesUs = new TreeSet();
        // d fills a TreeSet, so the values are copied into times sorted ascending with duplicates
        // removed. For example, 0, 500, 500, 200 becomes [0, 200, 500].
        parser.d(sampleTimesUs, false);
        long[] sampleTimesUsArray = new long[sampleTimesUs.size()];
        int i = 0;

        for (Iterator iterator = sampleTimesUs.iterator(); iterator.hasNext(); ++i) {
            Long sampleTimeUs = (Long) iterator.next();
            sampleTimesUsArray[i] = sampleTimeUs;
        }

        times = sampleTimesUsArray;
    }

    @Override
    public final int a(long timeUs) {
        long[] sampleTimesUs = (long[]) times;
        int index = cg2.b(sampleTimesUs, timeUs, false);
        // Any index from cg2.b at or past the end of the array becomes -1, so callers get either a
        // valid index into times or -1.
        return index < sampleTimesUs.length ? index : -1;
    }

    @Override
    public final List q(long timeUs) {
        jd2 parser = (jd2) service;
        Map globalStyles = (Map) styles;
        HashMap regions = (HashMap) headers;
        HashMap encodedImages = (HashMap) images;
        ArrayList imageEntries = new ArrayList();
        // The three parser calls receive the time and parser.h, along with imageEntries or
        // overlap, and those collections are read afterwards. Image cues are emitted first, then
        // text cues in the TreeMap's key order.
        parser.g(timeUs, parser.h, imageEntries);
        TreeMap overlap = new TreeMap();
        parser.i(timeUs, false, parser.h, overlap);
        parser.h(timeUs, globalStyles, regions, parser.h, overlap);
        ArrayList output = new ArrayList();

        int imageCount = imageEntries.size();
        for (int index = 0; index < imageCount; index++) {
            Pair idAndBitmap = (Pair) imageEntries.get(index);
            // Each pair's second value keys the encoded image and its first value keys the region.
            // Pairs whose image has no encoded data are skipped.
            String encodedBitmap = (String) encodedImages.get(idAndBitmap.second);
            if (encodedBitmap != null) {
                // Flag 0 is Base64.DEFAULT. The decoded bytes become a Bitmap that is placed using
                // the region's fields.
                byte[] bitmapData = Base64.decode(encodedBitmap, 0);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                md2 region = (md2) regions.get(idAndBitmap.first);
                // getClass throws NullPointerException here if the region id is not in regions, so
                // every referenced region must exist.
                region.getClass();
                output.add(new zs(null, null, null, bitmap, region.c, 0, region.e, region.b, 0, Integer.MIN_VALUE,
                        -3.4028235E38F, region.f, region.g, false, -16777216, region.j, 0.0F, 0));
            }
        }

        for (Map.Entry regionAndCue : (Set<Map.Entry>) overlap.entrySet()) {
            md2 region = (md2) regions.get(regionAndCue.getKey());
            region.getClass();
            ys textCue = (ys) regionAndCue.getValue();
            CharSequence text = textCue.a;
            text.getClass();
            SpannableStringBuilder sb = (SpannableStringBuilder) text;
            // The full text covered by each xz span is deleted.
            for (xz span : sb.getSpans(0, sb.length(), xz.class)) {
                sb.replace(sb.getSpanStart(span), sb.getSpanEnd(span), "");
            }

            // Collapse each run of spaces into a single space.
            for (int k = 0; k < sb.length(); k++) {
                if (sb.charAt(k) == ' ') {
                    int start = k + 1;
                    int end;
                    for (end = start; end < sb.length() && sb.charAt(end) == ' '; ++end) {
                    }

                    int count = end - start;
                    if (count > 0) {
                        // The deletion keeps only the last space of the run. For example, in "a
                        // b" the run starts at k 1 with end 4, so count is 2, delete(1, 3) runs
                        // and the result is "a b".
                        sb.delete(k, k + count);
                    }
                }
            }

            // After collapsing, the steps below drop a leading space, a space right after each
            // newline, a trailing space, a space right before each newline and one trailing
            // newline. Each spot holds at most one space by then, so single deletions are enough.
            if (sb.length() > 0 && sb.charAt(0) == ' ') {
                sb.delete(0, 1);
            }

            for (int k = 0; k < sb.length() - 1; k++) {
                if (sb.charAt(k) == '\n') {
                    int next = k + 1;
                    if (sb.charAt(next) == ' ') {
                        sb.delete(next, k + 2);
                    }
                }
            }

            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
                sb.delete(sb.length() - 1, sb.length());
            }

            for (int k = 0; k < sb.length() - 1; k++) {
                if (sb.charAt(k) == ' ') {
                    int next = k + 1;
                    if (sb.charAt(next) == '\n') {
                        sb.delete(k, next);
                    }
                }
            }

            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
                sb.delete(sb.length() - 1, sb.length());
            }

            // The region's placement fields are copied onto the text cue before it is built and
            // added to the output.
            textCue.e = region.c;
            textCue.f = region.d;
            textCue.g = region.e;
            textCue.h = region.b;
            textCue.l = region.f;
            textCue.k = region.i;
            textCue.j = region.h;
            textCue.p = region.j;
            output.add(textCue.a());
        }

        return output;
    }

    @Override
    public final int t() {
        // t is the number of distinct sample times. i throws ArrayIndexOutOfBoundsException for an
        // index outside 0 to t() - 1.
        return ((long[]) times).length;
    }

    @Override
    public final long i(int index) {
        return ((long[]) times)[index];
    }

    public final RequestBuilder3 b() {
        // h must already have stored a parsed URL in service. Otherwise
        // TaskDispatcher.throwIllegalState is called with "url == null" instead of creating a
        // builder.
        if (((nn0) service) != null) {
            return new RequestBuilder3(this);
        } else {
            TaskDispatcher.throwIllegalState("url == null");
            return null;
        }
    }

    public final void h(String url) {
        if (url == null) {
            vp1.b("url == null");
            return;
        } else {
            // ws: and wss: prefixes, matched without regard to case, are rewritten before parsing.
            // For example, a URL starting with WSS: is parsed as one starting with https:.
            if (url.regionMatches(true, 0, "ws:", 0, 3)) {
                url = "http:" + url.substring(3);
            } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
                url = "https:" + url.substring(4);
            }
            mn0 urlBuilder = new mn0((byte) 0);
            nn0 parsedUrl = null;
            // Only a result of 1 from e counts as parsed. Any other result leaves service
            // unchanged and passes the URL to rt0.h.
            if (urlBuilder.e(null, url) == 1) {
                parsedUrl = urlBuilder.b();
            }

            if (parsedUrl == null) {
                rt0.h("unexpected url: " + url);
                return;
            } else {
                this.service = parsedUrl;
            }
        }
    }

    public final void c(String name, String value) {
        HeadersBuilder headers = (HeadersBuilder) this.styles;
        // The pair goes to HeadersBuilder.c, then the name to f, then the pair to b, in that
        // order. e performs only the f step.
        headers.getClass();
        HeadersBuilder.c(name, value);
        headers.f(name);
        headers.b(name, value);
    }

    public final void e(String name) {
        ((HeadersBuilder) styles).f(name);
    }

    public final void d(String method, DrawableConverter body) {
        if (method != null) {
            // The checks come before storing, so a rejected call leaves the method and body
            // unchanged. A method must be non-empty. A body requires ActionBarLike.C to accept the
            // method. POST, PUT, PATCH, PROPPATCH and REPORT require a body, compared
            // case-sensitively. For example, GET with no body is stored, but POST with no body is
            // not.
            if (method.length() != 0) {
                if (body != null) {
                    if (!ActionBarLike.C(method)) {
                        rt0.h("method " + method + " must not have a request body.");
                        return;
                    }
                } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH") || method.equals("PROPPATCH") || method.equals("REPORT")) {
                    rt0.h("method " + method + " must have a request body.");
                    return;
                }
                this.times = method;
                this.headers = body;
                return;
            }
            rt0.h("method.length() == 0");
            return;
        }
        vp1.b("method == null");
    }

    @Override
    public final Object get() {
        // Each field must hold a provider here. images is cast to ContentWriteTask rather than
        // ri1, and the results go to ty in the order service, times, images, styles, headers.
        Executor executor = (Executor) ((ri1) service).get();
        c51 component = (c51) ((ri1) times).get();
        ContentWriteTask writeTask = (ContentWriteTask) ((ContentWriteTask) images).get();
        TransportDatabase firstDatabase = (TransportDatabase) ((ri1) styles).get();
        TransportDatabase secondDatabase = (TransportDatabase) ((ri1) headers).get();
        return new ty(executor, component, writeTask, firstDatabase, secondDatabase);
    }

    public final void f() {
        final NsdManager manager = (NsdManager) service;
        if (manager == null) {
            return;
        }
        SonosDiscoveryListener listener = new SonosDiscoveryListener(this);
        images = listener;
        try {
            // Protocol 1 is NsdManager.PROTOCOL_DNS_SD. If discoverServices throws, images is
            // cleared and no thread starts. On success, a TaskDispatcher2 in mode 21 runs on a new
            // thread.
            manager.discoverServices("_sonos._tcp", 1, listener);
        } catch (Exception ex) {
            images = null;
            return;
        }
        new Thread(new TaskDispatcher2(this, (byte) 21)).start();
    }

    public final void g() {
        NsdManager manager = (NsdManager) service;
        if (manager != null) {
            SonosDiscoveryListener listener = (SonosDiscoveryListener) images;
            if (listener != null) {
                try {
                    // Errors from stopServiceDiscovery are ignored and images is cleared
                    // regardless, so a second call to g does nothing.
                    manager.stopServiceDiscovery(listener);
                } catch (Exception ignored) {
                }
                images = null;
            }
        }
    }

    /**
     * Leaves every field null, and the argument is unused.
     */
    public SonosDiscovery(int ignored) {}
}
