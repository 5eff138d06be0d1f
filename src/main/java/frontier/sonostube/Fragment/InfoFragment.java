/*
 * Builds the app's info screen: purchase and restore rows, an options list, version text, contact,
 * review, language feedback, related-app, website and privacy links, and two help dialogs. Most of
 * what it shows is read from static state in Utils, such as activation flags, price labels,
 * prices, store type and dark mode, so the screen reflects whatever other code last wrote there.
 * didSetPriceLabel, updatePurchaseStatus and updateDiscount refresh the purchase area after
 * billing state changes. Those that post work through runOnUiThread first recover the activity
 * from getActivity when the inherited field is still null. The scroll position is written into
 * Utils.infoScrollPosition when the view is destroyed or state is saved, and is restored after the
 * activity is created.
 */
package frontier.sonostube.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Model.TypefaceSpan;
import frontier.sonostube.Option.OptionAdapter;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.UnknownFormatConversionException;

public class InfoFragment extends BaseFragment {
    /**
     * Created once in onCreate and reattached to each new RecyclerView in onCreateView.
     */
    private OptionAdapter optionAdapter = null;
    private LinearLayoutManager optionListLayoutManager = null;
    private NestedScrollView scrollView = null;
    /**
     * These purchase and price views are kept as fields because updatePurchaseStatus,
     * didSetPriceLabel and updateDiscount change them after onCreateView returns.
     */
    private LinearLayout llPurchase, llRestore;
    private TextView tvPurchase, tvPrice, tvRestore, tvDiscount, tvSonosWebsDiscount;
    private ProgressBar pbPrice;
    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once per fragment instance and reattached in each onCreateView, so
        // adapter state outlives the view. Each new view gets its own layout manager.
        optionListLayoutManager = new LinearLayoutManager(getContext());
        optionAdapter = new OptionAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        // Asks for a stable layout together with immersive system UI flags for this screen.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);

