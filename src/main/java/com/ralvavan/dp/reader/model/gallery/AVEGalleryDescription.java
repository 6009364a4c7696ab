/*
 * Serializable holder for the look of a gallery: colors, image references for buttons, slider and
 * background, sizes, caption styling, and the ordered list of groups. AVEGallery reads the group
 * list to style runs of images; every other field is only stored and returned. Int fields read 0
 * and String fields read null until their setters are called.
 */
package com.ralvavan.dp.reader.model.gallery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AVEGalleryDescription implements Serializable
{

    private static final long serialVersionUID = 1L;

    private int _backgroundColor;
    private String _backgroundImage;
    private String _folder;
    private int _fullScreenBackgroundColor;
    private String _fullScreenButtonImage;
    private int _fullScreenCaptionColor;
    private String _fullscreenCaptionCSS;
    private int _groupsHeight;
    private String _imageDetailButton;
    private String _imageGalleryButton;
    private String _imageQuitButton;
    private String _imageSortButton;
    private String _sliderImageCursor;
    private String _sliderImageLeft;
    private String _sliderImageRight;
    private int _sliderWidth;
    private int _textColorSortButton;

    /**
     * Order matters: AVEGallery.getGroupOf picks a group by run index modulo this list's size, so
     * with three groups the fourth run of keys reuses the first group.
     */
    private List<AVEGalleryGroup> _groups = new ArrayList<AVEGalleryGroup>();

    /**
     * Leaves every field at its default; values come only from the setters.
     */
    public AVEGalleryDescription() {
    }

    /**
     * Appends at the end, so the order of calls fixes each group's index in the cycle.
     */
    public void addAveGroup(AVEGalleryGroup group)
    {
        _groups.add(group);
    }

    public int getBackgroundColor()
    {
        return _backgroundColor;
    }

    public String getBackgroundImage()
    {
        return _backgroundImage;
    }

    public String getFolder()
    {
        return _folder;
    }

    public int getFullScreenBackgroundColor()
    {
        return _fullScreenBackgroundColor;
    }

    public String getFullScreenButtonImage()
    {
        return _fullScreenButtonImage;
    }

    public int getFullScreenCaptionColor()
    {
        return _fullScreenCaptionColor;
    }

    public String getFullscreenCaptionCSS()
    {
        return _fullscreenCaptionCSS;
    }

    /**
     * Returns the live list, so changes made through it also change which group each run receives.
     */
    public List<AVEGalleryGroup> getGroups()
    {
        return _groups;
    }

    public int getGroupsHeight()
    {
        return _groupsHeight;
    }

    public String getImageDetailButton()
    {
        return _imageDetailButton;
    }

    public String getImageGalleryButton()
    {
        return _imageGalleryButton;
    }

    public String getImageQuitButton()
    {
        return _imageQuitButton;
    }

    public String getImageSortButton()
    {
        return _imageSortButton;
    }

    public String getSliderImageCursor()
    {
        return _sliderImageCursor;
    }

    public String getSliderImageLeft()
    {
        return _sliderImageLeft;
    }

    public String getSliderImageRight()
    {
        return _sliderImageRight;
    }

    public int getSliderWidth()
    {
        return _sliderWidth;
    }

    public int getTextColorSortButton()
    {
        return _textColorSortButton;
    }

    public void setBackgroundColor(int backgroundColor)
    {
        _backgroundColor = backgroundColor;
    }

    public void setBackgroundImage(String backgroundImage)
    {
        _backgroundImage = backgroundImage;
    }

    public void setFolder(String folder)
    {
        _folder = folder;
    }

    public void setFullScreenBackgroundColor(int fullscreenBackgroundColor)
    {
        _fullScreenBackgroundColor = fullscreenBackgroundColor;
    }

    public void setFullScreenButtonImage(String fullscreenButtonImage)
    {
        _fullScreenButtonImage = fullscreenButtonImage;
    }

    public void setFullScreenCaptionColor(int fullscreenCaptionColor)
    {
        _fullScreenCaptionColor = fullscreenCaptionColor;
    }

    public void setFullscreenCaptionCSS(String fullscreenCaptionCSS)
    {
        _fullscreenCaptionCSS = fullscreenCaptionCSS;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes by the caller show up
     * here too.
     */
    public void setGroups(List<AVEGalleryGroup> groups)
    {
        _groups = groups;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setGroupsHeight(int groupsHeight)
    {
        _groupsHeight = groupsHeight;
    }

    public void setImageDetailButton(String imageDetailButton)
    {
        _imageDetailButton = imageDetailButton;
    }

    public void setImageGalleryButton(String imageGalleryButton)
    {
        _imageGalleryButton = imageGalleryButton;
    }

    public void setImageQuitButton(String imageQuitButton)
    {
        _imageQuitButton = imageQuitButton;
    }

    public void setImageSortButton(String imageSortButton)
    {
        _imageSortButton = imageSortButton;
    }

    public void setSliderImageCursor(String sliderImageCursor)
    {
        _sliderImageCursor = sliderImageCursor;
    }

    public void setSliderImageLeft(String sliderImageLeft)
    {
        _sliderImageLeft = sliderImageLeft;
    }

    public void setSliderImageRight(String sliderImageRight)
    {
        _sliderImageRight = sliderImageRight;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setSliderWidth(int sliderWidth)
    {
        _sliderWidth = sliderWidth;
    }

    public void setTextColorSortButton(int textColorSortButton)
    {
        _textColorSortButton = textColorSortButton;
    }

}
