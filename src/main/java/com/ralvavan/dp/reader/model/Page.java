/*
 * Models one page of the reader layout: its identifiers, file, preview and thumbnail paths, size,
 * alignment, content mode, and lists of layout elements, background elements, reading motions and
 * markers. Elements given to add() get this page as parent and two status listeners that feed the
 * page's PageStatus, so the page's loaded-element count and total memory follow each element's own
 * status. getBestLayout picks one of the page's layout descriptions for the device orientation,
 * falling back to an undefined orientation and then to any entry. Pages cross component boundaries
 * as Parcelables rebuilt through CREATOR. The copy constructor shares every object reference with
 * its source, while clone makes new list and size objects but still shares the elements inside
 * them.
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Class which contains information about a specific Page describes in the
 * layout. It contains some meta-data information about the background color of
 * the Page and an absolute size (in case of a specific size is needed
 * alltogether to generate an correct size for the Page).
 *
 */
@SuppressWarnings("serial")
public class Page implements Parcelable {

	/**
	 * Alignment grid read row by row from top-left (0) to bottom-right (8); -1 means none was
	 * given and is the value the no-argument constructor sets.
	 */
	public static final int POSITION_TOP_LEFT = 0;
	public static final int POSITION_TOP_CENTER = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_MIDDLE_LEFT = 3;
	public static final int POSITION_MIDDLE_CENTER = 4;
	public static final int POSITION_MIDDLE_RIGHT = 5;
	public static final int POSITION_BOTTOM_LEFT = 6;
	public static final int POSITION_BOTTOM_CENTER = 7;
	public static final int POSITION_BOTTOM_RIGHT = 8;
	public static final int POSITION_UNSPECIFIED = -1;

	/**
	 * The first three modes are chained by +1, so they are 0, 1 and 2; fullscreen jumps to 5 and
	 * -1 means unspecified. New pages default to MODE_FILL_WITH_SCROLL.
	 */
	public static final int MODE_FILL_WITH_SCROLL = 0;
	public static final int MODE_FILL_WITHOUT_SCROLL = MODE_FILL_WITH_SCROLL + 1;
	public static final int MODE_FIT = MODE_FILL_WITHOUT_SCROLL + 1;
	public static final int MODE_FULLSCREEN = 5;
	public static final int MODE_UNSPECIFIED = -1;

	/**
	 * Both factory methods exist for the Parcelable contract; createFromParcel delegates to the
	 * protected Parcel constructor, which restores only the fields writeToParcel sends.
	 */
	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
		@Override
		public Page createFromParcel(Parcel in) {
			return new Page(in);
		}

