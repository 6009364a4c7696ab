package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.LayoutElementStatus;
import com.ralvavan.dp.reader.model.Status;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout element containing images element
 * 
 * <p>
 * See {@link LayoutElementDescription}
 * 
 */
public class LEImageCollectionDescription extends LayoutElementDescription
{
	/**
	 * @see java.io.Serializable
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Codes returned by getSlideshowEffect. 0 means no effect, and isSlideshowAutomatic treats 0
	 * as manual.
	 */
	public static final int SLIDESHOW_EFFECT_NONE = 0;
	public static int SLIDESHOW_EFFET_SWYPE = 250;
	public static int SLIDESHOW_EFFECT_FADE = 251;

	private ArrayList<LEImageDescription> _layoutElementsImageDesc = new ArrayList<LEImageDescription>();
	private int _startIndex = 0;

	private int _backgroundColor;
	private int _cellBackgroundColor;
	private boolean _isCanScroll;
	private boolean _isFullScreen;
	private boolean _isCanScrollFullScreen;
	private boolean _isShowCaption;
	private boolean _isShowCaptionFullScreen;
	private boolean _isShowPageControlFullScreen;
	private boolean _isShowPageControl;
	private boolean _isUseBackgroundInLayout;

	/* Ken Burns mode */
	private String _kenBurnsMode;
	private float _kenBurnsDuration;
	private float _kenBurnsDelay;
	private float _kenBurnsAmplitude;

	/* Slideshow data */
	private String _slideshowEffect = "0";
	private boolean _slideshowLoop;
	private float _slideshowImageDuration;
	private float _slideshowTransitionDuration;

	/* Loading info status */
	private int _leLoaded;

	public LEImageCollectionDescription()
	{
		super();

		// _leLoaded counts child images currently in the Loaded state. The collection reports
		// Loaded while at least one child is loaded, not only when all are.
		_leLoaded = 0;
		_isShowCaption = true;
		_slideshowLoop = true;
	}

