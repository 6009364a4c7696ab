package com.ralvavan.dp.reader.model.layoutelements.map;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Map layout element settings: map type, start position, gesture and location flags, toolbar
 * buttons and items, and annotations. Both lists start empty and only grow.
 */
public class LEMapDescription extends LayoutElementDescription
{
	
	private static final long	serialVersionUID	= 1L;
	
	private FileSource _fileSource;
	
	private LEMapType _mapType;
	private MapStartPosition _startPosition;
	
	private boolean _isZoomEnabled; 
	private boolean _isPanEnabled;
	private boolean _isUserLocationShowed;
	
	private MapImageButtonDescription _imageButtonFullScreen;
	private MapImageButtonDescription _imageButtonQuitFullScreen;
	
	private MapImageButtonDescription _toolBarImageButton;
	/**
	 * Filled one item per call to setToolBarItems. Insertion order is kept and duplicates are not
	 * filtered.
	 */
	private List<LEMapItems> _toolBarItems = new ArrayList<LEMapDescription.LEMapItems>();
	
	private List<MapAnnotationDescription> _annotations = new ArrayList<MapAnnotationDescription>(); 

	
	/**
	 * Map display type. Its codes start at 2 and match the same-named LEMapItems constants, so a
	 * toolbar item code from 2 to 5 decodes to the same map type.
	 */
	public enum LEMapType
	{
		STANDARD(2),
		SATELLITE(3),
		HYBRID(4),
		TERRAIN(5);
		
		private int _value;
		
		private LEMapType(int value)
		{
			_value = value;
		}
		
		public int getValue()
		{
			return _value;
		}

		/**
		 * Any value other than 2, 3 or 4 yields TERRAIN, so 5, 0 and 99 all decode to TERRAIN. Bad
		 * input never fails here.
		 */
		public static LEMapType getMapType(int value)
		{
			if(value == 2)
				return STANDARD;
			else if(value == 3)
				return SATELLITE;
			else if(value == 4)
				return HYBRID;
			else 
				return TERRAIN;
		}
	}
	
	public enum LEMapItems
	{
		GEOLOCALISATION(0),
		GO_TO_ORIGIN(1),
		STANDARD(2),
		SATELLITE(3),
		HYBRID(4),
		TERRAIN(5);
		
		private int _value;
		
		private LEMapItems(int value)
		{
			_value = value;
		}
		
		public int getValue()
		{
			return _value;
		}

		/**
		 * Uses the same fallback: any code outside 0 to 4, such as 6 or -1, gives TERRAIN.
		 */
		public static LEMapItems getMapItem(int nodeValue)
		{
			if(nodeValue == 0)
				return GEOLOCALISATION;
			else if(nodeValue == 1)
				return GO_TO_ORIGIN;
			else if(nodeValue == 2)
				return STANDARD;
			else if(nodeValue == 3)
				return SATELLITE;
			else if(nodeValue == 4)
				return HYBRID;
			else 
				return TERRAIN;
		}
	}


	/**
	 * @return the annotations
	 */
	public List<MapAnnotationDescription> getAnnotations() 
	{
		// Returns the live list, so changes made through it show up in this description.
		return _annotations;
	}
	
	/**
	 * @return the fileSource
	 */
	public FileSource getFileSource() 
	{
		return _fileSource;
	}

	/**
	 * @return the imageButtonFullScreen
	 */
	public MapImageButtonDescription getImageButtonFullScreen() 
	{
		return _imageButtonFullScreen;
	}
	
	
	/**
	 * @return the imageButtonQuitFullScreen
	 */
	public MapImageButtonDescription getImageButtonQuitFullScreen() 
	{
		return _imageButtonQuitFullScreen;
	}
	
	/**
	 * @return the mapType
	 */
	public LEMapType getMapType()
	{
		return _mapType;
	}

	/**
	 * @return the startPosition
	 */
	public MapStartPosition getStartPosition()
	{
		return _startPosition;
	}

	/**
	 * @return the toolBarImageButton
	 */
	public MapImageButtonDescription getToolBarImageButton()
	{
		return _toolBarImageButton;
	}

	/**
	 * @return the toolBarItems
	 */
	public List<LEMapItems> getToolBarItems()
	{
		return _toolBarItems;
	}

	/**
	 * @return the isPanEnabled
	 */
	public boolean isPanEnabled()
	{
		return _isPanEnabled;
	}

	/**
	 * @return the isUserLocationShowed
	 */
	public boolean isUserLocationShowed()
	{
		return _isUserLocationShowed;
	}

	/**
	 * @return the isZoomEnabled
	 */
	public boolean isZoomEnabled()
	{
		return _isZoomEnabled;
	}

	/**
	 * 
	 * @param annotation the annotation to add
	 */
	public void setAnnotations(MapAnnotationDescription annotation) 
	{
		// Appends rather than replaces. Each call adds one annotation, null included.
		this._annotations.add(annotation);
	}

	/**
	 * @param fileSource the fileSource to set
	 */
	public void setFileSource(FileSource fileSource) 
	{
		// Only the first non-null assignment sticks, and once a source is set, later calls are
		// ignored. Passing null while unset keeps it unset.
		if(this._fileSource == null)
			this._fileSource = fileSource;
	}

	/**
	 * @param imageButtonFullScreen the imageButtonFullScreen to set
	 */
	public void setImageButtonFullScreen(MapImageButtonDescription imageButtonFullScreen) 
	{
		this._imageButtonFullScreen = imageButtonFullScreen;
	}

	/**
	 * @param imageButtonQuitFullScreen the quit full screen button to set
	 */
	public void setImageButtonQuitFullScreen(MapImageButtonDescription imageButtonQuitFullScreen) 
	{
		this._imageButtonQuitFullScreen = imageButtonQuitFullScreen;
	}

	/**
	 * @param mapType the mapType to set
	 */
	public void setMapType(LEMapType mapType)
	{
		this._mapType = mapType;
	}

	/**
	 * @param isPanEnabl the isPanEnabled to set
	 */
	public void setPanEnabl(boolean isPanEnabl)
	{
		this._isPanEnabled = isPanEnabl;
	}

	/**
	 * @param isShow the isUserLocationShowed to set
	 */
	public void setShowUserLocation(boolean isShow)
	{
		this._isUserLocationShowed = isShow;
	}

	/**
	 * @param startPostion the startPosition to set
	 */
	public void setStartPosition(MapStartPosition startPostion)
	{
		this._startPosition = startPostion;
	}

	/**
	 * @param toolBarImageButton the toolBarImageButton to set
	 */
	public void setToolBarImageButton(MapImageButtonDescription toolBarImageButton)
	{
		this._toolBarImageButton = toolBarImageButton;
	}

	/**
	 * @param toolBarItems the toolBar item to add
	 */
	public void setToolBarItems(LEMapItems toolBarItems)
	{
		// Appends one item per call, like setAnnotations.
		this._toolBarItems.add(toolBarItems);
	}

	/**
	 * @param isZoomEnabl the isZoomEnabled to set
	 */
	public void setZoomEnabl(boolean isZoomEnabl)
	{
		this._isZoomEnabled = isZoomEnabl;
	}

}
