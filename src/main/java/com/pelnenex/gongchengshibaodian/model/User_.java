/*
 * Static ObjectBox metadata for the User entity. It names the entity and its database table, lists
 * its twelve properties, and supplies the cursor factory and id getter the box uses to read and
 * write User objects. ObjectBoxModel.builder() passes the single __INSTANCE to BoxStoreBuilder.
 * The EntityInfo methods only return the static fields, so every caller gets the same objects.
 * Entity id 3 and property ids 1 to 12 must match the ids in ObjectBoxModel.defineUserEntity.
 */
package com.pelnenex.gongchengshibaodian.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "User".
 */
public final class User_ implements EntityInfo<User> {

    /**
     * Must equal the id given to the "User" entity in ObjectBoxModel.
     */
    public final static int __ENTITY_ID = 3;
    public final static String __ENTITY_NAME = "User";
    public final static Class<User> __ENTITY_CLASS = User.class;
    public final static String __DB_NAME = "User";
    public final static CursorFactory<User> __CURSOR_FACTORY = new UserCursor.Factory();
    @Internal
    final static UserIdGetter __ID_GETTER = new UserIdGetter();
    /**
     * Declared before the Property fields because each of them passes __INSTANCE to its
     * constructor. If it were moved below them, static initialisation would hand them null.
     */
    public final static User_ __INSTANCE = new User_();

// Properties

    public final static Property<User> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true,
            "id");

    /**
     * The two numbers are the property's 0-based position in __ALL_PROPERTIES and its 1-based
     * model property id. For name that is 1 and 2, matching id(2, ...) in defineUserEntity.
     */
    public final static Property<User> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

    public final static Property<User> nationCode = new Property<>(__INSTANCE, 2, 3, String.class, "nationCode");

    public final static Property<User> mobile = new Property<>(__INSTANCE, 3, 4, String.class, "mobile");

    public final static Property<User> avatarVersion = new Property<>(__INSTANCE, 4, 5, int.class, "avatarVersion");

    public final static Property<User> coin = new Property<>(__INSTANCE, 5, 6, int.class, "coin");

    public final static Property<User> college = new Property<>(__INSTANCE, 6, 7, String.class, "college");

    public final static Property<User> organization = new Property<>(__INSTANCE, 7, 8, String.class, "organization");

    public final static Property<User> profession = new Property<>(__INSTANCE, 8, 9, String.class, "profession");

    public final static Property<User> orgCode = new Property<>(__INSTANCE, 9, 10, String.class, "orgCode");

    public final static Property<User> role = new Property<>(__INSTANCE, 10, 11, String.class, "role");

    /**
     * userId is model property 12, the one ObjectBoxModel gives an index.
     */
    public final static Property<User> userId = new Property<>(__INSTANCE, 11, 12, String.class, "userId");

    /**
     * The entries must follow the positions 0 to 11 given in the constructors above.
     */
    @SuppressWarnings("unchecked")
    public final static Property<User>[] __ALL_PROPERTIES = new Property[]{
            id,
            name,
            nationCode,
            mobile,
            avatarVersion,
            coin,
            college,
            organization,
            profession,
            orgCode,
            role,
            userId
    };

    public final static Property<User> __ID_PROPERTY = id;

    @Internal
    static final class UserIdGetter implements IdGetter<User> {
        @Override
        public long getId(User object) {
            // The box reads an entity's id through this getter instead of through a Property
            // lookup.
            return object.getId();
        }
    }

    @Override
    public Property<User>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public CursorFactory<User> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<User> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public IdGetter<User> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public Property<User> getIdProperty() {
        return __ID_PROPERTY;
    }

}
