/*
 * Implements four callback interfaces in one class, with the type byte fixed at construction
 * deciding what each method does. apply turns subtitle cues into Bundles and back (types 22 and
 * 21), reads a cue's z-index (23) or a component's simple class name (15), and otherwise reads an
 * upload duration. invoke forwards audio sink events to the renderer's event dispatcher or
 * listeners. get reads a system property for an offload check, and onButtonClick dismisses the
 * dialog. Static helpers build and throw common exceptions and log billing acknowledgements.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A caller only uses the method of the interface it holds, so the type it passes must be one that
 * method handles; any other value falls into that method's default branch.
 */
public final class TaskDispatcher implements DialogButtonCallback, ValueMapper, ValueSupplier, EventCallback {

    /**
     * Shared instance of type 0. Type 0 has no case in invoke, apply or onButtonClick, so each of
     * those uses its default branch.
     */
    public static final TaskDispatcher INSTANCE = new TaskDispatcher((byte) 0);

    public final byte type;

    public TaskDispatcher(byte type) {
        this.type = type;
    }

    public static void throwIllegalArgument() {
        throw new IllegalArgumentException();
    }

    public static void throwIllegalState(String str) {
        throw new IllegalStateException(str);
    }

    /**
     * The message is str followed by the string form of mode; for example "bad mode: " and 7 give
     * "bad mode: 7".
     */
    public static void throwIllegalArgumentWithValue(String str, Object mode) {
        String allowed = new StringBuilder(str).append(mode).toString();
        throw new IllegalArgumentException(allowed);
    }

    /**
     * The message joins str and the three values directly, with no separators between them.
     */
    public static void throwIllegalArgumentWithValues(
            String str,
            Object a,
            Object b,
            Object c) {

        throw new IllegalArgumentException(
                new StringBuilder(str)
                        .append(a)
                        .append(b)
                        .append(c)
                        .toString()
        );
    }

    /**
     * Appends tags to the caller's own builder, so that builder is changed before the exception is
     * thrown.
     */
    public static void appendAndThrowIllegalArgument(StringBuilder sb, Object tags) {
        sb.append(tags);
        String allowed = sb.toString();
        throw new IllegalArgumentException(allowed);
    }

    public static void throwIllegalStateEmpty() {
        throw new IllegalStateException();
    }

    public static void throwUnsupported(String str) {
        throw new UnsupportedOperationException(str);
    }

    /**
     * Logs "Billing_Acknowledge " followed by the purchase token. id must be non-null or the token
     * read throws.
     */
    public static void logBillingAcknowledge(PurchaseRecord id) {
        String sb = new StringBuilder("Billing_Acknowledge ")
                .append(id.purchaseToken)
                        .toString();

        ConcurrentHashMap registry = AppRegistry.entries;
        Logger3.log(sb);
    }

    /**
     * Returns Boolean true only when SDK_INT is above 37 and the property equals the string
     * "false". Objects.equals turns a null property result into false instead of throwing.
     */
    @Override
    public final Object get() {
        boolean useOffload =

                Build.VERSION.SDK_INT > 37 &&
                        Objects.equals(
                                ArrayUtils.getSystemProperty("persist.audio.compressed_offload_implicit_aac"),
                                "false"
                        );

        return Boolean.valueOf(useOffload);
    }

    public final void doNothing() {

    }

