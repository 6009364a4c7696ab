package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationCoordinate;
import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationTranslation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A rectangle on the page. Shot rects and annotation points are stored as fractions of this
 * rectangle and turned into absolute values by the methods below.
 */
public class ReadingZone implements Cloneable
{

    private static final java.lang.String LOG_TAG = "ReadingZone";
    private Constants.Rect _zone;
    private List<String> _shots = new ArrayList<String>();
    private java.lang.String _sceneID;
    private Constants.ReadingZoneType _type;
    private Map<String, Constants.Rect> _shotRects = new HashMap<String, Constants.Rect>();

    private List<String> _annotations = new ArrayList<String>();
    private Map<String, AnnotationCoordinate> _annotationCoordinates = new HashMap<String, AnnotationCoordinate>();
    private Map<java.lang.String, AnnotationTranslation> _annotationTranslations = new HashMap<java.lang.String, AnnotationTranslation>();

    /**
     * Only _zone is deep-copied. The shot list, the shot rects, the annotations and their maps
     * stay shared with the original, so changing them through the clone changes both.
     */
    public Object clone()
    {
        ReadingZone cloneReadingZone = null;
        try
        {
            cloneReadingZone = (ReadingZone) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }

        if (_zone != null)
        {
            cloneReadingZone._zone = (Constants.Rect) _zone.clone();
        }

        return cloneReadingZone;
    }

    /**
     * Return the absolute position of the given annotation Center
     * 
     * @param annotationCoordinate
     *            coordinate of the annotation, relative to the zone
     * @return AnnotationCoordinate that contains the absolute annotation Center
     */
    public AnnotationCoordinate getAbsoluteAnnotationPoint(AnnotationCoordinate annotationCoordinate)
    {
        AnnotationCoordinate result = null;

        if (annotationCoordinate != null && annotationCoordinate.getPoint() != null && _zone != null)
        {
            final Constants.Point annotationPoint = annotationCoordinate.getPoint();
            // A new point, so the stored relative coordinate is not overwritten.
            final Constants.Point localCenter = new Constants.Point(annotationPoint);
            localCenter.x = _zone.origin.x + annotationPoint.x * _zone.size.width;
            localCenter.y = _zone.origin.y + annotationPoint.y * _zone.size.height;

            result = new AnnotationCoordinate(annotationCoordinate.getAnnotationId(), localCenter);
        }

        return result;
    }

    /**
     * Return the absolute position of the given annotation Center
     * 
     * @param annotationId
     *            Id of the annotation
     * @return AnnotationCoordinate that contains the absolute annotation Center
     */
    public AnnotationCoordinate getAbsoluteAnnotationPoint(String annotationId)
    {
        return getAbsoluteAnnotationPoint(getAnnotationPoint(annotationId));
    }

    /**
     * @param shotId
     *            Shot Id to search
     * @return Return the absolute Rect that contains frame in shot, Null if Shot Id not found in ReadingZone
     */
    public Constants.Rect getAbsoluteShotRect(String shotId)
    {
        Constants.Rect result = null;
        Constants.Rect shotRect = getShotRect(shotId);

        if (shotRect != null && _zone != null)
        {
            result = new Constants.Rect(shotRect);

            result.origin.x = _zone.origin.x + shotRect.origin.x * _zone.size.width;
            result.origin.y = _zone.origin.y + shotRect.origin.y * _zone.size.height;

            result.size.width = _zone.size.width * shotRect.size.width;
            result.size.height = _zone.size.height * shotRect.size.height;
        }

        return result;
    }

    /**
     * Order follows the HashMap values, not the _annotations list. An entry without a point yields
     * a null element.
     */
    public List<AnnotationCoordinate> getAnnotationAbsoluteCoordinates()
    {
        List<AnnotationCoordinate> result = new ArrayList<AnnotationCoordinate>();

        if (_annotationCoordinates != null && !_annotationCoordinates.isEmpty())
        {
            for (AnnotationCoordinate annotationCoordinate : _annotationCoordinates.values())
            {
                result.add(getAbsoluteAnnotationPoint(annotationCoordinate));
            }
        }

        return result;
    }

    public Map<String, AnnotationCoordinate> getAnnotationCoordinates()
    {
        return _annotationCoordinates;
    }

    /**
     * Get Point (Annotation center) of the annotation associated to a given Id
     * 
     * @param annotationId
     * @return {@link AnnotationCoordinate}
     */
    public AnnotationCoordinate getAnnotationPoint(String annotationId)
    {
        AnnotationCoordinate result = null;

        if (_annotationCoordinates != null)
        {
            result = _annotationCoordinates.get(annotationId);
        }

        return result;
    }

    public Map<java.lang.String, AnnotationTranslation> getAnnotationTranslations()
    {
        return _annotationTranslations;
    }

    public List<String> getAnnotations()
    {
        return _annotations;
    }

    public String getFirstAnnotationId()
    {
        String result = null;

        if (_annotations.size() > 0)
        {
            result = _annotations.get(0);
        }

        return result;
    }

