/*
 * Dialog for choosing search filters: type, sort, upload date, duration and quality, each shown in
 * its own list whose adapter holds the pending pick. Apply copies the picks into the shared
 * Utils.sel* fields only when at least one differs, then reports RESULT_OK to the target fragment
 * through onActivityResult; close dismisses without copying anything. Utils.bEnableVideoFilters is
 * set from the applied type when the view is built, and updateVideoFilters redraws the duration
 * and quality lists on the UI thread.
 */
package frontier.sonostube.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Duration.DurationAdapter;
import frontier.sonostube.Quality.QualityAdapter;
import frontier.sonostube.R;
import frontier.sonostube.Sort.SortAdapter;
import frontier.sonostube.Type.TypeAdapter;
import frontier.sonostube.Upload.UploadAdapter;
import frontier.sonostube.Utils;

public class FilterFragment extends BaseDialogFragment {
	private TypeAdapter typeAdapter = null;
	private LinearLayoutManager typeListLayoutManager = null;
	private SortAdapter sortAdapter = null;
	private LinearLayoutManager sortListLayoutManager = null;
	private UploadAdapter uploadAdapter = null;
	private LinearLayoutManager uploadListLayoutManager = null;
	private DurationAdapter durationAdapter = null;
	private LinearLayoutManager durationListLayoutManager = null;
	private QualityAdapter qualityAdapter = null;
	private LinearLayoutManager qualityListLayoutManager = null;

	public FilterFragment() {
		// Required empty public constructor
	}

	public static FilterFragment newInstance() {
		return new FilterFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup layout managers
		typeListLayoutManager = new LinearLayoutManager(getContext());
		typeAdapter = new TypeAdapter(activity, this);
		sortListLayoutManager = new LinearLayoutManager(getContext());
		sortAdapter = new SortAdapter(activity);
		uploadListLayoutManager = new LinearLayoutManager(getContext());
		uploadAdapter = new UploadAdapter(activity);
		durationListLayoutManager = new LinearLayoutManager(getContext());
		durationAdapter = new DurationAdapter(activity);
		qualityListLayoutManager = new LinearLayoutManager(getContext());
		qualityAdapter = new QualityAdapter(activity);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filter, container, false);

		// Setup views and texts
		ImageButton applyButton = view.findViewById(R.id.filter_apply_button);
		ImageButton closeButton = view.findViewById(R.id.filter_close_button);

		TextView filterTitle = view.findViewById(R.id.filter_title);
		TextView typeTitle = view.findViewById(R.id.filter_type);
		TextView sortTitle = view.findViewById(R.id.filter_sort);
		TextView uploadTitle = view.findViewById(R.id.filter_upload);
		TextView durationTitle = view.findViewById(R.id.filter_duration);
		TextView qualityTitle = view.findViewById(R.id.filter_quality);

		filterTitle.setTypeface(Utils.boldPanton);
		typeTitle.setTypeface(Utils.semiBoldPanton);
		sortTitle.setTypeface(Utils.semiBoldPanton);
		uploadTitle.setTypeface(Utils.semiBoldPanton);
		durationTitle.setTypeface(Utils.semiBoldPanton);
		qualityTitle.setTypeface(Utils.semiBoldPanton);

		// Setup recycler views
		RecyclerView typeList = view.findViewById(R.id.type_list);
		typeList.setHasFixedSize(false);
		typeList.setLayoutManager(typeListLayoutManager);
		typeList.setAdapter(typeAdapter);

		RecyclerView sortList = view.findViewById(R.id.sort_list);
		sortList.setHasFixedSize(false);
		sortList.setLayoutManager(sortListLayoutManager);
		sortList.setAdapter(sortAdapter);

		RecyclerView uploadList = view.findViewById(R.id.upload_list);
		uploadList.setHasFixedSize(false);
		uploadList.setLayoutManager(uploadListLayoutManager);
		uploadList.setAdapter(uploadAdapter);

		RecyclerView durationList = view.findViewById(R.id.duration_list);
		durationList.setHasFixedSize(false);
		durationList.setLayoutManager(durationListLayoutManager);
		durationList.setAdapter(durationAdapter);

		RecyclerView qualityList = view.findViewById(R.id.quality_list);
		qualityList.setHasFixedSize(false);
		qualityList.setLayoutManager(qualityListLayoutManager);
		qualityList.setAdapter(qualityAdapter);

		// Enable/disable video filters
		Utils.bEnableVideoFilters = Utils.selType.equals("video");

		applyButton.setOnClickListener(v -> {
			// When nothing differs, the dialog only closes and the target fragment is not
			// notified.
			if (!Utils.selType.equals(typeAdapter.selType) ||
					!Utils.selSort.equals(sortAdapter.selSort) ||
					!Utils.selUpload.equals(uploadAdapter.selUpload) ||
					!Utils.selDuration.equals(durationAdapter.selDuration) ||
					!Utils.selQuality.equals(qualityAdapter.selQuality)) {
				Utils.selType = typeAdapter.selType;
				Utils.selSort = sortAdapter.selSort;
				Utils.selUpload = uploadAdapter.selUpload;
				Utils.selDuration = durationAdapter.selDuration;
				Utils.selQuality = qualityAdapter.selQuality;

				// The target fragment is whatever the caller registered; if there is none, the
				// picks are still saved but no one is notified.
				Fragment fragment = getTargetFragment();
				if (fragment != null) {
					fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, activity.getIntent());
				}
			}
			// Closes in both cases, whether or not anything changed.
			dismiss();
		});
		closeButton.setOnClickListener(v -> dismiss());

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread; only the duration and quality
	 * lists are rebound.
	 */
	public void updateVideoFilters() {
		activity.runOnUiThread(() -> {
			durationAdapter.notifyDataSetChanged();
			qualityAdapter.notifyDataSetChanged();
		});
	}
}
