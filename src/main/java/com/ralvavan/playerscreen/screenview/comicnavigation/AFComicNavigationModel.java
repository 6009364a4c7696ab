package com.ralvavan.playerscreen.screenview.comicnavigation;

import android.graphics.RectF;
import android.util.Log;

import com.ralvavan.utils.EventListenerList;
import com.ralvavan.xml.screen.AveCinematic;
import com.ralvavan.xml.screen.AveComic;
import com.ralvavan.xml.screen.AvePage;
import com.ralvavan.xml.screen.AvePageReference;
import com.ralvavan.xml.screen.AveScene;
import com.ralvavan.xml.screen.AveShot;

/**
 * Class manages navigation information.
 */
public class AFComicNavigationModel
{
	/**
	 * Contains the possible types of direction reading.
	 */
	public enum DirectionReading
	{
		Forward, Back
	};

	/**
	 * This is the reference of AveComic type object.
	 */
	private AveComic _comic;

	/**
	 * This is the reference of the AveCinematic type object for the "Screen" device.
	 */
	private AveCinematic _cinematicScreen;

	/**
	 * This is the reference of AvePage type object containing the current page to view.
	 */
	private AvePage _currentPage;

	/**
	 * This is the reference of AvePageReference type object containing the current page reference.
	 */
	private AvePageReference _currentPageReference;

	/**
	 * This is the reference of AveScene type object containing the current scene to view.
	 */
	private AveScene _currentScene;

	/**
	 * This is the reference of AveShot type object containing the current shot to view.
	 */
	private AveShot _currentShot;

	// Landmarks used as reference points for scene and shot navigation
	private AveScene _landmarkScene;
	
	private AveShot _landmarkShot;

	/**
	 * This is the IS_READY_NAVIGATION flag.
	 */
	private boolean _isReadyNavigation = false;

	/**
	 * This is the IS_PAGE_CHANGED flag.
	 */
	private boolean _isPageChanged = false;

	/**
	 * This is the IS_SHOT_NAVIGATION flag.
	 */
	private boolean _isShotNavigation = false;

	/**
	 * This is the DIRECTION_READING property (see {@link DirectionReading}).
	 */
	private DirectionReading _directionReading;

	private EventListenerList _listeners;

	/**
	 * Constructor to initialize the AFComicNavigationModel - by default, the model points to the first page and its first scene and establishes the direction of reading.
	 * 
	 * @param comic
	 *            Comic XML structure
	 */
	public AFComicNavigationModel(AveComic comic)
	{
		this._comic = comic;
		// Every page lookup goes through this cinematic, so it must not be null once positioning
		// starts.
		this._cinematicScreen = comic.getCinematicByDevice("Screen");

		// Must come before setPositionInComic, because that call notifies through this list.
		this._listeners = new EventListenerList();

		// Both IDs are null, so this takes the default branch: first page, first or placeholder
		// scene, direction Back. It also notifies listeners, but none can be registered yet, so no
		// one sees this event.
		setPositionInComic(null, null);
	}

	/**
	 * Method create an empty scene if page has no scene.
	 * 
	 * @param currentPage
	 *            {@link AvePage}
	 * @return {@link AveScene}
	 */
	private AveScene createSceneForEmptyPage(AvePage currentPage)
	{
		// Placeholder that covers the whole page in 0..1 bounds at position 0, so the current
		// scene is never null. It is not added to the page.
		AveScene scene = new AveScene();
		scene.setPosition(0);
		scene.setParentPageID(currentPage.getPageID());
		scene.setSceneBounds(new RectF(0, 0, 1, 1));
		return scene;
	}

	/**
	 * Method that is used to add a {@link AFOnComicNavigationListener}.
	 * 
	 * @param navigationListener
	 *            {@link AFOnComicNavigationListener}
	 */
	public void addComicNavigationListener(AFOnComicNavigationListener navigationListener)
	{
		this._listeners.add(AFOnComicNavigationListener.class, navigationListener);
	}