    public String getFirstShotId()
    {
        String result = null;

        if (_shots.size() > 0)
        {
            result = _shots.get(0);
        }

        return result;
    }

    /**
     * Get Index of the Shot Id in the list
     * 
     * @param shotId
     * @return shot index
     */
    public int getIndexOf(String shotId)
    {
        int result = -1;

        for (int i = 0; i < _shots.size(); i++)
        {
            String currentShotId = _shots.get(i);
            if (shotId.equalsIgnoreCase(currentShotId))
            {
                result = i;
                break;
            }
        }

        return result;
    }

    public String getLastAnnotationId()
    {
        String result = null;

        if (_annotations.size() > 0)
        {
            result = _annotations.get(_annotations.size() - 1);
        }

        return result;
    }

    public String getLastShotId()
    {
        String result = null;

        if (_shots.size() > 0)
        {
            result = _shots.get(_shots.size() - 1);
        }

        return result;
    }

    /**
     * Returns null when the id is unknown or is the last one.
     */
    public String getNextAnnotationId(String annotationId)
    {
        String result = null;

        int index = _annotations.indexOf(annotationId);

        if (index >= 0 && index + 1 < _annotations.size())
        {
            result = _annotations.get(index + 1);
        }

        return result;
    }

    /**
     * Get Next Shot Id in the list
     * 
     * @param shotId
     * @return {@link String} the next shot Id of the given one
     */
    public String getNextShotId(String shotId)
    {
        String result = null;

        int index = _shots.indexOf(shotId);

        if (index >= 0 && index + 1 < _shots.size())
        {
            result = _shots.get(index + 1);
        }

        return result;
    }

    public String getPreviousAnnotationId(String annotationId)
    {
        String result = null;

        int index = _annotations.indexOf(annotationId);

        // index > 0 covers both an unknown id (-1) and the first entry.
        if (index > 0)
        {
            result = _annotations.get(index - 1);
        }

        return result;
    }

    /**
     * Get Previous Shot Id in the list
     * 
     * @param shotId
     * @return {@link String} the previous shot Id of the given one
     */
    public String getPreviousShotId(String shotId)
    {
        String result = null;

        int index = _shots.indexOf(shotId);

        if (index > 0)
        {
            result = _shots.get(index - 1);
        }

        return result;
    }

    public java.lang.String getSceneID()
    {
        return _sceneID;
    }

    /**
     * Get Shot bounds (x position, y position, width & heigth) inside given ReadingZone from Shot Id
     * 
     * @param shotId
     *            Id of shot
     * @return Rect of the Shot inside the ReadingZone
     */
    public Constants.Rect getShotRect(String shotId)
    {
        Constants.Rect result = null;
        // Returns null when the map is unset or holds no rect for the id.
        if (_shotRects != null)
        {
            result = _shotRects.get(shotId);
        }

        return result;
    }

    /**
     * Return a map which contains X position, Y position, Width & height of each Shot associated within a given ReadingZone
     * 
     * @return map of shot Id to the position and size of the Shot
     */
    public Map<String, Constants.Rect> getShotRects()
    {
        return _shotRects;
    }

    public List<String> getShots()
    {
        return _shots;
    }

    public Constants.ReadingZoneType getType()
    {
        return _type;
    }

    public Constants.Rect getZone()
    {
        return _zone;
    }

    public void setAnnotationCoordinates(Map<String, AnnotationCoordinate> annotationCoordinates)
    {
        _annotationCoordinates = annotationCoordinates;
    }

    public void setAnnotationTranslations(Map<java.lang.String, AnnotationTranslation> annotationTranslations)
    {
        _annotationTranslations = annotationTranslations;
    }

    public void setAnnotations(List<String> annotations)
    {
        _annotations = annotations;
    }

    public void setSceneID(java.lang.String sceneID)
    {
        _sceneID = sceneID;
    }

    /**
     * Set Shot bounds (x position, y position, width & heigth) inside given ReadingZone
     */
    public void setShotRects(Map<String, Constants.Rect> shotRects)
    {
        _shotRects = shotRects;
    }

    /**
     * Appends to the existing list instead of replacing it, so repeated calls accumulate ids,
     * duplicates included. A null list throws.
     */
    public void setShots(List<String> shots)
    {
        _shots.addAll(shots);
    }

    public void setType(Constants.ReadingZoneType _type)
    {
        this._type = _type;
    }

    public void setZone(Constants.Rect _zone)
    {
        this._zone = _zone;
    }

    public String toString()
    {
        String result = "ReadingZone [scene ID (" + _sceneID + "); zone (" + _zone + "); type (" + _type + "); shots (" + _shots + ")]";

        for (String shotId : _shots)
        {
            // A shot without a rect prints as null.
            result += "\n\tShot " + shotId + " - Rect (" + _shotRects.get(shotId) + ")";
        }

        for (String annotationId : _annotations)
        {
            result += "\n\tAnnotation " + annotationId + " - Point (" + _annotationCoordinates.get(annotationId) + ")";
        }

        return result;
    }
}
