/*
 * A LayoutContainer for a page nested inside another, with a transparent background, zoom allowed
 * up to 5, and no page listeners, glass pane, page background or pager scroll listeners.
 * computePadding chooses fit or fill padding from the page content mode and, for sub-layout pages,
 * from their orientation and how the container and page aspect ratios compare. After elements load
 * or bounds change, it passes its bounds to the parent SubLayoutPagerPage for scroll bars. Touch
 * gestures go through a SubLayoutContainerEventWellListener made in the constructor.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Color;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;

import java.util.List;

public class SubLayoutContainer extends LayoutContainer
{
	private static String				LOG_TAG				= "SubLayoutContainer";

	protected ITouchEventWell	_parentEventWell;
	protected SubLayoutContainerEventWellListener		_eventWellListener;

	public SubLayoutContainer(Context context, ITouchEventWell parentEventWell)
	{
		super(context);
		_parentEventWell = parentEventWell;

		_isAutorizedScale = true;

		_eventWellListener = new SubLayoutContainerEventWellListener(this);
		_backgroundColor = Color.TRANSPARENT;
		setActivatedParallaxAnimation(false);
	}

	@Override
	public LayoutContainerEventWellListener getEventWellListener()
	{
		return _eventWellListener;
	}
	
	@Override
	public double getMaxScale()
	{
		// A fixed upper zoom bound for every page.
		return 5.0;
	}

	public ITouchEventWell getParentEventWell()
	{
		return _parentEventWell;
	}
	
	@Override
	protected void setLayoutContainerBackground(Page page)
	{
		
	}

	@Override
	protected void registerPageListeners()
	{
		//Preventing the use of method from LayoutContainer
	}

	@Override
	protected void unregisterPageListener()
	{
		//Preventing the use of method from LayoutContainer
	}

	public void computePaddingDisplayFillInTermsOfScrollDirection(Constants.Rect pageRect, Constants.Rect layoutContainerRect, boolean useWidthRatio)
	{
		double pageWidth = pageRect.size.width;
		double pageHeight = pageRect.size.height;
		double containerWidth = layoutContainerRect.size.width;
		double containerHeight = layoutContainerRect.size.height;
		// Reset before the fit or fill helpers run.
		_screenFitScale = 1d;

		// Ratios are rounded to two decimals before comparing, so 1.333 and 1.334 both give 1.33
		// and count as equal, which falls through to fill. A horizontal sub-layout page in a wider
		// container is fitted: container 1600x900 (1.78) against page 1000x1000 (1.0).
		if ((_currentPage instanceof LESubLayoutPageDescription) && (Math.round((containerWidth / containerHeight)*100)/100f > Math.round((pageWidth / pageHeight)*100)/100f) && !(((LESubLayoutPageDescription) _currentPage).isVertical()))
		{
			//If the page is horizontal and the container ratio is wider than the page ratio, fit the page
			computePaddingDisplayFit(pageRect, layoutContainerRect);
		}
		else if(!(_currentPage instanceof LESubLayoutPageDescription))
		{
			// Pages that are not sub-layout descriptions are always filled.
			computePaddingDisplayFill(pageRect, layoutContainerRect, useWidthRatio);
		}
		else if((Math.round (layoutContainerRect.size.width / layoutContainerRect.size.height * 100) / 100f < Math.round((pageWidth / pageHeight)*100)/100f) && (((LESubLayoutPageDescription) _currentPage).isVertical()))
		{
			// A vertical sub-layout page in a container narrower than itself is fitted.
			computePaddingDisplayFit(pageRect, layoutContainerRect);
		}
		else
		{
			// Any other sub-layout case is filled.
			computePaddingDisplayFill(pageRect, layoutContainerRect, useWidthRatio);
		}
	}
	
	@Override
	public void computePadding()
	{
		Constants.Rect layoutContainerRect = _bounds;
		// Both paddings are cleared first, so the helpers start from zero.
		_pageHorizontalPadding = 0;
		_pageVerticalPadding = 0;

		// Content mode 1 fills without the width ratio, 2 and 4 fit, and every other mode fills
		// with the width ratio.
		switch (_currentPage.getPageContentMode())
		{
		case 1:
			Constants.Rect pageRect = new Constants. Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height);
			computePaddingDisplayFillInTermsOfScrollDirection(pageRect, layoutContainerRect, false);
			break;

		case 2:
		case 4:
			pageRect = new Constants. Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height);
			computePaddingDisplayFit(pageRect, layoutContainerRect);
			break;
		default:
			pageRect = new Constants. Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height);
			computePaddingDisplayFillInTermsOfScrollDirection(pageRect, layoutContainerRect, true);
			break;
		}

		// Applied only after the chosen helper has computed the paddings.
		applyPadding();
	}

	@Override
	public void updateModel(Page model)
	{
		super.updateModel(model);
	}
	
	@Override
	protected void performFinishedLELoading(List<LayoutElement<?>> items)
	{
		// Loading results are ignored when no page is set; otherwise bounds are recomputed at once
		// so the parent's scroll bars match.
		if(_currentPage != null)
		{
			super.performFinishedLELoading(items);
			updateBounds();
		}
	}

	@Override
	public void updateBounds()
	{
		super.updateBounds();
		//Update the ScrollBars
		if(getParent() != null)
		{
			// Any parent that is not a SubLayoutPagerPage raises a ClassCastException here.
			SubLayoutPagerPage parentPager = (SubLayoutPagerPage) getParent();
			parentPager.updateScrollBars(_bounds);
		}
	}

	@Override
	public void onPageTransitionStart()
	{
		super.onPageTransitionStart();
	}
	
	/**
	 * Makes the thumbnail background transparent.
	 * @see com.ralvavan.dp.reader.engine.navigation.LayoutContainer#initPreview(boolean)
	 */
	@Override
	public void initPreview(boolean isAutomaticPreview)
	{
		// Only makes the thumbnail background transparent; the base implementation is not called.
		_backGroundThumbView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	protected void buildGlassPan()
	{
		//Not needed for the SubLayoutContainer
	}
	
	@Override
	protected int getCurrentIndexInPager(Pager pager, ScrollOrientation orientation)
	{
		// The page's index in its article is returned, whatever the pager or orientation.
		return _currentPage.getIndexInArticle();
	}
	
	protected void unregisterPagerScrollListener()
	{
		
	}
	
	public void registerPagerScrollListeners()
	{
		
	}
}