    /**
     * Types 3 to 6 expect an AudioTrackCallback and type 8 a SinkEventCallback; every other type
     * expects an AnalyticsCallback. A wrong object fails with ClassCastException.
     */
    @Override
    public final void invoke(Object obj) {

        switch (type) {

            case 3: {
                AudioTrackCallback storage = (AudioTrackCallback) obj;
                AudioPlaybackSink mixer = storage.sink;

                // Events from a callback that is no longer the sink's activeCallback are ignored,
                // as are events when no listener is set.
                if (storage == mixer.activeCallback && mixer.listener != null) {
                    OutputConfiguration trackPlan = mixer.configuration;

                    int channelCount = trackPlan.frameSize;

                    long startTimeUs;

                    // A frameSize of -1 means no frame size is known. The duration then falls back
                    // to -9223372036854775807, the same value the default apply branch checks.
                    if (channelCount != -1) {
                        // bufferSize divided by frameSize (for example 19200 / 4 = 4800) is
                        // converted with the track's sample rate. Integer division drops any
                        // remainder.
                        long samples = ((BufferInfo) trackPlan.bufferInfo).bufferSize / channelCount;

                        AudioTrackHolder track = mixer.trackHolder;
                        int sampleRate = track.audioTrack.getSampleRate();

                        startTimeUs = ArrayUtils.framesToDurationUs(
                                sampleRate,
                                samples
                        );
                    } else {
                        startTimeUs = -9223372036854775807L;
                    }

                    long frameIndex = SystemClock.elapsedRealtime();
                    // Milliseconds since the sink last fed data. elapsedRealtime is used, so
                    // changes to the wall clock do not affect the difference.
                    long sinceLastFeedMs = frameIndex - mixer.lastFeedElapsedRealtimeMs;
                    SinkListener listener = mixer.listener;
                    int level = ((BufferInfo) mixer.configuration.bufferInfo).bufferSize;
                    long timeUs = ArrayUtils.usToMs(startTimeUs);

                    AudioEventDispatcher dispatcher = ((SoundRenderer) listener.renderer).eventDispatcher;
                    Handler handler = dispatcher.handler;

                    if (handler != null) {
                        // Posts the buffer size, the buffer duration in ms and the time since the
                        // last feed to the dispatcher's handler. With no handler the event is
                        // dropped.
                        handler.post(new AudioEventTask(dispatcher, level, timeUs, sinceLastFeedMs));
                    }
                }
            } break;

            // Unlike types 3, 5 and 6, no activeCallback check is made. A BackAction of type 9 is
            // posted inside an AudioEventTask of type 3.
            case 4: {
                AudioTrackCallback storage = (AudioTrackCallback) obj;
                AudioPlaybackSink mixer = storage.sink;
                SinkListener listener = mixer.listener;

                if (listener != null) {
                    SoundRenderer renderer = (SoundRenderer) listener.renderer;

                    BackAction aK5 = new BackAction((byte) 9);
                    AudioEventDispatcher dispatcher = renderer.eventDispatcher;
                    Handler handler = dispatcher.handler;

                    if (handler != null) {
                        handler.post(new AudioEventTask(dispatcher, aK5, (byte) 3));
                    }
                }
            } break;

            case 5: {
                AudioTrackCallback storage = (AudioTrackCallback) obj;
                AudioPlaybackSink mixer = storage.sink;

                if (storage == mixer.activeCallback) {
                    SinkListener listener = mixer.listener;

                    if (listener != null) {
                        // The wakeup reaches the renderer only when the sink is still active, has
                        // a listener and has wakeupEnabled set, and the renderer has a
                        // wakeupListener.
                        if (mixer.wakeupEnabled) {
                            SoundRenderer renderer = (SoundRenderer) listener.renderer;

                            WakeupListener wakeupListener = renderer.wakeupListener;

                            if (wakeupListener != null) {
                                wakeupListener.onWakeup();
                            }
                        }
                    }
                }
            } break;

            case 6: {
                AudioTrackCallback storage = (AudioTrackCallback) obj;
                AudioPlaybackSink mixer = storage.sink;

                // Only sets the flag; nothing drains here. drainPending must already be true, and
                // the callback must be the active one.
                if (storage == mixer.activeCallback && mixer.drainPending) {
                    mixer.drainRequested = true;
                }
            } break;

            case 8: {
                AudioPlaybackSink sink = ((SinkEventCallback) obj).sink;
                SinkListener listener = sink.listener;

                if (listener != null) {
                    RendererBase renderer = (SoundRenderer) listener.renderer;
                    CapabilitiesListener capabilitiesListener;

                    // The listener field is read under renderer.lock and then used after the lock
                    // is released.
                    synchronized (renderer.lock) {
                        capabilitiesListener = renderer.capabilitiesListener;
                    }

                    if (capabilitiesListener != null) {
                        // getClass on selector throws NullPointerException if it is null, which is
                        // the only effect of this branch.
                        capabilitiesListener.selector.getClass();
                    }
                }
            } break;

            // Types 25 to 28 and the default branch behave the same: getClass fails on a null
            // AnalyticsCallback, and nothing else happens.
            case 25: {
                ((AnalyticsCallback) obj).getClass();
            } break;

            case 26: {
                ((AnalyticsCallback) obj).getClass();
            } break;

            case 27: {
                ((AnalyticsCallback) obj).getClass();
            } break;

            case 28: {
                ((AnalyticsCallback) obj).getClass();
            } break;

            default: {
                ((AnalyticsCallback) obj).getClass();
            }
        }
    }

