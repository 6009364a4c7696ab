/*
 * Shows the reflow articles as a list inside a bottom sheet dialog. onCreate computes the sheet
 * size from the display and reads the theme. onCreateView then inflates the list, gives it that
 * height and applies any article list stored earlier. onResume sizes the dialog window, attaches
 * the state callback and expands the sheet. setReflowArticleDTOList can be called at any time:
 * before the view exists it only stores the list, and later it fills the adapter and title.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.reflownextgen.dto.ReflowArticleDTO;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.utils.DeviceUtils;

import java.util.List;

/**
 * Bottom sheet displaying the list of reflow nextgen articles.
 */
public class ReflowNextgenBottomSheet extends BottomSheetDialogFragment {

	public static String REFLOW_NEXTGEN_ARTICLES_LIST_FRAGMENT_ID = "reflow_nextgen_articles_list_fragment";

	private static final double DEFAULT_PERCENT_HEIGHT = 0.7;
	private static final double PORTRAIT_PERCENT_HEIGHT = 1.0;
	private static final double DEFAULT_PERCENT_LANDSCAPE_WIDTH = 0.1;

	private int _height;
	private int _width;
	/**
	 * -1 means the margin has not yet been read from resources; getReflowNextgenBottomSheetMargin
	 * loads it once and caches it here.
	 */
	private int _reflowNextgenBottomSheetMargin = -1;

	private BottomSheetBehavior _behavior;
	private BottomSheetBehavior.BottomSheetCallback _callback;

	private View _rootView;

	private LinearLayout _articlesTitleLayout;
	private ImageView _articlesTitleImg;
	private TextView _articlesTitle;

	private UserInterfaceService _userInterfaceService;
	private UserInterfaceService.Theme _theme;
	private ReflowArticleCellViewAdapter _reflowArticleCellViewAdapter;
	/**
	 * Holds the list given before the view exists, so onCreateView can apply it once the adapter
	 * is created.
	 */
	private List<ReflowArticleDTO> _reflowArticleDTOList = null;

	/**
	 * Method to compute the size of bottom sheet
	 * <p>Size depend of screen size and screen orientation
	 */
	private void calculateBottomSheetSize() {
		// main screen size
		Point displaySize = DeviceUtils.getDisplaySize(getContext());

		// Phones take the whole display size.
		if (DeviceUtils.isPhone(getContext())) {
			_width = displaySize.x;
			_height = displaySize.y;
		} else if (DeviceUtils.isInPortrait(getContext())) {
			_width = displaySize.x;
			_height = (int) (_width * PORTRAIT_PERCENT_HEIGHT);
			if (_height > displaySize.y) {
				_height = (int) (displaySize.y * DEFAULT_PERCENT_HEIGHT);
			}
		} else {
			// Tablet in landscape: 80% of the display width and 70% of its height; e.g. 2560x1600
			// gives a width of 2048 and a height of 1120.
			_width = displaySize.x - (int) (displaySize.x * 0.2);
			_height = (int) (displaySize.y * DEFAULT_PERCENT_HEIGHT);
		}
	}

	/**
	 * Method to create View
	 * <p> Create reflow content view
	 *
	 * @param context
	 * @param container
	 * @return
	 */
	private View createReflowView(final Context context, final ViewGroup container) {

		// Get Inflate View
		View view = LayoutInflater.from(context).inflate(R.layout.afdpreader_reflow_nextgen_bar, container, false);
		_articlesTitleLayout = (LinearLayout) view.findViewById(R.id.articlesTitleLayout);
		_articlesTitleImg = (ImageView) view.findViewById(R.id.articlesTitleImg);
		_articlesTitle = (TextView) view.findViewById(R.id.articlesTitle);

		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.article_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		_reflowArticleCellViewAdapter = new ReflowArticleCellViewAdapter(context);
		recyclerView.setAdapter(_reflowArticleCellViewAdapter);

		// Fixes the content height to the computed _height, so calculateBottomSheetSize must have
		// run first (it runs in onCreate, before onCreateView).
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _height));

		// apply theme
		if (_theme != null) {
			_theme.apply(view);
			_articlesTitleImg.setColorFilter(_theme.getTextPrimaryColor());
			_articlesTitleLayout.setBackgroundColor(_theme.getDarkPrimaryColor());
		}
		return view;
	}

	/**
	 * Method to initialize behavior
	 * <p>
	 * - Set bottom sheet size
	 * - Set bottom sheet behaviour callback
	 *
	 * @param view
	 * @param dialog
	 */
	private void initBehavior(View view, Dialog dialog) {
		// The inflated view's parent is the sheet container the behavior is attached to, so this
		// only works once the view is inside the dialog, as it is by onResume.
		_behavior = BottomSheetBehavior.from((View) view.getParent());

		// Set the size
		if (_width > 0) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(dialog.getWindow().getAttributes());
			params.width = _width;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(params);
			dialog.show();
		}

		if (_callback != null) {
			_behavior.setBottomSheetCallback(_callback);
		}
	}

	/**
	 * Method to initialize User Interface components of bottom sheet
	 * <p>Initialize BottomSheetCallback to define interactions
	 */
	private void initializeUI() {
		calculateBottomSheetSize();

		// Collapsed and hidden both dismiss the dialog, so the sheet is either fully expanded or
		// gone.
		_callback = new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {

				switch (newState) {
					case BottomSheetBehavior.STATE_HIDDEN:
						dismiss();
						break;

					case BottomSheetBehavior.STATE_COLLAPSED:
						dismiss();
						break;

					case BottomSheetBehavior.STATE_EXPANDED:
						break;

					default:
						break;
				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {

			}
		};
	}

	public int getReflowNextgenBottomSheetMargin() {
		if (_reflowNextgenBottomSheetMargin == -1) {
			_reflowNextgenBottomSheetMargin = getContext().getResources().getDimensionPixelSize(R.dimen.reflow_nextgen_bottom_sheet_margin);
		}
		return _reflowNextgenBottomSheetMargin;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize User Interface Components
		initializeUI();
		// 9 is the user interface service
		_userInterfaceService = (UserInterfaceService) ((AVEReaderContext) getContext()).getReaderService(9);

		// The theme is read once here and applied in createReflowView; a null theme leaves the
		// layout's own colours.
		_theme = _userInterfaceService.getTheme();

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_rootView = createReflowView(getContext(), container);
		// Replays the list stored before the adapter existed.
		setReflowArticleDTOList(_reflowArticleDTOList);
		return _rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Initialize behavior with data
		initBehavior(_rootView, getDialog());
		// Forces the sheet open each time the fragment resumes.
		_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Re-applies the fullscreen flag to the activity's decor view when the user interface
		// service reports the reader UI as hidden.
		if (!_userInterfaceService.isUIVisible()) {
			getActivity().getWindow()
				.getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	public void setReflowArticleDTOList(List<ReflowArticleDTO> reflowArticleDTOList) {
		_reflowArticleDTOList = reflowArticleDTOList;
		// Before onCreateView the adapter is null, so the list is only stored; a null list is
		// stored but not shown.
		if (_reflowArticleCellViewAdapter == null || reflowArticleDTOList == null) {
			return;
		}

		// The title's format string receives the article count as text.
		_articlesTitle.setText(getResources().getString(R.string.afdpreader_reflow_nextgen_articles_list_bottom_sheet_title, _reflowArticleDTOList.size() + ""));
		_reflowArticleCellViewAdapter.loadDatas(_reflowArticleDTOList);

	}
}
