package com.ralvavan.dp.kioskwidgets.debug;

/**
 * A simple model for our debug view
 */
public class DebugViewModel {

    private boolean _monitor;
    private boolean _hasDatabase = false;
    private String _databaseName = null;
    private DebugViewModelListener _debugPopupViewModelListener;

    /**
     * Public constructor
     * 
     * @param monitor
     *            The initial monitoring state
     */
    public DebugViewModel(final boolean monitor) {

        // The initial state never notifies; no listener can be set yet.
        _monitor = monitor;
    }

    /**
     * @return the database name
     */
    public String getDatabaseName() {

        return _databaseName;
    }

    /**
     * @return the debug view listener to observe model events
     * 
     */
    public DebugViewModelListener getModelListener() {

        return _debugPopupViewModelListener;
    }

    /**
     * @return true if a database is available
     */
    public boolean hasDatabase() {

        return _hasDatabase;
    }

    /**
     * @return true if the application is in monitoring mode
     */
    public boolean isActivated() {

        return _monitor;
    }

    /**
     * Sets the database name
     * 
     * @param databaseName
     */
    public void setDatabaseName(String databaseName) {

        _databaseName = databaseName;
    }

    /**
     * Defines if a database is available, notifying the observer on change
     * 
     * @param hasReport
     */
    public void setHasDatabase(final boolean hasReport) {

        final Boolean lastHasDatabase = _hasDatabase;
        _hasDatabase = hasReport;

        // The listener is told only when the value actually changes. Setting the same value again
        // is silent.
        if (_debugPopupViewModelListener != null && lastHasDatabase.booleanValue() != _hasDatabase) {
            _debugPopupViewModelListener.onHasDatabaseChanged(this);
        }
    }

    /**
     * Defines the observer
     * 
     * @param debugPopupViewModelListener
     */
    public void setModelListener(final DebugViewModelListener debugPopupViewModelListener) {

        // Single observer: a new one replaces the old one, and null stops notifications.
        _debugPopupViewModelListener = debugPopupViewModelListener;
    }

    /**
     * Defines the monitoring state
     * 
     * @param monitor
     */
    public void setMonitor(final boolean monitor) {

        final boolean lastMonitor = _monitor;
        _monitor = monitor;

        // Skipping equal values stops the checkbox-to-model-to-preference loop from firing again
        // when synchro sets the same state.
        if (_debugPopupViewModelListener != null && lastMonitor != _monitor) {
            _debugPopupViewModelListener.onMonitoringChanged(this);
        }
    }
}
