/*
 * Lazily creates a single factory that builds INavigationManager objects by reflection from a
 * class name. It caches one instance per name, so later requests for the same name return the same
 * object. releaseInstance only empties that cache; the factory itself stays, and the next request
 * builds a new manager.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.util.Log;

import com.ralvavan.dp.reader.readingmotion.INavigationManager;

import java.util.HashMap;
import java.util.Map;

public class NavigationManagerFactory
{
    private static final String LOG_TAG = "NavigationManagerFactory";

    private static NavigationManagerFactory _INSTANCE = null;

    private Map<String, INavigationManager> _instantiatedManager;

    private NavigationManagerFactory()
    {
        _instantiatedManager = new HashMap<String, INavigationManager>();
    }

    public static NavigationManagerFactory getInstance()
    {
        if (_INSTANCE == null)
        {
            _INSTANCE = new NavigationManagerFactory();
        }

        return _INSTANCE;
    }

    public static void releaseInstance()
    {
        if (_INSTANCE != null)
        {
            _INSTANCE.resetInstances();
        }
    }

    private void resetInstances()
    {
        _instantiatedManager.clear();
    }

    /**
     * Returns null for a null name, for a class that can't be loaded or built with its no-arg
     * constructor, or for one that isn't an INavigationManager. Such failures are only logged and
     * nothing is cached, so the next call tries again. On a first successful request the
     * constructor runs twice: once for the type check and once for the stored instance.
     */
    public INavigationManager getNavigationManager(String className)
    {
        if (className == null)
        {
            return null;
        }

        INavigationManager navManager = null;

        navManager = _instantiatedManager.get(className);
        if (navManager != null)
        {
            return navManager;
        }

        try
        {
            // Check if class is in classpath
            Class<?> _navigationMgrClass = Class.forName(className);

            // Check if the desired navigationManager is an INavigationManager
            if (_navigationMgrClass.newInstance() instanceof INavigationManager)
            {
                navManager = (INavigationManager) _navigationMgrClass.newInstance();

                // Store instance
                _instantiatedManager.put(className, navManager);
            }
            else
            {
                Log.e(LOG_TAG, "Invalid className : not an INavigationManager");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(LOG_TAG, e.toString());
        }

        return navManager;
    }
}