	/**
	 * Method that update model to pass to previous page.
	 */
	public void backOnePage()
	{
		boolean change = false;

		// Shot state and direction are reset before the lookup. On the first page they stay reset,
		// but no event fires.
		this._isPageChanged = false;
		this._isShotNavigation = false;
		this._currentShot = null;
		this._landmarkShot = null;
		this._directionReading = DirectionReading.Back;

		AvePage previousPage = this._cinematicScreen.getPreviousPage(this._currentPage.getPageID());
		if (previousPage != null)
		{
			this._currentPage = previousPage;
			// Entering the previous page at its last scene keeps reading continuous backwards.
			this._currentScene = previousPage.getLastScene();
			if(_currentScene == null){
				_currentScene = createSceneForEmptyPage(_currentPage);
			}
			this._landmarkScene = _currentScene;
			this._currentPageReference = this._comic.getPageReference(this._currentPage.getPageID());

			this._isPageChanged = true;

			change = true;
		}

		if (change)
			performComicNavigationChanged();
	}

	public void backOneScene() {

        boolean change = false;
        this._isPageChanged = false;

        // Net effect: shot mode continues only when _landmarkShot is set and has a previous shot
        // in the current scene. Otherwise it falls back to scene navigation.
        if (this._isShotNavigation && (_landmarkShot == null || _currentScene.getPreviousShot(_landmarkShot.getShotID()) != null) && _landmarkShot != null) {
            // Shot navigation
            if (this._directionReading == DirectionReading.Forward) {
                // The last step was forward, so the landmark is resynced to the shot on screen
                // before stepping back from it.
                _landmarkShot = _currentShot;
            }

            _currentShot = (_landmarkShot == null ? _currentScene.getFirstShot()
                    : _currentScene.getPreviousShot(_landmarkShot.getShotID()));

            change = true;
        }
        else {
            this._isShotNavigation = false;
            this._currentShot = null;
            this._landmarkShot = null;

            if (this._directionReading == DirectionReading.Forward) {
                // Same resync for scenes when reversing from forward reading.
                _landmarkScene = _currentScene;
            }

            // Scene navigation
            AveScene previousScene = this._currentPage.getPreviousScene(_landmarkScene.getSceneID());
            if (previousScene != null) {
                this._currentScene = previousScene;

                change = true;
            } else {
                // Page navigation
                AvePage previousPage = this._cinematicScreen.getPreviousPage(this._currentPage.getPageID());
                if (previousPage != null) {
                    this._currentPage = previousPage;
                    this._currentScene = previousPage.getLastScene();
                    if(_currentScene == null){
                        _currentScene = createSceneForEmptyPage(_currentPage);
                    }
                    _landmarkScene = _currentScene;

                    this._currentPageReference = this._comic.getPageReference(this._currentPage.getPageID());

                    this._isPageChanged = true;

                    change = true;

                }
            }
        }

        // Set only after the branches, so the Forward checks above still see the direction of the
        // previous step.
        this._directionReading = DirectionReading.Back;

        if (change) {
            performComicNavigationChanged();
        }
        // Logged on every call, even when nothing moved.
        Log.i("ComicNavigationModel", "pageid:" + _currentPage.getPageID());
        Log.i("ComicNavigationModel", "sceneid:" + _currentScene.getSceneID());

    }

	/**
	 * Method that update model to pass to next page.
	 */
	public void forwardOnePage()
	{
		boolean change = false;

		this._isPageChanged = false;
		this._isShotNavigation = false;
		this._currentShot = null;
		this._landmarkShot = null;
		this._directionReading = DirectionReading.Forward;

		AvePage nextPage = this._cinematicScreen.getNextPage(this._currentPage.getPageID());
		if (nextPage != null)
		{
			this._currentPage = nextPage;
			this._currentScene = nextPage.getFirstScene();
			if(_currentScene == null){
				_currentScene = createSceneForEmptyPage(_currentPage);
			}
			_landmarkScene = _currentScene;
			this._currentPageReference = this._comic.getPageReference(this._currentPage.getPageID());

			this._isPageChanged = true;

			change = true;
		}

		if (change)
			performComicNavigationChanged();
	}

