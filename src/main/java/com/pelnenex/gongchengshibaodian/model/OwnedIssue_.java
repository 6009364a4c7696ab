/*
 * Describes the OwnedIssue entity to ObjectBox: its name, entity id 1, the cursor factory and the
 * four properties id, issueId, userId and hidden. OwnedIssue's queries filter on the issueId and
 * userId constants, and OwnedIssueCursor reads each property's id to tag values on write. Static
 * fields initialize in declaration order, so __INSTANCE is created before the Property constants
 * that take it as their owner.
 */
package com.pelnenex.gongchengshibaodian.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class OwnedIssue_ implements EntityInfo<OwnedIssue> {
    public static final String __DB_NAME = "OwnedIssue";
    public static final int __ENTITY_ID = 1;
    public static final String __ENTITY_NAME = "OwnedIssue";
    public static final Class<OwnedIssue> __ENTITY_CLASS = OwnedIssue.class;
    public static final CursorFactory<OwnedIssue> __CURSOR_FACTORY = new OwnedIssueCursor.Factory();
    @Internal
    static final OwnedIssueIdGetter __ID_GETTER = new OwnedIssueIdGetter();
    public static final OwnedIssue_ __INSTANCE = new OwnedIssue_();
    /**
     * The numbers are the position in __ALL_PROPERTIES and the property id used on write; true
     * marks this as the id property.
     */
    public static final Property<OwnedIssue> id = new Property<>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");
    public static final Property<OwnedIssue> issueId = new Property<>(__INSTANCE, 1, 2, String.class, "issueId");
    public static final Property<OwnedIssue> userId = new Property<>(__INSTANCE, 2, 3, String.class, "userId");
    /**
     * Boolean.TYPE matches the primitive field, which OwnedIssueCursor stores as 1 or 0.
     */
    public static final Property<OwnedIssue> hidden = new Property<>(__INSTANCE, 3, 4, Boolean.TYPE, "hidden");
    /**
     * Array order matches each Property's position argument, from 0 to 3.
     */
    public static final Property<OwnedIssue>[] __ALL_PROPERTIES = new Property[]{id, issueId, userId, hidden};
    public static final Property<OwnedIssue> __ID_PROPERTY = id;

    @Internal
    static final class OwnedIssueIdGetter implements io.objectbox.internal.IdGetter<OwnedIssue> {
        @Override
        public long getId(OwnedIssue ownedIssue) {
            return ownedIssue.getId();
        }
    }

    @Override
    public Property<OwnedIssue>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public CursorFactory<OwnedIssue> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<OwnedIssue> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        // Returns the literal 1, which has to stay equal to __ENTITY_ID.
        return 1;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public io.objectbox.internal.IdGetter<OwnedIssue> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public Property<OwnedIssue> getIdProperty() {
        return __ID_PROPERTY;
    }
}
