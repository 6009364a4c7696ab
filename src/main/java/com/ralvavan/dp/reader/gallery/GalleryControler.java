/*
 * Keeps one shared gallery state. It sorts the images of an AVEGallery and splits the sorted list
 * into runs of consecutive images whose compared data match. It caches each run's key and pixel
 * width so views can lay out groups and work out scroll offsets. getInstance(Context, AVEGallery)
 * creates the instance; the no-argument getInstance returns null before that and after release.
 * Widths use the static display measures set by measureMaxItemWidth, which the constructor and
 * getDistanceToSroll refresh. It also holds quit and running flags and a saved item position for
 * the gallery screens.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryGroup;
import com.ralvavan.dp.reader.model.gallery.AVEGallerySort;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GalleryControler {

	private Context _context;
	public static float HEIGHT_DISPLAY;
	public static float WIDTH_DISPLAY;
	/**
	 * Set only while still 0, to two fifths of the larger display side, so later calls keep the
	 * first value even if the display changes; for example, 1080x1920 gives 768.
	 */
	public static float MAX_WIDTH;
	/**
	 * Each item's width sum adds ITEM_MARGIN_LEFT_AND_RIGHT plus this spacing. The first and last
	 * images of the whole collection add only half of it (50).
	 */
	public static final int SPACING_ITEM_HLV = 100;
	public static final int ITEM_MARGIN_LEFT_AND_RIGHT = 30;
	public static final int DETAIL_ACTIVITY_ITEM_SHADOW = 2 * 5;
	/**
	 * Evaluates to 20: twice the shadow of 10.
	 */
	public static final int DETAIL_ACTIVITY_PAGER_PADDING = DETAIL_ACTIVITY_ITEM_SHADOW * 2;

	/**
	 * Singleton management
	 */
	private static GalleryControler _sInstance;

	public static GalleryControler getInstance() {
		return _sInstance;
	}

	/**
	 * Builds the controller only on the first call. Later calls ignore both arguments and return
	 * the existing instance until release() clears it.
	 */
	public static GalleryControler getInstance(Context context, AVEGallery gallery) {
		if (_sInstance == null) {
			_sInstance = new GalleryControler(context, gallery);
		}

		return _sInstance;
	}

	/**
	 * The static MAX_WIDTH is left as is, so a new controller keeps the first measured width.
	 */
	public static void release() {
		_sInstance = null;
	}

	private AVEGallery _gallery;
	private int _itemPosition;
	private Map<String, List<LEImageDescription>> _grouped;
	private List<String> _groups;
	private List<Integer> _groupsSize;
	/**
	 * -1 marks the total as not yet computed; getSizeMaxOfScroll fills it on its first call.
	 */
	private int _maxGallerySize;
	private boolean _quitGallery;
	private boolean _galleryLunch;

	private GalleryControler(Context context, AVEGallery gallery) {
		super();
		_gallery = gallery;
		_itemPosition = 0;
		_grouped = new LinkedHashMap<String, List<LEImageDescription>>();
		_groups = new ArrayList<String>();
		_groupsSize = new ArrayList<Integer>();
		_context = context;
		_maxGallerySize = -1;
		// Measured before sorting because sortBy computes group widths from MAX_WIDTH.
		measureMaxItemWidth(context);

		// The first sort name, if any, gives the initial grouping.
		if (_gallery != null) {
			String[] sorts = this.getSortType();
			if (sorts != null && sorts.length > 0) {
				sortBy(sorts[0]);
			}
		}

	}

	public static float measureMaxItemWidth(Context context) {
		Point displaySize = DeviceUtils.getDisplaySize(context);
		HEIGHT_DISPLAY = displaySize.y;
		WIDTH_DISPLAY = displaySize.x;
		if (MAX_WIDTH == 0) {
			float greaterDimension = WIDTH_DISPLAY > HEIGHT_DISPLAY ? WIDTH_DISPLAY : HEIGHT_DISPLAY;
			MAX_WIDTH = 2 * greaterDimension / 5;
		}

		return MAX_WIDTH;
	}

	/**
	 * Quit the gallery : The activity and the dialog
	 */
	public void quitGallery() {
		_quitGallery = true;
	}

	/**
	 * Set the gallery like not quitted
	 */
	public void notQuitGallery() {
		_quitGallery = false;
	}

	public boolean isGalleryQuitted() {
		return _quitGallery;
	}

	public AVEGallery getGallery() {
		return _gallery;
	}

	public void setGallery(AVEGallery gallery) {
		this._gallery = gallery;
	}

	public int getImagesCount() {
		return _gallery.getImageCollection().size();
	}

	public int getPositionOf(String displayName) {
		return _gallery.getPositionOf(displayName);
	}

	public int getSizeOfGroup(int position) {
		return _groupsSize.get(position);
	}

	/**
	 * Get the group keys of the gallery
	 * 
	 * @return the groups keys
	 */
	public List<String> getGroupKeys() {
		List<String> groups = new ArrayList<String>();
		for (Map.Entry<String, List<LEImageDescription>> entry : _grouped.entrySet()) {
			groups.add(entry.getKey());
		}
		return groups;
	}

	/**
	 * Get group sizes of the gallery
	 * 
	 * @return the group sizes
	 */
	public List<Integer> getGroupSizes() {
		List<Integer> sizes = new ArrayList<Integer>();
		for (Map.Entry<String, List<LEImageDescription>> entry : _grouped.entrySet()) {
			sizes.add(getSizeOfGroup(_grouped.get(entry.getKey())));
		}
		return sizes;
	}

	public float getMaxGalleryScale() {
		return _gallery.getMaxGalleryScale();
	}

	/**
	 * Get the group key of a layoutElementImage by his display name
	 * 
	 * @param nameOfLE Display name of the layoutElementImage
	 * @return The group which contains the layoutElementImage
	 */
	public AVEGalleryGroup getGroupOfItem(String nameOfLE) {
		return _gallery.getGroupOf(nameOfLE);
	}

	/**
	 * Looks up the key's position among the current group keys and takes the description group at
	 * that position modulo the number of description groups, so styles repeat. For example, with 5
	 * keys and 2 described groups, key index 3 uses group 1.
	 */
	public AVEGalleryGroup getGroupOfKey(String key) {
		List<String> titles = getGroupKeys();
		return _gallery.getGalleryDescription().getGroups()
				.get(titles.indexOf(key) % _gallery.getGalleryDescription().getGroups().size());
	}

	public int getGroupHeight() {
		return _gallery.getGalleryDescription().getGroupsHeight();
	}

	public List<LEImageDescription> getLEOfKey(String key) {
		return _grouped.get(key);
	}

	public String[] getSortType() {
		if (_gallery != null) {
			List<AVEGallerySort> sorts = _gallery.getSorts();
			List<String> sortsName = new ArrayList<String>();
			String[] s = new String[sorts.size()];
			for (AVEGallerySort aveGallerySort : sorts) {
				if (!sortsName.contains(aveGallerySort.getName()))
					sortsName.add(aveGallerySort.getName());
			}
			return sortsName.toArray(s);
		}
		return null;
	}

	public void sortByDefault() {
		String[] sorts = this.getSortType();
		if (sorts != null && sorts.length > 0) {
			sortBy(sorts[0]);
		}
	}

	public void sortBy(String sortName) {
		// A null or unknown sort name falls back to sorting by "author".
		if (sortName == null || _gallery.getSortNamed(sortName) == null) {
			_gallery.sortImagesBy("author");
		} else {
			_gallery.sortImagesBy(_gallery.getSortNamed(sortName).getSort());
		}
		_grouped = new LinkedHashMap<String, List<LEImageDescription>>();
		List<LEImageDescription> images = _gallery.getImageCollection();
		List<LEImageDescription> le = new ArrayList<LEImageDescription>();
		if (images.size() > 0) {
			LEImageDescription lastLE = images.get(0);
			for (LEImageDescription leImageDescription : images) {
				// A run ends only when both compared values are non-null and differ, so an image
				// with a null value joins the current run. Keys are the compared values
				// themselves: for A,A,B,A the final A run replaces the first A run under the same
				// key.
				if (_gallery.getDataCompared(lastLE) != null && _gallery.getDataCompared(leImageDescription) != null) {
					if (!_gallery.getDataCompared(lastLE).equals(_gallery.getDataCompared(leImageDescription))) {
						// Guards the first split, where nothing has been collected yet.
						if (le.size() > 0) {
							_grouped.put(_gallery.getDataCompared(lastLE), le);
						}
						le = new ArrayList<LEImageDescription>();
					}
				}
				le.add(leImageDescription);
				lastLE = leImageDescription;
			}
			// The last run is stored after the loop, because runs are only closed when a new value
			// appears.
			_grouped.put(_gallery.getDataCompared(lastLE), le);
			// Key and size caches are rebuilt only when there are images; with an empty collection
			// they keep their previous contents while _grouped is empty.
			_groups.clear();
			_groups.addAll(getGroupKeys());
			_groupsSize.clear();
			_groupsSize.addAll(getGroupSizes());
		}

	}

	// /////////// Gallery activity attribute ///////////////////

	/**
	 * Save the item position in the gallery
	 * 
	 * @param position int
	 */
	public void setItemPosition(int position) {
		_itemPosition = position;
	}

	/**
	 * Get the saved item position
	 * 
	 * @return int
	 */
	public int getItemPosition() {
		return _itemPosition;
	}

	public Context getContext() {
		return _context;
	}

	public void setContext(Context con) {
		_context = con;
	}

	public void galleryActivityRun() {
		_galleryLunch = true;
	}

	public boolean isGalleryActivityRun() {
		return _galleryLunch;
	}

	public void galleryActivityFinish() {
		_galleryLunch = false;
	}

	/**
	 * Returns a horizontal scroll offset for the image at the global position inside group
	 * groupPosition. The code sums the widths of the group members before that image, adds half a
	 * spacing, and keeps the target's own width. The first and last images of the collection
	 * return 0.
	 */
	public int getDistanceToSroll(int groupPosition, int position) {
		measureMaxItemWidth(_context);
		if (position == 0 || position == getImagesCount() - 1) {
			return 0;
		}
		List<LEImageDescription> group = _grouped
				.get(_gallery.getDataCompared(_gallery.getImageCollection().get(position)));
		float itemSize = 0;
		int itemTailleToDisplay = 0;
		float sizeOfGroup = _groupsSize.get(groupPosition);
		int i = 0;
		if (group != null) {
			for (; i < group.size(); i++) {
				if (!group.get(i).equals(_gallery.getImageCollection().get(position))) {
					if (getPositionOf(group.get(i).getDisplayName()) == 0
							|| getPositionOf(group.get(i).getDisplayName()) == getImagesCount() - 1) {
						itemSize += ((MAX_WIDTH * (group.get(i).getGalleryScale() / _gallery.getMaxGalleryScale()))
								+ ITEM_MARGIN_LEFT_AND_RIGHT + SPACING_ITEM_HLV / 2);
					} else {
						itemSize += ((MAX_WIDTH * (group.get(i).getGalleryScale() / _gallery.getMaxGalleryScale()))
								+ ITEM_MARGIN_LEFT_AND_RIGHT + SPACING_ITEM_HLV);
					}
				} else {
					break;
				}
			}
			itemTailleToDisplay = (int) (MAX_WIDTH * (group.get(i).getGalleryScale() / _gallery.getMaxGalleryScale())
					+ ITEM_MARGIN_LEFT_AND_RIGHT);
			itemSize += (SPACING_ITEM_HLV / 2);
		}
		float distanceToScroll = itemSize;
		// Groups past the middle measure from the group's end: |groupWidth - (offset +
		// itemWidth)|. For example, 2000, 600 and 400 give 1000, negated when the image lies in
		// the collection's second half.
		if (groupPosition > _groups.size() / 2) {
			distanceToScroll = Math.abs((sizeOfGroup - (distanceToScroll + itemTailleToDisplay)));
			if (position > _gallery.getImageCollection().size() / 2) {
				distanceToScroll = -distanceToScroll;
			}

		} else if (groupPosition == 1 && _groups.size() < 3) {
			distanceToScroll = -distanceToScroll;

		}
		// When a group is wider than the screen, its end is used instead: for example, 2000 - 1080
		// - 50 = 870, negated here and positive in the next branch.
		if (position <= _gallery.getImageCollection().size() / 2 && groupPosition > _groups.size() / 2) {
			if (WIDTH_DISPLAY < sizeOfGroup) {
				distanceToScroll = (sizeOfGroup - (WIDTH_DISPLAY) - SPACING_ITEM_HLV / 2);
				distanceToScroll = -distanceToScroll;
			}
		} else if (position > _gallery.getImageCollection().size() / 2 && groupPosition <= _groups.size() / 2) {
			if (WIDTH_DISPLAY < sizeOfGroup) {
				distanceToScroll = sizeOfGroup - (WIDTH_DISPLAY) - SPACING_ITEM_HLV / 2;
			} else {
				// When the group fits on screen, the offset becomes -(WIDTH_DISPLAY - (groupWidth
				// - offset)).
				distanceToScroll = (sizeOfGroup - distanceToScroll);
				distanceToScroll = -(WIDTH_DISPLAY - distanceToScroll);
			}
		}
		return (int) distanceToScroll;
	}

	/**
	 * Sum of all cached group widths. It is computed once and reused even after a later sortBy.
	 */
	public int getSizeMaxOfScroll() {
		if (_maxGallerySize < 0) {
			_maxGallerySize = 0;
			for (int t : _groupsSize) {
				_maxGallerySize += t;
			}
		}
		return _maxGallerySize;
	}

	public int getSizeOfGroup(String currentSelectedItemId) {
		float size;
		// Before any sizes are cached, the width is computed from the grouped map; otherwise it is
		// read from the cache at the key's index.
		if (_groupsSize.size() < 1) {
			size = getSizeOfGroup(_grouped.get(currentSelectedItemId));
		} else {
			size = _groupsSize.get(_groups.indexOf(currentSelectedItemId));
		}
		return (int) size;
	}

	public int getGroupPosition(int p) {
		// Gives -1 when the image's compared value is not among the cached keys.
		return _groups.indexOf(_gallery.getDataCompared(_gallery.getImageCollection().get(p)));
	}

	public List<String> getGroups() {
		return _groups;
	}

	/**
	 * For each image, takes MAX_WIDTH times its gallery scale divided by the gallery's maximum
	 * scale, then adds 30 for margins and 100 for spacing (50 for the collection's first or last
	 * image). For example, MAX_WIDTH 768 at half scale gives 384+30+100 = 514. A null list gives
	 * 0, and the float sum is truncated once at the end.
	 */
	public Integer getSizeOfGroup(List<LEImageDescription> list) {
		float itemSize = 0;
		if (list != null) {
			for (LEImageDescription leImageDescription : list) {
				if (getPositionOf(leImageDescription.getDisplayName()) == 0
						|| getPositionOf(leImageDescription.getDisplayName()) == getImagesCount() - 1) {
					itemSize += ((MAX_WIDTH * (leImageDescription.getGalleryScale() / _gallery.getMaxGalleryScale()))
							+ ITEM_MARGIN_LEFT_AND_RIGHT + (SPACING_ITEM_HLV / 2));
				} else {
					itemSize += ((MAX_WIDTH * (leImageDescription.getGalleryScale() / _gallery.getMaxGalleryScale()))
							+ ITEM_MARGIN_LEFT_AND_RIGHT + SPACING_ITEM_HLV);
				}
			}
		}
		return (int) itemSize;
	}
}