	/**
	 * Add a {@link LEImageDescription}
	 * 
	 * @param layoutElementsImageDesc
	 *            {@link LEImageDescription} to add
	 */
	public void addLayoutElementImageDescription(LEImageDescription layoutElementsImageDesc)
	{
		// Each added image gets its own pair of listeners. Adding the same image twice registers
		// them twice, so its load changes and memory changes are counted twice.
		_layoutElementsImageDesc.add(layoutElementsImageDesc);

		layoutElementsImageDesc.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.STATE.toString(), new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// The casts require the STATE property to carry Status.LoadState values. Any other
				// type throws ClassCastException.
				Status.LoadState newState = (Status.LoadState) evt.getNewValue();
				Status.LoadState oldState = (Status.LoadState) evt.getOldValue();
				// Moving into Loaded adds one. Moving out of Loaded, to
				// anything but Loaded, subtracts one. Example: with 3 images and 1 loaded, the
				// count is 1 and the collection is Loaded.
				if (newState == Status.LoadState.Loaded)
				{
					_leLoaded++;
					if (_leLoaded >= 1)
					{
						getStatus().setState(Status.LoadState.Loaded);
					}
				}
				else if (oldState == Status.LoadState.Loaded)
				{
					// Example: the only loaded image drops back, the count goes 1 to 0, and the
					// collection returns to Loading. A move from None to Loading leaves the count
					// unchanged.
					_leLoaded--;
					if (_leLoaded < 1)
					{
						getStatus().setState(Status.LoadState.Loading);
					}
				}
			}
		});

		layoutElementsImageDesc.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.MEMORY.toString(), new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Unboxing these values throws NullPointerException if the old or new value is
				// null.
				Long newMemory = (Long) evt.getNewValue();
				Long oldMemory = (Long) evt.getOldValue();
				long totalCurrent = getStatus().getMemorySize();
				// A positive new value is added to the running total. A positive old value is
				// subtracted from it. Example: 0 to 100 adds 100; 100 to 0
				// subtracts 100.
				if (newMemory > 0)
				{
					totalCurrent += newMemory;
				}
				if (oldMemory > 0)
				{
					totalCurrent -= oldMemory;
				}
				getStatus().setMemorySize(totalCurrent);
			}
		});
	}

	/**
	 * @see LayoutElementDescription#clone()
	 */
	@Override
	public Object clone()
	{
		// super.clone() gives a shallow copy. The image list is copied so that adding to one list
		// leaves the other unchanged, but the LEImageDescription objects are shared. Listeners
		// registered earlier still update this original's status and counter, not the clone's.
		LEImageCollectionDescription cloned = (LEImageCollectionDescription) super.clone();

		if (_layoutElementsImageDesc != null)
		{
			cloned._layoutElementsImageDesc = new ArrayList<LEImageDescription>(_layoutElementsImageDesc);
		}

		return cloned;
	}

	/**
	 * Get the backgroundColor
	 * 
	 * @return the backgroundColor
	 */
	@Override
	public int getBackgroundColor()
	{
		return _backgroundColor;
	}

	/**
	 * Get the cell background color
	 * 
	 * @return the cell background
	 */
	public int getCellBackgroundColor()
	{
		return _cellBackgroundColor;
	}

	/**
	 * Get the ken burn amplitude
	 * 
	 * @return the ken burn amplitude
	 */
	public float getKenBurnsAmplitude()
	{
		return _kenBurnsAmplitude;
	}

	/**
	 * Get the ken burn delay
	 * 
	 * @return the ken burn delay
	 */
	public float getKenBurnsDelay()
	{
		return _kenBurnsDelay;
	}

	/**
	 * Get the ken burn duration
	 * 
	 * @return the ken burn duration
	 */
	public float getKenBurnsDuration()
	{
		return _kenBurnsDuration;
	}

	/**
	 * Get the ken burn mode
	 * 
	 * @return the ken burn mode
	 */
	public String getKenBurnsMode()
	{
		return _kenBurnsMode;
	}

	/**
	 * Get a list of {@link LEImageDescription}
	 * 
	 * @return list of {@link LEImageDescription}
	 */
	public List<LEImageDescription> getLayoutElementsImageDescription()
	{
		return _layoutElementsImageDesc;
	}

	/**
	 * Get the slideshow effect for switching image
	 * 
	 * @return slideshow effet
	 */
	public int getSlideshowEffect()
	{
		int slideShowEffect;
		try
		{
			// A numeric string is returned as is, even if it matches no constant. For example, "5"
			// gives 5 and "251" gives fade.
			slideShowEffect = Integer.parseInt(_slideshowEffect);
		}
		catch (NumberFormatException e)
		{
			// Otherwise the effect is chosen by keyword. Text containing both "swipe" and "fade"
			// gives fade because fade is checked last. Unknown text gives 0. A null effect throws
			// NullPointerException here, after parseInt has rejected it.
			slideShowEffect = _slideshowEffect.contains("swipe") ? SLIDESHOW_EFFET_SWYPE : SLIDESHOW_EFFECT_NONE;
			slideShowEffect = _slideshowEffect.contains("fade") ? SLIDESHOW_EFFECT_FADE : slideShowEffect;
		}
		return slideShowEffect;
	}

	/**
	 * Get the slide duration in second
	 * 
	 * @return slide duration in second
	 */
	public float getSlideshowImageDuration()
	{
		return _slideshowImageDuration;
	}

	/**
	 * Get the slide duration in ms
	 * 
	 * @return slide duration in ms
	 */
	public long getSlideshowImageMsDuration()
	{
		// Converts seconds to milliseconds, truncated: 1.5 s gives 1500 and 0.0004 s gives 0.
		return (long) (_slideshowImageDuration * 1000);
	}

	/**
	 * Get the slide transition duration in second
	 * 
	 * @return the slide transition duration in second
	 */
	public float getSlideshowTransitionDuration()
	{
		return _slideshowTransitionDuration;
	}

	/**
	 * Get the slide transition duration in ms
	 * 
	 * @return {@link #getSlideshowTransitionDuration()} in ms
	 */
	public long getSlideshowTransitionMsDuration()
	{
		// Same truncating conversion as getSlideshowImageMsDuration.
		return (long) (_slideshowTransitionDuration * 1000);
	}

	/**
	 * get the start index
	 * 
	 * @return the start index
	 */
	public int getStartIndex()
	{
		return _startIndex;
	}

	/**
	 * Return if one caption is showed
	 * 
	 * @return boolean if one caption is showed
	 */
	public boolean hasCaptionShowed()
	{
		boolean hasCaption = false;
		// Returns true at the first image with a caption that is not null and not empty. An empty
		// list gives false. A caption of only spaces still counts.
		for (LEImageDescription imageDescription : _layoutElementsImageDesc)
		{
			if (!hasCaption && (imageDescription.getCaption() == null || imageDescription.getCaption().contentEquals("")))
			{
				continue;
			}
			hasCaption = true;
			break;
		}
		return hasCaption;
	}

	/**
	 * Return if the layout element can scroll
	 * 
	 * @return true if you can scroll, false otherwise
	 */
	public boolean isCanScroll()
	{
		return _isCanScroll;
	}

	/**
	 * Return if the LE can scroll when in full screen
	 * 
	 * @return if the LE can scroll when in full screen
	 */
	public boolean isCanScrollFullScreen()
	{
		return _isCanScrollFullScreen;
	}

	/**
	 * Return if the Layout element is in full screen or not
	 * 
	 * @return true if in full screen, false otherwise
	 */
	public boolean isFullScreen()
	{
		return _isFullScreen;
	}

	/**
	 * Return the state of displaying the caption when not in full screen
	 * 
	 * @return true if showing caption, false otherwise
	 */
	public boolean isShowCaption()
	{
		return _isShowCaption;
	}

	/**
	 * Return the state of displaying the caption when in full screen
	 * 
	 * @return true if showing caption, false otherwise
	 */
	public boolean isShowCaptionFullScreen()
	{
		return _isShowCaptionFullScreen;
	}

	/**
	 * Return the state of displaying the page control when not in full screen
	 * 
	 * @return true if showing page control, false otherwise
	 */
	public boolean isShowPageControl()
	{
		return _isShowPageControl;
	}

	/**
	 * Return the state of displaying the page control when in full screen
	 * 
	 * @return true if showing page control, false otherwise
	 */
	public boolean isShowPageControlFullScreen()
	{
		return _isShowPageControlFullScreen;
	}

	/**
	 * Return the state of the slide show if it's automatic or manual
	 * 
	 * @return true if automatic, false otherwise
	 */
	public boolean isSlideshowAutomatic()
	{
		// Any nonzero effect code, including one that matches no constant, makes the slideshow
		// automatic.
		return getSlideshowEffect() != 0;
	}

	/**
	 * Return the state of the slide show loop
	 * 
	 * @return true if loop, false otherwise
	 */
	public boolean isSlideshowLoop()
	{
		return _slideshowLoop;
	}

	/**
	 * Return if the background is used in the layout
	 * 
	 * @return true if the background is used in the layout
	 */
	@Deprecated
	public boolean isUseBackgroundInLayout()
	{
		return _isUseBackgroundInLayout;
	}

	/**
	 * Set background color
	 * 
	 * @param backgroundColor
	 *            as int
	 */
	@Override
	public void setBackgroundColor(int backgroundColor)
	{
		_backgroundColor = backgroundColor;
	}

	/**
	 * Set if the LE can scroll
	 * 
	 * @param canScroll
	 *            pass if the LE can scroll or not
	 */
	public void setCanScroll(boolean canScroll)
	{
		_isCanScroll = canScroll;
	}

	/**
	 * Set the LE can scroll when in full screen
	 * 
	 * @param isCanScrollFullScreen
	 *            pass if the LE can scroll or not when in full screen
	 */
	public void setCanScrollFullScreen(boolean isCanScrollFullScreen)
	{
		this._isCanScrollFullScreen = isCanScrollFullScreen;
	}

	/**
	 * Set the cell background color
	 * 
	 * @param cellBackgroundColor
	 *            set the cell background color
	 */
	public void setCellBackgroundColor(int cellBackgroundColor)
	{
		_cellBackgroundColor = cellBackgroundColor;
	}

	/**
	 * Set if the layout element is in full screen mode or not
	 * 
	 * @param fullScreen
	 *            pass if the layout element is in full screen mode or not
	 */
	public void setFullScreen(boolean fullScreen)
	{
		_isFullScreen = fullScreen;
	}

	/**
	 * Set ken burn amplitude
	 * 
	 * @param kenBurnAmplitude
	 *            ken burn amplitude
	 */
	public void setKenBurnsAmplitude(float kenBurnAmplitude)
	{
		this._kenBurnsAmplitude = kenBurnAmplitude;
	}

	/**
	 * Set the ken burn delay
	 * 
	 * @param kenBurnsDelay
	 *            set the ken burn delay
	 */
	public void setKenBurnsDelay(float kenBurnsDelay)
	{
		this._kenBurnsDelay = kenBurnsDelay;
	}

	/**
	 * Set the ken burn duration
	 * 
	 * @param kenBurnsDuration
	 *            ken burn duration
	 */
	public void setKenBurnsDuration(float kenBurnsDuration)
	{
		this._kenBurnsDuration = kenBurnsDuration;
	}

	/**
	 * Set the ken burn mode
	 * 
	 * @param kenBurnsMode
	 *            Set the ken burn mode
	 */
	public void setKenBurnsMode(String kenBurnsMode)
	{
		this._kenBurnsMode = kenBurnsMode;
	}

	/**
	 * Set if the caption is shown when not in full screen
	 * 
	 * @param showCaption
	 *            true if showing caption, false otherwise
	 */
	public void setShowCaption(boolean showCaption)
	{
		_isShowCaption = showCaption;
	}

	/**
	 * Set to show the caption in full screen
	 * 
	 * @param showCaptionFullScreen
	 *            true if showing caption, false otherwise
	 */
	public void setShowCaptionFullScreen(boolean showCaptionFullScreen)
	{
		this._isShowCaptionFullScreen = showCaptionFullScreen;
	}

	/**
	 * Set to show the page control when not in full screen
	 * 
	 * @param showPageControl
	 *            true if showing page control, false otherwise
	 */
	public void setShowPageControl(boolean showPageControl)
	{
		_isShowPageControl = showPageControl;
	}

	/**
	 * Set to show the page control in full screen
	 * 
	 * @param showPageControlFullScreen
	 *            true if showing page control, false otherwise
	 */
	public void setShowPageControlFullScreen(boolean showPageControlFullScreen)
	{
		this._isShowPageControlFullScreen = showPageControlFullScreen;
	}

	/**
	 * Set the slideshow effect
	 * 
	 * @param slideshowEffect
	 *            {@link #getSlideshowEffect()}
	 */
	public void setSlideshowEffect(String slideshowEffect)
	{
		this._slideshowEffect = slideshowEffect;
	}

	/**
	 * Set the slideshow duration in second
	 * 
	 * @param slideshowImageDuration
	 *            {@link #getSlideshowImageDuration()}
	 */
	public void setSlideshowImageDuration(float slideshowImageDuration)
	{
		this._slideshowImageDuration = slideshowImageDuration;
	}

	/**
	 * Set the slideshow loop
	 * 
	 * @param slideshowLoop
	 *            Set the slideshow Loop
	 */
	public void setSlideshowLoop(boolean slideshowLoop)
	{
		this._slideshowLoop = slideshowLoop;
	}

	/**
	 * Set the slideshow transition duration in second
	 * 
	 * @param slideshowTransitionDuration
	 *            {@link #getSlideshowTransitionDuration()}
	 */
	public void setSlideshowTransitionDuration(float slideshowTransitionDuration)
	{
		this._slideshowTransitionDuration = slideshowTransitionDuration;
	}

	/**
	 * Set the start index
	 * 
	 * @param startIndex
	 *            the start index
	 */
	public void setStartIndex(int startIndex)
	{
		_startIndex = startIndex;
	}

	/**
	 * Set if the background is used in the layout
	 * 
	 * @param useBackgroundInLayout
	 *            true if the background is used in the layout, false otherwise
	 */
	@Deprecated
	public void setUseBackgroundInLayout(boolean useBackgroundInLayout)
	{
		_isUseBackgroundInLayout = useBackgroundInLayout;
	}
}
