/*
 * Holds a gallery's images, its named sort options and its display description, and assigns images
 * to display groups. sortImagesBy stores the key type ("author", "date" or "title") and reorders
 * the list; getDataCompared and getGroupOf then read that same stored type, so grouping follows
 * the last sort. Adding images also tracks the largest gallery scale seen.
 */
package com.ralvavan.dp.reader.model.gallery;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AVEGallery implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _path;
    /**
     * Starts empty, so getDataCompared returns null for every image until sortImagesBy is called.
     */
    private String _sortingType = "";

    private AVEGalleryDescription _galleryDescription;
    /**
     * Kept as an int, so a fractional gallery scale is truncated when recorded, for example 2.7
     * becomes 2.
     */
    private int _maxGalleryScale;
    private List<LEImageDescription> _imageCollection = new ArrayList<LEImageDescription>();

    private List<AVEGallerySort> _sorts = new ArrayList<AVEGallerySort>();

    public AVEGallery(String path) {
        setPath(path);
    }

    /**
     * ArrayList.add always returns true, so every added image is checked against the current
     * maximum, which starts at 0.
     */
    public void addImageDescription(LEImageDescription imageDescription) {
        if (_imageCollection.add(imageDescription)) {
            _maxGalleryScale = (int) (imageDescription.getGalleryScale() > _maxGalleryScale ? imageDescription.getGalleryScale() : _maxGalleryScale);
        }
    }

    public void addSort(AVEGallerySort sort) {
        _sorts.add(sort);
    }

    /**
     * Builds a new list on each call holding the same image objects, typed as
     * LayoutElementDescription.
     */
    public List<LayoutElementDescription> getAllLayoutElementDescription() {

        List<LayoutElementDescription> result = new ArrayList<LayoutElementDescription>();

        for (LEImageDescription description : _imageCollection) {
            result.add(description);
        }

        return result;

    }

    /**
     * For "date" the key is only the year as text, so images from different days of one year share
     * a key; an image without a date, or an unknown sorting type, gives null.
     */
    public String getDataCompared(LEImageDescription image) {
        if (_sortingType.equals("author"))
            return image.getDataAuthor();
        else if (_sortingType.equals("date") && image.getDataDate() != null)
            return "" + image.getDataYear();
        else if (_sortingType.equals("title"))
            return image.getDataTitle();
        else
            return null;
    }

    public AVEGalleryDescription getGalleryDescription() {
        return _galleryDescription;
    }

    /**
     * Counts how often the key changes between neighbouring images before the first image whose
     * key equals dataCompared, then wraps that count over the group list. Example: keys A, A, B, C
     * and dataCompared "C" give one change (A to B) before index 3, so with three groups the group
     * at index 1 is used. dataCompared must not be null, since equals is called on it.
     */
    public AVEGalleryGroup getGroupOf(String dataCompared) {
        int indexGroup = 0;

        for (int i = 0; i < _imageCollection.size(); i++) {
            if (!dataCompared.equals(getDataCompared(_imageCollection.get(i)))) {
                if (i > 0) {
                    String current = getDataCompared(_imageCollection.get(i));
                    String previous = getDataCompared(_imageCollection.get(i - 1));
                    // Treats two null keys in a row as the same run, so missing values do not
                    // start a new group.
                    if (current == null ? previous != null : !current.equals(previous)) {
                        indexGroup++;
                    }
                }
            } else {
                break;
            }
        }

        return _galleryDescription.getGroups().get(indexGroup % _galleryDescription.getGroups().size());
    }

    /**
     * Returns the live list; adding through it bypasses the maximum-scale tracking.
     */
    public List<LEImageDescription> getImageCollection() {
        return _imageCollection;
    }

    public float getMaxGalleryScale() {
        return _maxGalleryScale;
    }

    public String getPath() {
        return _path;
    }

    /**
     * Returns the index of the first image whose display name matches, or 0 when none does, so a
     * missing name and the first image give the same answer.
     */
    public int getPositionOf(String name) {
        int position = 0;

        for (int i = 0; i < _imageCollection.size(); i++) {
            if (_imageCollection.get(i).getDisplayName().equals(name)) {
                position = i;
                break;
            }
        }

        return position < _imageCollection.size() ? position : 0;
    }

    /**
     * Returns null when no sort has that name; name must not be null.
     */
    public AVEGallerySort getSortNamed(String name) {
        AVEGallerySort result = null;

        for (int i = 0; i < _sorts.size(); i++) {
            if (name.equals(_sorts.get(i).getName())) {
                result = _sorts.get(i);
                break;
            }
        }

        return result;

    }

    public List<AVEGallerySort> getSorts() {
        return _sorts;
    }

    public void setGalleryDescription(AVEGalleryDescription description) {
        _galleryDescription = description;
    }

    /**
     * Appends to the current images rather than replacing them, and goes through
     * addImageDescription so the maximum scale stays current.
     */
    public void setImageCollection(List<LEImageDescription> images) {
        for (LEImageDescription imageDescription : images) {
            addImageDescription(imageDescription);
        }
    }


    public void setPath(String path) {
        _path = path;
    }

    public void sortImagesBy(String name) {
        // Set before sorting, because the comparator reads this field on each comparison.
        _sortingType = name;
        Collections.sort(_imageCollection, new Comparator<LEImageDescription>() {
            @Override
            public int compare(LEImageDescription lhs, LEImageDescription rhs) {
                // Pairs with a missing value or an unknown sorting type compare as equal;
                // Collections.sort is stable, so such images keep their relative order. Authors
                // and titles compare ignoring case.
                int result = 0;
                if (lhs != null && rhs != null) {
                    if (_sortingType.equals("author") && lhs.getDataAuthor() != null && rhs.getDataAuthor() != null) {
                        result = lhs.getDataAuthor().compareToIgnoreCase(rhs.getDataAuthor());
                    } else if (_sortingType.equals("date") && lhs.getDataDate() != null && rhs.getDataDate() != null) {
                        result = lhs.getDataDate().compareTo(rhs.getDataDate());
                    } else if (_sortingType.equals("title") && lhs.getDataTitle() != null && rhs.getDataTitle() != null) {
                        result = lhs.getDataTitle().compareToIgnoreCase(rhs.getDataTitle());
                    }
                }
                return result;
            }
        });

    }

}
