package com.ralvavan.dp.kioskwidgets.view.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.kiosk.R;

import java.lang.reflect.Constructor;

/**
 * Shows the settings menu and the selected panel. If the layout has a content panel, both are
 * shown side by side; otherwise the selected panel replaces the menu inside _menuPanel, and
 * onBackPressed brings the menu back.
 */
public abstract class SettingsFragment extends Fragment implements SettingsMenuFragment.SettingsMenuFragmentListener
{
    private static final String LOG_TAG = "SettingsFragment";

    public static final String ARGUMENT_DEFAULT_PANEL_NAME = "defaultPanelName";

    private static final String FRAGMENT_CONTENT_TAG = "contentFragmentTag";
    private static final String FRAGMENT_MENU_TAG = "menuFragmentTag";

    /**
     * Fragment that display the menu (list)
     */
    protected SettingsMenuFragment _menuFragment;

    /**
     * LinearLayout to store menu
     */
    protected LinearLayout _menuPanel;

    /**
     * LinearLayout to store content.
     * In a phone case it will be null -> the content is displayed in the menuPanel element
     */
    protected LinearLayout _contentPanel;

    /**
     * {@inheritdoc }
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.settings_fragment, container, false);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // Getting layout elements
        _contentPanel = (LinearLayout) contentView.findViewById(R.id.settings_menu_fragment_content_panel);
        // A null _contentPanel means single-pane layout; every display branch below depends on it.
        _menuPanel = (LinearLayout) contentView.findViewById(R.id.settings_menu_fragment_menu_panel);

        // Get menu fragment
        Fragment menuFragment = (getRetainInstance()) ? getActivity().getSupportFragmentManager()
                        .findFragmentByTag(FRAGMENT_MENU_TAG) : null;

        // Get passed in arguments
        String defaultPanelName = (getArguments() != null) ? getArguments().getString(ARGUMENT_DEFAULT_PANEL_NAME) : null;

        // No retained menu fragment available
        if (menuFragment == null)
        {
            // Create menu arguments
            Bundle arguments = new Bundle();
            arguments.putString(SettingsMenuFragment.ARGUMENT_DEFAULT_TAB_KEY, defaultPanelName);

            // Builds menu fragment
            menuFragment = buildSettingsMenuFragment(arguments);
            // Arguments are set after building, so the menu gets the default tab key even if the
            // subclass ignored the bundle.
            menuFragment.setArguments(arguments);
        }

        // A retained fragment found under FRAGMENT_MENU_TAG must be a SettingsMenuFragment, or
        // this cast throws.
        _menuFragment = (SettingsMenuFragment) menuFragment;
        // Set on every view creation, so selections from a retained menu fragment also reach this
        // instance.
        _menuFragment.setSettingsMenuFragmentListener(this);

        // Get fragment
        Fragment contentFragment = (getRetainInstance()) ? getActivity().getSupportFragmentManager()
                        .findFragmentByTag(FRAGMENT_CONTENT_TAG) : null;

        // Instantiate fragment from menu
        Fragment newFragment = instantiateFragment(_menuFragment.getSubMenuFragment(getActivity(), defaultPanelName));

        if (getArguments() != null)
        {
            // The default panel name is used once. It is removed so a later view creation shows
            // the retained content instead of forcing the default panel again.
            getArguments().remove(ARGUMENT_DEFAULT_PANEL_NAME);
        }

        // Override fragment to display if set
        contentFragment = (newFragment != null) ? newFragment : contentFragment;

        // In phone case, need to display Menu
        if ((_contentPanel == null) && (contentFragment == null))
        {
            // Single pane with nothing selected: only the menu is shown.
            displayMenu();
        }
        // In tablet case, need to display Menu & Fragment
        else if (_contentPanel != null)
        {
            // Display Menu
            displayMenu();

            // Display Fragment
            displayPanel(contentFragment, false);
        }
        // In phone case, need to display fragment from backward navigation or DefaultPanel
        else
        // Display only fragment selected
        {
            // Single pane with content to show: the content goes into _menuPanel and the menu is
            // not added.
            displayPanel(contentFragment, false);
        }

        return contentView;
    }

    /**
     * Callback for building specific {@link SettingsMenuFragment}
     * 
     * @return The specific {@link SettingsMenuFragment} based on the shown screen
     */
    protected abstract SettingsMenuFragment buildSettingsMenuFragment(Bundle arguments);

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.kioskwidgets.view.settings.SettingsMenuFragment.SettingsMenuFragmentListener#onFragmentSelected
     * (java.lang.Class)
     */
    @Override
    public void onFragmentSelected(Class<? extends Fragment> fragmentClass)
    {
        // Null when the class is null or cannot be instantiated; the current panel then stays.
        Fragment fragment = instantiateFragment(fragmentClass);

        if (fragment != null)
        {
            displayPanel(fragment, true);
        }
    }

