/*
 * A Pager without scroll bars that can jump to another article with a cross-fade.
 * goToArticleWithFadeAnim lays a temporary copy of the current page over the pager, switches the
 * pager underneath to the target index, then fades the copy out. onAnimationEnd removes and
 * destroys the copy, and the start and end callbacks notify the fade listener. Pages are cast to
 * ImagesCollectionItem, so the adapter has to supply that type.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionItem;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.widget.pager.adapter.PagerAdapter;

public class PagerDiaporama extends Pager implements Animation.AnimationListener
{

	/**
	 * The temporary copy of the article being left, shown during a fade; null when no copy is
	 * alive.
	 */
	private View _viewTemp;
	private OnFadeAnimationChangeIndex _fadeAnimationChangeIndexListener;

	/**
	 * Tag set on the fading copy.
	 */
	public static final String TAG_VIEW_TEMP = "ViewTemp";

	private AlphaAnimation _animFadeOut;
	/**
	 * Set when a fade starts and cleared in onAnimationEnd.
	 */
	private boolean isRunningFadeAnimation;

	public PagerDiaporama(Context context, AVEDocument.NavigationModeType type)
	{
		super(context, type);

		_showScrollBars = false;
	}

	public void goToArticleWithFadeAnim(int articleIndex)
	{
		// The default fade lasts 375 ms.
		goToArticleWithFadeAnim(articleIndex, 375);
	}

	@SuppressLint("NewApi")
	public void goToArticleWithFadeAnim(int articleIndex, long duration)
	{
		// Check if it's not the same article
		if (_lastIndex != articleIndex)
		{
			// Cancel animation if still running.
			if (_animFadeOut != null)
			{
				// A fade still in progress is cut short, and its copy is removed and destroyed
				// before a new one is built, so at most one copy exists.
				_animFadeOut.cancel();
				if (_viewTemp != null)
				{
					if (((ViewGroup) _viewTemp.getParent()) != null)
					{
						((ViewGroup) _viewTemp.getParent()).removeView(_viewTemp);
					}
					((ILayoutPager) _viewTemp).destroy();
					_viewTemp = null;
				}
			}

			// Creating the temporary view that fades out over the new article
			ImagesCollectionItem lpp = ((ImagesCollectionItem) getCurrentLayoutPager());
			// The Ken Burns frame is copied before the page is hidden, so the fading copy can be
			// frozen at the same crop.
			RectF lastFrame = new RectF(lpp.getKenBurnsImageView().getCurrentFrame());
			lpp.setVisibility(View.INVISIBLE);
			// The copy is built by the adapter for _lastIndex, the article being left. It fills
			// the pager over a transparent background and is given the live page's drawable, so it
			// shows the same image.
			_viewTemp = _adapter.getView(_lastIndex, null, this);
			_viewTemp.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			_viewTemp.setBackgroundColor(Color.TRANSPARENT);
			addView(_viewTemp);
			_viewTemp.setVisibility(View.VISIBLE);	
			((ImagesCollectionItem) _viewTemp).forcePreloadInBackground(false);
			((ImagesCollectionItem) _viewTemp).getLEImage().setBackgroundColor(Color.TRANSPARENT);
			((ImagesCollectionItem) _viewTemp).getLEImage().getKenBurnsImageView().setImageDrawable(lpp.getKenBurnsImageView().getDrawable());
			_viewTemp.setTag(TAG_VIEW_TEMP);

			// Change the index
			unload();

			((View) getCurrentLayoutPager()).setVisibility(View.VISIBLE);
			// Undoes the hide done above before the pager reuses its cells for the target index.
			prepareReuseCell(articleIndex);
			preload();
			setCurrentScreen(articleIndex, false);
			load();
			start();
			
			performIsAtArticle(null, _lastIndex);

			//Fade animation
			if (_viewTemp instanceof ImagesCollectionItem)
			{
				((ImagesCollectionItem) _viewTemp).getKenBurnsImageView().stopAnimationWithCurrent();
				((ImagesCollectionItem) _viewTemp).getKenBurnsImageView().setCurrentFrame(lastFrame);
			}
			
			// Fade animation
			_animFadeOut = new AlphaAnimation(1.0f, 0.0f);
			_animFadeOut.setDuration(duration);
			// Fill-after holds the copy at zero alpha until onAnimationEnd removes it.
			_animFadeOut.setFillAfter(true);
			_animFadeOut.setAnimationListener(this);

			_viewTemp.setAlpha(1f);
			isRunningFadeAnimation = true;
			_viewTemp.startAnimation(_animFadeOut);
		}
	}

	public boolean isRunningFadeAnimation()
	{
		return isRunningFadeAnimation;
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Only the current fade is handled: its copy is detached, destroyed and cleared before the
		// end listener is called.
		if (_animFadeOut == animation)
		{
			isRunningFadeAnimation = false;
			
			if (((ViewGroup) _viewTemp.getParent()) != null)
			{
				((ViewGroup) _viewTemp.getParent()).removeView(_viewTemp);
			}
			
			((ILayoutPager) _viewTemp).destroy();
			
			_viewTemp = null;
			performFadeAnimationChangeIndexEnded(animation);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		if (_animFadeOut == animation)
		{
			performFadeAnimationChangeIndexStart(animation);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			// Example: with scrollX 2160 and a copy 1080 pixels wide, the copy is placed from 2160
			// to 3240.
			if (child == _viewTemp)
			{
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();

				// Keep the temporary view over the currently visible area
				child.layout(getScrollX(), 0, getScrollX() + childWidth, childHeight);
			}
		}
	}

	@Override
	protected void onScrollChanged(int curX, int curY, int prevX, int prevY)
	{
		super.onScrollChanged(curX, curY, prevX, prevY);
	}

	public void performFadeAnimationChangeIndexEnded(Animation animation)
	{
		if (_fadeAnimationChangeIndexListener != null)
		{
			_fadeAnimationChangeIndexListener.onFadeAnimationChangeIndexEnded();
		}
	}

	public void performFadeAnimationChangeIndexStart(Animation animation)
	{
		if (_fadeAnimationChangeIndexListener != null)
		{
			_fadeAnimationChangeIndexListener.onFadeAnimationChangeIndexStart();
		}
	}



	public void setFadeAnimationChangeIndexListener(OnFadeAnimationChangeIndex listener)
	{
		_fadeAnimationChangeIndexListener = listener;
	}

	public static interface OnFadeAnimationChangeIndex
	{
		/**
		 * Method called when the Fade animation between two articles starts.
		 * 
		 */
		public void onFadeAnimationChangeIndexStart();
		
		/**
		 * Method called when the Fade animation between two articles is over.
		 * 
		 */
		public void onFadeAnimationChangeIndexEnded();
	}

	/**
	 * Set the {@link PagerAdapter} that will supply views for this pager as
	 * needed.
	 * 
	 * @param adapter
	 *            the adapter to use
	 * 
	 * @param alreadyloaded
	 *            telling that pages are already created and loaded.
	 */
	@Override
	public void setAdapter(PagerAdapter adapter, boolean alreadyloaded)
	{
		super.setAdapter(adapter, alreadyloaded);
	}
}
