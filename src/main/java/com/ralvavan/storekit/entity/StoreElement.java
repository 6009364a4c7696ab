/*
 * Defines the abstract base of store elements that are persisted through ORMLite, with the column
 * names taken from the public constants. Lists and maps (image ids, references and extra fields)
 * are not annotated, so only their string forms are stored, and nothing here converts between the
 * two forms. Content size is kept both in a Content object and in two persisted int columns.
 * setContent copies the object's size into the ints, and getContent writes the ints back into the
 * object. The copy constructor fills a new element from any StoreElementInterface through the
 * setters.
 */
package com.ralvavan.storekit.entity;

import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.enums.StoreElementTarget;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public abstract class StoreElement implements Serializable, StoreElementInterface {

    private static final long serialVersionUID = 1L;
    /**
     * Used only as the prefix in toString.
     */
    private static String LOG_TAG = "StoreElement";

    public static final String ID_FIELD_NAME = "id";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String REFERENCE_FIELD_NAME = "reference";
    public static final String REFERENCES_FIELD_NAME = "references";
    public static final String STORE_MODEL_FIELD_NAME = "storeModelId";
    public static final String IMAGE_ID_LIST_FIELD_NAME = "imageIdsString";
    public static final String EXTRAFIELDS_FIELD_NAME = "extraFields";
    public static final String TARGET_FIELD_NAME = "target";
    public static final String HEIGHT_FIELD_NAME = "height";
    public static final String RENDER_FIELD_NAME = "render";
    public static final String IS_STICKY = "isSticky";
    public static final String BACKGROUND_COLOR_NAME = "backgroundColor";
    public static final String CONTENT_HEIGHT_FIELD_NAME = "contentHeight";
    public static final String CONTENT_WIDTH_FIELD_NAME = "contentWidth";
    public static final String HAS_BACKGROUND_COLOR_NAME = "hasBackgroundColor";
    public static final String ORDER_FIELD_NAME = "order";
    public static final String HIDDEN_NAME = "hidden";

    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    protected String _id;

    /**
     * ENUM_INTEGER stores the enum's ordinal, so reordering the constants of StoreElementType,
     * StoreElementRender or StoreElementTarget changes the meaning of rows already stored.
     */
    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.ENUM_INTEGER)
    protected StoreElementType _type;

    /**
     * Not persisted; the column holds _extraFieldsString instead.
     */
    protected HashMap<String, Object> _extraFields;

    protected List<String> _imageIdList;

    @DatabaseField(columnName = IMAGE_ID_LIST_FIELD_NAME)
    protected String _imageIdsString;

    protected List<String> _references;

    /**
     * ORMLite stores the foreign model's id in this column and, because of foreignAutoRefresh,
     * loads the full model whenever an element is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    protected StoreModel _storeModel;

    /**
     * A separate string column that equals falls back to when the model objects differ.
     */
    @DatabaseField(columnName = STORE_MODEL_FIELD_NAME)
    protected String _storeModelId;

    @DatabaseField(columnName = RENDER_FIELD_NAME, dataType = DataType.ENUM_INTEGER)
    protected StoreElementRender _render;

    @DatabaseField(columnName = EXTRAFIELDS_FIELD_NAME)
    protected String _extraFieldsString;

    @DatabaseField(columnName = REFERENCES_FIELD_NAME)
    protected String _referencesString;

    @DatabaseField(columnName = TARGET_FIELD_NAME, dataType = DataType.ENUM_INTEGER)
    protected StoreElementTarget _target;

    @DatabaseField(columnName = HEIGHT_FIELD_NAME)
    protected int _height;

    @DatabaseField(columnName = REFERENCE_FIELD_NAME)
    protected String _reference;

    @DatabaseField(columnName = IS_STICKY)
    protected boolean _sticky;

    @DatabaseField(columnName = BACKGROUND_COLOR_NAME)
    protected String _backgroundColor;

    @DatabaseField(columnName = HAS_BACKGROUND_COLOR_NAME)
    protected boolean _hasBackgroundColor;

    @DatabaseField(columnName = CONTENT_WIDTH_FIELD_NAME)
    protected int _contentWidth;

    @DatabaseField(columnName = CONTENT_HEIGHT_FIELD_NAME)
    protected int _contentHeight;

    @DatabaseField(columnName = HIDDEN_NAME)
    protected boolean _hidden;

    @DatabaseField(columnName = ORDER_FIELD_NAME)
    protected int _order;

    /**
     * Not persisted; it is rebuilt from _contentWidth and _contentHeight by getContent.
     */
    protected Content _content;

    /**
     * ORMLite needs a no-argument constructor to create rows. Each element starts with an empty
     * id, zero height and a zero-size content.
     */
    protected StoreElement() {
        super();
        _id = "";
        _height = 0;
        _content = new Content(0, 0);
    }

    /**
     * getExtraFields must return a HashMap or the cast throws ClassCastException, and a null
     * content makes setContent throw. The three string forms and the store model id are not copied
     * and stay null.
     */
    @SuppressWarnings("unchecked")
    public StoreElement(StoreElementInterface element) {

        setContent(element.getContent());
        setExtraFields((HashMap<String, Object>) element.getExtraFields());
        setImageIdList(element.getImageIdList());
        setReferences(element.getReferences());
        setStoreModel(element.getStoreModel());
        setType(element.getType());
        setReference(element.getReference());
        setId(element.getId());
        setRender(element.getRender());
        setTarget(element.getTarget());
        setHeight(element.getHeight());
        setSticky(element.isSticky());
        setHidden(element.isHidden());
        setHasBackgroundColor(element.hasBackgroundColor());
        setBackgroundColor(element.getBackgroundColor());
        setOrder(element.getOrder());

    }

    /**
     * The primitive fields are checked first. The _references list and the _content object are not
     * compared directly; content takes part only through its width and height ints.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        StoreElement that = (StoreElement) o;

        if (_height != that._height) {
            return false;
        }
        if (_sticky != that._sticky) {
            return false;
        }
        if (_hidden != that._hidden) {
            return false;
        }
        if (_hasBackgroundColor != that._hasBackgroundColor) {
            return false;
        }
        if (_contentWidth != that._contentWidth) {
            return false;
        }
        if (_contentHeight != that._contentHeight) {
            return false;
        }
        if (_order != that._order) {
            return false;
        }
        if (_imageIdList != null ? !_imageIdList.equals(that._imageIdList) : that._imageIdList != null) {
            return false;
        }
        if (_extraFields != null ? !_extraFields.equals(that._extraFields) : that._extraFields != null) {
            return false;
        }
        // The store model id is only looked at when the store models differ
        if (_storeModel != null ? !_storeModel.equals(that._storeModel) : that._storeModel != null) {
            // For example, two elements whose store model objects differ but that both carry the
            // model id "m1" pass this check, and elements with equal models pass whatever their
            // ids are.
            if (_storeModelId != null ? !_storeModelId.equals(that._storeModelId) : that._storeModelId != null) {
                return false;
            }
        }
        if (_id != null ? !_id.equals(that._id) : that._id != null) {
            return false;
        }
        if (_type != that._type) {
            return false;
        }
        if (_render != that._render) {
            return false;
        }
        if (_target != that._target) {
            return false;
        }
        if (_reference != null ? !_reference.equals(that._reference) : that._reference != null) {
            return false;
        }
        if (_imageIdsString != null ? !_imageIdsString.equals(that._imageIdsString) : that._imageIdsString != null) {
            return false;
        }
        if (_backgroundColor != null ? !_backgroundColor.equals(that._backgroundColor) : that._backgroundColor != null) {
            return false;
        }
        if (_extraFieldsString != null ? !_extraFieldsString.equals(that._extraFieldsString) : that._extraFieldsString != null) {
            return false;
        }
        return !(_referencesString != null ? !_referencesString.equals(that._referencesString) : that._referencesString != null);
    }

    @Override
    public String getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * When both size ints are 0, the existing content object keeps its size. So content set to
     * 300x200, followed by setContentWidth(0) and setContentHeight(0), still reports 300x200.
     */
    @Override
    public Content getContent() {
        if (_content == null) {
            _content = new Content(getContentWidth(), getContentHeight());
        }

        if (getContentWidth() != 0 || getContentHeight() != 0) {
            _content.setHeight(getContentHeight());
            _content.setWidth(getContentWidth());
        }
        return _content;
    }

    public int getContentHeight() {
        return _contentHeight;
    }

    public int getContentWidth() {
        return _contentWidth;
    }

    @Override
    public HashMap<String, Object> getExtraFields() {
        return _extraFields;
    }

    public String getExtraFieldsString() {
        return _extraFieldsString;
    }

    @Override
    public int getHeight() {
        return _height;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public List<String> getImageIdList() {
        return _imageIdList;
    }

    public String getImageIdsString() {
        return _imageIdsString;
    }

    @Override
    public int getOrder() {
        return _order;
    }

    @Override
    public String getReference() {
        return _reference;
    }

    @Override
    public List<String> getReferences() {
        return _references;
    }

    public String getReferencesString() {
        return _referencesString;
    }

    @Override
    public StoreElementRender getRender() {
        return _render;
    }

    @Override
    public StoreModel getStoreModel() {
        return _storeModel;
    }

    public String getStoreModelId() {
        return _storeModelId;
    }

    @Override
    public StoreElementTarget getTarget() {
        return _target;
    }

    @Override
    public StoreElementType getType() {
        return _type;
    }

    @Override
    public boolean hasBackgroundColor() {
        return _hasBackgroundColor;
    }

    /**
     * The store model and its id are left out because equals can match elements whose models
     * differ, and a hash that included them would break the rule that equal objects hash alike.
     */
    @Override
    public int hashCode() {
        int result = _imageIdList != null ? _imageIdList.hashCode() : 0;
        result = 31 * result + (_extraFields != null ? _extraFields.hashCode() : 0);
        result = 31 * result;
        result = 31 * result + (_id != null ? _id.hashCode() : 0);
        result = 31 * result + (_type != null ? _type.hashCode() : 0);
        result = 31 * result + (_render != null ? _render.hashCode() : 0);
        result = 31 * result + (_target != null ? _target.hashCode() : 0);
        result = 31 * result + (_reference != null ? _reference.hashCode() : 0);
        result = 31 * result + _height;
        result = 31 * result + (_imageIdsString != null ? _imageIdsString.hashCode() : 0);
        result = 31 * result + (_sticky ? 1 : 0);
        result = 31 * result + (_hidden ? 1 : 0);
        result = 31 * result + (_hasBackgroundColor ? 1 : 0);
        result = 31 * result + (_backgroundColor != null ? _backgroundColor.hashCode() : 0);
        result = 31 * result + _contentWidth;
        result = 31 * result + _contentHeight;
        result = 31 * result + _order;
        result = 31 * result + (_extraFieldsString != null ? _extraFieldsString.hashCode() : 0);
        result = 31 * result + (_referencesString != null ? _referencesString.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isHidden() {
        return _hidden;
    }

    @Override
    public boolean isSticky() {
        return _sticky;
    }

    public void setBackgroundColor(String backgroundColor) {
        _backgroundColor = backgroundColor;
    }

    /**
     * Copying the size into the int columns keeps the persisted width and height in step with the
     * object. A null argument throws NullPointerException.
     */
    public void setContent(Content content) {
        _content = content;

        _contentWidth = content.getWidth();
        _contentHeight = content.getHeight();
    }

    public void setContentHeight(int contentHeight) {
        _contentHeight = contentHeight;
    }

    public void setContentWidth(int contentWidth) {
        _contentWidth = contentWidth;
    }

    public void setExtraFields(HashMap<String, Object> extraFields) {
        _extraFields = extraFields;
    }

    public void setExtraFieldsString(String extraFieldsString) {
        _extraFieldsString = extraFieldsString;
    }

    public void setHasBackgroundColor(boolean hasBackgroundColor) {
        _hasBackgroundColor = hasBackgroundColor;
    }

    public void setHeight(int height) {
        _height = height;
    }

    public void setHidden(boolean hidden) {
        _hidden = hidden;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setImageIdList(List<String> imageIdList) {
        _imageIdList = imageIdList;
    }

    public void setImageIdsString(String imageIdsString) {
        _imageIdsString = imageIdsString;
    }

    /**
     * This setter and setSticky both write the same field.
     */
    public void setIsSticky(boolean isSticky) {
        _sticky = isSticky;
    }

    public void setOrder(int order) {
        _order = order;
    }

    public void setReference(String reference) {
        _reference = reference;
    }

    @Override
    public void setReferences(List<String> references) {
        _references = references;
    }

    public void setReferencesString(String referencesString) {
        _referencesString = referencesString;
    }

    public void setRender(StoreElementRender render) {
        _render = render;
    }

    public void setSticky(boolean isSticky) {
        _sticky = isSticky;
    }

    public void setStoreModel(StoreModel storeModel) {
        _storeModel = storeModel;
    }

    public void setStoreModelId(String storeModelId) {
        _storeModelId = storeModelId;
    }

    public void setTarget(StoreElementTarget target) {
        _target = target;
    }

    public void setType(StoreElementType type) {
        _type = type;
    }

    @Override
    public String toString() {
        // Prints "null" when there is no extra fields map and the map's size otherwise.
        return "{" + LOG_TAG + " - id:" + _id + " height:" + _height + " type:" + _type + " metadata size:" + (_extraFields == null ? "null" : _extraFields.size()) + "}";
    }

    /**
     * Holds a width and height pair. It is Serializable so that it can travel with the serialized
     * element, and the no-argument form starts at 0x0.
     */
    public static class Content implements Serializable {
        private int _width;

        private int _height;

        public Content() {
            _width = 0;
            _height = 0;
        }

        public Content(int width, int height) {
            _width = width;
            _height = height;
        }

        public int getHeight() {
            return _height;
        }

        public int getWidth() {
            return _width;
        }

        public void setHeight(int height) {
            _height = height;
        }

        public void setWidth(int width) {
            _width = width;
        }
    }
}
