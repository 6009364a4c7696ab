/*
 * Stores user profiles in ObjectBox, each keyed by an indexed userId string that is separate from
 * the numeric store id. me() finds the profile whose userId equals the one held in the app
 * preferences. The static accessors each read one field from that profile, returning 0 or an empty
 * string when no profile matches. getOrCreate inserts a bare profile for an unknown id. save
 * writes the object and then posts a UserSavedEvent on the default EventBus.
 */
package com.pelnenex.gongchengshibaodian.model;

import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.EBApp_;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;

import io.objectbox.Box;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.query.QueryBuilder;

import org.greenrobot.eventbus.EventBus;

import events.UserSavedEvent;

@Entity
public class User {
    private int avatarVersion;
    private int coin;
    private String college;
    @Id
    private long id;

    /**
     * The string id that each lookup here filters on, distinct from the numeric store id.
     */
    @Index
    private String userId;
    private String mobile;
    private String name;
    private String nationCode;
    private String orgCode;
    private String organization;
    private String profession;
    private String role;

    /**
     * Returns 0 when me() finds no profile.
     */
    public static int avatarVersion() {
        User user = me();
        int version = user != null ? user.getAvatarVersion() : 0;
        return version;
    }

    /**
     * Only a missing profile gives ""; a found profile whose college is null returns null. The
     * other string accessors below behave the same way.
     */
    public static String college() {
        User user = me();
        String college = user != null ? user.getCollege() : "";
        return college;
    }

    /**
     * On a miss it puts a User holding only userId, and the put sets its store id. It uses a
     * direct put, not save, so no UserSavedEvent is posted.
     */
    public static User getOrCreate(String userId) {
        Box<User> userBox = EBApp_.getInstance().getBoxStore().boxFor(User.class);
        User user = withId(userId);
        if (user == null) {
            user = new User();
            user.setUserId(userId);
            userBox.put(user);
        }
        return user;
    }

    public static boolean hasUser(String userId) {
        return withId(userId) != null;
    }

    /**
     * Queries on every call instead of caching, so a change to the stored user id takes effect at
     * once. It returns null when no profile matches, and findFirst returns one row if several
     * share the id.
     */
    public static User me() {
        EBApp app = EBApp_.getInstance();
        AppPrefs prefs = app.getPrefs();
        Box<User> userBox = app.getBoxStore().boxFor(User.class);
        User user = userBox.query().equal(User_.userId, prefs.getUserId().get(), QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();
        return user;
    }

    public static String mobile() {
        User user = me();
        String mobile = user != null ? user.getMobile() : "";
        return mobile;
    }

    public static String nationCode() {
        User user = me();
        String nationCode = user != null ? user.getNationCode() : "";
        return nationCode;
    }

    public static String orgCode() {
        User user = me();
        String orgCode = user != null ? user.getOrgCode() : "";
        return orgCode;
    }

    public static String organization() {
        User user = me();
        String organization = user != null ? user.getOrganization() : "";
        return organization;
    }

    public static String profession() {
        User user = me();
        String profession = user != null ? user.getProfession() : "";
        return profession;
    }

    public static String username() {
        User user = me();
        String name = user != null ? user.getName() : "";
        return name;
    }

    /**
     * Case-sensitive exact match on the indexed userId string, not on the numeric id field.
     */
    public static User withId(String id) {
        Box<User> userBox = EBApp_.getInstance().getBoxStore().boxFor(User.class);
        return userBox.query().equal(User_.userId, id, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();
    }


    public int getAvatarVersion() {
        return this.avatarVersion;
    }

    public int getCoin() {
        return this.coin;
    }

    public String getCollege() {
        return this.college;
    }

    public long getId() {
        return this.id;
    }

    public String getMobile() {
        return this.mobile;
    }

    public String getName() {
        return this.name;
    }

    public String getNationCode() {
        return this.nationCode;
    }

    public String getOrgCode() {
        return this.orgCode;
    }

    public String getOrganization() {
        return this.organization;
    }

    public String getProfession() {
        return this.profession;
    }

    public String getRole() {
        return this.role;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * The role check ignores case, so "Author" counts, and a null role makes both checks false.
     */
    public boolean isAuthor() {
        return "author".equalsIgnoreCase(this.role);
    }

    public boolean isEditor() {
        return "editor".equalsIgnoreCase(this.role);
    }


    /**
     * The row is written before the event is posted, so any subscriber that calls me() reads the
     * saved values.
     */
    public void save() {
        EBApp_.getInstance().getBoxStore().boxFor(User.class).put(this);
        EventBus.getDefault().post(new UserSavedEvent());
    }

    public void setAvatarVersion(int avatarVersion) {
        this.avatarVersion = avatarVersion;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setCollege(String college) {
        this.college = college;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNationCode(String nationCode) {
        this.nationCode = nationCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