	public void forwardOneScene(){

        boolean change = false;
        this._isPageChanged = false;

        // Shot mode continues when no landmark shot exists yet (start at the first shot) or the
        // landmark has a next shot.
        if (this._isShotNavigation && (_landmarkShot == null || _currentScene.getNextShot(_landmarkShot.getShotID()) != null)) {

            // Shot navigation
            if(this._directionReading == DirectionReading.Back){
				// Reversing from backward reading: resync the landmark to the shot on screen.
				_landmarkShot= _currentShot;
			}
            this._currentShot = (_landmarkShot == null ? _currentScene.getFirstShot() : _currentScene.getNextShot(_landmarkShot.getShotID()));

            change = true;
        }
        else {
            this._isShotNavigation = false;
            this._currentShot = null;
            _landmarkShot = null;
            if(this._directionReading == DirectionReading.Back){
                // Same resync for scenes when reversing from backward reading.
                _landmarkScene= _currentScene;
            }

            // Scene navigation
            AveScene nextScene = this._currentPage.getNextScene(_landmarkScene.getSceneID());
            if (nextScene != null) {
                this._currentScene = nextScene;

                change = true;
            } else {
                // Page navigation
                AvePage nextPage = this._cinematicScreen.getNextPage(this._currentPage.getPageID());
                if (nextPage != null) {
                    this._currentPage = nextPage;
                    // A new page starts at its first scene, or at a placeholder if it has none.
                    this._currentScene = nextPage.getFirstScene();
                    if(_currentScene == null){
                        _currentScene = createSceneForEmptyPage(_currentPage);
                    }
                    _landmarkScene = _currentScene;

                    this._currentPageReference = this._comic.getPageReference(this._currentPage.getPageID());

                    this._isPageChanged = true;

                    change = true;

                }
            }
        }

        // Set after the branches so the Back checks above see the previous direction.
        this._directionReading = DirectionReading.Forward;

        if (change) performComicNavigationChanged();
        Log.i("ComicNavigationModel", "pageid:"+_currentPage.getPageID());
        Log.i("ComicNavigationModel", "sceneid:"+_currentScene.getSceneID());
    }

	/**
	 * Returns the page in the current position of comic.
	 * 
	 * @return {@link AvePage}
	 */
	public AvePage getCurrentPage()
	{
		return this._currentPage;
	}

	/**
	 * Returns the page reference in the current position of comic.
	 * 
	 * @return {@link AvePageReference}
	 */
	public AvePageReference getCurrentPageReference()
	{
		return this._currentPageReference;
	}

	/**
	 * Returns the scene in the current position of comic.
	 * 
	 * @return {@link AveScene}
	 */
	public AveScene getCurrentScene()
	{
		return this._currentScene;
	}

	/**
	 * Returns the shot in the current position of comic.
	 * 
	 * @return {@link AveShot}
	 */
	public AveShot getCurrentShot()
	{
		return this._currentShot;
	}

	/**
	 * Returns the direction in which the user turns the pages.
	 * 
	 * @return {@link DirectionReading}
	 */
	public DirectionReading getDirectionReading()
	{
		return this._directionReading;
	}

	/**
	 * Returns the landmark scene.
	 * 
	 * @return {@link AveScene}
	 */
	public AveScene getLandmarkScene()
	{
		return _landmarkScene;
	}

	/**
	 * Returns the landmark shot.
	 * 
	 * @return {@link AveShot}
	 */
	public AveShot getLandmarkShot()
	{
		return _landmarkShot;
	}
	
	/**
	 * Returns <code>true</code> if the comic has already changed pages.
	 * 
	 * @return <code>boolean</code> <code>true</code> is page has changed
	 */
	public boolean isPageChanged()
	{
		return _isPageChanged;
	}

	/**
	 * Returns <code>true</code> if the page is ready to be display.
	 * 
	 * @return <code>boolean</code> <code>true</code> is page in model <br />
	 *         <code>false</code> is page by not in model (is in loading mode)
	 */
	public boolean isReadyNavigation()
	{
		return _isReadyNavigation;
	}

	/**
	 * Returns <code>true</code> if the shot is displayed.
	 * 
	 * @return <code>boolean</code> <code>true</code> is Shot is display <br />
	 *         <code>false</code> is scene is display
	 */
	public boolean isShotNavigation()
	{
		return _isShotNavigation;
	}

	public void performComicNavigationChanged()
	{
		// Listeners are read into an array once. Each one gets its own event holding the current
		// page, scene and direction.
		Object[] listeners = _listeners.getListeners(AFOnComicNavigationListener.class);
		
		for (int i = 0; i < listeners.length; i++)
		{
			((AFOnComicNavigationListener) listeners[i]).onComicNavigationChanged(new AFComicNavigationChangedEvent(this, _currentPage.getPageID(), _currentScene.getSceneID(), _directionReading));
		}
	}

	/**
	 * Method that is used to remove a {@link AFOnComicNavigationListener}.
	 * 
	 * @param navigationListener
	 *            {@link AFOnComicNavigationListener}
	 */
	public void removeComicNavigationListener(AFOnComicNavigationListener navigationListener){
		this._listeners.remove(AFOnComicNavigationListener.class, navigationListener);
	}

