/*
 * Shows a clipping tree as two ClippingGridLayout grids inside a ViewSwitcher. Child 0 lists the
 * controller's root directory and child 1 lists the current subfolder, with a 350 ms fade out and
 * in when switching between them. Every constructor runs the same build sequence: create the grids
 * and switcher, make the layout params and fades, wire the grid listener, add the views, then
 * attach the animations. Styling setters pass each value to both grids so they look alike. Grid
 * callbacks go to _onClippingGridLayoutListener; when that is this layout, folder taps switch
 * grids through showDirectory and clip taps go to the issues controller.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.kioskwidgets.issues.IssuesController;

public class ClippingBrowserLayout extends RelativeLayout implements ClippingGridLayout.OnClippingGridLayoutListener
{

	protected ClippingBrowserController _clippingControler;
	protected ClippingGridLayout _clippingMainGrid;
	protected ClippingGridLayout _clippingFolderGrid;
	protected ViewSwitcher _gridViewSwitcher;
	/**
	 * Folder that the second grid shows; starts as the root and is replaced by showDirectory.
	 */
	protected ClippingDirectory _currentFolder;
	protected ClippingDirectory _mainDirectory;
	/**
	 * Receiver of both grids' callbacks; it stays null in the three constructors without a
	 * controller.
	 */
	protected ClippingGridLayout.OnClippingGridLayoutListener _onClippingGridLayoutListener;

	// Layout params
	protected ViewGroup.LayoutParams _clippingFolderGridLayoutParams;
	protected ViewGroup.LayoutParams _mainClippingGridLayoutParams;
	protected LayoutParams _gridViewSwitcherLayoutParams;
	/**
	 * Set only by the four-argument constructor. While it is null, onShowClipping does nothing.
	 */
	protected IssuesController _issuesControler;

	// Animations
	protected AccelerateInterpolator _fadeInterpolator;
	protected AccelerateInterpolator _apparitionInterpolator;
	protected Animation _animDownloadVisibilityOut;
	protected Animation _animDownloadVisibilityIn;

	/**
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ClippingBrowserLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// This constructor and the next two leave the controller, directories and listener null,
		// so the grids are built with null values.
		createInternalComponents();
		createInternalLayoutParams();
		createInternalAnimations();
		initInternalListeners();
		addInternalComponents();
		addInternalAnimations();
	}

	/**
	 * 
	 * @param context
	 * @param attrs
	 */
	public ClippingBrowserLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		createInternalComponents();
		createInternalLayoutParams();
		createInternalAnimations();
		initInternalListeners();
		addInternalComponents();
		addInternalAnimations();
	}

	/**
	 * 
	 * @param context
	 */
	public ClippingBrowserLayout(Context context)
	{
		super(context);
		createInternalComponents();
		createInternalLayoutParams();
		createInternalAnimations();
		initInternalListeners();
		addInternalComponents();
		addInternalAnimations();
	}

	/**
	 * 
	 * @param context
	 * @param controler
	 */
	public ClippingBrowserLayout(Context context, ClippingBrowserController controler)
	{
		super(context);
		// This layout handles its own grid events, including folder navigation and opening clips.
		_onClippingGridLayoutListener = this;
		_clippingControler = controler;
		_mainDirectory = controler.getMainDirectory();
		_currentFolder = _mainDirectory;
		// The fields above must be set first, because the grids take the directory and controller
		// when they are constructed.
		createInternalComponents();
		createInternalLayoutParams();
		createInternalAnimations();
		initInternalListeners();
		addInternalComponents();
		addInternalAnimations();
	}

	/**
	 * 
	 * @param context
	 * @param controler
	 * @param onClippingGridLayoutListener
	 */
	public ClippingBrowserLayout(Context context, ClippingBrowserController controler,
			ClippingGridLayout.OnClippingGridLayoutListener onClippingGridLayoutListener)
	{
		super(context);
		_onClippingGridLayoutListener = onClippingGridLayoutListener;
		_clippingControler = controler;
		_mainDirectory = controler.getMainDirectory();
		_currentFolder = _mainDirectory;
		createInternalComponents();
		createInternalLayoutParams();
		createInternalAnimations();
		initInternalListeners();
		addInternalComponents();
		addInternalAnimations();
	}

	/**
	 * 
	 * @param context
	 * @param controler
	 * @param onClippingGridLayoutListener
	 * @param issuesControler
	 */
	public ClippingBrowserLayout(Context context, ClippingBrowserController controler,
			ClippingGridLayout.OnClippingGridLayoutListener onClippingGridLayoutListener, IssuesController issuesControler)
	{
		super(context);
		_onClippingGridLayoutListener = onClippingGridLayoutListener;
		_clippingControler = controler;
		_issuesControler = issuesControler;
		_mainDirectory = controler.getMainDirectory();
		_currentFolder = _mainDirectory;
		createInternalComponents();
		createInternalLayoutParams();
		createInternalAnimations();
		initInternalListeners();
		addInternalComponents();
		addInternalAnimations();
	}

	// Internals.

	protected void createInternalComponents()
	{
		// Both grids start on the root, since _currentFolder still equals _mainDirectory here.
		_clippingMainGrid = new ClippingGridLayout(getContext(), _mainDirectory, _clippingControler);
		_clippingFolderGrid = new ClippingGridLayout(getContext(), _currentFolder, _clippingControler);

		_gridViewSwitcher = new ViewSwitcher(getContext());
	}

	/**
	 * Create the components' layout params.
	 */
	protected void createInternalLayoutParams()
	{
		_mainClippingGridLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		_clippingFolderGridLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		_gridViewSwitcherLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Creates the animations used in the class, like the fade in and fade out.
	 */
	protected void createInternalAnimations()
	{
		_fadeInterpolator = new AccelerateInterpolator();
		_apparitionInterpolator = new AccelerateInterpolator();
		// Fade out over 350 ms for the grid being left and fade in for the one being entered, each
		// with an accelerating curve.
		_animDownloadVisibilityOut = new AlphaAnimation(1f, 0f);
		_animDownloadVisibilityOut.setDuration(350);
		_animDownloadVisibilityOut.setInterpolator(_fadeInterpolator);

		_animDownloadVisibilityIn = new AlphaAnimation(0f, 1f);
		_animDownloadVisibilityIn.setDuration(350);
		_animDownloadVisibilityIn.setInterpolator(_apparitionInterpolator);
	}

	/**
	 * Public and rerun by setOnClippingGridLayoutListener, so a replaced listener reaches both
	 * grids.
	 */
	public void initInternalListeners()
	{
		_clippingMainGrid.setOnClippingGridLayoutListener(_onClippingGridLayoutListener);
		_clippingFolderGrid.setOnClippingGridLayoutListener(_onClippingGridLayoutListener);
	}

	/**
	 * Adds the various components into their container.
	 */
	protected void addInternalComponents()
	{
		// Add order fixes the child indices: main grid 0, folder grid 1. showCurrentFolder,
		// showMainDirectory and isMainDirectoryShown rely on these indices.
		_gridViewSwitcher.addView(_clippingMainGrid, _mainClippingGridLayoutParams);
		_gridViewSwitcher.addView(_clippingFolderGrid, _clippingFolderGridLayoutParams);
		addView(_gridViewSwitcher, _gridViewSwitcherLayoutParams);

	}

	protected void addInternalAnimations()
	{
		_gridViewSwitcher.setInAnimation(_animDownloadVisibilityIn);
		_gridViewSwitcher.setOutAnimation(_animDownloadVisibilityOut);
	}

	// Getters, setters and utils.

	public void createFolder()
	{
		// New folders are created through the main grid only.
		if (_clippingMainGrid != null)
		{
			_clippingMainGrid.createFolder();
		}
	}

	// UI & Mutators.
	public void setGridItemWidth(int newWidth)
	{
		_clippingMainGrid.setGridItemWidth(newWidth);
		_clippingFolderGrid.setGridItemWidth(newWidth);
	}

	public void setBestGridItemWidth(int bestWidth)
	{
		_clippingMainGrid.setBestGridItemWidth(bestWidth);
		_clippingFolderGrid.setBestGridItemWidth(bestWidth);
	}

	public void setGridItemHeight(int newHeight)
	{
		_clippingMainGrid.setGridItemHeight(newHeight);
		_clippingFolderGrid.setGridItemHeight(newHeight);
	}

	public void setDirectoryTextHelperResource(int ressourceId)
	{
		_clippingMainGrid.setDirectoryTextHelperRessource(ressourceId);
		_clippingFolderGrid.setDirectoryTextHelperRessource(ressourceId);
	}

	public void setDirectoryTextHelperColor(int color)
	{
		_clippingMainGrid.setDirectoryTextHelperColor(color);
		_clippingFolderGrid.setDirectoryTextHelperColor(color);
	}

	public void setMainDirectoryTextHelperResource(int textValueResourceID)
	{
		_clippingMainGrid.setMainDirectoryTextHelperRessource(textValueResourceID);
		_clippingFolderGrid.setMainDirectoryTextHelperRessource(textValueResourceID);
	}

	public void setMainDirectoryTextHelperColor(int colorResourceId)
	{
		_clippingMainGrid.setMainDirectoryTextHelperColor(colorResourceId);
		_clippingFolderGrid.setMainDirectoryTextHelperColor(colorResourceId);
	}

	public void setHeaderTextColor(int color)
	{
		_clippingMainGrid.setHeaderTextColor(color);
		_clippingFolderGrid.setHeaderTextColor(color);
	}

	public void setOnClippingGridLayoutListener(ClippingGridLayout.OnClippingGridLayoutListener onClippingGridLayoutListener)
	{
		// Rewiring is needed because each grid keeps its own copy of the listener.
		_onClippingGridLayoutListener = onClippingGridLayoutListener;
		initInternalListeners();
	}

	public ClippingGridLayout.OnClippingGridLayoutListener getOnClippingGridLayoutListener()
	{
		return _onClippingGridLayoutListener;
	}

	public void setOnInitClippingItemListener(ClippingAdapter.OnInitClippingItemListener initClippingItemListener)
	{
		_clippingMainGrid.setOnInitClippingItemListener(initClippingItemListener);
		_clippingFolderGrid.setOnInitClippingItemListener(initClippingItemListener);
	}

	public void showDirectory(ClippingDirectory clippingDirectory)
	{
		// Traced with root R and current F. If the folder grid is visible, asking for R switches
		// to the main grid and asking for F changes nothing. If the main grid is visible, asking
		// for R or F points the folder grid at F and shows it. Any other folder G becomes current
		// and is shown.
		if (clippingDirectory.equals(_currentFolder) || clippingDirectory.equals(_mainDirectory))
		{
			if (!isMainDirectoryShown())
			{
				if (clippingDirectory.equals(_mainDirectory))
				{
					showMainDirectory();
				}
				return;
			}
			_clippingFolderGrid.setClippingDirectory(_currentFolder);
		}
		else
		{
			_currentFolder = clippingDirectory;
			_clippingFolderGrid.setClippingDirectory(clippingDirectory);
		}
		showCurrentFolder();
	}

	public void showCurrentFolder()
	{
		// Switches only from the main grid, so repeated calls do nothing.
		if (isMainDirectoryShown())
		{
			_gridViewSwitcher.setDisplayedChild(1);
		}
	}

	public void showMainDirectory()
	{
		// Switches only from the folder grid, the reverse of showCurrentFolder.
		if (!isMainDirectoryShown())
		{
			_gridViewSwitcher.setDisplayedChild(0);
		}
	}

	public boolean isMainDirectoryShown()
	{
		return _gridViewSwitcher.getDisplayedChild() == 0;
	}

	// Listening to ClippingGridLayout.

	@Override
	public void onShowClipping(ClippingClip clippingClip)
	{
		if (_issuesControler == null)
		{
			return;
		}
		_issuesControler.getIssueForID(clippingClip.getIssueId());
		// Looks up the clip's issue by id and passes it with the clip's location map; no view is
		// passed as the first argument.
		_issuesControler.onReadActionHappened(null,
				this,
				_issuesControler.getIssueForID(clippingClip.getIssueId()),
				clippingClip.getLocationMap());
	}

	@Override
	public void onShowFolder(ClippingDirectory directory)
	{
		showDirectory(directory);
	}

	@Override
	public void onCreateClippingMenu(ActionMode actionMode)
	{

	}
}
