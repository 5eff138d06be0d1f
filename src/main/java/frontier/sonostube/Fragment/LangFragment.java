/*
 * Shows the translation strings in a dialog list so the user can revise them, then emails the
 * revised entries. onCreate copies Utils.langTrans into Utils.curLangTrans, and the list is built
 * over that copy through LangAdapter. The send button walks the row positions stored in
 * Utils.checkedTrans and compares the two maps entry by entry at those positions. Each changed
 * value goes into an email body, followed by app, device and region details, and is handed to a
 * mail app through a chooser. Closing the dialog returns the host activity to its info screen, and
 * onDestroy clears checkedTrans for the next opening.
 */
package frontier.sonostube.Fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Lang.LangAdapter;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.LinkedHashMap;
import java.util.Objects;

public class LangFragment extends BaseDialogFragment {
    /**
     * Adapter and layout manager are created once in onCreate and reused when the view is
     * recreated.
     */
    private LangAdapter langAdapter = null;
    private LinearLayoutManager langListLayoutManager = null;
    /**
     * Accumulates the revised entries for one send tap; it stays empty when nothing changed.
     */
    private String revisedTransContent = "";

    /**
     * Takes no arguments because all of its data comes from the static fields of Utils.
     */
    public static LangFragment newInstance() {
        return new LangFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        langListLayoutManager = new LinearLayoutManager(getContext());
        langAdapter = new LangAdapter();
        // LinkedHashMap.clone is a shallow copy, so curLangTrans starts with the same keys in the
        // same insertion order as langTrans. Later changes to its values leave langTrans as the
        // baseline for the send comparison.
        Utils.curLangTrans = (LinkedHashMap) Utils.langTrans.clone();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saveInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lang, container, false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                if (Utils.darkMode) {
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                } else {
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_light));
                }
            }
        }
        TextView langTitle = view.findViewById(R.id.lang_title);
        ImageButton langSendButton = view.findViewById(R.id.lang_send_button);
        ImageButton langCloseButton = view.findViewById(R.id.lang_close_button);
        langTitle.setTypeface(Utils.boldPanton);

        RecyclerView langList = view.findViewById(R.id.lang_list);
        langList.setHasFixedSize(false);
        // The cache size matches the entry count, so every row view can stay cached instead of
        // being rebound while scrolling.
        langList.setItemViewCacheSize(Utils.curLangTrans.size());
        langList.setLayoutManager(langListLayoutManager);
        langList.setAdapter(langAdapter);
        langList.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Only a fling with vertical velocity above 100 hides the soft keyboard; slower or
                // opposite flings leave it open.
                if (velocityY > 100) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                // Returning false lets RecyclerView still run its own fling scrolling after the
                // keyboard check.
                return false;
            }
        });
        langSendButton.setOnClickListener(view1 -> {
            // Reset on each tap so a second tap does not append the same revisions twice.
            revisedTransContent = "";
            // Both key sets become arrays so that the integer positions in checkedTrans can index
            // entries in insertion order.
            Object[] langTransKeys = Utils.langTrans.keySet().toArray();
            Object[] curLangTransKeys = Utils.curLangTrans.keySet().toArray();
            for (int key : Utils.checkedTrans.keySet()) {
                // A position is used only if it exists in both maps and the key at that position
                // is the same in both. Only then are the two values compared, with the
                // null-tolerant Objects.equals.
                if (key < langTransKeys.length && key < curLangTransKeys.length) {
                    String localItem = (String) langTransKeys[key];
                    String serverItem = (String) curLangTransKeys[key];
                    if (localItem != null && localItem.equals(serverItem)) {
                        if (!Objects.equals(Utils.langTrans.get(localItem), Utils.curLangTrans.get(serverItem))) {
                            // For example, if position 2 is the key "Play", and langTrans holds
                            // "Abspielen" while curLangTrans holds "Wiedergabe", this appends
                            // "Play\n-->\nWiedergabe\n\n".
                            revisedTransContent = String.format("%s%s\n-->\n%s\n\n", revisedTransContent, serverItem, Utils.curLangTrans.get(serverItem));
                        }
                    }
                }
            }
            // An empty result means no checked row differs from the baseline, so only a toast is
            // shown.
            if (revisedTransContent.equals("")) {
                activity.showToast(R.string.sonostube_no_revisions);
            } else {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The MIME type of an email message asks the chooser for mail-capable apps.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
                String email_subject = null;
                // The subject is prefixed with the language name for Utils.langCode. Any code not
                // listed here falls to the English subject.
                switch (Utils.langCode) {
                    case "de":
                        email_subject = String.format("German: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "zh-Hans":
                        email_subject = String.format("Chinese Simplified: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "zh-Hant":
                        email_subject = String.format("Chinese Traditional: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "ja":
                        email_subject = String.format("Japanese: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "ko":
                        email_subject = String.format("Korean: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "fr":
                        email_subject = String.format("French: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "it":
                        email_subject = String.format("Italian: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "es":
                        email_subject = String.format("Spanish: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "da":
                        email_subject = String.format("Danish: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "nl":
                        email_subject = String.format("Dutch: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "nb":
                        email_subject = String.format("Norwegian: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "pl":
                        email_subject = String.format("Polish: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "pt":
                        email_subject = String.format("Portuguese: SonosTube %s (Android)", Utils.appVer);
                        break;
                    case "sv":
                        email_subject = String.format("Swedish: SonosTube %s (Android)", Utils.appVer);
                        break;
                    default:
                        email_subject = String.format("English: SonosTube %s (Android)", Utils.appVer);
                        break;
                }

                // Builds a diagnostic block framed by dashed lines. Rows for app version, device
                // and device ID are added only when their values are present.
                StringBuilder additionalInfoSb = new StringBuilder();
                additionalInfoSb.append("----------------------\n");
                additionalInfoSb.append(activity.getString(R.string.sonostube_app_name_)).append(": ").append("SonosTube\n");
                if (Utils.appVer != null) {
                    additionalInfoSb.append(activity.getString(R.string.sonostube_app_version)).append(": ").append(Utils.appVer).append("\n");
                }
                String deviceModel = Program.getDeviceName();
                // An empty device name leaves the device row out.
                if (!deviceModel.equals("")) {
                    additionalInfoSb.append(activity.getString(R.string.sonostube_device)).append(": ").append(deviceModel).append("\n");
                }
                additionalInfoSb.append(activity.getString(R.string.sonostube_android_version))
                        .append(": ").append(Build.VERSION.RELEASE).append("\n");
                // The region code is upper-cased before it is shown.
                additionalInfoSb.append(activity.getString(R.string.sonostube_region))
                        .append(": ").append(Utils.regionCode.toUpperCase()).append("\n");
                if (Utils.uniDevId != null) {
                    additionalInfoSb.append(String.format("Device ID: %s\n", Utils.uniDevId));
                }
                additionalInfoSb.append("----------------------\n");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, email_subject);
                // Inserting at index 0 puts the revision list before the dashed block. The body
                // then reads: revisions, info block, blank line, lifetime service status.
                additionalInfoSb.insert(0, revisedTransContent);
                additionalInfoSb.append("\n");
                additionalInfoSb.append(activity.getString(R.string.sonostube_lifetime_service)).append(": ");
                // Reports whether the lifetime service is unlocked or locked, based on
                // Utils.activated.
                if (Utils.activated) {
                    additionalInfoSb.append(activity.getString(R.string.sonostube_unlocked)).append("\n\n");
                } else {
                    additionalInfoSb.append(activity.getString(R.string.sonostube_locked)).append("\n\n");
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, additionalInfoSb.toString());

                try {
                    // The chooser lets the user pick a mail app. If no activity can handle the
                    // intent, the exception is caught and a toast is shown instead.
                    activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.sonostube_send_email)));
                } catch (ActivityNotFoundException ignored) {
                    activity.showToast(R.string.sonostube_no_email_client);
                }
            }
        });
        // Dismissing tears down the view, which runs onDestroyView and so backToInfo.
        langCloseButton.setOnClickListener(view12 -> dismiss());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on every view teardown, not only on the close button, so the host activity always
        // returns to its info screen.
        activity.backToInfo();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Clearing the checked positions means the next LangFragment starts with no rows
            // marked for sending.
            Utils.checkedTrans.clear();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