        TextView tvPurchaseTitle = (TextView)view.findViewById(R.id.info_purchase_title);
        TextView tvRestoreTitle = (TextView)view.findViewById(R.id.info_restore_title);
        TextView tvAppVersionTitle = (TextView)view.findViewById(R.id.info_app_version);
        TextView tvOptions = (TextView)view.findViewById(R.id.info_options);
        TextView tvContactUs = (TextView)view.findViewById(R.id.info_contact_us);
        TextView tvLangFeedback = (TextView)view.findViewById(R.id.info_lang_feedback);
        TextView tvReview = (TextView)view.findViewById(R.id.info_review);
        TextView tvRelatedApp = (TextView)view.findViewById(R.id.info_related_app);
        TextView tvOfficialWebsite = (TextView)view.findViewById(R.id.info_official_website);
        TextView tvPrivacyPolicy = (TextView)view.findViewById(R.id.info_privacy_policy);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.info_toolbar);
        TextView tvInfo = (TextView)view.findViewById(R.id.info);
        TextView tvRestoreFree = (TextView)view.findViewById(R.id.restore_free);
        TextView tvAppVersion = (TextView)view.findViewById(R.id.app_version);
        Button btnContactUs = (Button)view.findViewById(R.id.contact_us);
        Button btnLangFeedback = (Button)view.findViewById(R.id.lang_feedback);
        Button btnReview = (Button)view.findViewById(R.id.review);
        LinearLayout llIntercomWiFi = (LinearLayout)view.findViewById(R.id.intercomwifi_container);
        LinearLayout llSonosWebs = (LinearLayout)view.findViewById(R.id.sonoswebs_container);
        TextView tvIntercomWiFi = (TextView)view.findViewById(R.id.intercomwifi_title);
        TextView tvSonosWebs = (TextView)view.findViewById(R.id.sonoswebs_title);
        Button btnOfficialWebsite = (Button) view.findViewById(R.id.official_website);
        Button btnPrivacyPolicy = (Button) view.findViewById(R.id.privacy_policy);
        llPurchase = (LinearLayout)view.findViewById(R.id.activate_container);
        tvPurchase = (TextView)view.findViewById(R.id.activate);
        tvPrice = (TextView)view.findViewById(R.id.price);
        pbPrice = (ProgressBar)view.findViewById(R.id.price_load);
        llRestore = (LinearLayout)view.findViewById(R.id.restore_container);
        tvRestore = (TextView)view.findViewById(R.id.restore);
        scrollView = (NestedScrollView) view.findViewById(R.id.info_scoll);
        tvDiscount = (TextView)view.findViewById(R.id.activate_discount);
        tvSonosWebsDiscount = (TextView)view.findViewById(R.id.sonoswebs_discount);

        tvPurchaseTitle.setTypeface(Utils.semiBoldPanton);
        tvRestoreTitle.setTypeface(Utils.semiBoldPanton);
        tvAppVersionTitle.setTypeface(Utils.semiBoldPanton);
        tvOptions.setTypeface(Utils.semiBoldPanton);
        tvContactUs.setTypeface(Utils.semiBoldPanton);
        tvLangFeedback.setTypeface(Utils.semiBoldPanton);
        tvReview.setTypeface(Utils.semiBoldPanton);
        tvRelatedApp.setTypeface(Utils.semiBoldPanton);
        tvOfficialWebsite.setTypeface(Utils.semiBoldPanton);
        tvPrivacyPolicy.setTypeface(Utils.semiBoldPanton);
        tvDiscount.setTypeface(Utils.regularPanton);
        tvSonosWebsDiscount.setTypeface(Utils.regularPanton);
        tvPurchase.setTypeface(Utils.regularPanton);
        tvPrice.setTypeface(Utils.lightPanton);
        tvInfo.setTypeface(Utils.lightPanton);
        tvRestore.setTypeface(Utils.regularPanton);
        tvRestoreFree.setTypeface(Utils.lightPanton);
        tvAppVersion.setTypeface(Utils.regularPanton);
        btnContactUs.setTypeface(Utils.regularPanton);
        btnLangFeedback.setTypeface(Utils.regularPanton);
        btnReview.setTypeface(Utils.regularPanton);
        tvIntercomWiFi.setTypeface(Utils.regularPanton);
        tvSonosWebs.setTypeface(Utils.regularPanton);
        btnOfficialWebsite.setTypeface(Utils.regularPanton);
        btnPrivacyPolicy.setTypeface(Utils.regularPanton);

        // Version text is only replaced when Utils.appVer is known; otherwise the layout's own
        // text stays.
        if (Utils.appVer != null) {
            tvAppVersion.setText(Utils.appVer);
        }

        // RateMethod.No hides both the review heading and the button; any other method shows them,
        // and the click handler below picks the action.
        if (Utils.rateMethod == Utils.RateMethod.No) {
            tvReview.setVisibility(View.GONE);
            btnReview.setVisibility(View.GONE);
        } else {
            tvReview.setVisibility(View.VISIBLE);
            btnReview.setVisibility(View.VISIBLE);
        }

        // The fragment's toolbar becomes the activity's action bar. Its title is a span set in the
        // bold font over the whole string, from 0 to length.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            SpannableString s = new SpannableString(activity.getString(R.string.sonostube_info));
            s.setSpan(new TypefaceSpan(this.getContext(), "Panton-Bold.otf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }
        this.setHasOptionsMenu(true);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.options_list);
        recyclerView.setHasFixedSize(false);
        // A layout manager can be attached to only one RecyclerView, so the one from onCreate or
        // an earlier view cannot serve this view's new list.
        optionListLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(optionListLayoutManager);
        recyclerView.setAdapter(optionAdapter);

        // With Play services available, the unlock text gets an extra paragraph about casting
        // appended to the base text.
        if (Utils.bGooglePlayService) {
            tvInfo.setText(getString(R.string.sonostube_unlock_info) + getString(R.string.sonostube_unlock_info_chromecast));
        } else {
            tvInfo.setText(R.string.sonostube_unlock_info);
        }

        // Sets the initial enabled state and price display before the click listeners exist. Once
        // activated, updatePurchaseStatus disables both rows, so these clicks no longer reach the
        // billing calls.
        updatePurchaseStatus();
        llPurchase.setOnClickListener(v -> activity.billingUtility.purchase());
        llRestore.setOnClickListener(v -> activity.billingUtility.restorePurchase());

        if (Utils.bShowMultiLang) {
            tvLangFeedback.setVisibility(View.VISIBLE);
            btnLangFeedback.setVisibility(View.VISIBLE);

        } else {
            tvLangFeedback.setVisibility(View.GONE);
            btnLangFeedback.setVisibility(View.GONE);
        }

        // Button text is looked up by the current language code in Utils.langFeedbacks; it is set
        // even when the row is hidden.
        btnLangFeedback.setText(Utils.langFeedbacks.get(Utils.langCode));
        btnLangFeedback.setOnClickListener(v -> {
            LangFragment langFragment = LangFragment.newInstance();
            activity.setFragment(langFragment, "Lang_Fragment");
        });

        // Builds a feedback email. Ten leading newlines leave space for the user's message above a
        // dashed block of diagnostics: app name, version if known, device name if not empty,
        // Android release, upper-cased region and device id if present. The subject switches to
        // the version-specific format only when appVer is set. Lifetime status (locked or
        // unlocked) is added after the closing dashes. If no app can handle the chooser, a toast
        // is shown instead of the exception escaping the click.
        btnContactUs.setOnClickListener(v -> {
            Intent mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setType("message/rfc822");
            String subject = activity.getString(R.string.sonostube_feedback);
            StringBuilder text = new StringBuilder();
            text.append("\n\n\n\n\n\n\n\n\n\n");
            text.append("----------------------");
            text.append('\n');
            text.append(activity.getString(R.string.sonostube_app_name_));
            text.append(": ");
            text.append("SonosTube");
            text.append('\n');
            if (Utils.appVer != null) {
                subject = String.format(activity.getString(R.string.sonostube_x_feedback), Utils.appVer);
                text.append(activity.getString(R.string.sonostube_app_version));
                text.append(": ");
                text.append(Utils.appVer);
                text.append('\n');
            }

            String deviceName = Program.getDeviceName();
            if (!deviceName.equals("")) {
                text.append(activity.getString(R.string.sonostube_device));
                text.append(": ");
                text.append(deviceName);
                text.append('\n');
            }

            text.append(activity.getString(R.string.sonostube_android_version));
            text.append(": ");
            text.append(Build.VERSION.RELEASE);
            text.append('\n');
            text.append(activity.getString(R.string.sonostube_region));
            text.append(": ");
            text.append(Utils.regionCode.toUpperCase());
            text.append('\n');
            if (Utils.uniDevId != null) {
                text.append(String.format("Device ID: %s\n", Utils.uniDevId));
            }
            text.append("----------------------");
            text.append('\n');
            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailbox.example"});
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            text.append('\n');
            text.append(activity.getString(R.string.sonostube_lifetime_service));
            text.append(": ");
            if (Utils.activated) {
                text.append(activity.getString(R.string.sonostube_unlocked));
                text.append("\n\n");
            }
            else {
                text.append(activity.getString(R.string.sonostube_locked));
                text.append("\n\n");
            }
            mailIntent.putExtra(Intent.EXTRA_TEXT  , text.toString());
            try {
                startActivity(Intent.createChooser(mailIntent, activity.getString(R.string.sonostube_send_email)));
            }
            catch (ActivityNotFoundException ex) {
                activity.showToast(R.string.sonostube_no_email_client);
            }
        });

        btnOfficialWebsite.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.website.example"));
            startActivity(intent);
        });

        // Push mode opens the in-app rating dialog. Otherwise the listing opens in the store app
        // for the configured billing store, falling back to a browser URL when no app handles the
        // store scheme. For a store other than the two checked, the click does nothing.
        btnReview.setOnClickListener(v -> {
            if (Utils.rateMethod == Utils.RateMethod.Push) {
                RateFragment rateFragment = RateFragment.newInstance();
                rateFragment.show(activity.getSupportFragmentManager(), "Rate_Fragment");
            }
            else {
                if (Utils.billingStore == Utils.BillingStore.Google) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=frontier.sonostube"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonostube"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                }
                else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=frontier.sonostube"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.sonostube"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                }
            }
        });

        // Called after all views are bound, because it writes to tvDiscount and
        // tvSonosWebsDiscount.
        updateDiscount();

        llIntercomWiFi.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=frontier.intercomwifi"));
            startActivity(intent);
        });

        llSonosWebs.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonoswebs"));
            startActivity(intent);
        });

        btnPrivacyPolicy.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/privacy-policy"));
            startActivity(intent);
        });

        // autoDismiss(false) and cancelable(false) mean neither a back press, an outside tap nor a
        // button press closes the dialog on its own. The negative button's handler is its only way
        // out. Colours flip between black and white with Utils.darkMode.
        ImageButton btnHelp = (ImageButton)view.findViewById(R.id.purchase_help_button);
        btnHelp.setOnClickListener(v -> {
            int titleColor, bgColor, contentColor;
            titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            bgColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .titleColor(titleColor)
                    .backgroundColor(bgColor)
                    .contentColor(contentColor)
                    .title(R.string.sonostube_help_document)
                    .content(R.string.sonostube_purchase_help)
                    .negativeText(R.string.sonostube_close)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative((dialog1, which) -> dialog1.dismiss())
                    .negativeColorRes(R.color.red)
                    .show();
        });

        // Same dialog setup as the purchase help, only with the restore help text as content.
        ImageButton btnRestoreHelp = (ImageButton)view.findViewById(R.id.restore_help_button);
        btnRestoreHelp.setOnClickListener(v -> {
            int titleColor, bgColor, contentColor;
            titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            bgColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .titleColor(titleColor)
                    .backgroundColor(bgColor)
                    .contentColor(contentColor)
                    .title(R.string.sonostube_help_document)
                    .content(R.string.sonostube_restore_help)
                    .negativeText(R.string.sonostube_close)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative((dialog1, which) -> dialog1.dismiss())
                    .negativeColorRes(R.color.red)
                    .show();
        });

        return view;
    }

    /**
     * The position is kept in a static array in Utils rather than in the Bundle, so the next view
     * instance of this screen can read it back in onActivityCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.infoScrollPosition[0] = scrollView.getScrollX();
        Utils.infoScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Utils.infoScrollPosition[0] = scrollView.getScrollX();
        Utils.infoScrollPosition[1] = scrollView.getScrollY();
    }

    /**
     * The scroll is posted so it runs after the view has been laid out; before layout the scroll
     * view has no content height, and scrollTo would be limited to zero.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        scrollView.post(() -> scrollView.scrollTo(Utils.infoScrollPosition[0], Utils.infoScrollPosition[1]));
    }

    /**
     * Called once the store price is known: the spinner is hidden, Utils.priceLabel is shown and
     * the discount labels are recomputed. With no activity it returns without touching views;
     * otherwise the view changes run on the UI thread.
     */
    public void didSetPriceLabel() {
        if (activity == null) {
            activity = (MainActivity) this.getActivity();
        }
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            pbPrice.setVisibility(View.GONE);
            tvPrice.setText(Utils.priceLabel);
            updateDiscount();
        });
    }

    /**
     * Discount labels only appear for the Google billing store. The percentage is an integer
     * computed as (original - discount) * 100 / original, truncated. For example, 1000 and 750
     * give 25, and 1000 and 667 give 33. The guards discountPrice > 0 and originalPrice >
     * discountPrice keep the divisor positive and the percentage between 1 and 99 whenever the
     * labels show.
     */
    public void updateDiscount() {
        if (Utils.billingStore == Utils.BillingStore.Google) {
            // The main discount needs all four: not yet activated, discounted flag set, positive
            // discount price and original above it.
            if (!Utils.activated && Utils.discounted && Utils.discountPrice > 0L && Utils.originalPrice > Utils.discountPrice) {
                try {
                    tvDiscount.setText(String.format(activity.getString(R.string.sonostube_discount), (Utils.originalPrice - Utils.discountPrice) * 100L / Utils.originalPrice, Utils.originalPriceLabel));
                } catch (UnknownFormatConversionException ex) {
                    tvDiscount.setText(String.format(activity.getString(R.string.sonostube_discount_info), (Utils.originalPrice - Utils.discountPrice) * 100L / Utils.originalPrice));
                }
                tvDiscount.setVisibility(View.VISIBLE);
            } else {
                tvDiscount.setVisibility(View.GONE);
            }

            // This label needs no discounted flag; it shows whenever the related app is not
            // activated and the same price check passes.
            if (!Utils.activatedSonosWebs && Utils.discountPrice > 0L && Utils.originalPrice > Utils.discountPrice) {
                tvSonosWebsDiscount.setText(String.format(activity.getString(R.string.sonostube_sonoswebs_discount), (Utils.originalPrice - Utils.discountPrice) * 100L / Utils.originalPrice));
                tvSonosWebsDiscount.setVisibility(View.VISIBLE);
            } else {
                tvSonosWebsDiscount.setVisibility(View.GONE);
            }
        }
        else{
            tvDiscount.setVisibility(View.GONE);
            tvSonosWebsDiscount.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the purchase and restore rows between two states on the UI thread. When activated,
     * both rows are greyed and disabled and the price reads "unlocked". When not, both rows are
     * blue and enabled, and the spinner shows until Utils.priceLabel is non-empty. Any exception
     * inside, for example from getResources when the fragment is no longer attached, is caught,
     * and that update is skipped.
     */
    public void updatePurchaseStatus() {
        if (activity == null) {
            activity = (MainActivity) this.getActivity();
        }
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                if (Utils.activated) {
                    tvPurchase.setTextColor(getResources().getColor(R.color.grey));
                    llPurchase.setEnabled(false);
                    tvPrice.setText(R.string.sonostube_unlocked);
                    pbPrice.setVisibility(View.GONE);
                    tvRestore.setTextColor(getResources().getColor(R.color.grey));
                    llRestore.setEnabled(false);
                } else {
                    tvPurchase.setTextColor(getResources().getColor(R.color.blue));
                    llPurchase.setEnabled(true);
                    // An empty price label means the price has not arrived yet; didSetPriceLabel
                    // later hides the spinner and fills it in.
                    if (Utils.priceLabel.equals("")) {
                        pbPrice.setVisibility(View.VISIBLE);
                    } else {
                        tvPrice.setText(Utils.priceLabel);
                        pbPrice.setVisibility(View.GONE);
                    }
                    tvRestore.setTextColor(getResources().getColor(R.color.blue));
                    llRestore.setEnabled(true);
                }
            }
            catch (Exception ex) {
            }
        });
    }
}