    /**
     * Cases 21 and 22 are inverses: 22 flattens a SubtitleCue into a Bundle and 21 rebuilds one.
     * The key names and the span type ids 1 to 4 must match on both sides.
     */
    @Override
    public final Object apply(Object obj) {

        switch (type) {

            case 15: {
                NamedComponent owner = (NamedComponent) obj;
                // getClass throws NullPointerException for a null owner before the simple name is
                // read.
                owner.getClass();

                String simpleName = owner.getClass().getSimpleName();
                return simpleName;
            }

            case 21: {
                Bundle bundle = (Bundle) obj;

                String other = SubtitleCue.KEY_TEXT;
                // When the text key is missing, no spans are read and the cue keeps a null text
                // unless a bitmap path sets something else.
                CharSequence text = bundle.getCharSequence(other);

                if (text != null) {
                    String spansKey = SubtitleCue.KEY_SPANS;
                    // Spans are applied to a SpannableString made from the text. Without a span
                    // list, the text is kept as stored.
                    ArrayList<Bundle> marks = bundle.getParcelableArrayList(spansKey);

                    if (marks != null) {
                        Spannable spannable = SpannableString.valueOf(text);
                        for (Bundle mark : marks) {
                            String theKey = SpanBundler.KEY_START;
                            int start = mark.getInt(theKey);
                            int end = mark.getInt(SpanBundler.KEY_END);
                            int fit = mark.getInt(SpanBundler.KEY_FLAGS);

                            String theKey2 = SpanBundler.KEY_TYPE;
                            // A missing type reads as -1 and, like any unknown value, adds no
                            // span. This local type hides the field type inside the loop.
                            int type = mark.getInt(theKey2, -1);
                            Bundle bundle2 = mark.getBundle(SpanBundler.KEY_PARAMS);

                            switch (type) {
                                case 1: {
                                    // Types 1, 2 and 4 need a params bundle and throw
                                    // NullPointerException without one. Type 3 has no params,
                                    // matching the null written in case 22.
                                    bundle2.getClass();

                                    String theKey3 = AnnotatedTextSpan.KEY_TEXT;
                                    String javaString = bundle2.getString(theKey3);
                                    // The annotated text must be non-null, or getClass throws
                                    // here.
                                    javaString.getClass();

                                    String theKey4 = AnnotatedTextSpan.KEY_POSITION;
                                    int desc = bundle2.getInt(theKey4);

                                    spannable.setSpan(new AnnotatedTextSpan(desc, javaString), start, end, fit);
                                } break;

                                case 2: {
                                    bundle2.getClass();

                                    String theKey5 = EmphasisMarkSpan.KEY_MARK_SHAPE;
                                    int bold = bundle2.getInt(theKey5);

                                    String theKey6 = EmphasisMarkSpan.KEY_MARK_FILL;
                                    int italic = bundle2.getInt(theKey6);

                                    String theKey7 = EmphasisMarkSpan.KEY_POSITION;
                                    int size = bundle2.getInt(theKey7);
                                    spannable.setSpan(new EmphasisMarkSpan(bold, italic, size), start, end, fit);
                                } break;

                                case 3: {
                                    spannable.setSpan(new HorizontalTextSpan(), start, end, fit);
                                } break;

                                case 4: {
                                    bundle2.getClass();

                                    String theKey8 = LabelSpan.KEY_LABEL;
                                    String otherText = bundle2.getString(theKey8);
                                    String string3 = Objects.requireNonNull(otherText);
                                    spannable.setSpan(new LabelSpan(string3), start, end, fit);
                                } break;
                            }
                        }

                        text = spannable;
                    }
                }

                String other1 = SubtitleCue.KEY_ALIGNMENT;
                Serializable see = bundle.getSerializable(other1);
                // The alignments are cast from Serializable. A missing key leaves them null.
                Layout.Alignment alignment = (Layout.Alignment) see;

                if (alignment == null) {
                    alignment = null;
                }

                String other2 = SubtitleCue.KEY_MULTI_ROW_ALIGNMENT;
                Serializable buy = bundle.getSerializable(other2);
                Layout.Alignment alignment2 = (Layout.Alignment) buy;

                if (alignment2 == null) {
                    alignment2 = null;
                }

                Bitmap bitmap = null;
                String other3 = SubtitleCue.KEY_BITMAP;
                Parcelable parcelable = bundle.getParcelable(other3);
                Bitmap bitmap2 = (Bitmap) parcelable;

                // A Parcelable bitmap is preferred, and KEY_BITMAP_BYTES is only decoded without
                // one. The text is cleared whenever a byte array is present, even if
                // decodeByteArray returns null.
                if (bitmap2 == null) {
                    String other4 = SubtitleCue.KEY_BITMAP_BYTES;
                    byte[] byteArray = bundle.getByteArray(other4);
                    bitmap2 = bitmap;

                    if (byteArray != null) {
                        bitmap2 = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        text = null;
                    }
                } else {
                    // A bitmap cue carries no text
                    text = null;
                }

                // -3.4028235E38F is the lowest finite float (-Float.MAX_VALUE). It and
                // Integer.MIN_VALUE are the values kept when a key is absent.
                float line = -3.4028235E38F;
                int position = Integer.MIN_VALUE;
                String other5 = SubtitleCue.KEY_LINE;

                // Line and line type are read only as a pair. If either key is missing, both keep
                // their defaults.
                if (bundle.containsKey(other5)) {
                    String other6 = SubtitleCue.KEY_LINE_TYPE;

                    if (bundle.containsKey(other6)) {
                        line = bundle.getFloat(other5);
                        String loading = SubtitleCue.KEY_LINE_TYPE;
                        position = bundle.getInt(loading);
                    }
                }

                int lineAnchor = Integer.MIN_VALUE;
                String other7 = SubtitleCue.KEY_LINE_ANCHOR;

                if (bundle.containsKey(other7)) {
                    String shop = SubtitleCue.KEY_LINE_ANCHOR;
                    lineAnchor = bundle.getInt(shop);
                }

                // KEY_POSITION is read into left, and KEY_POSITION_ANCHOR into t below.
                float left = -3.4028235E38F;
                String other8 = SubtitleCue.KEY_POSITION;

                if (bundle.containsKey(other8)) {
                    String tour = SubtitleCue.KEY_POSITION;
                    left = bundle.getFloat(tour);
                }

                int t = Integer.MIN_VALUE;
                String other9 = SubtitleCue.KEY_POSITION_ANCHOR;

                if (bundle.containsKey(other9)) {
                    String show = SubtitleCue.KEY_POSITION_ANCHOR;
                    t = bundle.getInt(show);
                }

                float size = -3.4028235E38F;
                int height = Integer.MIN_VALUE;
                String other10 = SubtitleCue.KEY_TEXT_SIZE;

                // Text size and its type are also paired: KEY_TEXT_SIZE goes into size and
                // KEY_TEXT_SIZE_TYPE into height, but only when both keys exist.
                if (bundle.containsKey(other10)) {
                    String other11 = SubtitleCue.KEY_TEXT_SIZE_TYPE;
                    if (bundle.containsKey(other11)) {
                        size = bundle.getFloat(other10);
                        String textSizeTypeKey = SubtitleCue.KEY_TEXT_SIZE_TYPE;
                        height = bundle.getInt(textSizeTypeKey);
                    }
                }

                // KEY_SIZE goes into top, and KEY_BITMAP_HEIGHT into backgroundLeft below.
                float top = -3.4028235E38F;
                String other12 = SubtitleCue.KEY_SIZE;

                if (bundle.containsKey(other12)) {
                    String other13 = SubtitleCue.KEY_SIZE;
                    top = bundle.getFloat(other13);
                }

                float backgroundLeft = -3.4028235E38F;
                String other14 = SubtitleCue.KEY_BITMAP_HEIGHT;

                if (bundle.containsKey(other14)) {
                    String other15 = SubtitleCue.KEY_BITMAP_HEIGHT;
                    backgroundLeft = bundle.getFloat(other15);
                }

                // KEY_WINDOW_COLOR is read into backgroundTop, which stays -16777216 when the key
                // is absent.
                int backgroundTop = -16777216;
                boolean hasBackgroundLeft = false;
                String other16 = SubtitleCue.KEY_WINDOW_COLOR;

                if (bundle.containsKey(other16)) {
                    String old = SubtitleCue.KEY_WINDOW_COLOR;
                    backgroundTop = bundle.getInt(old);
                    hasBackgroundLeft = true;
                }

                // The window-color flag only counts when a color was stored, so a true flag
                // without a color gives false.
                boolean wantTop = bundle.getBoolean(SubtitleCue.KEY_WINDOW_COLOR_SET, false) && hasBackgroundLeft;

                int backgroundWidth = Integer.MIN_VALUE;
                String other17 = SubtitleCue.KEY_VERTICAL_TYPE;

                if (bundle.containsKey(other17)) {
                    String share = SubtitleCue.KEY_VERTICAL_TYPE;
                    backgroundWidth = bundle.getInt(share);
                }

                // Shear (backgroundHeight) and z-index (edgeType) default to 0, unlike the other
                // numeric fields.
                float backgroundHeight = 0.0F;
                String other18 = SubtitleCue.KEY_SHEAR_DEGREES;

                if (bundle.containsKey(other18)) {
                    String save = SubtitleCue.KEY_SHEAR_DEGREES;
                    backgroundHeight = bundle.getFloat(save);
                }

                int edgeType = 0;
                String theKey15 = SubtitleCue.KEY_Z_INDEX;

                if (bundle.containsKey(theKey15)) {
                    String delete = SubtitleCue.KEY_Z_INDEX;
                    edgeType = bundle.getInt(delete);
                }

                // The arguments are positional, so this order must match the SubtitleCue
                // constructor. For example, height (the text size type) comes before size (the
                // text size).
                return new SubtitleCue(
                        text,
                        alignment,
                        alignment2,
                        bitmap2,
                        line,
                        position,
                        lineAnchor,
                        left,
                        t,
                        height,
                        size,
                        top,
                        backgroundLeft,
                        wantTop,
                        backgroundTop,
                        backgroundWidth,
                        backgroundHeight,
                        edgeType
                );
            }

            case 22: {
                SubtitleCue cue = (SubtitleCue) obj;
                Bitmap bitmap = cue.bitmap;

                Bundle bundle = new Bundle();
                CharSequence text = cue.text;

                // Spans are only written for Spanned text. Plain text is stored without a span
                // list.
                if (text != null) {
                    String key = SubtitleCue.KEY_TEXT;
                    bundle.putCharSequence(key, text);

                    if (text instanceof Spanned) {
                        Spanned sentence = (Spanned) text;
                        String startKey = SpanBundler.KEY_START;

                        ArrayList<Bundle> marks = new ArrayList<>();
                        int start = 0;
                        // getSpans over the whole text collects every span of the four supported
                        // classes. Spans of any other class are not written.
                        int end = sentence.length();

                        {
                            for (AnnotatedTextSpan javaString : sentence.getSpans(start, end, AnnotatedTextSpan.class)) {
                                Bundle bundle2 = new Bundle();

                                String key2 = AnnotatedTextSpan.KEY_TEXT;
                                String string2 = javaString.text;
                                bundle2.putString(key2, string2);

                                String key3 = AnnotatedTextSpan.KEY_POSITION;
                                int int2 = javaString.position;
                                bundle2.putInt(key3, int2);

                                // The type id passed here (1 for annotated text, 2 emphasis, 3
                                // horizontal, 4 label) is what case 21 switches on to rebuild the
                                // span.
                                Bundle bundle3 = SpanBundler.spanToBundle(sentence, javaString, 1, bundle2);
                                marks.add(bundle3);
                            }

                            for (EmphasisMarkSpan k2 : sentence.getSpans(start, end, EmphasisMarkSpan.class)) {
                                Bundle bundle4 = new Bundle();

                                String key4 = EmphasisMarkSpan.KEY_MARK_SHAPE;
                                int t2 = k2.markShape;
                                bundle4.putInt(key4, t2);

                                String key5 = EmphasisMarkSpan.KEY_MARK_FILL;
                                int t3 = k2.markFill;
                                bundle4.putInt(key5, t3);

                                String key6 = EmphasisMarkSpan.KEY_POSITION;
                                int type = k2.position;
                                bundle4.putInt(key6, type);

                                Bundle bundle5 = SpanBundler.spanToBundle(sentence, k2, 2, bundle4);
                                marks.add(bundle5);
                            }

                            for (HorizontalTextSpan hs2 : sentence.getSpans(start, end, HorizontalTextSpan.class)) {
                                // HorizontalTextSpan has no parameters, so null is passed as its
                                // params bundle.
                                Bundle bundle6 = SpanBundler.spanToBundle(sentence, hs2, 3, null);
                                marks.add(bundle6);
                            }

                            for (LabelSpan string : sentence.getSpans(start, end, LabelSpan.class)) {
                                Bundle bundle7 = new Bundle();

                                String key7 = LabelSpan.KEY_LABEL;
                                String string2 = string.label;
                                bundle7.putString(key7, string2);

                                Bundle bundle8 = SpanBundler.spanToBundle(sentence, string, 4, bundle7);
                                marks.add(bundle8);
                            }
                        }

                        // An empty list is not stored, so case 21 finds no span key and keeps the
                        // text unchanged.
                        if (!marks.isEmpty()) {
                            String spansKey = SubtitleCue.KEY_SPANS;
                            bundle.putParcelableArrayList(spansKey, marks);
                        }
                    }
                }

                // Every remaining field is written unconditionally. A Bundle from here therefore
                // passes every containsKey check in case 21; for example, line and line type are
                // both present and restored together.
                Bundle bundle2 = bundle;
                String key8 = SubtitleCue.KEY_ALIGNMENT;
                bundle2.putSerializable(key8, cue.alignment);

                bundle2 = bundle;
                String key9 = SubtitleCue.KEY_MULTI_ROW_ALIGNMENT;
                bundle2.putSerializable(key9, cue.multiRowAlignment);

                bundle2 = bundle;
                String key10 = SubtitleCue.KEY_LINE;
                bundle2.putFloat(key10, cue.line);

                bundle2 = bundle;
                String key11 = SubtitleCue.KEY_LINE_TYPE;
                bundle2.putInt(key11, cue.lineType);

                bundle2 = bundle;
                String key12 = SubtitleCue.KEY_LINE_ANCHOR;
                bundle2.putInt(key12, cue.lineAnchor);

                bundle2 = bundle;
                String key13 = SubtitleCue.KEY_POSITION;
                bundle2.putFloat(key13, cue.position);

                bundle2 = bundle;
                String key14 = SubtitleCue.KEY_POSITION_ANCHOR;
                bundle2.putInt(key14, cue.positionAnchor);

                bundle2 = bundle;
                String key15 = SubtitleCue.KEY_TEXT_SIZE_TYPE;
                bundle2.putInt(key15, cue.textSizeType);

                bundle2 = bundle;
                String key16 = SubtitleCue.KEY_TEXT_SIZE;
                bundle2.putFloat(key16, cue.textSize);

                bundle2 = bundle;
                String key17 = SubtitleCue.KEY_SIZE;
                bundle2.putFloat(key17, cue.size);

                bundle2 = bundle;
                String key18 = SubtitleCue.KEY_BITMAP_HEIGHT;
                bundle2.putFloat(key18, cue.bitmapHeight);

                bundle2 = bundle;
                String key19 = SubtitleCue.KEY_WINDOW_COLOR_SET;
                bundle2.putBoolean(key19, cue.windowColorSet);

                bundle2 = bundle;
                String key20 = SubtitleCue.KEY_WINDOW_COLOR;
                bundle2.putInt(key20, cue.windowColor);

                bundle2 = bundle;
                String key21 = SubtitleCue.KEY_VERTICAL_TYPE;
                bundle2.putInt(key21, cue.verticalType);

                bundle2 = bundle;
                String key22 = SubtitleCue.KEY_SHEAR_DEGREES;
                bundle2.putFloat(key22, cue.shearDegrees);

                bundle2 = bundle;
                String key23 = SubtitleCue.KEY_Z_INDEX;
                bundle2.putInt(key23, cue.zIndex);

                // A bitmap is stored as PNG bytes under KEY_BITMAP_BYTES, which case 21 decodes
                // when no Parcelable bitmap is present.
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    Bitmap bitmap2 = bitmap;

                    {
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                        // PNG is lossless, so the quality argument 0 does not lower image quality.
                        boolean compressed = bitmap2.compress(format, 0, stream);

                        boolean compressed2 = compressed;
                        // The compress result is passed to RuntimeChecks.checkTrue before the
                        // bytes are stored.
                        RuntimeChecks.checkTrue(compressed2);

                        Bundle bundle3 = bundle;
                        String key24 = SubtitleCue.KEY_BITMAP_BYTES;
                        byte[] buffer = stream.toByteArray();

                        {

                            bundle3.putByteArray(key24, buffer);
                        }
                    }
                }

                return bundle;
            }

            case 23: {
                // Returns the z-index boxed as an Integer.
                return ((SubtitleCue) obj).zIndex;
            }

            default: {
                // A durationUs equal to -9223372036854775807 (Long.MIN_VALUE + 1) is returned as
                // 0. Any other value, including other negatives, is returned unchanged as a Long.
                long value = ((UploadResult) obj).durationUs;
                long periodUuid = value;
                if (periodUuid == -9223372036854775807L) {
                    periodUuid = 0;
                }
                return periodUuid;
            }
        }
    }

    /**
     * Every type, including type 2 used by ClickActionHandler's failure dialog, only dismisses the
     * dialog; action is never read.
     */
    @Override
    public final void onButtonClick(Dialog2 dialog, Bundle2 action) {
        switch (type) {
            case 2:
                dialog.dismiss();
                return;
            case 10:
                dialog.dismiss();
                return;
            case 18:
                dialog.dismiss();
                return;
            case 19:
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
