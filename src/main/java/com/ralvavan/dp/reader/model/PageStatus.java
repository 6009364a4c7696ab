package com.ralvavan.dp.reader.model;

import android.text.TextUtils;

import java.beans.PropertyChangeSupport;

/**
 * Defines a way to retrieve the informations of the page at any moment.
 */
public class PageStatus extends Status {

	/**
	 * Properties linked to the Page Status
	 */
	public static enum Properties {
		/**
		 * The text, not the constant name, is the property key given to listeners, and subscribers
		 * must use it exactly, including "resoucesAvailable".
		 */
		STATE("state"), NBLELOADED("nbLELoaded"), MEMORY("memory"), CURRENTPAGE("current"), RESOURCESAVAILABLE(
				"resoucesAvailable"), RESOURCESPROGRESS("resourcesProgress");

		private final String _text;

		private Properties(String str) {
			_text = str;
		}

		@Override
		public String toString() {
			return _text;
		}
	}

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 3167683798900906644L;

	/**
	 * Page associated to the page status
	 */
	private Page _page;

	/**
	 * Current LoadStatus of the Page
	 */
	private LoadState _state;

	/**
	 * Memory in bytes taken by the Page (Sum of the memory token by all the
	 * element of the page)
	 */
	private long _memorySize;

	/**
	 * Indicate if the page is the current page or not
	 */
	private boolean _currentPage;

	/**
	 * Number of Layout Elements loaded within the Page
	 */
	private int _nbLayoutElementLoaded;

	/**
	 * Whether the resources are available or not.
	 */
	private boolean _resourcesAvailable;

	private int _resourceProgress;

	/**
	 * Create a Page Status object which will describes the current status of
	 * the Page and its subcomponents.
	 * 
	 * @param pageAssociated
	 *            Page to associate with the status
	 */
	public PageStatus(Page pageAssociated) {
		super();
		// _changeSupport comes from Status. Using the page as source means events report the Page
		// rather than this status.
		_changeSupport = new PropertyChangeSupport(pageAssociated);
		_page = pageAssociated;
		_state = LoadState.None;
		_nbLayoutElementLoaded = 0;
		_memorySize = 0;
		_resourcesAvailable = false;
	}

	/**
	 * Reset the Elements to the defaults Elements.
	 */
	private void reset() {
		// Clears the count and the current-page flag without firing NBLELOADED or CURRENTPAGE
		// events.
		_state = LoadState.None;
		_nbLayoutElementLoaded = 0;
		_currentPage = false;
	}

	/**
	 * Decreases the Number of LayoutElements loaded
	 */
	public synchronized void decrLELoaded() {
		int currentNbLELoaded = 0;

		// The count never goes below zero. Any decrement moves the page back to Loading, and no
		// NBLELOADED event is fired here.
		if (_nbLayoutElementLoaded > currentNbLELoaded) {
			_nbLayoutElementLoaded--;
			setState(LoadState.Loading);
		}
	}

	/**
	 * Size in memory that the Page takes
	 * 
	 * @return Memory size (in bytes)
	 */
	public long getMemorySize() {
		return _memorySize;
	}

	/**
	 * Get the number of Layout Elements loaded
	 * 
	 * @return Number of the Layout elements loaded
	 */
	public int getNbLayoutElementLoaded() {
		return _nbLayoutElementLoaded;
	}

	/**
	 * Get the resources loading progress.
	 */
	public int getResourcesProgress() {
		return _resourceProgress;
	}

	/**
	 * Get the current state of the page (Loaded, Loading, None)
	 * 
	 * @return Current State
	 */
	public LoadState getState() {
		return _state;
	}

	/**
	 * Increments the Number of LayoutElements loaded
	 */
	public synchronized void incrLELoaded() {
		// Compares against the page's element count at the time of the call. Example: with 3
		// elements, the third increment sets Loaded.
		int nbLEsToLoad = _page.getLayoutElements().size();
		int oldValue = _nbLayoutElementLoaded;
		if (oldValue < nbLEsToLoad) {
			_nbLayoutElementLoaded++;
		}

		if (_nbLayoutElementLoaded == nbLEsToLoad) {
			setState(LoadState.Loaded);
		}

		if (oldValue != _nbLayoutElementLoaded) {
			_changeSupport.firePropertyChange(Properties.NBLELOADED.toString(), oldValue, _nbLayoutElementLoaded);
		}
	}

	/**
	 * Indicate whether the relate page is the current page or not.
	 */
	public boolean isCurrentPage() {
		return _currentPage;
	}

	/**
	 * Whether the page resources are available or not (in the case of no
	 * resource name, this return always true)
	 */
	public boolean isResourcesAvailable() {
		// A null or empty resource name counts as available whatever the flag holds.
		boolean resourcesAvailable = TextUtils.isEmpty(_page.getResourceName()) || _resourcesAvailable;
		return resourcesAvailable;
	}

	/**
	 * Indicate whether the relate page is the current page or not.
	 * 
	 * @param currentPage
	 *            True whether the Page is the current Page which is diplayed,
	 *            false otherwise.
	 */
	public void setCurrentPage(boolean currentPage) {
		boolean oldValue = _currentPage;
		_currentPage = currentPage;

		if (oldValue != currentPage) {
			_changeSupport.firePropertyChange(Properties.CURRENTPAGE.toString(), oldValue, _currentPage);
		}
	}

	/**
	 * Sets the memory size in bytes taken by the Page
	 * 
	 * @param memory
	 *            Memory size (in bytes)
	 */
	public void setMemorySize(long memory) {
		long oldMemory = _memorySize;
		_memorySize = memory;

		if (oldMemory != _memorySize) {
			_changeSupport.firePropertyChange(Properties.MEMORY.toString(), Long.valueOf(oldMemory), Long.valueOf(_memorySize));
		}
	}

	/**
	 * Set whether the resources are available or not
	 * 
	 * @param availble
	 *            availability
	 */
	public void setResourcesAvailable(boolean availble) {
		boolean oldValue = _resourcesAvailable;
		_resourcesAvailable = availble;

		if (oldValue != _resourcesAvailable) {
			_changeSupport.firePropertyChange(Properties.RESOURCESAVAILABLE.toString(), oldValue, _resourcesAvailable);
		}
	}

	/**
	 * Set the resource progress of download of the page.
	 */
	public void setResourcesProgress(int progress) {
		int oldValue = _resourceProgress;
		_resourceProgress = progress;

		if (oldValue != _resourceProgress) {
			_changeSupport.firePropertyChange(Properties.RESOURCESPROGRESS.toString(), oldValue, _resourceProgress);
		}
	}

	/**
	 * Set the state of the page (None, Loading, Loaded)
	 */
	public void setState(LoadState state) {
		LoadState oldState = _state;
		_state = state;

		// Going to None also clears the load count and the current-page flag, and the STATE event
		// fires after that reset.
		if (state == LoadState.None) {
			this.reset();
		}

		if (oldState != _state) {
			_changeSupport.firePropertyChange(Properties.STATE.toString(), oldState, _state);
		}
	}
}
