/*
 * Holds the setup of a slice game element: score and chronometer strings, the slice orientation,
 * the images to play with, a list of game-setting presets with a default index, a model string,
 * and three lists of actions. Callers fill it through setters and add methods. Every list mutator
 * appends with addAll rather than replacing, so repeated calls add up, and every list getter
 * returns the live list. Integer and string codes become enum values in setOrientation(int),
 * SliceGameSettings.setSliceMode and SliceGameSettings.setGameType. SliceGameSettings is a
 * non-static inner class, so each preset needs an enclosing instance to be created.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

public class LESliceDescription extends LayoutElementDescription
{
    /** Property serial version UID **/
    private static final long serialVersionUID = 1L;

    /**
     * 
     * The orientation of the slices
     *
     */
    public enum SliceOrientation
    {
        VERTICAL_SLICE,
        HORIZONTAL_SLICE;

        public boolean isVertical()
        {
            return this.equals(VERTICAL_SLICE);
        }

    }

    /**
     * 
     * The grouping type of the slices
     *
     */
    public enum SliceMode
    {
        RANDOM_SIZE,
        FIXED_SIZE,
        PUZZLE_MODE;

        public boolean isPuzzle()
        {
            return this.equals(PUZZLE_MODE);
        }
    }

    /**
     * 
     * The Modes of the game
     *
     */
    public enum GameType
    {
        SLICE_SIMPLE,
        SLICE_SURVIVAL;

        public boolean isSurvival()
        {
            return this.equals(SLICE_SURVIVAL);
        }
    }

    private String _score;

    private String _chronometer;

    private SliceOrientation _orientation;

    /**
     * Starts empty; setImages adds to it, and getImages hands out this same list, so a caller's
     * changes to the returned list show up here.
     */
    private List<FileSource> _images = new ArrayList<FileSource>();

    private List<SliceGameSettings> _gameSettings = new ArrayList<SliceGameSettings>();

    /**
     * Meant to pick an entry of _gameSettings, but nothing in this class checks it against the
     * list size, so the caller must keep it in range.
     */
    private int _defaultSettingsIndex;

    private String _model;

    /**
     * These three action lists are package-private and start empty. They grow through the matching
     * add methods, or through direct access from the same package.
     */
    List<AveActionDescription> _finishedActions = new ArrayList<AveActionDescription>();
    List<AveActionDescription> _didSaveScoreActions = new ArrayList<AveActionDescription>();
    List<AveActionDescription> _loseActions = new ArrayList<AveActionDescription>();

    /**
     * Getter for chronometer
     * 
     * @return the chronometer
     */
    public String getChronometer()
    {
        return _chronometer;
    }

    public int getDefaultSettingsIndex()
    {
        return _defaultSettingsIndex;
    }

    public List<AveActionDescription> getDidSaveScoreActions()
    {
        return _didSaveScoreActions;
    }

    public List<AveActionDescription> getFinishedActions()
    {
        return _finishedActions;
    }

    public List<SliceGameSettings> getGameSettings()
    {
        return _gameSettings;
    }

    public List<FileSource> getImages()
    {
        return _images;
    }

    public List<AveActionDescription> getLoseActions()
    {
        return _loseActions;
    }

    public String getModel()
    {
        return _model;
    }

    public SliceOrientation getOrientation()
    {
        return _orientation;
    }

    public String getScore()
    {
        return _score;
    }

    /**
     * Appends every element of actions to the existing list. A null argument makes
     * ArrayList.addAll throw NullPointerException.
     */
    public void addDidSaveScoreActions(List<AveActionDescription> actions)
    {
        _didSaveScoreActions.addAll(actions);
    }

    public void addFinishedActions(List<AveActionDescription> actions)
    {
        _finishedActions.addAll(actions);
    }

    public void addLoseActions(List<AveActionDescription> actions)
    {
        _loseActions.addAll(actions);
    }

    public void setChronometer(String chronometer)
    {
        _chronometer = chronometer;
    }

    public void setDefaultSettingsIndex(int defaultSettingsIndex)
    {
        _defaultSettingsIndex = defaultSettingsIndex;
    }

    /**
     * Appends to the presets already held instead of replacing them: two calls with two presets
     * each leave four entries.
     */
    public void setGameSettings(List<SliceGameSettings> gameSettings)
    {
        _gameSettings.addAll(gameSettings);
    }

    /**
     * Appends like setGameSettings, so calling it twice with three images each leaves six.
     */
    public void setImages(List<FileSource> images)
    {
        _images.addAll(images);
    }

    public void setModel(String model)
    {
        _model = model;
    }

    /**
     * Only the code 1 maps to VERTICAL_SLICE; every other value, such as 0, 2 or -1, gives
     * HORIZONTAL_SLICE. The result is then stored through the enum overload.
     */
    public void setOrientation(int orientationInt)
    {
        SliceOrientation orientation = null;
        if (orientationInt == 1)
        {
            orientation = SliceOrientation.VERTICAL_SLICE;
        }
        else
        {
            orientation = SliceOrientation.HORIZONTAL_SLICE;
        }

        this.setOrientation(orientation);
    }

    public void setOrientation(SliceOrientation orientation)
    {
        _orientation = orientation;
    }

    public void setScore(String score)
    {
        _score = score;
    }

    /**
     * One game preset. Its numbers and flags stay zero, false or null until set. Being an inner
     * class, it is created as outer.new SliceGameSettings().
     */
    public class SliceGameSettings
    {
        private GameType _type;

        private boolean _shuffleMode;

        private SliceMode _sliceMode;

        private int _imageCount;

        private int _maxImageCount;

        private int _sliceNumber;

        private int _maxSliceNumber;

        private float _timeScale;

        private float _maxTimeScale;

        /**
         * Written by setMaxGameIt and read by getIterationMax; the two accessor names differ.
         */
        private int _iterationMax;

        private String _id;

        public GameType getGameType()
        {
            return _type;
        }

        public String getId()
        {
            return _id;
        }

        public int getImageCount()
        {
            return _imageCount;
        }

        public int getIterationMax()
        {
            return _iterationMax;
        }

        public int getMaxImageCount()
        {
            return _maxImageCount;
        }

        public int getMaxSliceNumber()
        {
            return _maxSliceNumber;
        }

        public float getMaxTimeScale()
        {
            return _maxTimeScale;
        }

        public SliceMode getSliceMode()
        {
            return _sliceMode;
        }

        public int getSliceNumber()
        {
            return _sliceNumber;
        }

        public float getTimeScale()
        {
            return _timeScale;
        }

        public void setGameType(String type)
        {
            // Only the exact string "local.gameSettingsSurvival" yields SLICE_SURVIVAL; any other
            // string, including one that differs only in case, yields SLICE_SIMPLE. A null type
            // throws NullPointerException, because equals is called on it.
            _type = type.equals("local.gameSettingsSurvival") ? GameType.SLICE_SURVIVAL : GameType.SLICE_SIMPLE;
        }

        public void setId(String id)
        {
            _id = id;
        }

        public void setImageCount(int imageCount)
        {
            _imageCount = imageCount;
        }

        public void setMaxGameIt(int maxGameIt)
        {
            _iterationMax = maxGameIt;
        }

        public void setMaxImageCount(int maxImageCount)
        {
            _maxImageCount = maxImageCount;
        }

        public void setMaxSliceNumber(int maxSliceNumber)
        {
            _maxSliceNumber = maxSliceNumber;
        }

        public void setMaxTimeScale(float maxTimeScale)
        {
            _maxTimeScale = maxTimeScale;
        }

        /**
         * Code 0 gives RANDOM_SIZE and 1 gives FIXED_SIZE; any other value, such as 2 or -1, gives
         * PUZZLE_MODE.
         */
        public void setSliceMode(int sliceModeInt)
        {
            if (sliceModeInt == 0)
            {
                _sliceMode = SliceMode.RANDOM_SIZE;
            }
            else if (sliceModeInt == 1)
            {
                _sliceMode = SliceMode.FIXED_SIZE;
            }
            else
            {
                _sliceMode = SliceMode.PUZZLE_MODE;
            }
        }

        public void setSliceNumber(int sliceNumber)
        {
            _sliceNumber = sliceNumber;
        }

        public void setTimeScale(float timeScale)
        {
            _timeScale = timeScale;
        }

        public boolean shouldShuffle()
        {
            return _shuffleMode;
        }

    }

}
