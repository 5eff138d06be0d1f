/*
 * Collects static helpers of three kinds: view theming driven by the AppGlobals.autoHide flag with
 * fixed ARGB colors, parsers for metadata atoms and WAV chunk headers read through
 * ByteBufferReader2 and DataReader, and lock-free AtomicLong counters plus numeric bit helpers.
 * applyHeaderTheme walks a view tree, paints the header views it finds, then hands each one to
 * applyTheme, which recolors descendants; linkHeaderLines tags line views with an updater that
 * header theming can run. Each atom parser reads a 4-byte size and a 4-byte type, checks the type
 * against one fixed value, and on failure logs a warning and returns null or -1. Constant tables
 * hold lowercase HTML tag names and framework attribute ids.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import frontier.sonostube.R;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public abstract class CommonUtil
{
    /**
     * Framework attribute ids for name, tint, size, alpha, mirroring, tint mode and viewport; when
     * a TypedArray is obtained with such an array, its indexes follow the order of the ids here.
     */
    public static final int[] VECTOR_ATTRS = new int[]
            {
                    android.R.attr.name,
                    android.R.attr.tint,
                    android.R.attr.height,
                    android.R.attr.width,
                    android.R.attr.alpha,
                    android.R.attr.autoMirrored,
                    android.R.attr.tintMode,
                    android.R.attr.viewportWidth,
                    android.R.attr.viewportHeight
            };
    public static final int[] GROUP_ATTRS = new int[]
            {
                    android.R.attr.name,
                    android.R.attr.pivotX,
                    android.R.attr.pivotY,
                    android.R.attr.scaleX,
                    android.R.attr.scaleY,
                    android.R.attr.rotation,
                    android.R.attr.translateX,
                    android.R.attr.translateY
            };
    public static final int[] PATH_ATTRS = new int[]
            {
                    android.R.attr.name,
                    android.R.attr.fillColor,
                    android.R.attr.pathData,
                    android.R.attr.strokeColor,
                    android.R.attr.strokeWidth,
                    android.R.attr.trimPathStart,
                    android.R.attr.trimPathEnd,
                    android.R.attr.trimPathOffset,
                    android.R.attr.strokeLineCap,
                    android.R.attr.strokeLineJoin,
                    android.R.attr.strokeMiterLimit,
                    android.R.attr.strokeAlpha,
                    android.R.attr.fillAlpha,
                    android.R.attr.fillType
            };
    public static final int[] CLIP_PATH_ATTRS = new int[]
            {
                    android.R.attr.name,
                    android.R.attr.pathData,
                    android.R.attr.fillType
            };
    public static final int[] DRAWABLE_ATTRS = new int[]
            {
                    android.R.attr.drawable
            };
    public static final int[] TARGET_ATTRS = new int[]
            {
                    android.R.attr.name,
                    android.R.attr.animation
            };
    /**
     * Entries are lowercase and in ascending order, as in every tag array that follows.
     */
    public static final String[] HEAD_VOID_TAGS = new String[]
            {
                    "base",
                    "basefont",
                    "bgsound",
                    "link"
            };
    public static final String[] RAW_TEXT_TAGS = new String[]
            {
                    "noframes",
                    "style"
            };
    public static final String[] BODY_BR_HTML_TAGS = new String[]
            {
                    "body",
                    "br",
                    "html"
            };
    /**
     * Same entries as BODY_BR_HTML_TAGS but a separate array, so editing one leaves the other
     * unchanged.
     */
    public static final String[] BODY_BR_HTML_TAGS_ALT = new String[]
            {
                    "body",
                    "br",
                    "html"
            };
    public static final String[] BODY_BR_HEAD_HTML_TAGS = new String[]
            {
                    "body",
                    "br",
                    "head",
                    "html"
            };
    public static final String[] HEAD_CONTENT_TAGS = new String[]
            {
                    "base",
                    "basefont",
                    "bgsound",
                    "link",
                    "meta",
                    "noframes",
                    "script",
                    "style",
                    "template",
                    "title"
            };
    public static final String[] BLOCK_TAGS = new String[]
            {
                    "address",
                    "article",
                    "aside",
                    "blockquote",
                    "center",
                    "details",
                    "dialog",
                    "dir",
                    "div",
                    "dl",
                    "fieldset",
                    "figcaption",
                    "figure",
                    "footer",
                    "header",
                    "hgroup",
                    "main",
                    "menu",
                    "nav",
                    "ol",
                    "p",
                    "search",
                    "section",
                    "summary",
                    "ul"
            };
    public static final String[] HEADING_TAGS = new String[]
            {
                    "h1",
                    "h2",
                    "h3",
                    "h4",
                    "h5",
                    "h6"
            };
    public static final String[] PARAGRAPH_BLOCK_TAGS = new String[]
            {
                    "address",
                    "div",
                    "p"
            };
    public static final String[] DD_DT_TAGS = new String[]
            {
                    "dd",
                    "dt"
            };
    public static final String[] APPLET_LIKE_TAGS = new String[]
            {
                    "applet",
                    "marquee",
                    "object"
            };
    public static final String[] MEDIA_PARAM_TAGS = new String[]
            {
                    "param",
                    "source",
                    "track"
            };
    public static final String[] TABLE_PART_TAGS = new String[]
            {
                    "caption",
                    "col",
                    "colgroup",
                    "frame",
                    "head",
                    "tbody",
                    "td",
                    "tfoot",
                    "th",
                    "thead",
                    "tr"
            };
    public static final String[] BUTTON_BLOCK_TAGS = new String[]
            {
                    "address",
                    "article",
                    "aside",
                    "blockquote",
                    "button",
                    "center",
                    "details",
                    "dialog",
                    "dir",
                    "div",
                    "dl",
                    "fieldset",
                    "figcaption",
                    "figure",
                    "footer",
                    "header",
                    "hgroup",
                    "listing",
                    "main",
                    "menu",
                    "nav",
                    "ol",
                    "pre",
                    "search",
                    "section",
                    "select",
                    "summary",
                    "ul"
            };
    public static final String[] IMPLIED_END_TAGS = new String[]
            {
                    "body",
                    "dd",
                    "dt",
                    "html",
                    "li",
                    "optgroup",
                    "option",
                    "p",
                    "rb",
                    "rp",
                    "rt",
                    "rtc",
                    "tbody",
                    "td",
                    "tfoot",
                    "th",
                    "thead",
                    "tr"
            };
    public static final String[] FORMATTING_TAGS = new String[]
            {
                    "a",
                    "b",
                    "big",
                    "code",
                    "em",
                    "font",
                    "i",
                    "nobr",
                    "s",
                    "small",
                    "strike",
                    "strong",
                    "tt",
                    "u"
            };
    public static final String[] TABLE_SECTION_TAGS = new String[]
            {
                    "tbody",
                    "tfoot",
                    "thead"
            };
    public static final String[] TABLE_CELL_ROW_TAGS = new String[]
            {
                    "td",
                    "th",
                    "tr"
            };
    public static final String[] SCRIPT_LIKE_TAGS = new String[]
            {
                    "script",
                    "style",
                    "template"
            };
    public static final String[] TABLE_CELL_TAGS = new String[]
            {
                    "td",
                    "th"
            };
    public static final String[] TABLE_SCOPE_TAGS = new String[]
            {
                    "body",
                    "caption",
                    "col",
                    "colgroup",
                    "html"
            };
    public static final String[] TABLE_STRUCTURE_TAGS = new String[]
            {
                    "table",
                    "tbody",
                    "tfoot",
                    "thead",
                    "tr"
            };
    public static final String[] TABLE_BODY_TAGS = new String[]
            {
                    "caption",
                    "col",
                    "colgroup",
                    "tbody",
                    "td",
                    "tfoot",
                    "th",
                    "thead",
                    "tr"
            };
    public static final String[] TABLE_CONTEXT_TAGS = new String[]
            {
                    "body",
                    "caption",
                    "col",
                    "colgroup",
                    "html",
                    "tbody",
                    "td",
                    "tfoot",
                    "th",
                    "thead",
                    "tr"
            };
    /**
     * Same entries as TABLE_STRUCTURE_TAGS, held in its own array.
     */
    public static final String[] TABLE_ROW_TAGS = new String[]
            {
                    "table",
                    "tbody",
                    "tfoot",
                    "thead",
                    "tr"
            };
    public static final String[] TABLE_GROUP_TAGS = new String[]
            {
                    "caption",
                    "col",
                    "colgroup",
                    "tbody",
                    "tfoot",
                    "thead"
            };
    public static final String[] TABLE_ROW_SCOPE_TAGS = new String[]
            {
                    "body",
                    "caption",
                    "col",
                    "colgroup",
                    "html",
                    "td",
                    "th",
                    "tr"
            };
    public static final String[] TABLE_ROW_CONTEXT_TAGS = new String[]
            {
                    "caption",
                    "col",
                    "colgroup",
                    "tbody",
                    "tfoot",
                    "thead",
                    "tr"
            };
    public static final String[] TABLE_CELL_SCOPE_TAGS = new String[]
            {
                    "body",
                    "caption",
                    "col",
                    "colgroup",
                    "html",
                    "td",
                    "th"
            };
    /**
     * Same entries as TABLE_SECTION_TAGS, held in its own array.
     */
    public static final String[] TABLE_SECTION_ALT_TAGS = new String[]
            {
                    "tbody",
                    "tfoot",
                    "thead"
            };
    public static final String[] TABLE_FOSTER_TAGS = new String[]
            {
                    "body",
                    "col",
                    "colgroup",
                    "html",
                    "tbody",
                    "td",
                    "tfoot",
                    "th",
                    "thead",
                    "tr"
            };
    /**
     * Same entries as HEAD_CONTENT_TAGS, held in its own array.
     */
    public static final String[] HEAD_CONTENT_TAGS_ALT = new String[]
            {
                    "base",
                    "basefont",
                    "bgsound",
                    "link",
                    "meta",
                    "noframes",
                    "script",
                    "style",
                    "template",
                    "title"
            };
    public static final String[] TABLE_CAPTION_TAGS = new String[]
            {
                    "caption",
                    "colgroup",
                    "tbody",
                    "tfoot",
                    "thead"
            };
    public static final String[] PHRASING_TAGS = new String[]
            {
                    "b",
                    "big",
                    "blockquote",
                    "body",
                    "br",
                    "center",
                    "code",
                    "dd",
                    "div",
                    "dl",
                    "dt",
                    "em",
                    "embed",
                    "h1",
                    "h2",
                    "h3",
                    "h4",
                    "h5",
                    "h6",
                    "head",
                    "hr",
                    "i",
                    "img",
                    "li",
                    "listing",
                    "menu",
                    "meta",
                    "nobr",
                    "ol",
                    "p",
                    "pre",
                    "ruby",
                    "s",
                    "small",
                    "span",
                    "strike",
                    "strong",
                    "sub",
                    "sup",
                    "table",
                    "tt",
                    "u",
                    "ul",
                    "var"
            };
    public static final byte[] COVER_ART_FLAGS = new byte[]
            {
                    0, 0, 0, 0, 16, 0, -128, 0, 0, -86, 0, 56, -101, 113
            };
    public static final byte[] TYPE_FLAGS = new byte[]
            {
                    0, 0, 33, 7, -45, 17, -122, 68, -56, -63, -54, 0, 0, 0
            };

    /**
     * Reads one atom as size then type; when the type matches and the payload size - 16 is no
     * longer than the backing array, it reads a string of that length. Example: size 24 yields an
     * 8-character read. The bound compares with data.data.length, the whole array, not the bytes
     * left after the read position.
     */
    public static TextInfoFrame parseTextAttribute(int type, ByteBufferReader2 data, String id)
    {
        int atomSize = data.readInt();

        if (data.readInt() == 1684108385 && atomSize >= 16 && atomSize - 16 <= data.data.length)
        {
            // Size, type and these 8 skipped bytes make up the 16-byte header, hence the - 16 used
            // for the payload.
            data.skipBytes(8);

            String value = data.readString(atomSize - 16);
            return new TextInfoFrame(id, null, ImmutableListFactory.of(value));
        } else
        {
            // A wrong type or bad size only logs and returns null; the reader has already advanced
            // past the size and type ints.
            Assertions.logWarning("MetadataUtil", "Failed to parse text attribute: ".concat(TreeNode.typeToString(type)));
            return null;
        }
    }

    /**
     * Subtracts amount with a compare-and-set retry loop so concurrent callers don't lose updates.
     * Long.MAX_VALUE is left as is and never decreases. A result below zero is reported to
     * HttpClient2.onError and stored as 0: value 5 with amount 7 gives -2, reported, then 0. A
     * retry after a lost race can report again.
     */
    public static void decreaseClamped(AtomicLong atomicLong, long amount) {
        long value;
        long newValue;

        do {
            value = atomicLong.get();

            if (value == Long.MAX_VALUE) {
                return;
            }

            newValue = value - amount;

            if (newValue < 0) {
                HttpClient2.onError(new IllegalStateException(StringConcat.append(newValue, "More produced than requested: ")));
                newValue = 0;
            }
        } while (!atomicLong.compareAndSet(value, newValue));
    }

    /**
     * Shortcut for setDrawableStart with a 24dp icon, 14dp start padding and an 8dp gap to the
     * text.
     */
    public static void setStartIconWithDefaults(TextView button, int resId)
    {
        setDrawableStart(button, resId, 24, 14, 8);
    }

    /**
     * Places a tinted icon at the start side (left in LTR, right in RTL) while keeping the top,
     * end and bottom compound drawables. Each dp size becomes Math.round(dp * density) pixels; at
     * density 2.75 the 24dp icon is 66px. A negative paddingStartDp leaves padding unchanged, and
     * a drawable that fails to load leaves the view untouched.
     */
    public static void setDrawableStart(TextView view, int resId, int sizeDp, int paddingStartDp, int drawablePaddingDp) {
        Drawable drawable = Checks.getDrawable(view.getContext(), resId);

        if (drawable != null) {
            float density = view.getResources().getDisplayMetrics().density;
            int size = Math.round(sizeDp * density);

            // mutate() gives this drawable its own state, so the tint and bounds don't spread to
            // other views using the same resource.
            drawable = drawable.mutate();
            // The tint is the text color at this moment; a later text color change does not retint
            // the icon.
            drawable.setTint(view.getCurrentTextColor());
            // setCompoundDrawablesRelative uses the drawable's own bounds, so without setBounds
            // the icon would draw at zero size.
            drawable.setBounds(0, 0, size, size);

            Drawable[] drawables = view.getCompoundDrawablesRelative();
            view.setCompoundDrawablesRelative(drawable, drawables[1], drawables[2], drawables[3]);
            view.setCompoundDrawablePadding(Math.round(drawablePaddingDp * density));

            if (paddingStartDp >= 0) {
                view.setPaddingRelative(Math.round(paddingStartDp * density), view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
            }
        }
    }

    /**
     * Merges metadata for a track into formatBuilder: MdtaEntry items from trackMetadata come
     * first, then each array in extraMetadata2 in order, all appended onto extraMetadata1 (a new
     * Metadata when null). formatBuilder.metadata is replaced only when the merged result has at
     * least one entry; otherwise its earlier value stays.
     */
    public static void applyDeviceFilters(int trackType, Metadata trackMetadata, FormatBuilder formatBuilder, Metadata extraMetadata1, Metadata... extraMetadata2)
    {
        if (extraMetadata1 == null) {
            extraMetadata1 = new Metadata();
        }

        if (trackMetadata != null) {
            ImmutableListBuilder builder = ImmutableListFactory.builder();

            for (SpliceCommandBase item : trackMetadata.entries) {
                // isAssignableFrom also keeps subclasses of MdtaEntry; entries of other types are
                // dropped.
                if (MdtaEntry.class.isAssignableFrom(item.getClass())) {
                    builder.add((SpliceCommandBase) MdtaEntry.class.cast(item));
                }
            }

            ImmutableListIterator iterator = builder.build().listIterator(0);
            while (iterator.hasNext()) {
                MdtaEntry command = (MdtaEntry) iterator.next();
                // The capture-fps key is kept only when trackType is 2; for any other track type
                // that entry is skipped.
                if (command.key.equals("com.android.capture.fps") && trackType != 2) {
                    continue;
                }

                // The return value replaces extraMetadata1, so each append builds on the previous
                // result.
                extraMetadata1 = extraMetadata1.appendEntries(command);
            }
        }

        for (Metadata extra : extraMetadata2) {
            extraMetadata1 = extraMetadata1.appendEntriesFrom(extra);
        }

        if (extraMetadata1.entries.length > 0) {
            formatBuilder.metadata = extraMetadata1;
        }
    }

    /**
     * Peeks chunk headers and skips each chunk whose id differs from type, logging it, until the
     * wanted one is found; that header is returned. Each skip covers the 8 header bytes plus the
     * body rounded up to even: size 5 skips 8 + 5 + 1 = 14 bytes, size 6 also skips 14.
     */
    public static ChunkHeader findWavChunk(int type, DataReader input, ByteBufferReader2 buffer) throws IOException
    {
        ChunkHeader chunk = ChunkHeader.peek(input, buffer);
        int chunkType;

        while ((chunkType = chunk.id) != type)
        {
            StringFormat.warnWithValue("Ignoring unknown WAV chunk: ", chunkType, "WavHeaderReader");
            long chunkSize = chunk.size;
            // Chunks are padded to an even size.
            long i = 8L + chunkSize;

            if (chunkSize % 2L != 0L)
            {
                i++;
            }

            // input.skip takes an int, so a skip above Integer.MAX_VALUE is rejected as malformed
            // instead of being truncated by the cast.
            if (i > 2147483647L)
            {
                throw BitstreamException.malformedContainer("Chunk is too large (~2GB+) to skip; id: " + chunkType);
            }

            input.skip((int) i, false);
            chunk = ChunkHeader.peek(input, buffer);
        }

        return chunk;
    }

    /**
     * Searches the tree depth-first for headers: a view counts as one if it already carries
     * header_tag or its background is a ColorDrawable equal to R.color.header. Other views pass
     * the search to their children; a header's children are not searched again, only recolored
     * through applyTheme. A null view is ignored.
     */
    public static void applyHeaderTheme(View view) {
        if (view == null) {
            return;
        }

        int surfaceColor = view.getResources().getColor(R.color.header, null);

        if (view.getTag(R.id.header_tag) == null && (!(view.getBackground() instanceof ColorDrawable) || ((ColorDrawable) view.getBackground()).getColor() != surfaceColor)) {
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    applyHeaderTheme(((ViewGroup) view).getChildAt(i));
                }
            }
        } else {
            // The tag keeps the view recognized on later calls after its background is repainted
            // below.
            view.setTag(R.id.header_tag, true);
            // -1 is opaque white; with autoHide the header gets near-black 0xFF0F0F0F instead.
            view.setBackgroundColor(AppGlobals.autoHide ? 0xFF0F0F0F : -1);
            applyTheme(view);

            // A line updater stored under header_line_check runs here, but only when the header
            // view itself carries one that is a Runnable.
            if (view.getTag(R.id.header_line_check) instanceof Runnable) {
                ((Runnable) view.getTag(R.id.header_line_check)).run();
            }
        }
    }

    /**
     * The spinner arrow uses the surface color; its disc is 0xFF2A2A2A with autoHide and white
     * otherwise.
     */
    public static void applySwipeRefreshTheme(SwipeRefreshLayout srl) {
        srl.setProgressBackgroundColorSchemeColor(AppGlobals.autoHide ? 0xFF2A2A2A : -1);
        srl.setColorSchemeColors(getSurfaceColor());
    }

    /**
     * The split-track flag works as a once-only marker: the pl_slider drawables are installed only
     * while it is set, and it is cleared right after, so later calls only reapply tints. If either
     * drawable fails to load, nothing is swapped and the flag stays set.
     */
    public static void applySeekBarTheme(SeekBar bar) {
        ColorStateList tintList = ColorStateList.valueOf(getSurfaceColor());

        if (bar.getSplitTrack()) {
            Drawable track = Checks.getDrawable(bar.getContext(), R.drawable.pl_slider_track);
            Drawable thumb = Checks.getDrawable(bar.getContext(), R.drawable.pl_slider_thumb);

            if (track != null && thumb != null) {
                int progress = bar.getProgress();

                bar.setProgressDrawable(track.mutate());
                bar.setThumb(thumb.mutate());
                bar.setSplitTrack(false);
                bar.setProgress(progress);
            }
        }

        // Clearing the thumb tint lets pl_slider_thumb show its own colors; only the progress and
        // background track are tinted.
        bar.setThumbTintList(null);
        bar.setProgressTintList(tintList);
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(AppGlobals.autoHide ? 0xFF3C3C3C : 0xFFD0D0D0));
    }

    /**
     * Recolors every Switch in the tree. A Boolean in the switch's default tag marks that the
     * pl_switch drawables and 12dp padding were installed, so they are set once, while the tint
     * lists below are reapplied on every call to follow the current mode.
     */
    public static void applySwitchTheme(View view) {
        if (view instanceof Switch) {
            Switch sw = (Switch) view;

            if (!(sw.getTag() instanceof Boolean)) {
                sw.setTag(true);
                sw.setTrackDrawable(Checks.getDrawable(sw.getContext(), R.drawable.pl_switch_track));
                sw.setThumbDrawable(Checks.getDrawable(sw.getContext(), R.drawable.pl_switch_thumb));
                sw.setThumbTextPadding(0);
                sw.setSwitchPadding(Math.round(12.0F * sw.getResources().getDisplayMetrics().density));
            }

            // Unchecked tracks are gray, darker with autoHide; checked tracks are 0xFFFF4433.
            // ColorStateList takes the first matching row, so the negated state_checked row covers
            // every unchecked state.
            sw.setTrackTintList(new ColorStateList(new int[][] { { -android.R.attr.state_checked }, { android.R.attr.state_checked } }, new int[] { AppGlobals.autoHide ? 0xFF4A4A4A : 0xFFC4C4C4, 0xFFFF4433 }));
            sw.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applySwitchTheme(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Accent for spinners and seek bar progress: near-white with autoHide, near-black otherwise.
     */
    public static int getSurfaceColor() {
        return AppGlobals.autoHide ? 0xFFF5F5F5 : 0xFF0F0F0F;
    }

    public static int getSecondaryTextColor() {
        return AppGlobals.autoHide ? 0xFFA8A8A8 : 0xFF606060;
    }

    /**
     * Only direct children are passed on; applyTheme recurses further by itself.
     */
    public static void applyThemeToChildren(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyTheme(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Recolors a view and its descendants. A view with the group-pill id is handled as one unit:
     * its background, icon, divider and button text are set and its children are not walked. With
     * autoHide set, other views are only walked, so in that mode only group pills change.
     * Otherwise toolbars, image views, edit texts and text views get the on-surface and secondary
     * colors before the walk continues.
     */
    public static void applyTheme(View view) {
        // The marker is compared by reference below; Java caches boxed values from -128 to 127, so
        // every call gets the same Integer object and an already marked toolbar matches.
        Integer layoutMarker = 1;
        if (view.getId() == R.id.sonos_group_pill) {
            view.setBackgroundTintList(ColorStateList.valueOf(getPillColor()));
            ((ImageView) view.findViewById(R.id.sonos_group_icon)).setImageTintList(ColorStateList.valueOf(getOnSurfaceColor()));
            view.findViewById(R.id.sonos_group_divider).setBackgroundColor(AppGlobals.autoHide ? 0xFF4A4A4A : 0xFFC4C4C4);
            ((TextView) view.findViewById(R.id.sonos_group_button)).setTextColor(getOnSurfaceColor());
        } else {
            if (AppGlobals.autoHide) {
                applyThemeToChildren(view);
            } else {
                ColorStateList tintList = ColorStateList.valueOf(getOnSurfaceColor());

                if (view instanceof Toolbar) {
                    Toolbar toolbar = (Toolbar) view;
                    toolbar.setTitleTextColor(getOnSurfaceColor());
                    toolbar.setSubtitleTextColor(CommonUtil.getSecondaryTextColor());

                    // Registers the layout listener only once per toolbar.
                    if (toolbar.getTag(R.id.header_tag) != layoutMarker) {
                        toolbar.setTag(R.id.header_tag, layoutMarker);
                        toolbar.addOnLayoutChangeListener(new LayoutChangeCallback(toolbar, (byte) 5));
                    }
                }

                // EditText must be tested before TextView because it is a subclass; with the order
                // swapped, hint colors would never be set.
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageTintList(tintList);
                } else if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    editText.setTextColor(getOnSurfaceColor());
                    editText.setHintTextColor(getSecondaryTextColor());
                } else if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTextColor(getOnSurfaceColor());
                    textView.setCompoundDrawableTintList(tintList);
                }

                applyThemeToChildren(view);
            }
        }
    }

    /**
     * Mixes the bits of hash: multiply by one constant, rotate left by 15, multiply by another,
     * with products wrapping modulo 2^32. Both constants are odd, so each step is invertible and
     * distinct inputs give distinct outputs; 0 maps to 0.
     */
    public static int scrambleHash(int hash) {
        return Integer.rotateLeft(0xCC9E2D51 * hash, 15) * 0x1B873593;
    }

    /**
     * Adds delta atomically and returns the value seen before the add. Long.MAX_VALUE is sticky
     * and comes back unchanged. Overflow is capped by saturatedAdd: Long.MAX_VALUE - 1 plus 5
     * stores Long.MAX_VALUE and returns Long.MAX_VALUE - 1.
     */
    public static long getAndAddSaturating(AtomicLong atomicLong, long delta) {
        long value;

        do {
            value = atomicLong.get();

            if (value == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
        } while (!atomicLong.compareAndSet(value, saturatedAdd(value, delta)));

        return value;
    }

    /**
     * Any negative sum returns Long.MAX_VALUE, which caps overflow only for non-negative operands:
     * 3 + (-5) gives Long.MAX_VALUE, not -2.
     */
    public static long saturatedAdd(long a, long b) {
        long sum = a + b;

        if (sum < 0) {
            return Long.MAX_VALUE;
        }

        return sum;
    }

    public abstract boolean isHeaderVisible();

    public abstract View getViewAt(int index);

    public static int getPillColor() {
        return AppGlobals.autoHide ? 0xFF1C1C1C : 0xFFF2F2F2;
    }

    /**
     * Peeks the first chunk header and accepts only two container ids, then reads the next 4 bytes
     * with readInt and requires one fixed form type. Either mismatch returns false instead of
     * throwing; only the form-type mismatch is logged.
     */
    public static boolean isWavFile(DataReader input) throws IOException {
        ByteBufferReader2 buffer = new ByteBufferReader2(8);
        int chunkType = ChunkHeader.peek(input, buffer).id;

        if (chunkType != 1380533830 && chunkType != 1380333108) {
            return false;
        }

        // peekFully overwrites the start of the header buffer, and setPosition(0) rewinds it so
        // readInt reads these fresh bytes rather than continuing past the header.
        input.peekFully(buffer.data, 0, 4, false);
        buffer.setPosition(0);

        int formType = buffer.readInt();

        if (formType != 1463899717) {
            Assertions.logError("WavHeaderReader", "Unsupported form type: " + formType);
            return false;
        }

        return true;
    }

    /**
     * Throws IllegalStateException unless the calling thread's Looper is the handler's; the
     * message names both threads, and a thread without a Looper is reported as having a null
     * current looper.
     */
    public static void ensureLooper(Handler handler) {
        Looper looper = Looper.myLooper();
        if (looper != handler.getLooper()) {
            String currentInfo;

            if (looper != null) {
                currentInfo = looper.getThread().getName();
            } else {
                currentInfo = "null current looper";
            }

            String handlerInfo = handler.getLooper().getThread().getName();

            throw new IllegalStateException(
                    "Must be called on " + handlerInfo + " thread, but got " + currentInfo + "."
            );
        }
    }

    /**
     * A null argument hands the failure to Preconditions.failNull with a fixed message; the next
     * method passes a caller-given one. Non-null arguments do nothing.
     */
    public static void checkNotNull(Object object) {
        if (object == null) {
            Preconditions.failNull("null reference");
        }
    }

    public static void checkNotNullWithMessage(String message, Object object) {
        if (object == null) {
            Preconditions.failNull(message);
        }
    }

    /**
     * Closes each non-null argument in order; an Exception from one is swallowed and the rest
     * still close, while an Error still propagates. An empty call does nothing.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // Ignore exceptions during close
                }
            }
        }
    }

    /**
     * Rounds to whole minutes, at least 1, then formats at most two units in the first configured
     * locale, wide form: days with hours, days alone, hours alone, or minutes only below an hour.
     * Leftover minutes drop once an hour is reached: 3,660,000 ms is 61 minutes and reads as 1
     * hour. 90,000,000 ms is 1500 minutes, giving 1 day and 25 % 24 = 1 hour. Zero, tiny or
     * negative durations read as 1 minute.
     */
    public static String formatDuration(long durationMs, Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // Dividing by 60000.0 keeps the fraction, so Math.round rounds to the nearest minute:
        // 89,999 ms becomes 1, 90,000 ms becomes 2.
        long totalMinutes = Math.max(1, Math.round(durationMs / 60000.0));

        long days = totalMinutes / 1440;
        long hours = (totalMinutes / 60) % 24;

        MeasureFormat measureFormat = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE);

        if (days > 0 && hours > 0) {
            return measureFormat.formatMeasures(new Measure(days, MeasureUnit.DAY), new Measure(hours, MeasureUnit.HOUR));
        } else if (days > 0) {
            return measureFormat.formatMeasures(new Measure(days, MeasureUnit.DAY));
        } else if (hours > 0) {
            return measureFormat.formatMeasures(new Measure(hours, MeasureUnit.HOUR));
        } else {
            return measureFormat.formatMeasures(new Measure(totalMinutes, MeasureUnit.MINUTE));
        }
    }

    /**
     * Turns each non-empty line of text into a checklist row that starts with a check icon drawn
     * by a span; rows are joined by single newlines. Lines that are blank or hold only bullets are
     * dropped, so empty input gives an empty builder. At density 2 the icon is 36px and the text
     * indent 36 + 20 = 56px.
     */
    public static SpannableStringBuilder buildChecklistText(Context context, String text) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        float density = context.getResources().getDisplayMetrics().density;
        int iconSizePx = Math.round(18.0F * density);
        int gapPx = Math.round(10.0F * density);
        int textIndentPx = iconSizePx + gapPx;

        String[] lines = text.split("\n");

        for (String line : lines) {
            // replaceFirst strips only the leading run of whitespace, bullets and dashes; bullets
            // inside the line remain, and trim then removes trailing whitespace.
            String cleaned = line.replaceFirst("^[\\s•●·\\-]+", "").trim();
            if (!cleaned.isEmpty()) {
                if (spannable.length() > 0) {
                    spannable.append("\n");
                }

                int start = spannable.length();
                Drawable icon = Checks.getDrawable(context, R.drawable.ic_pl_check);
                // The zero-width space gives the DrawableSpan one character to cover; if the icon
                // fails to load, it stays plain and invisible.
                spannable.append("\u200B");
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setTint(0xFFFF4433);
                    icon.setBounds(0, 0, iconSizePx, iconSizePx);
                    spannable.setSpan(new DrawableSpan(icon, textIndentPx, (byte) 1), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                spannable.append(cleaned);
                // LeadingMarginSpan.Standard(0, indent) leaves the first line, where the icon
                // sits, at the margin and indents wrapped lines by textIndentPx so they line up
                // under the text.
                spannable.setSpan(new LeadingMarginSpan.Standard(0, textIndentPx), start, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannable;
    }

    /**
     * Returns the significand as an integer so that value = result * 2^(exponent - 52), with
     * exponent from Math.getExponent; the sign is dropped. Normal values get the implicit bit 2^52
     * added: 1.0 gives 0x10000000000000, 3.0 gives 0x18000000000000. For zero and subnormals
     * getExponent reports -1023, and the shift by one keeps the formula true: result * 2^-1075
     * equals the raw fraction * 2^-1074.
     */
    public static long doubleToMantissaBits(double value)
    {
        Assertions.checkArgument("not a normal value", isNormalDouble(value));
        int exponent = Math.getExponent(value);
        long mantissa = Double.doubleToRawLongBits(value) & 0xFFFFFFFFFFFFFL;
        return exponent == -1023 ? mantissa << 1 : mantissa | 0x10000000000000L;
    }

    /**
     * After StringUtil.normalize, requires at least two characters, a second-to-last character
     * that is an apostrophe per StringUtil.isApostrophe, a plain ' or a double quote, and a last
     * character that is i or s after DrawableConverter.toLowerCase. A normalized "Bob's" gives
     * true; any one-character string gives false.
     */
    public static boolean endsWithIsOrS(String string)
    {
        String sanitized = StringUtil.normalize(string);
        int lastIndex = sanitized.length() - 1;

        if (lastIndex < 1) {
            return false;
        } else {
            char previousChar = sanitized.charAt(lastIndex - 1);
            boolean isQuote = StringUtil.isApostrophe(previousChar) ||
                    previousChar == '\'' || previousChar == '"';

            if (!isQuote) {
                return false;
            } else {
                char lastChar = sanitized.charAt(lastIndex);
                lastChar = DrawableConverter.toLowerCase(lastChar);

                return lastChar == 'i' || lastChar == 's';
            }
        }
    }

    /**
     * Text and icon color on headers: white with autoHide, near-black 0xFF1A1A1A otherwise.
     */
    public static int getOnSurfaceColor() {
        return AppGlobals.autoHide ? 0xFFFFFFFF : 0xFF1A1A1A;
    }

    /**
     * Appends an 18dp help icon, tinted with the secondary text color, after the view's current
     * text and installs a touch listener for it. A failed icon load returns before anything
     * changes.
     */
    public static void addHelpIcon(TextView target, int helpTextResId) {
        Context context = target.getContext();

        Drawable helpIcon = Checks.getDrawable(context, R.drawable.ic_pl_help);
        if (helpIcon == null) {
            return;
        }

        float density = target.getResources().getDisplayMetrics().density;
        int iconSizePx = Math.round(18.0F * density);

        helpIcon = helpIcon.mutate();
        helpIcon.setTint(getSecondaryTextColor());
        helpIcon.setBounds(0, 0, iconSizePx, iconSizePx);

        String originalText = target.getText().toString();
        SpannableStringBuilder spannable = new SpannableStringBuilder(originalText)
                .append('\u00A0');

        // start is the icon's character offset, handed to HelpIconTouchListener with the icon's
        // pixel size; for the text "Volume" it is 7.
        int start = spannable.length();
        // U+FFFC, the object replacement character, is the placeholder the DrawableSpan draws
        // over.
        spannable.append('\uFFFC');
        spannable.setSpan(new DrawableSpan(helpIcon, Math.round(2.0F * density), (byte) 0), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        target.setText(spannable);
        // The one-element array gives the listener a flag it can change; originalText, read before
        // the icon was added, is passed along too.
        boolean[] longPressed = new boolean[] { false };

        target.setOnTouchListener(new HelpIconTouchListener(target, start, iconSizePx, density, density * 20.0F, longPressed, context, originalText, helpTextResId));
    }

    /**
     * Math.getExponent returns 1024 only for NaN and infinities, so this is true for every finite
     * value, zero and subnormals included.
     */
    public static boolean isNormalDouble(double value)
    {
        return Math.getExponent(value) <= 1023;
    }

    /**
     * Connects line views to a header: one BackgroundTask2 built from the header and lines is
     * stored on each line under header_line_check, and the header gets an attach-state listener
     * wired to that same updater. A null header or no lines does nothing.
     */
    public static void linkHeaderLines(View header, View... lines) {
        if (header == null || lines.length == 0) {
            return;
        }

        BackgroundTask2 lineUpdater = new BackgroundTask2(header, lines, (byte) 20);
        for (View line : lines) {
            line.setTag(R.id.header_line_check, lineUpdater);
        }

        header.addOnAttachStateChangeListener(new HeaderAttachListener(new LineCheckTrigger(lineUpdater), new LineCheckCallback(lineUpdater, (byte) 1), lineUpdater));
    }

    /**
     * Reads a cover-art atom as size, type and a flags int whose low 24 bits pick the MIME type:
     * 13 for JPEG, 14 for PNG. Other codes are logged and return null before the size is checked.
     * A size below 16, or a payload longer than the whole backing array, also returns null. On
     * success the payload is size - 16 bytes: size 1016 gives a 1000-byte image.
     */
    public static PictureFrame parseCoverArt(ByteBufferReader2 data)
    {
        String mimeType = null;
        int size = data.readInt();

        if (data.readInt() == 1684108385)
        {
            int flags = data.readInt();
            byte[] atomBytes = AtomBytes.DATA;
            int flagCode = flags & 0xFFFFFF;

            if (flagCode == 13)
            {
                mimeType = "image/jpeg";
            } else if (flagCode == 14)
            {
                mimeType = "image/png";
            }

            if (mimeType == null)
            {
                StringFormat.warnWithValue("Unrecognized cover art flags: ", flagCode, "MetadataUtil");
                return null;
            } else if (size < 16 || size - 16 > data.data.length)
            {
                Assertions.logWarning("MetadataUtil", "Failed to parse cover art attribute");
                return null;
            } else
            {
                // With size, type, flags and these 4 skipped bytes, the 16-byte header is consumed
                // and the picture bytes start here.
                data.skipBytes(4);
                byte[] picture = new byte[size - 16];
                data.readBytes(picture, 0, picture.length);
                return new PictureFrame(mimeType, null, 3, picture);
            }
        } else
        {
            Assertions.logWarning("MetadataUtil", "Failed to parse cover art attribute");
            return null;
        }
    }

    /**
     * Reads an index and an optional count from one atom and formats them as "index" or
     * "index/count": index 3 with count 12 gives "3/12", with count 0 just "3". An index of 0, a
     * wrong type or a size under 22 logs a warning and returns null.
     */
    public static TextInfoFrame parseIndexCount(int type, ByteBufferReader2 data, String id)
    {
        int atomSize = data.readInt();

        if (data.readInt() == 1684108385 && atomSize >= 22)
        {
            // After size and type, skipping 10 bytes puts the index at offset 18 and the count at
            // 20; both are unsigned 16-bit, which is why 22 bytes are required.
            data.skipBytes(10);
            int value = data.readUnsignedShort();
            if (value > 0)
            {
                String text = String.valueOf(value);
                value = data.readUnsignedShort();
                if (value > 0)
                {
                    text = (new StringBuilder(text)).append("/").append(value).toString();
                }

                return new TextInfoFrame(id, null, ImmutableListFactory.of(text));
            }
        }

        Assertions.logWarning("MetadataUtil", "Failed to parse index/count attribute: ".concat(TreeNode.typeToString(type)));
        return null;
    }

    /**
     * Reads an unsigned integer whose width is the atom size minus the 16-byte header: 1, 2 or 3
     * bytes, or 4 when the top bit is clear so the value fits a non-negative int. Size 17 reads
     * one byte; size 20 with a first byte of 0x80 or more fails. Any failure logs and returns -1,
     * which cannot clash with a successful result.
     */
    public static int parseIntAtom(ByteBufferReader2 data)
    {
        int atomSize = data.readInt();

        if (data.readInt() == 1684108385)
        {
            data.skipBytes(8);
            int dataSize = atomSize - 16;
            if (dataSize == 1)
            {
                return data.readUnsignedByte();
            }

            if (dataSize == 2)
            {
                return data.readUnsignedShort();
            }

            if (dataSize == 3)
            {
                return data.readUnsignedInt24();
            }

            if (dataSize == 4 && (data.peekUnsignedByte() & 0x80) == 0)
            {
                return data.readUnsignedIntToInt();
            }
        }

        Assertions.logWarning("MetadataUtil", "Failed to parse data atom to int");
        return -1;
    }

    /**
     * Wraps parseIntAtom's result as a decimal string in a TextInfoFrame, or in a CommentFrame
     * with language "und" when isTextInformationFrame is false. A -1 from parseIntAtom logs a
     * warning and returns null.
     */
    public static Id3Frame parseUint8Attribute(int type, String id, ByteBufferReader2 data, boolean isTextInformationFrame, boolean fourDigits)
    {
        int format = parseIntAtom(data);
        if (fourDigits)
        {
            // Caps the value at 1, so 0 stays 0 and 5 becomes 1; -1 stays -1 and still takes the
            // failure path below.
            format = Math.min(1, format);
        }

        if (format >= 0)
        {
            if (isTextInformationFrame)
            {
                return new TextInfoFrame(id, null, ImmutableListFactory.of(Integer.toString(format)));
            } else
            {
                return new CommentFrame("und", id, Integer.toString(format));
            }
        } else
        {
            Assertions.logWarning("MetadataUtil", "Failed to parse uint8 attribute: ".concat(TreeNode.typeToString(type)));
            return null;
        }
    }
}