	/**
	 * Force landmark scene.
	 * 
	 * @param landmarkScene
	 *            {@link AveScene}
	 */
	public void setLandmarkScene(AveScene landmarkScene)
	{
		_landmarkScene = landmarkScene;
	}

	/**
	 * Force landmark shot.
	 * 
	 * @param landmarkShot
	 *            {@link AveShot}
	 */
	public void setLandmarkShot(AveShot landmarkShot)
	{
		_landmarkShot = landmarkShot;
	}

	/**
	 * This method allows the model to be positioned according to the required pageID or sceneID taking into account the current direction of the page navigation, the new position and relative positions of the respective elements with in the respective browsing directions (Forward/Back and/or Back/Forward).
	 * 
	 * @param pageID
	 *            The ID of page for placing into the comic view
	 * @param sceneID
	 *            The ID of scene for placing into the comic view
	 */
	public void setPositionInComic(String pageID, String sceneID)
	{
		if (this._comic != null) {

            // Either ID alone triggers the lookup. Only both null selects the first page.
            if (pageID != null || sceneID != null) {
                boolean isPageAndSceneExist = true;

                // The old position is kept to derive the reading direction at the end. This branch
                // needs an earlier positioning, which the constructor always performs.
                AvePage previousPage = this._currentPage;
                AveScene previousScene = this._currentScene;

                try {
                    this._currentPageReference = this._comic.getPageReference(pageID);
                    this._currentPage = this._cinematicScreen.getPage(pageID);
                    this._currentScene = _currentPage.getScene(sceneID);
                    // A null or unknown scene ID falls back to the page's first scene, then to a
                    // placeholder.
                    if (this._currentScene ==null){
                        this._currentScene = _currentPage.getFirstScene();
                        if(this._currentScene==null){
                            _currentScene = createSceneForEmptyPage(_currentPage);
                        }
                    }
                    _landmarkScene = _currentScene;

                }
                catch(NullPointerException e){
                    isPageAndSceneExist = false;
                    Log.i("PlayerView", e.toString());
                }
                if (!isPageAndSceneExist) {
                    this._currentPage = this._cinematicScreen.getFirstPage();
                    this._currentPageReference = this._comic.getPageReference(this._currentPage.getPageID());

                    this._currentScene = _currentPage.getFirstScene();
                    if (_currentScene == null) {
                        _currentScene = createSceneForEmptyPage(_currentPage);
                    }
                    _landmarkScene = _currentScene;
                }

                // Direction comes from positions. Page 3 to page 5 gives Forward. On the same
                // page, scene positions decide. If both match, the direction is left as it was.
                if (previousPage.getPosition() < this._currentPage.getPosition())
                    this._directionReading = DirectionReading.Forward;
                else if (previousPage.getPosition() > this._currentPage.getPosition())
                    this._directionReading = DirectionReading.Back;
                else {
                    if (previousScene.getPosition() < this._currentScene.getPosition())
                        this._directionReading = DirectionReading.Forward;
                    else if (previousScene.getPosition() > this._currentScene.getPosition())
                        this._directionReading = DirectionReading.Back;

                }
            } else {

               this._currentPage = this._cinematicScreen.getFirstPage();
                this._currentPageReference = this._comic.getPageReference(this._currentPage.getPageID());

                this._currentScene = _currentPage.getFirstScene();
                if (_currentScene == null) {
                    _currentScene = createSceneForEmptyPage(_currentPage);
                }
                _landmarkScene = _currentScene;

                // The start of the comic always counts as Back.
                this._directionReading = DirectionReading.Back;

            }
                // Any repositioning clears the shot and landmark shot, but _isShotNavigation keeps
                // its value.
                this._currentShot = null;
                this._landmarkShot = null;

                // Always reported as a page change, even when the same page is requested again.
                this._isPageChanged = true;

                // Stays false while _comic is null, because nothing above runs then.
                this._isReadyNavigation = true;

                performComicNavigationChanged();
        }
	}

	/**
	 * Sets the value of the IS_SHOT_NAVIGATION flag.
	 * 
	 * @param isShotNavigation
	 *            value of the IS_SHOT_NAVIGATION flag
	 */
	public void setShotNavigation(boolean isShotNavigation)
	{
		this._isShotNavigation = isShotNavigation;
	}
	
	

}
