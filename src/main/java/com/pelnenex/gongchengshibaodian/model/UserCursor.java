/*
 * Writes User objects into ObjectBox with three native collect calls that build one record. The
 * first two calls each carry four strings, and the last carries userId, the two int fields and the
 * id. Only the last call returns the id, which put copies back onto the object. Null strings are
 * sent with property id 0, so they are left out. Property ids are read once from User_.
 */
package com.pelnenex.gongchengshibaodian.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class UserCursor extends Cursor<User> {
    private static final User_.UserIdGetter ID_GETTER = User_.__ID_GETTER;
    private static final int __ID_avatarVersion = User_.avatarVersion.id;
    private static final int __ID_coin = User_.coin.id;
    private static final int __ID_college = User_.college.id;
    private static final int __ID_mobile = User_.mobile.id;
    private static final int __ID_name = User_.name.id;
    private static final int __ID_nationCode = User_.nationCode.id;
    private static final int __ID_organization = User_.organization.id;
    private static final int __ID_orgCode = User_.orgCode.id;
    private static final int __ID_profession = User_.profession.id;
    private static final int __ID_role = User_.role.id;
    private static final int __ID_userId = User_.userId.id;

    @Internal
    static final class Factory implements CursorFactory<User> {
        @Override
        public Cursor<User> createCursor(Transaction transaction, long cursorHandle, BoxStore boxStore) {
            return new UserCursor(transaction, cursorHandle, boxStore);
        }
    }

    /**
     * Called by the nested Factory with the transaction and native cursor handle ObjectBox
     * supplies.
     */
    public UserCursor(Transaction transaction, long cursorHandle, BoxStore boxStore) {
        super(transaction, cursorHandle, User_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(User user) {
        return ID_GETTER.getId(user);
    }

    @Override
    public long put(User user) {
        String name = user.getName();
        int namePropertyId = name != null ? __ID_name : 0;
        String nationCode = user.getNationCode();
        int nationCodePropertyId = nationCode != null ? __ID_nationCode : 0;
        String mobile = user.getMobile();
        int mobilePropertyId = mobile != null ? __ID_mobile : 0;
        String college = user.getCollege();
        int collegePropertyId = college != null ? __ID_college : 0;
        // Starts the record with name, nationCode, mobile and college. The id slot is 0L in both
        // string-only calls; the real id goes only in the final call.
        Cursor.collect400000(this.cursor, 0L, 1, namePropertyId, name, nationCodePropertyId, nationCode, mobilePropertyId, mobile, collegePropertyId, college);
        String organization = user.getOrganization();
        int organizationPropertyId = organization != null ? __ID_organization : 0;
        String profession = user.getProfession();
        int professionPropertyId = profession != null ? __ID_profession : 0;
        String orgCode = user.getOrgCode();
        int orgCodePropertyId = orgCode != null ? __ID_orgCode : 0;
        String role = user.getRole();
        int rolePropertyId = role != null ? __ID_role : 0;
        // Adds the remaining four strings to the same pending record.
        Cursor.collect400000(this.cursor, 0L, 0, organizationPropertyId, organization, professionPropertyId, profession, orgCodePropertyId, orgCode, rolePropertyId, role);
        String userId = user.getUserId();
        int userIdPropertyId = userId != null ? __ID_userId : 0;
        // avatarVersion and coin are always sent, so a default 0 is stored like any other value.
        // The returned id replaces the object's id, which turns id 0 into the new row's id on the
        // first save.
        long id = Cursor.collect313311(this.cursor, user.getId(), 2, userIdPropertyId, userId, 0, null, 0, null, 0, null, __ID_avatarVersion, user.getAvatarVersion(), __ID_coin, user.getCoin(), 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0d);
        user.setId(id);
        return id;
    }
}
