/*
 * Plain annotation record behind IAnnotation, holding ids, type, texts, timestamps, selection
 * points and location fields that are set through setters. The one derived value is the reader
 * location, which getLocation builds on first use, either from the location id, type and reader id
 * or, failing that, from the reference stored by setPath, and then caches. Equality falls back to
 * comparing ids when the two objects are not the same instance.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.graphics.PointF;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

public class Annotation implements IAnnotation {

    /**
     * id of the annotation in the db.
     */
    protected String _id;

    /**
     * id of the issue of the annotation.
     */
    protected String _issueId;

    /**
     * id of the user for this annotation
     */
    protected String _userId;

    /**
     * type of the annotation from the {@link AnnotationTypeEnum} enum.
     */
    protected AnnotationTypeEnum _type;

    /**
     * title of the annotation.
     */
    protected String _title;

    /**
     * note of the annotation.
     */
    protected String _note;

    /**
     * indicate if the annotation is deleted.
     */
    protected boolean _isDeleted;

    /**
     * indicate the creation date of the annotation.
     */
    protected Long _creationDate;

    /**
     * indicate the modification date of the annotation.
     */
    protected Long _modificationDate;

    /**
     * Metadata.
     */
    protected String _metadata;

    /**
     * The text associated to this annotation.
     */
    protected String _text;

    /**
     * Reference of the annotation.
     */
    protected String _reference;

    /**
     * Points of the annotation
     */
    protected PointF[] _selectionPoints;

    /**
     * Location type
     */
    private String _locationType;

    /**
     * Location ID
     */
    private String _locationId;

    /**
     * The current location of the annotation.
     */
    private ReaderLocation _readerLocation;

    /**
     * Reader id
     */
    private String _readerId;

    /**
     * Color of the annotation
     */
    private int _color;

    /**
     * Two empty points are allocated so a new annotation never returns a null selection array
     * until setSelectionPoints replaces it.
     */
    public Annotation() {
        _selectionPoints = new PointF[]{new PointF(), new PointF()};
    }

    /**
     * Same two-point default; here the type is set up front, while the no-argument constructor
     * leaves it null.
     */
    public Annotation(AnnotationTypeEnum type) {
        _selectionPoints = new PointF[]{new PointF(), new PointF()};
        _type = type;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is checked first; for two distinct IAnnotation objects the ids decide, so two
        // objects both with id "a" are equal. This object's id must be non-null at that point or
        // equals throws a NullPointerException.
        boolean isEqual = super.equals(o);
        if (!isEqual && o instanceof IAnnotation)
        {
            return this.getId().equals(((IAnnotation) o).getId());
        }

        return isEqual;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public void setId(String id) {
        this._id = id;
    }

    @Override
    public String getIssueId() {
        return _issueId;
    }

    @Override
    public void setIssueId(String id) {
        this._issueId = id;
    }

    @Override
    public String getUserId() {
        return _userId;
    }

    @Override
    public void setUserId(String id) {
        this._userId = id;
    }

    @Override
    public AnnotationTypeEnum getType() {
        return _type;
    }

    @Override
    public void setType(AnnotationTypeEnum type) {
        this._type = type;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public void setTitle(String title) {
        this._title = title;
    }

    @Override
    public String getNote() {
        return _note;
    }

    @Override
    public void setNote(String note) {
        this._note = note;
    }

    /**
     * Despite its is-prefix this overload is the setter; the no-argument isDeleted below is the
     * getter.
     */
    @Override
    public void isDeleted(boolean isDeleted) {
        this._isDeleted = isDeleted;
    }

    @Override
    public boolean isDeleted() {
        return this._isDeleted;
    }

    @Override
    public Long getCreationDate() {
        return _creationDate;
    }

    @Override
    public void setCreationDate(Long creationDate) {
        this._creationDate = creationDate;
    }

    @Override
    public Long getModificationDate() {
        return _modificationDate;
    }

    @Override
    public void setModificationDate(Long modificationDate) {
        this._modificationDate = modificationDate;
    }

    @Override
    public String getMetadata() {
        return _metadata;
    }

    @Override
    public void setMetadata(String metadata) {
        this._metadata = metadata;
    }

    @Override
    public PointF[] getSelectionPoints() {
        return _selectionPoints;
    }

    /**
     * The caller's array is stored as is, not copied, so later changes the caller makes to it show
     * through this annotation.
     */
    @Override
    public void setSelectionPoints(PointF[] mSelectionPoints) {
        this._selectionPoints = mSelectionPoints;
    }

    /**
     * The path lives in _reference, which getLocation also uses as its fallback source.
     */
    @Override
    public String getPath() {
        return _reference;
    }

    @Override
    public void setPath(String path) {
        this._reference = path;
    }

    @Override
    public String getText() {
        return _text;
    }

    @Override
    public void setText(String text) {
        this._text = text;
    }

    @Override
    public String getReaderId() {
        return _readerId;
    }

    @Override
    public void setReaderId(String readerId) {
        this._readerId = readerId;
    }

    @Override
    public String getLocationId() {
        return _locationId;
    }

    @Override
    public void setLocationId(String locationId) {
        this._locationId = locationId;
    }

    @Override
    public String getLocationType() {
        return _locationType;
    }

    @Override
    public void setLocationType(String type) {
        this._locationType = type;
    }

    @Override
    public ReaderLocation getLocation() {
        // Built once and cached: changing the location id, type, reader id or path after the first
        // successful call does not change the returned location.
        if (_readerLocation == null) {
            // All three values must be non-empty; TextUtils.isEmpty treats null and an empty
            // string alike, so one missing value sends control to the reference branch.
            if (!TextUtils.isEmpty(this._locationId) && !TextUtils.isEmpty(this._locationType) && !TextUtils.isEmpty(this._readerId)) {
                _readerLocation = ReaderLocation.createReaderLocationFromInteger(_locationType);
                _readerLocation.setLocation(_locationId);
                _readerLocation.setReaderId(_readerId);
            } else if (!TextUtils.isEmpty(_reference)) {
                // Without location id and type, fall back to a location built from the reference
                _readerLocation = ReaderLocation.createReaderLocationFromInteger(0);
                _readerLocation.setLocation(_reference);
            }
        }

        // Null when neither branch applies; since nothing is cached in that case, a later call
        // tries again with whatever fields are set by then.
        return _readerLocation;
    }

    @Override
    public int getColor() {
        return _color;
    }

    @Override
    public void setColor(int color){
        this._color = color;
    }
}
