/*
 * Models one page's reading motion: an ordered list of ReadingZone regions plus links to the
 * previous and next motion, which together form a doubly linked chain across pages. The aggregate
 * getters walk the zones in list order and merge each zone's annotation IDs, absolute annotation
 * points or translations. Zone navigation works by list position, and motion navigation works by
 * following the links. Two split methods cut zones into horizontal bands of 200 pixels, measured
 * on the page image scaled by a factor. clone copies the whole chain, so the copy is a separate
 * linked list.
 */
package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationCoordinate;
import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationTranslation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadingMotion implements Cloneable
{
    /**
     * Zones are kept in reading order, and list position drives the first, last, next and previous
     * zone lookups. Zone rectangles are fractions of the page image, which the split methods
     * multiply by the image size.
     */
    private ArrayList<ReadingZone> _readingZones = new ArrayList<ReadingZone>();
    private String _pageID;
    private String _type;

    /**
     * Together with _previousReadingMotion this forms the chain. The setters change one side only,
     * so callers must set both links for clone and getFirstReadingMotion to see a consistent
     * chain.
     */
    private ReadingMotion _nextReadingMotion;

    private ReadingMotion _previousReadingMotion;

    private ReadingMotionDescription _readingMotionDescription;

    /**
     * getType returns this value when no type has been set.
     */
    public static final String MOTION_TYPE_NONE = "";
    public static final String SMART_COMICS = "712";
    public static final String SMART_READING = "711";
    public static final String SMART_ZOOMING = "730";

    /**
     * Copies the whole chain, not just this node. For A<->B<->C, cloning B clones A while A.next
     * is null (giving A'), then clones C while C.prev is null (giving C'), and links A'<->B'<->C'.
     * super.clone leaves the description object shared with the original.
     */
    public Object clone()
    {
        ReadingMotion cloneReadingMotion = null;
        try
        {
            cloneReadingMotion = (ReadingMotion) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }

        if (_previousReadingMotion != null)
        {
            ReadingMotion nextRM = _previousReadingMotion._nextReadingMotion;
            _previousReadingMotion._nextReadingMotion = null;

            ReadingMotion clonePreviousReadingMotion = (ReadingMotion) _previousReadingMotion.clone();
            _previousReadingMotion._nextReadingMotion = nextRM;

            cloneReadingMotion._previousReadingMotion = clonePreviousReadingMotion;
            // Replaces the original links that super.clone copied, so the copy points only at
            // copied nodes.
            clonePreviousReadingMotion._nextReadingMotion = cloneReadingMotion;
        }

        if (_nextReadingMotion != null)
        {
            ReadingMotion previousRM = _nextReadingMotion._previousReadingMotion;
            // Same guard as on the previous side: the next motion's clone recurses only further
            // forward.
            _nextReadingMotion._previousReadingMotion = null;

            ReadingMotion cloneNextReadingMotion = (ReadingMotion) _nextReadingMotion.clone();
            _nextReadingMotion._previousReadingMotion = previousRM;

            cloneReadingMotion._nextReadingMotion = cloneNextReadingMotion;
            cloneNextReadingMotion._previousReadingMotion = cloneReadingMotion;
        }

        if (_readingZones != null)
        {
            // ArrayList.clone is shallow. Adding or removing zones on the copy leaves the original
            // list alone, but changes made to a zone show in both.
            cloneReadingMotion._readingZones = (ArrayList<ReadingZone>) _readingZones.clone();
        }

        return cloneReadingMotion;
    }

    /**
     * Concatenates each zone's annotation IDs in zone order and keeps duplicates across zones. A
     * null or empty zone list gives an empty list.
     */
    public List<String> getAllAnnotation()
    {
        List<String> result = new ArrayList<String>();

        if (_readingZones != null && !_readingZones.isEmpty())
        {
            for (ReadingZone readingZone : _readingZones)
            {
                result.addAll(readingZone.getAnnotations());
            }
        }

        return result;
    }

    /**
     * Each zone maps its zone-relative annotation points to page coordinates as origin plus point
     * times zone size. The list can hold null entries where a coordinate has no point.
     */
    public List<AnnotationCoordinate> getAllAnnotationAbsoluteCoordinates()
    {
        List<AnnotationCoordinate> result = new ArrayList<AnnotationCoordinate>();

        if (_readingZones != null && !_readingZones.isEmpty())
        {
            for (ReadingZone readingZone : _readingZones)
            {
                result.addAll(readingZone.getAnnotationAbsoluteCoordinates());
            }
        }

        return result;
    }

    /**
     * Merges every zone's translation map; where two zones share a key, the later zone's entry
     * wins.
     */
    public Map<String, AnnotationTranslation> getAllAnnotationTranslations()
    {
        Map<String, AnnotationTranslation> result = new HashMap<String, AnnotationTranslation>();

        if (_readingZones != null && !_readingZones.isEmpty())
        {
            for (ReadingZone readingZone : _readingZones)
            {
                result.putAll(readingZone.getAnnotationTranslations());
            }
        }

        return result;
    }

    /**
     * Follows previous links back to the head of the chain and returns this when there is no
     * previous motion. The walk stops only at a null link, so the chain must not loop.
     */
    public ReadingMotion getFirstReadingMotion()
    {
        ReadingMotion result = this;
        if (_previousReadingMotion != null)
        {
            result = _previousReadingMotion;
            while (result.getPreviousReadingMotion() != null)
            {
                result = result.getPreviousReadingMotion();
            }
        }

        return result;
    }

    /**
     * Returns null when the list is null or empty; getLastReadingZone behaves the same way.
     */
    public ReadingZone getFirstReadingZone()
    {
        ReadingZone result = null;

        if (_readingZones != null && _readingZones.size() > 0)
        {
            result = _readingZones.get(0);
        }

        return result;
    }

    public ReadingZone getLastReadingZone()
    {
        ReadingZone result = null;

        if (_readingZones != null && _readingZones.size() > 0)
        {
            result = _readingZones.get(_readingZones.size() - 1);
        }

        return result;
    }

    public ReadingMotion getNextReadingMotion()
    {
        return _nextReadingMotion;
    }

    /**
     * Finds the zone by equals and returns the one after it. Returns null for a null zone, for a
     * zone not in this motion, or for the last zone.
     */
    public ReadingZone getNextReadingZone(ReadingZone zone)
    {
        ReadingZone result = null;

        if (zone != null)
        {
            int index = _readingZones.indexOf(zone);
            if (index != -1 && (index + 1) < _readingZones.size())
            {
                result = _readingZones.get(index + 1);
            }
        }

        return result;
    }

    public String getPageID()
    {
        return _pageID;
    }

    public ReadingMotion getPreviousReadingMotion()
    {
        return _previousReadingMotion;
    }

    /**
     * Mirrors getNextReadingZone: returns null for a null zone, for a zone not in this motion, or
     * for the first zone.
     */
    public ReadingZone getPreviousReadingZone(ReadingZone zone)
    {
        ReadingZone result = null;

        if (zone != null)
        {
            int index = _readingZones.indexOf(zone);
            if (index != -1 && index > 0)
            {
                result = _readingZones.get(index - 1);
            }
        }

        return result;
    }

    public ReadingMotionDescription getReadingMotionDescription()
    {
        return _readingMotionDescription;
    }

    /**
     * Return all reading Zone in a Page
     *
     * @return _readingZones Array
     */
    public List<ReadingZone> getReadingZones()
    {
        // Returns the live list, so a caller that modifies it changes this motion's zones.
        return _readingZones;
    }

    /**
     * Return the reading motion type
     *
     * @return the type, or MOTION_TYPE_NONE if none is set
     */
    public String getType()
    {
        return _type == null ? MOTION_TYPE_NONE : _type;
    }

    /**
     * Indicates if the current instance of the {@link ReadingMotion} has Reading Zones
     *
     * @return boolean
     */
    public boolean hasReadingZones()
    {
        return _readingZones != null && !_readingZones.isEmpty();
    }

    public void setNextReadingMotion(ReadingMotion nextReadingMotion)
    {
        _nextReadingMotion = nextReadingMotion;
    }

    public void setPageID(String pageID)
    {
        this._pageID = pageID;
    }

    public void setPreviousReadingMotion(ReadingMotion previousReadingMotion)
    {
        _previousReadingMotion = previousReadingMotion;
    }

    public void setReadingMotionDescription(ReadingMotionDescription readingMotionDescription)
    {
        _readingMotionDescription = readingMotionDescription;
    }

    /**
     * Set all ReadingZones for a given page
     *
     * @param _readingZones
     */
    public void setReadingZones(ArrayList<ReadingZone> _readingZones)
    {
        // Stores the caller's list without copying it. A null list is treated as empty by the
        // aggregate getters and hasReadingZones.
        this._readingZones = _readingZones;
    }

    /**
     * Set the reading motion type
     *
     * @param type
     */
    public void setType(String type)
    {
        this._type = type;
    }

    /**
     * Splits each Reading Zone into slices of 200px (scaled) height, in image coordinates
     */
    public List<ReadingZone> split200pxReadingZones(float scale, Constants.Size imageSize)
    {
        // Each zone is scaled from page fractions to pixels of an image of imageSize times scale,
        // then cut top to bottom into bands 200*scale tall. With scale 1, image height 1000 and
        // zone height 0.45, the zone is 450 px and yields bands of 200, 200 and 50. The new zones
        // carry only the type and the rectangle, not shots or annotations.
        List<ReadingZone> splitedReadingZone = new ArrayList<ReadingZone>();

        for (ReadingZone zone : _readingZones)
        {
            Constants.Rect r = new Constants.Rect(zone.getZone());
            r.origin.x *= imageSize.width * scale;
            r.origin.y *= imageSize.height * scale;
            r.size.width *= imageSize.width * scale;
            r.size.height *= imageSize.height * scale;
            double temp = 0;
            // The do-while means a zone of zero height still yields one band, of height 0.
            do
            {

                double previous = temp;
                temp += 200 * scale;
                // Clamping makes the last band end at the bottom of the zone.
                if (temp > r.size.height)
                {
                    temp = r.size.height;
                }
                Constants.Rect tmpRect = new Constants.Rect();
                tmpRect.origin.x = r.origin.x;
                // Every band keeps the zone's x and width, and each starts where the previous one
                // ended.
                tmpRect.origin.y = r.origin.y + previous;
                tmpRect.size.width = r.size.width;
                tmpRect.size.height = temp - previous;

                ReadingZone newZone = new ReadingZone();
                newZone.setType(zone.getType());
                newZone.setZone(tmpRect);
                splitedReadingZone.add(newZone);
            }
            while (temp < r.size.height);
        }
        return splitedReadingZone;
    }

    public List<ReadingZone> splitedReadingZonesOriginalSize(Constants.Size imageSize, float scale)
    {
        // Unlike split200pxReadingZones, the band height is a fixed 200 px in the scaled image,
        // not 200*scale, and each band is converted back to page fractions. With image height
        // 1000, scale 2 and a text zone at y 0.1 of height 0.25, the zone is 500 px tall. It gives
        // bands at y 0.1, 0.2 and 0.3 with heights 0.1, 0.1 and 0.05.
        List<ReadingZone> splitedReadingZone = new ArrayList<ReadingZone>();
        double SPLIT_SIZE = 200.0;

        for (ReadingZone zone : _readingZones)
        {
            // ONLY for ReadingZoneTypeTitle && ReadingZoneTypeText
            if (zone.getType() == Constants.ReadingZoneType.ReadingZoneTypeText || zone.getType() == Constants.ReadingZoneType.ReadingZoneTypeTitle)
            {
                Constants.Rect r = new Constants.Rect(zone.getZone());
                r.origin.x *= imageSize.width * scale;
                r.origin.y *= imageSize.height * scale;
                r.size.width *= imageSize.width * scale;
                r.size.height *= imageSize.height * scale;
                double temp = 0;
                do
                {

                    double previous = temp;
                    temp += SPLIT_SIZE;
                    if (temp > r.size.height)
                    {
                        temp = r.size.height;
                    }
                    Constants.Rect tmpRect = new Constants.Rect();
                    // Dividing by the factor used for scaling returns the band to the fractional
                    // coordinates the input zones use.
                    tmpRect.origin.x = r.origin.x / (imageSize.width * scale);
                    tmpRect.origin.y = (r.origin.y + previous) / (imageSize.height * scale);
                    tmpRect.size.width = r.size.width / (imageSize.width * scale);
                    tmpRect.size.height = (temp - previous) / (imageSize.height * scale);

                    ReadingZone newZone = new ReadingZone();
                    newZone.setType(zone.getType());
                    newZone.setZone(tmpRect);
                    splitedReadingZone.add(newZone);
                }
                while (temp < r.size.height);
            }
            else
            {
                // Other zone types are added as the same objects, not copies, so the result shares
                // them with this motion.
                splitedReadingZone.add(zone);
            }
        }
        return splitedReadingZone;
    }

    @Override
    public String toString()
    {
        // Neighbours are shown by page ID only, so the output stays limited to this motion.
        String nextId = _nextReadingMotion == null ? "null" : _nextReadingMotion.getPageID();
        String prevId = _previousReadingMotion == null ? "null" : _previousReadingMotion.getPageID();
        String result = "ReadingMotion [pageId=" + _pageID + ", nextReadingMotion=" + nextId + ", previousReadingMotion=" + prevId + "]\n";

        for (ReadingZone zone : getReadingZones())
        {
            result += "\n\t" + zone.toString();
        }

        return result;
    }
}
