/*
 * Builds the info screen, which has a purchase card, an options list, and support and about links.
 * onCreate makes the list's layout manager and adapter so that each view inflation reuses them.
 * onCreateView inflates the layout, keeps the purchase widgets in fields so applyPurchaseState can
 * toggle them later, styles the text, sets the action bar title and wires clicks to ClickAction
 * codes 0 to 7. The scroll position is written into the shared AppGlobals.widthRange array on
 * pause and on saving state, and onStart posts a ScrollRestoreTask.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

public class InfoFragment extends BaseFeedFragment {
    public View purchaseCard;
    public NestedScrollView scrollView = null;
    public TextView restoreText;
    public TextView infoText;
    public TextView priceText;
    public TextView activateText;
    public LinearLayoutManager layoutManager = null;
    public TextView purchaseStateText;
    public LinearLayout restoreContainer;
    public TextView trialText;
    public LinearLayout activateContainer;
    public ProgressBar priceProgress;
    public TextView purchaseSubtitle;
    public SyncOptionsAdapter optionsAdapter = null;

    /**
     * Switches the purchase card between two layouts. When z is true it shows the subtitle, the
     * info text, and the activate and restore rows, and hides the state text. When z is false it
     * shows only the state text. The values 0 and 8 are View.VISIBLE and View.GONE.
     */
    public final void applyPurchaseState(boolean z) {
        this.purchaseSubtitle.setVisibility(z ? 0 : 8);
        this.infoText.setVisibility(z ? 0 : 8);
        this.activateContainer.setVisibility(z ? 0 : 8);
        this.restoreContainer.setVisibility(z ? 0 : 8);
        this.purchaseStateText.setVisibility(z ? 8 : 0);
        // The trial text is only forced hidden here and never shown, so its visibility in the true
        // case is left as it was.
        if (!z) {
            this.trialText.setVisibility(8);
        }
        float f = getResources().getDisplayMetrics().density;
        View view = this.purchaseCard;
        // Only the bottom padding changes, in dp scaled by density. At density 2.0 this is
        // round(6*2) = 12 px when purchasing is offered and 28 px otherwise.
        view.setPaddingRelative(view.getPaddingStart(), this.purchaseCard.getPaddingTop(), this.purchaseCard.getPaddingEnd(), Math.round((z ? 6 : 14) * f));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // These are created once per fragment instance, so the RecyclerView in each new view
        // reuses the same adapter.
        this.layoutManager = new LinearLayoutManager(getContext());
        this.optionsAdapter = new SyncOptionsAdapter();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.fragment_info, viewGroup, false);
        Checks2.checkNotNull(view);
        TextView textView = (TextView) view.findViewById(R.id.info_purchase_title);
        TextView textView2 = (TextView) view.findViewById(R.id.app_version_title);
        View findViewById = view.findViewById(R.id.review_divider);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.info_toolbar);
        TextView textView3 = (TextView) view.findViewById(R.id.info);
        TextView textView4 = (TextView) view.findViewById(R.id.app_version);
        Button button = (Button) view.findViewById(R.id.contact_us);
        Button button2 = (Button) view.findViewById(R.id.review);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.sonostalk_container);
        LinearLayout linearLayout2 = (LinearLayout) view.findViewById(R.id.sonoswebs_container);
        TextView textView5 = (TextView) view.findViewById(R.id.sonostalk_title);
        TextView textView6 = (TextView) view.findViewById(R.id.sonoswebs_title);
        Button button3 = (Button) view.findViewById(R.id.official_website);
        Button privacyPolicy = (Button) view.findViewById(R.id.privacy_policy);
        // i starts at 0 (VISIBLE) and becomes 8 (GONE) only when maxItems is 1. It then drives the
        // review button and its divider.
        int i = 0;
        this.activateContainer = (LinearLayout) view.findViewById(R.id.activate_container);
        this.activateText = (TextView) view.findViewById(R.id.activate);
        this.priceText = (TextView) view.findViewById(R.id.price);
        this.priceProgress = (ProgressBar) view.findViewById(R.id.price_load);
        this.restoreContainer = (LinearLayout) view.findViewById(R.id.restore_container);
        this.restoreText = (TextView) view.findViewById(R.id.restore);
        this.trialText = (TextView) view.findViewById(R.id.purchase_trial);
        this.purchaseStateText = (TextView) view.findViewById(R.id.purchase_state);
        this.infoText = textView3;
        this.purchaseCard = view.findViewById(R.id.purchase_card);
        NestedScrollView nestedScrollView = (NestedScrollView) view.findViewById(R.id.info_scoll);
        this.scrollView = nestedScrollView;
        // Links the scroll view to the toolbar.
        CommonUtil.linkHeaderLines((View) nestedScrollView, view.findViewById(R.id.info_toolbar));
        textView.setTypeface(AppGlobals.boldFont);
        // Gives bold type to the three section headers, options, support and about.
        int i2 = 0;
        while (true) {
            int[] iArr = new int[3];
            iArr[0] = R.id.info_options;
            iArr[1] = R.id.info_support;
            iArr[2] = R.id.info_about;
            if (i2 >= 3) {
                break;
            }
            ((TextView) view.findViewById(iArr[i2])).setTypeface(AppGlobals.boldFont);
            i2++;
        }
        // Several of these typefaces are replaced again further down, for example activateText,
        // priceText and the info text. The later call is the one that takes effect.
        textView2.setTypeface(AppGlobals.italicFont);
        this.activateText.setTypeface(AppGlobals.italicFont);
        this.priceText.setTypeface(AppGlobals.boldItalicFont);
        textView3.setTypeface(AppGlobals.boldItalicFont);
        this.restoreText.setTypeface(AppGlobals.italicFont);
        textView4.setTypeface(AppGlobals.italicFont);
        button.setTypeface(AppGlobals.italicFont);
        button2.setTypeface(AppGlobals.italicFont);
        textView5.setTypeface(AppGlobals.italicFont);
        textView6.setTypeface(AppGlobals.italicFont);
        button3.setTypeface(AppGlobals.italicFont);
        privacyPolicy.setTypeface(AppGlobals.italicFont);
        // The version text keeps its layout value unless a label has been set.
        if (AppGlobals.label != null) {
            textView4.setText(AppGlobals.label);
        }
        if (AppGlobals.maxItems == 1) {
            i = 8;
        }
        button2.setVisibility(i);
        // The divider copies the review button's visibility, so it never shows without the button.
        findViewById.setVisibility(button2.getVisibility());
        // The toolbar must be installed as the action bar first, otherwise getSupportActionBar has
        // nothing to return for the title.
        this.mainActivity.setSupportActionBar(toolbar);
        ActionBarLike actionBar = this.mainActivity.getSupportActionBar();
        if (actionBar != null) {
            SpannableString spannableString = new SpannableString(this.mainActivity.getString(R.string.sonostube_info));
            spannableString.setSpan(new CustomTypefaceSpan(getContext(), "Nunito-Bold.ttf"), 0, spannableString.length(), 33);
            actionBar.setTitle(spannableString);
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.options_list);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(this.layoutManager);
        recyclerView.setAdapter(this.optionsAdapter);
        textView3.setText(CommonUtil.buildChecklistText(requireContext(), getString(R.string.sonostube_unlock_info)));
        this.purchaseSubtitle = (TextView) view.findViewById(R.id.purchase_subtitle);
        // split with limit 2 yields at most two parts. Everything after the first newline stays in
        // the second part, and text with no newline gives an empty subtitle.
        String[] split = getString(R.string.sonostube_info_purchase).split("\n", 2);
        // From here the purchase card is restyled: the title now shows the lifetime-service string
        // in the regular font, overriding the text and bold font set earlier.
        textView.setText(R.string.sonostube_lifetime_service);
        textView.setTypeface(AppGlobals.regularFont);
        textView.setTextColor(CommonUtil.getSurfaceColor());
        // second line of the purchase text, without surrounding whitespace and brackets
        this.purchaseSubtitle.setText(split.length >= 2 ? split[1].replaceAll("^[\\s(（]+|[\\s)）]+$", "") : "");
        this.purchaseSubtitle.setTypeface(AppGlobals.italicFont);
        this.purchaseSubtitle.setTextColor(CommonUtil.getSecondaryTextColor());
        textView3.setTypeface(AppGlobals.italicFont);
        textView3.setTextColor(CommonUtil.getSurfaceColor());
        this.activateText.setTypeface(AppGlobals.regularFont);
        this.priceText.setTypeface(AppGlobals.regularFont);
        this.restoreText.setTypeface(AppGlobals.regularFont);
        this.trialText.setTypeface(AppGlobals.regularFont);
        this.purchaseStateText.setTypeface(AppGlobals.boldFont);
        this.purchaseStateText.setTextColor(CommonUtil.getSecondaryTextColor());
        view.findViewById(R.id.purchase_card).setBackgroundTintList(ColorStateList.valueOf(CommonUtil.getPillColor()));
        // If mainActivity has not been set yet, it is taken from the host's activity and cached.
        // It stays null when the fragment has no host.
        MainActivity mainActivity = this.mainActivity;
        if (mainActivity == null) {
            MainActivity mainActivity2 = (MainActivity) (this.host == null ? null : this.host.activity);
            this.mainActivity = mainActivity2;
            mainActivity = mainActivity2;
        }
        if (mainActivity != null) {
            // Scroll restore variant 0 runs through the activity's UI thread right after
            // inflation.
            mainActivity.runOnUiThread(new ScrollRestoreTask(this, (byte) 0));
        }
        // Each clickable element gets its own ClickAction code: 0 activate, 1 restore, 2 contact,
        // 3 website, 4 review, 5 and 6 the two link containers, 7 privacy policy.
        this.activateContainer.setOnClickListener(new ClickAction(this, (byte) 0));
        this.restoreContainer.setOnClickListener(new ClickAction(this, (byte) 1));
        button.setOnClickListener(new ClickAction(this, (byte) 2));
        button3.setOnClickListener(new ClickAction(this, (byte) 3));
        button2.setOnClickListener(new ClickAction(this, (byte) 4));
        linearLayout.setOnClickListener(new ClickAction(this, (byte) 5));
        linearLayout2.setOnClickListener(new ClickAction(this, (byte) 6));
        privacyPolicy.setOnClickListener(new ClickAction(this, (byte) 7));
        // Adds the start icons after styling; the version label and four buttons each get their
        // own drawable.
        CommonUtil.setStartIconWithDefaults(textView2, (int) R.drawable.ic_pl_tag);
        CommonUtil.setStartIconWithDefaults((Button) button, (int) R.drawable.ic_pl_mail);
        CommonUtil.setStartIconWithDefaults((Button) button2, (int) R.drawable.ic_pl_star);
        CommonUtil.setStartIconWithDefaults((Button) button3, (int) R.drawable.ic_pl_open);
        CommonUtil.setStartIconWithDefaults(privacyPolicy, (int) R.drawable.ic_pl_lock);
        return view;
    }

    @Override
    public final void onPause() {
        // The scroll offsets go into the shared AppGlobals array rather than into a Bundle, so
        // they outlive this view and a later restore can read them.
        this.paused = true;
        int[] iArr = AppGlobals.widthRange;
        iArr[0] = this.scrollView.getScrollX();
        iArr[1] = this.scrollView.getScrollY();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Saves the same two offsets as onPause. The Bundle is left untouched.
        int[] iArr = AppGlobals.widthRange;
        iArr[0] = this.scrollView.getScrollX();
        iArr[1] = this.scrollView.getScrollY();
    }

    @Override
    public final void onStart() {
        // Posting defers the restore until the scroll view's queued work runs, after it is
        // attached and laid out, instead of scrolling a view that has not been measured.
        this.scrollView.post(new ScrollRestoreTask(this, (byte) 1));
    }
}
