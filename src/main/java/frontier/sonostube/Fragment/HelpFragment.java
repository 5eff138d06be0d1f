/*
 * Shows a help dialog made of one or two rows of help images, with an optional numbered header
 * above each row. The image content arrives as a list of rows, each row a list of drawable
 * resource ids, passed to newInstance and kept in helpContents. onCreateView sets fonts, reads
 * that list, fills and reveals the matching ImageViews and headers, and wires the close button to
 * dismiss the dialog.
 */
package frontier.sonostube.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.List;

public class HelpFragment extends BaseDialogFragment {

    /**
     * Outer list is rows, inner list is drawable ids for that row; null when built through the
     * public no-argument constructor, in which case onCreateView fills no images.
     */
    private List<List<Integer>> helpContents = null;

    public static HelpFragment newInstance(List<List<Integer>> helpContents) {
        return new HelpFragment(helpContents);
    }

    public HelpFragment() {
    }

    private HelpFragment(List<List<Integer>> helpContents) {
        this.helpContents = helpContents;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        TextView tvTitle = (TextView)view.findViewById(R.id.help_title);
        TextView tvFirstHeader = (TextView)view.findViewById(R.id.help_header_first);
        TextView tvSecondHeader = (TextView)view.findViewById(R.id.help_header_second);
        ImageView ivFirstFirst = (ImageView)view.findViewById(R.id.help_image_first);
        ImageView ivFirstSecond = (ImageView)view.findViewById(R.id.help_image_second);
        ImageView ivSecondFirst = (ImageView)view.findViewById(R.id.help_image_third);
        ImageView ivSecondSecond = (ImageView)view.findViewById(R.id.help_image_fourth);
        ImageButton ibClose = (ImageButton)view.findViewById(R.id.help_close);

        tvTitle.setTypeface(Utils.boldPanton);
        tvFirstHeader.setTypeface(Utils.semiBoldPanton);
        tvSecondHeader.setTypeface(Utils.semiBoldPanton);

        // Only outer sizes 1 and 2 are handled; an empty list or three or more rows leaves the
        // headers and images as the layout defines them. Images are only ever made visible here,
        // never hidden.
        if (helpContents != null) {
            // A single row needs no "option N" label, so both headers are removed from the layout.
            if (helpContents.size() == 1) {
                tvFirstHeader.setVisibility(View.GONE);
                tvSecondHeader.setVisibility(View.GONE);

                List<Integer> ids = helpContents.get(0);
                // Each row shows at most two images; an inner list of any other size, including
                // empty, sets nothing for that row.
                if (ids.size() == 1) {
                    ivFirstFirst.setImageResource(ids.get(0));
                    ivFirstFirst.setVisibility(View.VISIBLE);
                } else if (ids.size() == 2) {
                    ivFirstFirst.setImageResource(ids.get(0));
                    ivFirstFirst.setVisibility(View.VISIBLE);
                    ivFirstSecond.setImageResource(ids.get(1));
                    ivFirstSecond.setVisibility(View.VISIBLE);
                }
            } else if (helpContents.size() == 2){
                // Headers read as the localized option word followed by " 1" and " 2", one per
                // row.
                tvFirstHeader.setText(activity.getString(R.string.sonostube_option) + " 1");
                tvFirstHeader.setVisibility(View.VISIBLE);
                tvSecondHeader.setText(activity.getString(R.string.sonostube_option) + " 2");
                tvSecondHeader.setVisibility(View.VISIBLE);

                List<Integer> ids = helpContents.get(0);
                if (ids.size() == 1) {
                    ivFirstFirst.setImageResource(ids.get(0));
                    ivFirstFirst.setVisibility(View.VISIBLE);
                } else if (ids.size() == 2) {
                    ivFirstFirst.setImageResource(ids.get(0));
                    ivFirstFirst.setVisibility(View.VISIBLE);
                    ivFirstSecond.setImageResource(ids.get(1));
                    ivFirstSecond.setVisibility(View.VISIBLE);
                }
                ids = helpContents.get(1);
                if (ids.size() == 1) {
                    ivSecondFirst.setImageResource(ids.get(0));
                    ivSecondFirst.setVisibility(View.VISIBLE);
                } else if (ids.size() == 2) {
                    ivSecondFirst.setImageResource(ids.get(0));
                    ivSecondFirst.setVisibility(View.VISIBLE);
                    ivSecondSecond.setImageResource(ids.get(1));
                    ivSecondSecond.setVisibility(View.VISIBLE);
                }
            }
        }

        // The close button is the dismissal path this fragment wires up itself.
        ibClose.setOnClickListener(v -> {
            this.dismiss();
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
