/*
 * Wraps another Annotation and forwards most reads and writes to it, so decorators can be stacked,
 * each layer adding its own draw options and type. When there is no wrapped annotation, the
 * decorator falls back to its own fields and acts as a standalone annotation. The lookups get,
 * getDecorator and has walk the chain from the outside inward and stop at the first layer that
 * matches. remove unlinks a decorator class from the chain. getLocation builds a ReaderLocation
 * lazily from the stored location fields or the path and caches it, and setPath clears that cache
 * when the path changes.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.AnnotationDrawOptions;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.IItems;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

public abstract class AnnotationDecorator<T extends Annotation> implements Annotation {

    protected T _annotation;
    protected AnnotationTypeEnum _type;
    protected AnnotationDrawOptions _option;
    protected String _refId;
    protected String _userId;
    protected long _modificationDate;
    /**
     * Starts at construction time. setCreationDate overwrites it, but getCreationDate reads the
     * wrapped annotation instead of this field.
     */
    protected long _creationDate = System.currentTimeMillis();
    protected String _id;
    protected boolean _allowUIThreadComputing;
    protected String _annotationId;
    private String _locationType;
    private String _locationId;
    private boolean _isDeleted;
    private String _path;
    protected ReaderLocation _readerLocation;
    private String _readerId;
    private String _metadata;

    /**
     * The type is pushed onto the wrapped annotation so that inner and outer layers report the
     * same type. A null annotation is accepted and gives a standalone decorator that works from
     * its own fields.
     */
    public AnnotationDecorator(T annotation, AnnotationDrawOptions option, AnnotationTypeEnum type) {
        _annotation = annotation;
        if (annotation != null) {
            annotation.setType(type);
        }
        _type = type;
        _option = option;
        _allowUIThreadComputing = false;
    }

    @Override
    public void allowUIThreadComputing(boolean allowUIThreadComputing) {
        if (_annotation != null) {
            _annotation.allowUIThreadComputing(allowUIThreadComputing);
        }
        _allowUIThreadComputing = allowUIThreadComputing;
    }

    @Override
    public void draw(Canvas canvas) {
        if (_annotation != null) {
            _annotation.draw(canvas);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity is checked first. Failing that, any IAnnotation with the same non-empty id
        // counts as equal, so two separate decorators over annotations with id "a1" compare equal.
        boolean equals = super.equals(o);
        if (!equals && o instanceof IAnnotation && !TextUtils.isEmpty(getId())) {
            return getId().equals(((IAnnotation) o).getId());
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: the same non-empty id gives the same hash, and without an
        // id the hash falls back to identity.
        return TextUtils.isEmpty(getId()) ? super.hashCode() : getId().hashCode();
    }

    @Override
    public <A extends Annotation> A get(Class<A> clazz) {
        // The outermost layer that is an instance of clazz wins. Otherwise the search continues
        // inward, and it yields null when the chain ends without a match.
        if (clazz.isInstance(this)) {
            return (A) this;
        }

        if (_annotation != null) {
            return _annotation.get(clazz);
        }

        return null;
    }

    public String getAnnotationId() {
        // The id of the original annotation found through the chain is preferred. _annotationId is
        // used only when the chain gives no original.
        if (getOriginal() != null) {
            return getOriginal().getId();
        }
        return _annotationId;
    }

    @Override
    public int getColor() {
        // The colour lives in the Paint of the draw options, so _option must be set before this is
        // called.
        return getDrawOption().getPaint().getColor();
    }

    @Override
    public Long getCreationDate() {
        if (_annotation != null) {
            return _annotation.getCreationDate();
        }
        // -1 marks a date that cannot be known without a wrapped annotation.
        return (long) -1;
    }

    public T getDecoratedAnnotation() {
        return _annotation;
    }

    @Override
    public List<AnnotationDecorator> getDecorationList() {
        // The inner chain builds its list first and this layer is appended after it, so outer
        // layers come later. For A wrapping decorator B, whose list is built the same way, the
        // result ends with [B, A]. The list returned by the inner layer is changed in place.
        List<AnnotationDecorator> decorationList = null;
        if (_annotation != null) {
            decorationList = _annotation.getDecorationList();
        }
        if (decorationList == null) {
            decorationList = new ArrayList<>();
        }
        decorationList.add(this);

        return decorationList;
    }

    @Override
    public <A extends AnnotationDecorator> A getDecorator(Class<A> clazz) {
        if (clazz.isInstance(this)) {
            return (A) this;
        }

        if (_annotation != null) {
            return _annotation.getDecorator(clazz);
        }

        return null;
    }

    public AnnotationDrawOptions getDrawOption() {
        return _option;
    }

    @Override
    public final String getId() {
        if (_annotation != null) {
            return _annotation.getId();
        }
        return _id;
    }

    @Override
    public String getIssueId() {
        if (_annotation != null) {
            return _annotation.getIssueId();
        }
        return _refId;
    }

    @Override
    public ReaderLocation getLocation() {
        // With a wrapped annotation the location is always delegated. Otherwise it is built once
        // and cached in _readerLocation.
        if (_annotation != null) {
            return _annotation.getLocation();
        } else if (_readerLocation == null) {
            // A full location needs the type, the id and the reader id together. Failing that, the
            // path alone gives a type-0 location. If neither is available, null is returned and
            // the build is tried again on the next call.
            if (!TextUtils.isEmpty(_locationId) && !TextUtils.isEmpty(_locationType) && !TextUtils.isEmpty(_readerId)) {
                _readerLocation = ReaderLocation.createReaderLocationFromInteger(_locationType);
                _readerLocation.setLocation(_locationId);
                _readerLocation.setReaderId(_readerId);
            } else if (!TextUtils.isEmpty(_path)) {
                _readerLocation = ReaderLocation.createReaderLocationFromInteger(0);
                _readerLocation.setLocation(_path);
            }
        }

        return _readerLocation;
    }

    @Override
    public String getLocationId() {
        // Unlike most getters, the location id, location type and reader id are held only by this
        // layer and never forwarded inward.
        return _locationId;
    }

    @Override
    public String getLocationType() {
        return _locationType;
    }

    @Override
    public String getMetadata() {
        if (_annotation != null) {
            return _annotation.getMetadata();
        }
        return _metadata;
    }

    @Override
    public Long getModificationDate() {
        if (_annotation != null) {
            return _annotation.getModificationDate();
        }
        return (long) -1;
    }

    @Override
    public String getNote() {
        if (_annotation != null) {
            return _annotation.getNote();
        }
        return null;
    }

    @Override
    public Annotation getOriginal() {
        if (_annotation != null) {
            return _annotation.getOriginal();
        }
        return null;
    }

    @Override
    public String getPath() {
        if (_annotation != null) {
            return _annotation.getPath();
        }
        return _path;
    }

    @Override
    public PointF[] getPositions() {
        if (_annotation != null) {
            return _annotation.getPositions();
        }
        return null;
    }

    @Override
    public String getReaderId() {
        return _readerId;
    }

    @Override
    public PointF[] getSelectionPoints() {
        if (_annotation != null) {
            return _annotation.getSelectionPoints();
        }
        return null;
    }

    @Override
    public String getText() {
        if (_annotation != null) {
            return _annotation.getText();
        }
        return null;
    }

    @Override
    public String getTitle() {
        if (_annotation != null) {
            return _annotation.getTitle();
        }
        return null;
    }

    @Override
    public AnnotationTypeEnum getType() {
        return _type;
    }

    @Override
    public String getUserId() {
        if (_annotation != null) {
            return _annotation.getUserId();
        }
        return _userId;
    }

    @Override
    public boolean has(Class clazz) {
        // True if this layer or any layer inside it is an instance of clazz.
        if (clazz.isInstance(this)) {
            return true;
        }

        return _annotation != null && _annotation.has(clazz);
    }

    @Override
    public void isDeleted(boolean isDeleted) {
        if (_annotation != null) {
            _annotation.isDeleted(isDeleted);
        }
        _isDeleted = isDeleted;
    }

    @Override
    public boolean isDeleted() {
        if (_annotation != null) {
            return _annotation.isDeleted();
        }
        return _isDeleted;
    }

    @Override
    public boolean isUIThreadComputingAllowed() {
        return _allowUIThreadComputing;
    }

    @Override
    public boolean isValid() {
        if (_annotation != null) {
            return _annotation.isValid();
        }
        // A layer with nothing wrapped has nothing to reject, so it counts as valid.
        return true;
    }

    @Override
    public Annotation remove(Class<? extends AnnotationDecorator> clazz) {
        // When this layer matches, it drops itself by returning its inner annotation, so the
        // caller must replace its reference with the returned value. Example: for C(B(A)),
        // removing B makes C wrap A, and C is returned.
        if (clazz.isInstance(this)) {
            return _annotation;
        }

        if (_annotation == null) {
            return this;
        }

        try {
            _annotation = (T) _annotation.remove(clazz);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return this;
    }

    public void setAnnotation(T annotation) {
        _annotation = annotation;
    }

    public void setAnnotationId(String annotationId) {
        _annotationId = annotationId;
    }

    @Override
    public void setColor(int color) {
        // Changes the Paint held by the draw options in place, rather than storing a colour on
        // this layer.
        getDrawOption().getPaint().setColor(color);
    }

    @Override
    public void setCreationDate(Long date) {
        if (_annotation != null) {
            _annotation.setCreationDate(date);
        }
        // The local copy is also updated so that it holds the date when there is no wrapped
        // annotation.
        _creationDate = date;
    }

    @Override
    public void setId(String id) {
        if (_annotation != null) {
            _annotation.setId(id);
        }
        _id = id;
    }

    @Override
    public void setIssueId(String refId) {
        if (_annotation != null) {
            _annotation.setIssueId(refId);
        }
        _refId = refId;
    }

    @Override
    public void setLocationId(String id) {
        _locationId = id;
    }

    @Override
    public void setLocationType(String type) {
        _locationType = type;
    }

    @Override
    public void setMetadata(String metadata) {
        if (_annotation != null) {
            _annotation.setMetadata(metadata);
        }
        _metadata = metadata;
    }

    @Override
    public void setModificationDate(Long date) {
        if (_annotation != null) {
            _annotation.setModificationDate(date);
        }
        _modificationDate = date;
    }

    @Override
    public void setNote(String text) {
        // Note, text, title and selection points have no local storage, so they are lost when
        // nothing is wrapped, which matches the getters returning null.
        if (_annotation != null) {
            _annotation.setNote(text);
        }
    }

    @Override
    public void setPath(String path) {
        if (_annotation != null) {
            _annotation.setPath(path);
        } else if (_path == null || !_path.equals(path)) {
            _readerLocation = null;
        }
        _path = path;
    }

    @Override
    public void setReaderId(String readerId) {
        _readerId = readerId;
    }

    @Override
    public void setSelectionPoints(PointF[] selectionPoints) {
        if (_annotation != null) {
            _annotation.setSelectionPoints(selectionPoints);
        }
    }

    @Override
    public void setText(String text) {
        if (_annotation != null) {
            _annotation.setText(text);
        }
    }

    @Override
    public void setTitle(String title) {
        if (_annotation != null) {
            _annotation.setTitle(title);
        }
    }

    @Override
    public void setType(AnnotationTypeEnum type) {
        // Unlike the constructor, this changes only this layer and leaves the wrapped annotation's
        // type as it is.
        _type = type;
    }

    @Override
    public void setUserId(String userId) {
        if (_annotation != null) {
            _annotation.setUserId(userId);
        }
        _userId = userId;
    }
}
