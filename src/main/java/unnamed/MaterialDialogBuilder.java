/*
 * Collects Material dialog settings and shows the dialog. The constructor first resolves colours,
 * gravities and fonts from theme attributes with fallbacks, then overrides most of them with
 * app-wide styling from AppGlobals and ThemeColors. Setters load labels and content from string
 * resources. showDialog builds a Dialog2 from this builder, caps its width and decides whether the
 * buttons stack. It then gives every button a rounded ripple background, logs the title and
 * content after redaction, and sets a rounded window background before showing.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.internal.MDButton;
import com.afollestad.materialdialogs.internal.MDRootLayout;

import frontier.sonostube.R;

import java.text.NumberFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

public final class MaterialDialogBuilder {
    public int accentColor;
    public RadioAdapter adapter;
    public boolean autoDismiss;
    public int backgroundColor;
    public int buttonRippleColor;
    public TextGravity buttonsGravity;
    public boolean cancelable;
    public boolean canceledOnTouchOutside;
    public CharSequence content;
    public int contentColor;
    public boolean contentColorSet;
    public TextGravity contentGravity;
    public final Context context;
    public TextGravity itemsAlignment;
    public ListCallback itemsCallback;
    public int itemsColor;
    public LinearLayoutManager layoutManager;
    public final ColorStateList linkColor;
    public Typeface mediumFont;
    public ButtonCallback negativeCallback;
    public ColorStateList negativeColor;
    public boolean negativeColorSet;
    public CharSequence negativeLabel;
    public ButtonCallback neutralCallback;
    public ColorStateList neutralColor;
    public boolean neutralColorSet;
    public CharSequence neutralLabel;
    public ButtonCallback positiveCallback;
    public ColorStateList positiveColor;
    public boolean positiveColorSet;
    public CharSequence positiveLabel;
    public Typeface regularFont;
    public int selectedIndex;
    public TextGravity stackAlignment;
    public StackingMode stackBehavior;
    public int themeType;
    public TextGravity titleAlign;
    public int titleColor;
    public boolean titleColorSet;
    public CharSequence titleText;

    public MaterialDialogBuilder(Context context) {
        TextGravity start = TextGravity.START;
        this.titleAlign = start;
        this.contentGravity = start;
        TextGravity end = this.stackAlignment = TextGravity.END;
        this.itemsAlignment = start;
        this.buttonsGravity = start;
        this.buttonRippleColor = 0;
        this.titleColor = -1;
        this.contentColor = -1;
        this.themeType = 1;
        this.cancelable = true;
        this.canceledOnTouchOutside = true;
        this.selectedIndex = -1;
        this.autoDismiss = true;
        this.titleColorSet = false;
        this.contentColorSet = false;
        this.positiveColorSet = false;
        this.negativeColorSet = false;
        this.neutralColorSet = false;
        this.context = context;
        // The accent is looked up from the app attribute with a blue resource as fallback. That
        // result then serves as the fallback for the platform colorAccent lookup.
        this.accentColor = CommonUtil.resolveColor(R.attr.colorAccent, context.getColor(R.color.md_material_blue_600), context);
        this.accentColor = CommonUtil.resolveColor(android.R.attr.colorAccent, this.accentColor, context);
        // All three button colours start from the accent; later steps replace them.
        this.positiveColor = CommonUtil.colorStateList(context, this.accentColor);
        this.neutralColor = CommonUtil.colorStateList(context, this.accentColor);
        this.negativeColor = CommonUtil.colorStateList(context, this.accentColor);
        // Ripple colour is resolved through a chain: md_btn_ripple_color, else the app
        // colorControlHighlight, else the platform one, else 0.
        this.linkColor = CommonUtil.colorStateList(context, CommonUtil.resolveColor(R.attr.md_link_color, this.accentColor, context));
        this.buttonRippleColor = CommonUtil.resolveColor(R.attr.md_btn_ripple_color,
                CommonUtil.resolveColor(R.attr.colorControlHighlight, CommonUtil.resolveColor(android.R.attr.colorControlHighlight, 0, context), context), context);
        NumberFormat.getPercentInstance();
        // themeType becomes 1 when the primary text colour is dark and 2 otherwise, replacing the
        // 1 set above.
        this.themeType = CommonUtil.isColorDark(CommonUtil.resolveColor(android.R.attr.textColorPrimary, 0, context)) ? 1 : 2;
        if (DialogThemeStore.get(false) != null) {
            DialogThemeStore.get(true).getClass();
            this.titleAlign = start;
            this.contentGravity = start;
            this.stackAlignment = end;
            this.itemsAlignment = start;
            this.buttonsGravity = start;
        }
        // Each gravity may be overridden by its theme attribute; the current value is passed as
        // the fallback.
        this.titleAlign = CommonUtil.resolveGravity(context, R.attr.md_title_gravity, this.titleAlign);
        this.contentGravity = CommonUtil.resolveGravity(context, R.attr.md_content_gravity, this.contentGravity);
        this.stackAlignment = CommonUtil.resolveGravity(context, R.attr.md_btnstacked_gravity, this.stackAlignment);
        this.itemsAlignment = CommonUtil.resolveGravity(context, R.attr.md_items_gravity, this.itemsAlignment);
        this.buttonsGravity = CommonUtil.resolveGravity(context, R.attr.md_buttons_gravity, this.buttonsGravity);
        TypedValue typedValue = new TypedValue();
        // Font names come from the theme as strings; an unset attribute yields a null name, which
        // loadFonts skips.
        context.getTheme().resolveAttribute(R.attr.md_medium_font, typedValue, true);
        String mediumFontName = (String) typedValue.string;
        TypedValue typedValue2 = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.md_regular_font, typedValue2, true);
        String regularFontName = (String) typedValue2.string;
        // Any failure in loadFonts, including a Platform.fail for a missing asset, is ignored so
        // the system fallbacks below apply.
        try {
            loadFonts(mediumFontName, regularFontName);
        } catch (Throwable ignored) {
        }
        // Fallback chain for the medium font: sans-serif-medium, or DEFAULT_BOLD if creating it
        // throws.
        if (this.mediumFont == null) {
            try {
                this.mediumFont = Typeface.create("sans-serif-medium", 0);
            } catch (Throwable ignored) {
                this.mediumFont = Typeface.DEFAULT_BOLD;
            }
        }
        if (this.regularFont == null) {
            try {
                this.regularFont = Typeface.create("sans-serif", 0);
            } catch (Throwable ignored) {
                this.regularFont = Typeface.SANS_SERIF;
                if (this.regularFont == null) {
                    this.regularFont = Typeface.DEFAULT;
                }
            }
        }
        // From here on, fixed app styling replaces the themed values. The background is one fixed
        // colour when AppGlobals.autoHide is set and white (-1) otherwise.
        this.backgroundColor = AppGlobals.autoHide ? -15066598 : -1;
        this.titleColor = ThemeColors.primaryTextColor();
        this.titleColorSet = true;
        this.contentColor = ThemeColors.secondaryTextColor();
        this.contentColorSet = true;
        // Positive text is white (-1) because it is drawn on the positive button's own fill from
        // createButtonSelector. Neutral and negative text use the primary text colour.
        this.positiveColor = CommonUtil.colorStateList(this.context, -1);
        this.positiveColorSet = true;
        this.neutralColor = CommonUtil.colorStateList(this.context, ThemeColors.primaryTextColor());
        this.neutralColorSet = true;
        this.negativeColor = CommonUtil.colorStateList(this.context, ThemeColors.primaryTextColor());
        this.negativeColorSet = true;
        // Title and content are centred whatever the theme gravity attributes said.
        this.contentGravity = this.titleAlign = TextGravity.CENTER;
        // Only when both app fonts are loaded do they take over: regularFont becomes the medium
        // font and italicFont the regular one.
        if (AppGlobals.regularFont != null && AppGlobals.italicFont != null) {
            Typeface typeface = AppGlobals.regularFont;
            Typeface typeface2 = AppGlobals.italicFont;
            this.mediumFont = typeface;
            this.regularFont = typeface2;
        }
    }

    public final void setContent(int resId) {
        this.content = this.context.getText(resId);
    }

    /**
     * Rounds dp times screen density. Example: density 2.75 and 12 dp give round(33.0) = 33 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * this.context.getResources().getDisplayMetrics().density);
    }

    /**
     * A resource id of 0 leaves the previous label untouched.
     */
    public final void setNegativeText(int resId) {
        if (resId == 0) {
            return;
        }
        this.negativeLabel = this.context.getText(resId);
    }

    /**
     * The pill shape comes from a 100 dp corner radius, which GradientDrawable limits to half the
     * button height. Fill and ripple colours depend on whether the button is positive and on
     * autoHide. Horizontal insets come from the caller, with 2 dp inset at top and bottom.
     */
    public final RippleDrawable createButtonSelector(int startInset, int endInset, boolean positive) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(positive ? -48077 : AppGlobals.autoHide ? -14408668 : -1118482);
        gradientDrawable.setCornerRadius(dpToPx(100));
        int rippleColor = positive ? 1090519039 : AppGlobals.autoHide ? 822083583 : 536870912;
        RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(rippleColor), gradientDrawable, null);
        rippleDrawable.setLayerInsetRelative(0, startInset, dpToPx(2), endInset, dpToPx(2));
        return rippleDrawable;
    }

    public final void setPositiveText(int resId) {
        if (resId == 0) {
            return;
        }
        this.positiveLabel = this.context.getText(resId);
    }

    public final void showDialog() {
        Dialog2 dialog2 = new Dialog2(this);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog2.getWindow();
        // Width is 270 dp, or the window's own width if that is positive and smaller. MATCH_PARENT
        // and WRAP_CONTENT are negative, so they are ignored. Example: at density 3, 270 dp is 810
        // px; a 600 px window gives 600.
        int width = dpToPx(270);
        if (window != null) {
            layoutParams.copyFrom(window.getAttributes());
            width = layoutParams.width > 0 ? Math.min(width, layoutParams.width) : width;
            layoutParams.width = width;
            window.setAttributes(layoutParams);
        }
        // Counts the labels that are set. Two buttons each get half of the width minus 12 dp of
        // margin on each side; any other count gets the whole. Example: 810 px at density 3 gives
        // (810 - 72) / 2 = 369 px per button.
        int buttonCount = (this.positiveLabel != null ? 1 : 0) + (this.negativeLabel != null ? 1 : 0) + (this.neutralLabel != null ? 1 : 0);
        int buttonWidth = (width - (dpToPx(12) << 1)) / (buttonCount == 2 ? 2 : 1);
        StackingMode always = StackingMode.ALWAYS;
        boolean stacked;
        // Stacking starts on for three buttons or when stackBehavior is ALWAYS; the first loop can
        // only switch it on.
        if (buttonCount <= 2 && this.stackBehavior != always) {
            stacked = false;
        } else {
            stacked = true;
        }
        for (ActionType action : ActionType.values()) {
            MDButton button = dialog2.getActionButton(action);
            button.setAllCapsCompat(false);
            button.setTextSize(2, 16.0f);
            // Two side-by-side buttons whose text does not fit are stacked instead
            if (!stacked && buttonCount == 2 && button.getText().length() > 0) {
                float textWidth = button.getPaint().measureText(button.getText().toString());
                // Text plus 6 dp padding on each side must fit within the button width less 9 dp.
                // Example: 369 px at density 3 leaves 342 px, so text wider than 306 px forces
                // stacking.
                if (textWidth + (dpToPx(6) << 1) > buttonWidth - dpToPx(9)) {
                    stacked = true;
                }
            }
        }
        // The second pass runs after the stacking decision is final. With two buttons, the
        // positive one gets a 5 dp inset on its start side and the other gets 5 dp on its end
        // side; all remaining sides use 4 dp. Padding adds 6 dp to each inset so text clears the
        // rounded background.
        for (ActionType action : ActionType.values()) {
            MDButton button = dialog2.getActionButton(action);
            boolean positive = action == ActionType.POSITIVE;
            int startInset = buttonCount == 2 && positive ? 5 : 4;
            int endInset = buttonCount == 2 && !positive ? 5 : 4;
            button.setStackedGravity(TextGravity.CENTER);
            button.setDefaultSelector(createButtonSelector(dpToPx(startInset), dpToPx(endInset), positive));
            button.setStackedSelector(createButtonSelector(dpToPx(16), dpToPx(16), positive));
            button.setPadding(dpToPx(startInset + 6), 0, dpToPx(endInset + 6), 0);
            // Minimum width applies only side by side, so two buttons fill their halves evenly.
            if (!stacked) {
                button.setMinWidth(buttonWidth);
            }
        }
        MDRootLayout rootLayout = dialog2.rootLayout;
        if (rootLayout != null) {
            // The layout is forced to ALWAYS when stacked and set to ADAPTIVE otherwise, whatever
            // stackBehavior held.
            rootLayout.setStackingBehavior(stacked ? always : StackingMode.ADAPTIVE);
        }
        TextView title = dialog2.titleView;
        title.setTextSize(2, 18.0f);
        TextView content = dialog2.contentView;
        if (content != null) {
            content.setTextSize(2, 15.0f);
        }
        // Log line: the title plus " | content" with newlines turned into spaces. Each AppLog
        // redact pattern is replaced by the replacement at the same index. The result is cut to
        // 300 characters plus an ellipsis; a 350-character text keeps its first 300.
        StringBuilder builder = new StringBuilder().append((Object) title.getText());
        String logText = "";
        String rawText = builder.append(content == null ? "" : " | " + content.getText()).toString().replace('\n', ' ');
        if (rawText != null) {
            logText = rawText;
            int index = 0;
            while (true) {
                Pattern[] patterns = AppLog.redactPatterns;
                if (index >= patterns.length) {
                    break;
                }
                logText = patterns[index].matcher(logText).replaceAll(AppLog.redactReplacements[index]);
                index++;
            }
        } else {
            ExecutorService executor = AppLog.executor;
        }
        String message = "Dialog: ".concat(logText.length() > 300 ? logText.substring(0, 300).concat("\u2026") : logText);
        ConcurrentHashMap entries = CacheStore.entries;
        AppLog.log(message);
        Window window2 = dialog2.getWindow();
        if (window2 != null) {
            // Window background uses the same autoHide colour rule as backgroundColor, with 20 dp
            // corners and a 0.62 dim behind the dialog.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(AppGlobals.autoHide ? -15066598 : -1);
            gradientDrawable.setCornerRadius(dpToPx(20));
            window2.setBackgroundDrawable(gradientDrawable);
            window2.setDimAmount(0.62f);
        }
        dialog2.show();
    }

    public final void setTitleFromAppName() {
        this.titleText = this.context.getText(R.string.app_name);
    }

    /**
     * Null or blank names leave the current font unchanged. A named font is taken from FontCache,
     * and a missing asset leads to Platform.fail. For the medium font the method then returns, so
     * the regular font is not attempted.
     */
    public final void loadFonts(String mediumFontName, String regularFontName) {
        Context context = this.context;
        if (mediumFontName != null) {
            String string = mediumFontName.trim();
            if (string.length() != 0) {
                this.mediumFont = FontCache.get(context, mediumFontName);
                if (this.mediumFont == null) {
                    Platform.fail(StringUtil.concat("No font asset found for \"", mediumFontName, "\""));
                    return;
                }
            }
        }
        if (regularFontName != null) {
            String string2 = regularFontName.trim();
            if (string2.length() != 0) {
                this.regularFont = FontCache.get(context, regularFontName);
                if (this.regularFont == null) {
                    Platform.fail(StringUtil.concat("No font asset found for \"", regularFontName, "\""));
                }
            }
        }
    }
}
