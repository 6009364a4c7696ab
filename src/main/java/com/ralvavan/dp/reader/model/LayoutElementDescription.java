/*
 * Describes one element placed on a page: its identifiers, frame, visibility, actions, group
 * membership, animation, background color and load status, plus links to its page and reader
 * settings. The frame is kept as fractions of an original page size. setFrame chooses between that
 * relative form, an absolute form that setAbsoluteFrame divides into fractions, and bounds held
 * apart from any page. Both the copy constructor and clone give the new object its own status
 * bound back to it, rather than sharing the source's status.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.util.Log;

import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutElementDescription implements Cloneable, Serializable {

    private static final long serialVersionUID = 10l;

    protected String _displayName;
    private List<AveActionDescription> _aveActions;
    private List<String> _groupsIDs;
    private boolean _isVersionManaged;

    private int _channel;
    /**
     * Holds fractions of _originalPageSize; getAbsoluteFrame produces a result only when both this
     * and the page size are set.
     */
    private Rect _relativeFrame;
    private Size _originalPageSize;

    private String _id;
    protected String _uniqueId;
    protected String _typeId;

    private boolean _hidden;
    protected boolean _userInteractionEnable;

    private boolean _isPersistent;
    private String _statTag;
    private AnimationDescription _animation;

    protected LayoutElementStatus _status;
    protected transient Page _parentPage;

    @ColorInt
    protected int _backgroundColor;

    /**
     * Created with the object, so clone and setNonPageRelativeBounds use it without a null check.
     */
    private Rect _nonPageRelativeBounds = new Rect();

    protected LayoutElementState _injectedState = null;

    /**
     * Both this field and _parentPage are transient, so after Java deserialization they are null
     * and getReaderSettings returns null until one of them is set again.
     */
    private transient ReaderSettings _readerSettings;

    private boolean _keepPagePreview = false;

    /**
     * Defaults are empty action and group lists, version management on, channel -1, and a fresh
     * status bound to this description. The background color stays 0, which as a color int is
     * fully transparent.
     */
    public LayoutElementDescription() {

        _aveActions = new ArrayList<AveActionDescription>();
        _groupsIDs = new ArrayList<String>();
        _isVersionManaged = true;
        _channel = -1;

        initStatus();
    }

    /**
     * Constructeur par recopie.
     *
     * @param copy
     */
    public LayoutElementDescription(LayoutElementDescription copy) {
        // The action list, group list, frames, animation and injected state are shared with the
        // copy, not duplicated. The status is duplicated and bound to this description.
        // The display name and reader settings are not copied, and the non-page bounds start
        // fresh.
        this._aveActions = copy._aveActions;
        this._groupsIDs = copy.getGroupsIDs();
        this._isVersionManaged = copy.isVersionManaged();
        this._channel = copy.getChannel();

        this._relativeFrame = copy.getRelativeFrame();
        this._originalPageSize = copy.getOriginalPageSize();

        this._id = copy.getID();
        this._uniqueId = copy.getUniqueID();
        this._typeId = copy.getTypeID();

        this._hidden = copy.isHidden();
        this._userInteractionEnable = copy.isUserInteractionEnable();

        this._isPersistent = copy.isPersistent();
        this._statTag = copy.getStatTag();
        this._animation = copy._animation;

        // When the source has no status, this copy keeps a null status too; only a failed clone
        // falls back to a fresh status.
        if (copy._status != null) {
            try {
                this._status = (LayoutElementStatus) copy._status.clone();
                // Rebinding gives the cloned status new change support with this description as
                // the event source, in place of the support that clone dropped.
                this._status.setLayoutElementDescription(this);
            } catch (Exception e) {
                e.printStackTrace();
                initStatus();
            }
        }
        this._injectedState = copy.getInjectedState();
        // The parent page is shared by reference, so the copy reaches the same page's reader
        // settings.
        this._parentPage = copy.getParentPage();

        this._backgroundColor = copy.getBackgroundColor();
        this._keepPagePreview = copy.shouldKeepPagePreview();
    }

    public void addAveAction(AveActionDescription aveAction) {
        if (aveAction != null) {
            this._aveActions.add(aveAction);
        }
    }

    public void addDebugExtras(Map<String, Object> extras) {
        extras.put("id", getID());
    }

    public void addGroupIDs(String groupsID) {
        if (groupsID != null) {
            this._groupsIDs.add(groupsID);
        }
    }

    @Override
    public Object clone() {
        LayoutElementDescription result = null;
        try {
            // This is a shallow copy, so the action and group lists and original page size stay
            // shared with the original.
            result = (LayoutElementDescription) super.clone();
            // The status is cloned and rebound to the result, so the two objects do not report
            // load changes through one status.
            if (_status != null) {
                result._status = (LayoutElementStatus) _status.clone();
                result._status.setLayoutElementDescription(result);
            }

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // Animation and relative frame are cloned when present, so moving or animating the clone
        // leaves the original untouched.
        if (_animation != null) {
            result._animation = (AnimationDescription) _animation.clone();
        }

        if (_relativeFrame != null) {
            result._relativeFrame = (Rect) _relativeFrame.clone();
        }

        result._nonPageRelativeBounds = (Rect) _nonPageRelativeBounds.clone();

        return result;
    }

    /**
     * Matches by String.equals, so group IDs compare by exact, case-sensitive text.
     */
    public boolean containsGroupIDs(String groupId) {
        return _groupsIDs.contains(groupId);
    }

    /**
     * The absolute frame computed from the relative frame and the original
     * page model size if both exist. if not return null
     */
    public Rect getAbsoluteFrame() {
        if (_relativeFrame != null && _originalPageSize != null) {
            // Multiplies each fraction by the matching page dimension. For example, a relative
            // frame of 0.25, 0.5, 0.5, 0.25 on an 800 by 600 page gives 200, 300, 400, 150. A new
            // Rect is built on every call.
            return new Rect(_relativeFrame.left() * _originalPageSize.width, _relativeFrame.top() * _originalPageSize.height, _relativeFrame.size.width * _originalPageSize.width,
                _relativeFrame.size.height * _originalPageSize.height);
        }
        return null;
    }

    public List<AveActionDescription> getAllAveActions() {
        return _aveActions;
    }

    public AnimationDescription getAnimationDescription() {
        return _animation;
    }

    /**
     * Filters in list order into a new list. The result is empty when nothing matches, and adding
     * to it does not change the stored actions.
     */
    public List<AveActionDescription> getAveActions(AveActionDescription.TriggerType triggerType) {
        List<AveActionDescription> aveActions = new ArrayList<AveActionDescription>();
        for (AveActionDescription aveActionDescription : _aveActions) {
            if (aveActionDescription.getTriggerType() == triggerType) {
                aveActions.add(aveActionDescription);
            }
        }
        return aveActions;
    }

    @ColorInt
    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public int getChannel() {
        return _channel;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public List<String> getGroupsIDs() {
        return _groupsIDs;
    }

    public String getID() {
        return _id;
    }

    public LayoutElementState getInjectedState() {
        return _injectedState;
    }

    public Rect getNonPageRelativeBounds() {
        return _nonPageRelativeBounds;
    }

    /**
     * Dans le cas où la page est relative, donne la taille de la page par rapport à laquelle les rectangles LayoutElementDescription sont calculés
     */
    public Size getOriginalPageSize() {
        return _originalPageSize;
    }

    public Page getParentPage() {
        return _parentPage;
    }

    /**
     * @return this._readerSettings if set, else parentPage.getReaderSettings()
     * if a parentPage exists, else null
     */
    public ReaderSettings getReaderSettings() {
        ReaderSettings readerSettings = this._readerSettings;
        if (readerSettings == null) {
            if (getParentPage() != null) {
                readerSettings = getParentPage().getReaderSettings();
            }
        }
        return readerSettings;
    }

    public Rect getRelativeFrame() {
        return _relativeFrame;
    }

    public String getStatTag() {
        return _statTag;
    }

    public LayoutElementStatus getStatus() {
        return _status;
    }

    public String getTypeID() {
        return _typeId;
    }

    public String getUniqueID() {
        return _uniqueId;
    }

    protected void initStatus() {
        this._status = new LayoutElementStatus(this);
    }

    public void injectState(LayoutElementState injectedState) {
        _injectedState = injectedState;
    }

    public boolean isHidden() {
        return _hidden;
    }

    public boolean isPersistent() {
        return _isPersistent;
    }

    public boolean isUserInteractionEnable() {
        return _userInteractionEnable;
    }

    public boolean isVersionManaged() {
        return _isVersionManaged;
    }

    /**
     * Set the Absolute frame. compute the Relative frame from the Absolute
     * frame and the page model size. Then set the original page model size.
     *
     * @param absoluteFrame
     * @param originalPageModelSize
     */
    public void setAbsoluteFrame(Rect absoluteFrame, Size originalPageModelSize) {

        // The Rect is created before the checks, so if either input fails, this unchanged new Rect
        // is still stored together with whatever page size was passed.
        Rect relativeFrame = new Rect();

        if (absoluteFrame != null && absoluteFrame.size.width != 0) {
            if (originalPageModelSize != null && originalPageModelSize.width != 0) {
                // Divides each coordinate by the matching page dimension. For example, an absolute
                // frame at 100, 50 sized 200 by 100 on a 400 by 200 page becomes 0.25, 0.25, 0.5,
                // 0.5.
                relativeFrame.origin.x = absoluteFrame.origin.x / originalPageModelSize.width;
                relativeFrame.origin.y = absoluteFrame.origin.y / originalPageModelSize.height;
                relativeFrame.size.width = absoluteFrame.size.width / originalPageModelSize.width;
                relativeFrame.size.height = absoluteFrame.size.height / originalPageModelSize.height;

            } else {
                Log.e("LayoutElementDescription", "originalPageModelSize is empty or null.");
            }
        } else {
            Log.e("LayoutElementDescription", "absoluteFrame is empty or null.");
        }
        // Storing the page size alongside the fractions lets getAbsoluteFrame later reverse the
        // division.
        setRelativeFrame(relativeFrame, originalPageModelSize);
    }

    public void setAnimation(AnimationDescription animation) {
        this._animation = animation;
    }

    public void setBackgroundColor(@ColorInt int backgroundColor) {
        this._backgroundColor = backgroundColor;
    }

    public void setBackgroundColorFromRGBA(String rgba) {
        // Android's Color.parseColor reads eight-digit hex with alpha first, hence the conversion
        // from the RGBA form. On a parse failure the previous color is kept.
        String argb = Constants.RGBAtoARGB(rgba);
        try {
            this._backgroundColor = Color.parseColor(argb);
        } catch (Exception e) {
            Log.e("LayoutElementDescription", "Exception when parsing color : " + argb);
            e.printStackTrace();
        }
    }

    public void setChannel(int channel) {
        this._channel = channel;
    }

    public void setDisplayName(String displayName) {
        this._displayName = displayName;
    }

    /**
     * Sets the frame according to whether or not originalPage is null.
     * If null calls setNonPageRelativeBounds, else if the rect is relative
     * calls setRelativeFrame, else calls setAbsoluteFrame.
     *
     * @param frame
     * @param originalPage
     */
    public void setFrame(Rect frame, Size originalPage) {
        // A null frame leaves every frame field as it was.
        if (frame != null) {
            if (originalPage == null) {
                setNonPageRelativeBounds(frame);
            } else {
                if (frame.isRelative()) {
                    setRelativeFrame(frame, originalPage);
                } else {
                    setAbsoluteFrame(frame, originalPage);
                }
            }
        }
    }

    public void setGroupsIDs(List<String> groupsIDs) {
        // A null argument clears the current list in place, and that list may be shared with
        // copies made by the copy constructor. A non-null list is adopted by reference, so later
        // addGroupIDs calls also change the caller's list.
        if (groupsIDs == null) {
            this._groupsIDs.clear();
        } else {
            this._groupsIDs = groupsIDs;
        }
    }

    public void setHidden(boolean hidden) {
        this._hidden = hidden;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setIsVersionManaged(boolean isVersionManaged) {
        this._isVersionManaged = isVersionManaged;
    }

    public void setKeepPagePreview(boolean keepPagePreview) {
        _keepPagePreview = keepPagePreview;
    }

    public void setNonPageRelativeBounds(Rect nonPageRelativeBounds) {
        // The field keeps the same Rect object, so a reference returned earlier by
        // getNonPageRelativeBounds sees the update.
        this._nonPageRelativeBounds.set(nonPageRelativeBounds);
    }

    public void setParentPage(Page parentPage) {
        this._parentPage = parentPage;
    }

    public void setPersistent(boolean isPersistent) {
        this._isPersistent = isPersistent;
    }

    public void setReaderSettings(ReaderSettings readerSettings) {
        this._readerSettings = readerSettings;
    }

    /**
     * The frame of the LayoutElement relative to the size of the page
     *
     * @param relativeFrame
     * @param originalPageModelSize
     */
    public void setRelativeFrame(Rect relativeFrame, Size originalPageModelSize) {
        // Both arguments are kept by reference, so later changes to the caller's Rect or Size move
        // this frame too.
        this._relativeFrame = relativeFrame;
        this._originalPageSize = originalPageModelSize;
    }

    public void setStatTag(String statTag) {
        this._statTag = statTag;
    }

    public void setTypeID(String typeID) {
        this._typeId = typeID;
    }

    public void setUniqueID(String uniqueID) {
        this._uniqueId = uniqueID;
    }

    public void setUserInteractionEnable(boolean userInteractionEnable) {
        this._userInteractionEnable = userInteractionEnable;
    }

    public boolean shouldKeepPagePreview() {
        return _keepPagePreview;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        Map<String, Object> debugExtras = new HashMap<String, Object>();
        addDebugExtras(debugExtras);
        // Produces text such as "[LayoutElementDescription@1b2c3d, id = header]". Entries come
        // from addDebugExtras, and because they pass through a HashMap, their order is not fixed.
        result.append('[').append(getClass().getSimpleName()).append('@').append(Integer.toHexString(hashCode()));
        for (Map.Entry<String, Object> debugExtra : debugExtras.entrySet()) {
            result.append(", ").append(debugExtra.getKey()).append(" = ").append(debugExtra.getValue());
        }
        return result.append(']').toString();
    }

}