    /**
     * Goes back to the menu when a content fragment is displayed alone (phone case)
     * 
     * @return true if the back press has been handled
     */
    public boolean onBackPressed()
    {
        boolean hasBeenHandled = false;

        // Handled only in single-pane mode while the menu is absent, which means a content
        // fragment has replaced it in _menuPanel.
        if (isAdded() && _contentPanel == null
                && getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_MENU_TAG) == null)
        {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Pushes right, the reverse of the push-left used when content replaced the menu.
            transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
            transaction.replace(_menuPanel.getId(), _menuFragment, FRAGMENT_MENU_TAG);
            transaction.commit();
            // Runs the replace at once so the menu tag can be found right away. A second back
            // press then returns false instead of replacing the menu again.
            fragmentManager.executePendingTransactions();

            hasBeenHandled = true;
        }

        return hasBeenHandled;
    }

    /**
     * Displays Menu in dedicated layout
     */
    private void displayMenu()
    {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        // onBackPressed and onCreateView look for the menu under this tag.
        transaction.replace(_menuPanel.getId(), _menuFragment, FRAGMENT_MENU_TAG);

        transaction.commit();
    }

    /**
     * Displays a fragment in the dedicated layout
     * 
     * @param fragment
     *            Fragment to display
     * @param addToBackStack
     *            Use the push animation when the fragment replaces the menu
     */
    private void displayPanel(Fragment fragment, boolean addToBackStack)
    {

        if (fragment != null)
        {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            // If need to display a fragment only
            LinearLayout layoutToDisplay = _menuPanel;

            if (_contentPanel != null)
            {
                // Setting fade in out animation
                transaction.setCustomAnimations(R.anim.quick_fade_in, R.anim.quick_fade_out);

                // If need to display a fragment on second panel
                layoutToDisplay = _contentPanel;
            }
            else
            {
                // Setting push left animation
                transaction.setCustomAnimations(addToBackStack ? R.anim.push_left_in : 0,
                                addToBackStack ? R.anim.push_left_out : 0);
            }

            // onCreateView uses this tag to find retained content.
            transaction.replace(layoutToDisplay.getId(), fragment, FRAGMENT_CONTENT_TAG);

            transaction.commit();
        }
    }

    /**
     * Instantiate a Fragment
     * 
     * @param fragmentClass
     * @return new instance of Fragment or null
     */
    private Fragment instantiateFragment(Class<? extends Fragment> fragmentClass)
    {
        if (fragmentClass == null)
        {
            return null;
        }

        Fragment fragment = null;

        try
        {
            // Needs a no-argument constructor. setAccessible lets a non-public one be used.
            Constructor<? extends Fragment> constructor = fragmentClass.getDeclaredConstructor();
            constructor.setAccessible(true);

            fragment = constructor.newInstance();
        }
        catch (Exception e)
        {
            Log.d(LOG_TAG, "error while instantiate new fragment");
        }

        return fragment;
    }

}