		@Override
		public Page[] newArray(int size) {
			return new Page[size];
		}
	};

	/**
	 * Holds the placeholder text "No Parent Article" until a setter or the Parcel constructor
	 * replaces it.
	 */
	protected String _parentArticleID;

	private int _pageContentMode = MODE_FILL_WITH_SCROLL;

	private int _alignmentPosition;
	
	protected String _fileName;
	protected String _previewFilePath;
	protected String _thumbnailFilePath;
	protected String _backgroundColor;
	protected Constants.Size _size;

	protected String _name;
	protected String _id;
	protected String _index;
	protected int _indexInPDF = 0;
	protected String _pageIndex;
	protected String _statTag;
	protected Object _tag;
	protected Layout _parentLayout;

	/**
	 * Only _layoutElements takes part in load tracking; background elements are never given a
	 * parent page or listeners, so they never change the page's loaded count.
	 */
	protected List<LayoutElementDescription> _layoutElements, _backgroundElements;
	protected List<ReadingMotion> _readingMotions;

	private int _articleIndex;
	private int _indexInSpread;
	private int _indexInArticle;

	/**
	 * Stays null until setLayoutDescriptions is called; findRefLayoutByOrientation and
	 * getBestLayout dereference it, so it must be set before either is used.
	 */
	private Hashtable<String, LayoutDescription> _layoutDescriptions;

	/**
	 * The copy constructor and clone reuse this same instance, so load state and memory changes
	 * show through every page that shares it.
	 */
	private PageStatus _pageStatus;

	private String _resource;

	private String _resourcesPath;

	private float _originalScale;

	private ReaderSettings _readerSettings;

	private boolean _hasPreview;

	private boolean _hasConcatPreview;

	private PageTransition _transition;

	public static enum ExtraInfo {
		PARALLAX
	}

	/**
	 * Set through onPagerLayoutParallaxInitialize and always cleared by the copy constructor, so a
	 * copied page starts without a parallax item.
	 */
	private PageTransition.ParallaxItem _nextPageParallax;
	/**
	 * Defaults to true, and neither the parcel code nor the copy constructor carries it over, so
	 * rebuilt pages have scaling allowed again.
	 */
	private boolean _isAutorizeScale = true;
	private List<LEMarkerDescription> _markers;

	private PagePositionLocation _pagePositionLocation;
	
	public Page() {
		super();

		_parentArticleID = "No Parent Article";
		_indexInPDF = 0;
		_pageContentMode = MODE_FILL_WITH_SCROLL;
		_alignmentPosition = POSITION_UNSPECIFIED;
		// The status takes this page as its event source and reads this page's layout element list
		// to know how many elements must load.
		_pageStatus = new PageStatus(this);
		_transition = new PageTransition();

		_layoutElements = new ArrayList<LayoutElementDescription>();
		_backgroundElements = new ArrayList<LayoutElementDescription>();
		_readingMotions = new ArrayList<ReadingMotion>();
		_markers = new ArrayList<LEMarkerDescription>();
		_nextPageParallax = null;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them, so a reorder or an added
	 * field must change both methods. Only those fields are restored. Status, background
	 * elements, reading motions and markers start fresh as in Page(); transition and the rest keep
	 * their Java defaults. A failing read is printed, and the fields after it stay unset.
	 */
	@SuppressWarnings("unchecked")
	protected Page(Parcel in) {
		super();
		_pageStatus = new PageStatus(this);
		_backgroundElements = new ArrayList<LayoutElementDescription>();
		_readingMotions = new ArrayList<ReadingMotion>();
		_markers = new ArrayList<LEMarkerDescription>();
		try {
			_id = in.readString();
			_index = in.readString();
			_parentArticleID = in.readString();
			_fileName = in.readString();
			_previewFilePath = in.readString();
			_name = in.readString();
			_thumbnailFilePath = in.readString();
			_backgroundColor = in.readString();
			// Elements are read straight into the field rather than through add(), so they get no
			// parent page and no status listeners from this page.
			_layoutElements = (List<LayoutElementDescription>) in.readSerializable();
			_size = (Constants.Size) in.readParcelable(Constants.Size.class.getClassLoader());
			_indexInPDF = in.readInt();
			_pageIndex = in.readString();
			_articleIndex = in.readInt();
			_indexInArticle = in.readInt();
			_resource = in.readString();
			_resourcesPath = in.readString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only references are copied, so both pages share the element lists, status, transition and
	 * size. _indexInSpread, _pagePositionLocation and _isAutorizeScale are not copied and keep
	 * their defaults. Shared elements still name the source page as their parent.
	 */
	public Page(Page pageClone) {
		_id = pageClone._id;
		_index = pageClone._index;
		_parentArticleID = pageClone._parentArticleID;
		_fileName = pageClone._fileName;
		_previewFilePath = pageClone._previewFilePath;
		_name = pageClone._name;
		_thumbnailFilePath = pageClone._thumbnailFilePath;
		_backgroundColor = pageClone._backgroundColor;
		_layoutElements = pageClone._layoutElements;
		_layoutDescriptions = pageClone._layoutDescriptions;
		_backgroundElements = pageClone._backgroundElements;
		_readingMotions = pageClone._readingMotions;
		_size = pageClone._size;
		_indexInPDF =  pageClone._indexInPDF;
		_pageIndex =  pageClone._pageIndex;
		_statTag = pageClone._statTag;
		_tag = pageClone._tag;
		_parentLayout = pageClone._parentLayout;
		_articleIndex = pageClone._articleIndex;
		_indexInArticle = pageClone._indexInArticle;
		_pageStatus = pageClone._pageStatus;
		_hasPreview = pageClone._hasPreview;
		_resource = pageClone._resource;
		_resourcesPath = pageClone._resourcesPath;
		_originalScale = pageClone._originalScale;
		_alignmentPosition = pageClone._alignmentPosition;
		_pageContentMode = pageClone._pageContentMode;
		_transition = pageClone._transition;
		_markers = pageClone._markers;
		_readerSettings = pageClone._readerSettings;
		_hasConcatPreview = pageClone._hasConcatPreview;
		_nextPageParallax = null;
	}

	/**
	 * Each call adds new listeners, so an element passed to add() twice reports every change twice
	 * and can be counted twice in the loaded total.
	 */
	private void registerLayoutPropertyChanged(LayoutElementDescription layoutElement) {
		layoutElement.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.STATE.toString(),
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent event) {
						Status.LoadState newState = (Status.LoadState) event.getNewValue();
						Status.LoadState oldState = (Status.LoadState) event.getOldValue();
						// Reaching Loaded counts the element. Leaving Loaded for any other state
						// uncounts it; other states were never counted.
						if (newState == Status.LoadState.Loaded) {
							// incrLELoaded stops counting at the element list size and marks the
							// page Loaded when the count reaches it. With three elements, the
							// third one reaching Loaded makes the count 3 and the page Loaded.
							getStatus().incrLELoaded();
						} else {
							if (oldState == Status.LoadState.Loaded) {
								// decrLELoaded never goes below zero and moves the page back to
								// Loading.
								getStatus().decrLELoaded();
							}
						}
					}
				});
		layoutElement.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.MEMORY.toString(),
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent event) {
						Long newMemory = (Long) event.getNewValue();
						Long oldMemory = (Long) event.getOldValue();

						// Both values are unboxed, so the event must carry non-null Longs. If an
						// element grows from 1000 to 1500 bytes, the diff is 500 and a page total
						// of 4000 becomes 4500.
						Long memoryDiff = newMemory - oldMemory;
						long currentMemory = getStatus().getMemorySize();
						getStatus().setMemorySize(currentMemory + memoryDiff);
					}
				});
	}

	/**
	 * Unlike add(le), there is no null check here; position must lie between 0 and the current
	 * size or the list throws IndexOutOfBoundsException.
	 */
	public void add(int position, LayoutElementDescription le) {
		le.setParentPage(this);
		_layoutElements.add(position, le);

		registerLayoutPropertyChanged(le);
	}

	/**
	 * Add a Layout Element to the current Page
	 * 
	 * @param le
	 *            Layout Element
	 */
	public void add(LayoutElementDescription le) {
		// A null element is ignored without error.
		if (le != null) {
			le.setParentPage(this);
			_layoutElements.add(le);
			registerLayoutPropertyChanged(le);
		}
	}

	public void addBackgroundElement(LayoutElementDescription le) {
		_backgroundElements.add(le);
	}

	public void addMarker(LEMarkerDescription markerDescription) {
		_markers.add(markerDescription);
	}

	/**
	 * Only stored here; the flag is read back through isAutorizeScale.
	 */
	public void autorizeScale(boolean authorize) {
		_isAutorizeScale = authorize;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Page clone() {
		// Starting from new Page() gives the clone a fresh transition, an unspecified alignment
		// and the placeholder parent article. _id, _pageIndex, _layoutDescriptions and
		// _parentLayout are not copied and stay null.
		Page pageClone = new Page();

		pageClone._index = _index;
		pageClone._backgroundColor = _backgroundColor;
		pageClone._fileName = _fileName;
		pageClone._indexInPDF = _indexInPDF;
		pageClone._name = _name;
		pageClone._previewFilePath = _previewFilePath;
		pageClone._thumbnailFilePath = _thumbnailFilePath;

		pageClone._readerSettings = _readerSettings;
		// The status object is shared, not copied, so load events from elements in either page
		// update one counter.
		pageClone._pageStatus = _pageStatus;

		if (_size != null) {
			pageClone._size = _size.clone();
		}

		if (_layoutElements != null) {
			// The casts assume each list is an ArrayList. The copy holds the same element objects,
			// whose parent page and listeners still point at this page.
			pageClone._layoutElements = (List<LayoutElementDescription>) ((ArrayList) _layoutElements).clone();
		}

		if (_readingMotions != null) {
			pageClone._readingMotions = (List<ReadingMotion>) ((ArrayList) _readingMotions).clone();
		}

		if (_markers != null) {
			pageClone._markers = (List<LEMarkerDescription>) ((ArrayList) _markers).clone();
		}

		return pageClone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Every entry is checked and later matches overwrite earlier ones, so with several matches the
	 * result depends on Hashtable enumeration order. Returns null when none matches.
	 */
	public LayoutDescription findRefLayoutByOrientation(int orientation) {
		Enumeration<String> enumKey = _layoutDescriptions.keys();
		LayoutDescription result = null;
		while (enumKey.hasMoreElements()) {
			String key = enumKey.nextElement();
			if (_layoutDescriptions.get(key).getOrientation() == orientation) {
				result = _layoutDescriptions.get(key);
			}
		}
		return result;
	}

	public int getAlignmentPosition() {
		return _alignmentPosition;
	}

	public int getArticleIndex() {
		return _articleIndex;
	}

	public String getBackgroundColor() {
		return _backgroundColor;
	}

	public List<LayoutElementDescription> getBackgroundElements() {
		return _backgroundElements;
	}

	public LayoutDescription getBestLayout(Context context) {
		// Configuration.ORIENTATION_PORTRAIT == 1
		int orientation = context.getResources().getConfiguration().orientation == 1
				? LayoutDescription.LAYOUT_ORIENTATION_VERTICAL
				: LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL;

		// Fallback order: layout for the current orientation, then one marked undefined, then any
		// entry.
		LayoutDescription refLayout = findRefLayoutByOrientation(orientation);
		if (refLayout == null) {
			refLayout = findRefLayoutByOrientation(LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED);
		}

		if (refLayout == null) {
			// With an empty table, nextElement throws NoSuchElementException, so the table needs
			// at least one entry.
			Enumeration<String> enumKey = _layoutDescriptions.keys();
			refLayout = _layoutDescriptions.get(enumKey.nextElement());
		}
		return refLayout;
	}

	public String getFileName() {
		return _fileName;
	}

	/**
	 * Scans in list order and stops at the first PDF element, returning null when there is none.
	 */
	public LEPDFDescription getFirstLEPDF() {
		boolean isFounded = false;
		int i = 0;

		LEPDFDescription lePDF = null;

		while (!isFounded && i < _layoutElements.size()) {
			LayoutElementDescription le = _layoutElements.get(i);
			if (le instanceof LEPDFDescription && !isFounded) {
				lePDF = (LEPDFDescription) le;
				isFounded = true;
			}
			i++;
		}

		return lePDF;
	}

	public String getId() {
		return _id;
	}

	public String getIndex() {
		return _index;
	}

	public int getIndexInArticle() {
		return _indexInArticle;
	}

	public int getIndexInPDF() {
		return _indexInPDF;
	}

	public int getIndexInSpread() {
		return _indexInSpread;
	}

	public Hashtable<String, LayoutDescription> getLayoutDescriptions() {
		return _layoutDescriptions;
	}

	public List<LayoutElementDescription> getLayoutElements() {
		return _layoutElements;
	}

	public PagePositionLocation getLocation() {
		return _pagePositionLocation;
	}
	
	/**
	 * The list always holds exactly one entry, which is null until setLocation has been called.
	 */
	public List<ReaderLocation> getLocationList() {
		List<ReaderLocation> toReturn = new ArrayList<ReaderLocation>();
		toReturn.add(_pagePositionLocation);
		return toReturn;
	}
	
	/**
	 * Same single entry as getLocationList, returned as an array of length one.
	 */
	public ReaderLocation[] getLocations() {
		ReaderLocation[] toReturn = new ReaderLocation[1];
		toReturn[0] = _pagePositionLocation;
		return toReturn;
	}

	public List<LEMarkerDescription> getMarkers() {
		return _markers;
	}

	public String getName() {
		return _name;
	}

	public PageTransition.ParallaxItem getNextPageParallax() {
		return _nextPageParallax;
	}

	public float getOriginalScale() {
		return _originalScale;
	}

	public int getPageContentMode() {
		return _pageContentMode;
	}

	public String getPageIndex() {
		return _pageIndex;
	}

	public String getParentArticleID() {
		return _parentArticleID;
	}

	public Layout getParentLayout() {
		return _parentLayout;
	}

	public String getPreviewFilePath() {
		return _previewFilePath;
	}

	/**
	 * Get the Reader setting which parameterizes the visionning of the Page
	 * contents
	 * 
	 * @return ReaderSettings object
	 */
	public ReaderSettings getReaderSettings() {
		return _readerSettings;
	}

	public List<ReadingMotion> getReadingMotions() {
		return _readingMotions;
	}

	public String getResourceName() {
		return _resource;
	}

	public String getResourcesPath() {
		return _resourcesPath;
	}

	public Constants.Size getSize() {
		return _size;
	}

	public String getStatTag() {
		return _statTag;
	}

	public PageStatus getStatus() {
		return _pageStatus;
	}

	public Object getTag() {
		return _tag;
	}

	public String getThumbnailFilePath() {
		return _thumbnailFilePath;
	}

	public PageTransition getTransition() {
		return _transition;
	}

	public boolean hasConcatPreview() {
		return _hasConcatPreview;
	}

	public boolean hasPreview() {
		return _hasPreview;
	}

	public boolean isAutorizeScale() {
		return _isAutorizeScale;
	}

	/**
	 * A missing PARALLAX key clears the parallax item; a value of any other type throws
	 * ClassCastException at the cast.
	 */
	public void onPagerLayoutParallaxInitialize(Map<ExtraInfo, Object> data) {
		setNextPageParallax((PageTransition.ParallaxItem) data.get(ExtraInfo.PARALLAX));
	}

	/**
	 * Has no body; restoring from a Parcel happens only in the protected constructor.
	 */
	public void readFromParcel(Parcel input) {
	}

	public void setAlignmentPosition(int alignementPosition) {
		_alignmentPosition = alignementPosition;
	}

	public void setArticleIndex(int articleIndex) {
		_articleIndex = articleIndex;
	}

	public void setBackgroundColor(String backgroundColor) {
		_backgroundColor = backgroundColor;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	public void setHasConcatPreview(boolean hasConcatPreview) {
		_hasConcatPreview = hasConcatPreview;
	}

	public void setHasPreview(boolean hasPreview) {
		_hasPreview = hasPreview;
	}

	public void setId(String id) {
		_id = id;
	}

	public void setIndex(String index) {
		this._index = index;
	}

	public void setIndexInArticle(int indexInArticle) {
		_indexInArticle = indexInArticle;
	}

	public void setIndexInPDF(int indexInPDF) {
		_indexInPDF = indexInPDF;
	}

	public void setIndexInSpread(int indexInSpread) {
		this._indexInSpread = indexInSpread;
	}

	public void setLayoutDescriptions(Hashtable<String, LayoutDescription> layoutDescriptions) {
		_layoutDescriptions = layoutDescriptions;
	}

	/**
	 * Replaces the list as given, without setting parent pages or registering listeners as add()
	 * does.
	 */
	public void setLayoutElements(ArrayList<LayoutElementDescription> layoutElements) {
		_layoutElements = layoutElements;
	}

	public void setLocation(PagePositionLocation readerLocation) {
		_pagePositionLocation = readerLocation;
	}

	/**
	 * Stored as given; clone later casts this list to ArrayList.
	 */
	public void setMarkers(List<LEMarkerDescription> markers) {
		_markers = markers;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setNextPageParallax(PageTransition.ParallaxItem nextPageParallax) {
		_nextPageParallax = nextPageParallax;
	}

	public void setOriginalScale(float originalScale) {
		_originalScale = originalScale;
	}

	public void setPageContentMode(int pageContentMode) {
		_pageContentMode = pageContentMode;
	}

	public void setPageIndex(String pageIndex) {
		_pageIndex = pageIndex;
	}

	public void setParentArticleID(String parentArticleID) {
		_parentArticleID = parentArticleID;
	}

	public void setParentLayout(Layout parent) {
		this._parentLayout = parent;
	}

	public void setPreviewFilePath(String previewFilePath) {
		_previewFilePath = previewFilePath;
	}

	/**
	 * Defines the Reader setting which parameterizes the visionning of the Page
	 * contents
	 * 
	 * @param readerSettings
	 *            Reader Settings
	 */
	public void setReaderSettings(ReaderSettings readerSettings) {
		_readerSettings = readerSettings;
	}

	public void setReadingMotions(ArrayList<ReadingMotion> readingMotions) {
		_readingMotions = readingMotions;
	}

	public void setResourceName(String resource) {
		_resource = resource;
	}

	public void setResourcesPath(String resourcesPath) {
		_resourcesPath = resourcesPath;
	}

	public void setSize(Constants.Size size) {
		_size = size;
	}

	public void setStatTag(String tag) {
		_statTag = tag;
	}

	public void setTag(Object tag) {
		_tag = tag;
	}

	public void setThumbnailFilePath(String thumbnailFilePath) {
		_thumbnailFilePath = thumbnailFilePath;
	}

	public void setTransition(PageTransition transition) {
		_transition = transition;
	}

	/**
	 * Returns true at the first element that asks to keep the page preview and is not yet Loaded.
	 * With no such elements, or all of them Loaded, the preview can be released and false is
	 * returned.
	 */
	public boolean shouldKeepPreview() {
		for (LayoutElementDescription layoutElementDescription : getLayoutElements()) {
			if (layoutElementDescription.shouldKeepPagePreview()) {
				LayoutElementStatus layoutElementStatus = layoutElementDescription.getStatus();

				if (layoutElementStatus.getState() != Status.LoadState.Loaded) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder();
		// The value printed under the label "id" is _index, not _id.
		strb.append("[Page: id=").append(_index).append(", fileName=").append(_fileName).append(", preview=")
				.append(_previewFilePath).append(", name=").append(_name).append(", thumbnail=")
				.append(_thumbnailFilePath).append(", backgroundColor=").append(_backgroundColor)
				.append(", readingMotions=").append(_readingMotions).append(", size=").append(_size)
				.append(", indexInPDF=").append(_indexInPDF).append("]");
		return strb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this._id);
		dest.writeString(this._index);
		dest.writeString(this._parentArticleID);
		dest.writeString(this._fileName);
		dest.writeString(this._previewFilePath);
		dest.writeString(this._name);
		dest.writeString(this._thumbnailFilePath);
		dest.writeString(this._backgroundColor);
		// The list goes through Java serialization, so it and every element in it must be
		// Serializable. The cast requires an ArrayList.
		dest.writeSerializable((ArrayList) this._layoutElements);
		// The size is written with its own Parcelable code and read back with that class's loader.
		dest.writeParcelable(this._size, flags);
		dest.writeInt(this._indexInPDF);
		dest.writeString(_pageIndex);
		dest.writeInt(_articleIndex);
		dest.writeInt(_indexInArticle);
		dest.writeString(_resource);
		dest.writeString(_resourcesPath);
	}
}
