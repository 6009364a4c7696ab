/*
 * Describes the IssueExtra entity to ObjectBox: its name, entity id 2, the cursor factory and the
 * three properties id, issueId and lastPageRead. Queries such as the one in IssueExtra.fromIssueId
 * use these Property constants, and IssueExtraCursor reads their ids to tag values when writing.
 * Static fields initialize in declaration order, so __INSTANCE exists before the Property
 * constants that take it as their owner.
 */
package com.pelnenex.gongchengshibaodian.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class IssueExtra_ implements EntityInfo<IssueExtra> {
    public static final String __DB_NAME = "IssueExtra";
    public static final int __ENTITY_ID = 2;
    public static final String __ENTITY_NAME = "IssueExtra";
    public static final Class<IssueExtra> __ENTITY_CLASS = IssueExtra.class;
    public static final CursorFactory<IssueExtra> __CURSOR_FACTORY = new IssueExtraCursor.Factory();
    @Internal
    static final IssueExtraIdGetter __ID_GETTER = new IssueExtraIdGetter();
    public static final IssueExtra_ __INSTANCE = new IssueExtra_();
    /**
     * The numbers are the position in __ALL_PROPERTIES and the property id that IssueExtraCursor
     * passes on write; true marks this as the id property.
     */
    public static final Property<IssueExtra> id = new Property<>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");
    public static final Property<IssueExtra> issueId = new Property<>(__INSTANCE, 1, 2, String.class, "issueId");
    public static final Property<IssueExtra> lastPageRead = new Property<>(__INSTANCE, 2, 3, Integer.TYPE, "lastPageRead");
    /**
     * The array order matches the position argument of each Property: id at 0, issueId at 1,
     * lastPageRead at 2.
     */
    public static final Property<IssueExtra>[] __ALL_PROPERTIES = new Property[]{id, issueId, lastPageRead};
    public static final Property<IssueExtra> __ID_PROPERTY = id;

    @Internal
    static final class IssueExtraIdGetter implements io.objectbox.internal.IdGetter<IssueExtra> {
        @Override
        public long getId(IssueExtra issueExtra) {
            return issueExtra.getId();
        }
    }

    @Override
    public Property<IssueExtra>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public CursorFactory<IssueExtra> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<IssueExtra> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        // Returns the literal 2, which has to stay equal to __ENTITY_ID.
        return 2;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public io.objectbox.internal.IdGetter<IssueExtra> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public Property<IssueExtra> getIdProperty() {
        return __ID_PROPERTY;
    }
}
