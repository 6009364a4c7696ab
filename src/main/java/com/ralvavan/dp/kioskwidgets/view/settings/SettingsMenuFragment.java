/*
 * Builds the settings menu list and turns item choices into fragment-class selections for a
 * listener. onCreateView creates a SubscriptionController, asks the subclass for its entries
 * through buildMenu, wraps them in an adapter on a SettingsMenuLayout and subscribes to that
 * layout's clicks. On screens at least 600dp wide it also picks an initial entry (saved state over
 * arguments, first entry otherwise), checks it and reports it at once. The current panel name is
 * the shared state: it is saved across recreation, used to skip repeated clicks on tablets and
 * used to resolve positions by name.
 */
package com.ralvavan.dp.kioskwidgets.view.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionActionEventListener;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionController;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionListener;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.List;

public abstract class SettingsMenuFragment extends Fragment implements SettingsMenuLayout.SettingsMenuLayoutListener,
        SubscriptionListener
{
    /**
     * Argument key for the default sub panel name
     */
    public static final String ARGUMENT_DEFAULT_TAB_KEY = "default_tab";
    /**
     * Saved-state key for the current panel name; it is read back only on tablets in onCreateView.
     */
    public static final String SAVESTATE_SELECTED_TAB_KEY = "SaveStateIndex";

    // Datas
    private AFGenAdapter<SettingsMenuElement> _menuListAdapter;

    // View
    private SettingsMenuLayout _settingsMenuLayout;

    /**
     * Fragment name selected
     */
    private String _currentSubPanel;

    protected SubscriptionController _subscriptionController;

    /**
     * Listener for fragment selection
     */
    private SettingsMenuFragmentListener _listener;

    /**
     * Menu elements
     */
    protected List<SettingsMenuElement> _menuList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A new controller is created in each onCreateView with this fragment registered on it, so
        // the subscription callbacks below reach this instance.
        _subscriptionController = new SubscriptionController(getActivity());
        _subscriptionController.addSubscriptionsListeners(this);

        _settingsMenuLayout = new SettingsMenuLayout(getActivity());
        _settingsMenuLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Building element list
        _menuList = buildMenu(getActivity());

        // Build adapter
        _menuListAdapter = new AFGenAdapter<SettingsMenuElement>(getActivity(), _menuList, SettingsMenuCellView.class);

        // Affect adapter
        _settingsMenuLayout.setAdapter(_menuListAdapter);

        // Affect listener
        _settingsMenuLayout.setSettingsMenuLayoutListener(this);

        // Tablet case
        if (DeviceUtils.getSmallestScreenWithDP(getActivity()) >= 600)
        {
            // Getting element index in arguments if exists
            if (getArguments().containsKey(ARGUMENT_DEFAULT_TAB_KEY))
            {
                _currentSubPanel = getArguments().getString(ARGUMENT_DEFAULT_TAB_KEY);
            }

            // Getting fragment from saved state
            if (savedInstanceState != null && savedInstanceState.containsKey(SAVESTATE_SELECTED_TAB_KEY))
            {
                // Read after the arguments so a name from saved state overrides the one passed in
                // at creation.
                _currentSubPanel = savedInstanceState.getString(SAVESTATE_SELECTED_TAB_KEY);
            }

            // Determine default panel
            int defaultPanel = determineDefaultPanel(_currentSubPanel);

            // Setting default panel selected
            _settingsMenuLayout.selectItem(defaultPanel);

            // Send event
            if (_listener != null)
            {
                // Reported right away so the host can show the default content next to the menu; a
                // listener set after onCreateView misses this event. Example: the arguments name
                // the third entry, determineDefaultPanel returns 2, row 2 is checked and entry 2's
                // fragment class is sent.
                _listener.onFragmentSelected(_menuList.get(defaultPanel).getFragment());
            }
        }
        return _settingsMenuLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Setting outstate bundle to keep current index
        outState.putString(SAVESTATE_SELECTED_TAB_KEY, _currentSubPanel);

        // Call super
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSettingsItemSelected(int index)
    {
        // Offset due to HeaderView in case of small screen
        if (DeviceUtils.getSmallestScreenWithDP(getActivity()) < 600)
        {
            // Small screens put a header row at ListView position 0, so position 1 maps to menu
            // index 0. A tap on the header gives -1 and the bounds check drops it, as it drops the
            // footer, which lands on index equal to the list size in both layouts.
            index--;
        }

        // Passes only a real entry that differs from the current panel; with no current panel
        // every valid index passes.
        if (((index >= 0) && (index < _menuList.size()))
                && ((TextUtils.isEmpty(_currentSubPanel)) || !_menuList.get(index).getName().contentEquals(_currentSubPanel)))
        {
            if (DeviceUtils.getSmallestScreenWithDP(getActivity()) >= 600)
            {
                // Recorded on tablets only, so phones never suppress a repeat tap, and this is the
                // name onSaveInstanceState keeps.
                _currentSubPanel = _menuList.get(index).getName();
            }

            if (_listener != null)
            {
                _listener.onFragmentSelected(_menuList.get(index).getFragment());
            }
        }
    }

    public void setSettingsMenuFragmentListener(SettingsMenuFragmentListener listener)
    {
        _listener = listener;
    }

    /**
     * Determines the {@link Fragment} position regarding current/passed in panel name
     * 
     * @param defaultPanelName
     *            Default panel name to select
     * @return position of the panel, 0 if not found
     */
    private int determineDefaultPanel(String defaultPanelName)
    {
        // Falls back to index 0 for a null, empty or unknown name. The loop does not stop early,
        // so with duplicate names the last match wins.
        int defaultPanel = 0;

        // Default tab may have been get from activity arguments
        if (!TextUtils.isEmpty(defaultPanelName))
        {
            for (int i = 0; i < _menuList.size(); i++)
            {
                if (defaultPanelName.contentEquals(_menuList.get(i).getName()))
                {
                    defaultPanel = i;
                }
            }
        }

        return defaultPanel;
    }

    protected abstract List<SettingsMenuElement> buildMenu(Context context);

    public Class<? extends Fragment> getSubMenuFragment(Context context, String panelName)
    {
        // Lazy load for menu list if necessary
        if (_menuList == null)
        {
            // SettingsFragment calls this before this fragment's view exists, so the list is built
            // here from the given context; onCreateView later replaces it with a fresh buildMenu
            // result.
            _menuList = buildMenu(context);
        }

        Class<? extends Fragment> newFragmentClass = null;

        // Find fragment class matching the panel name
        if (!TextUtils.isEmpty(panelName))
        {
            for (SettingsMenuElement i : _menuList)
            {
                if (panelName.contentEquals(i.getName()))
                {
                    newFragmentClass = i.getFragment();
                }
            }
        }

        // Null when the name is empty or matches no entry; with duplicate names the last matching
        // entry's class is returned.
        return newFragmentClass;
    }

    public interface SettingsMenuFragmentListener
    {
        /**
         * Receives the chosen entry's Fragment class, not an instance, so the listener decides how
         * to create it.
         */
        public void onFragmentSelected(Class<? extends Fragment> fragmentClass);
    }

    public String getSubMenuFragmentName(Class<? extends Fragment> clazz)
    {
        // Compares class references by identity and returns an empty string when none matches.
        // _menuList must already be built, by onCreateView or getSubMenuFragment.
        String subMenuName = "";
        // Find name matching the fragment class
        for (SettingsMenuElement i : _menuList)
        {
            if (clazz == i.getFragment())
            {
                subMenuName = i.getName();
            }
        }
        return subMenuName;
    }

    protected void notifySettingsMenuElementListChanged()
    {
        // Resolves the stored panel name against the possibly changed list, so the check follows
        // the entry by name rather than by its old position.
        int defaultPanel = determineDefaultPanel(_currentSubPanel);

        // Setting default panel selected
        _settingsMenuLayout.selectItem(defaultPanel);

        _menuListAdapter.notifyDataSetChanged();
    }

    /**
     * Subscription callbacks do nothing here; subclasses override the ones they need.
     */
    @Override
    public void onSubscriptionSuccess(final String productId, String receipt)
    {
    }

    @Override
    public void onSubscriptionFailedRegister(String productId,
            ConnectionError connectionError)
    {
    }

    @Override
    public void onSubscriptionSuccess()
    {
    }

    @Override
    public void onSubscriptionFailed(String productId, ConnectionError error)
    {
    }

    @Override
    public void onSubscriptionFailed(ConnectionError error)
    {
    }

    @Override
    public void onSubscriptionAlreadyBought(String productId)
    {
    }

    @Override
    public void onSubscriptionsUpdated()
    {
    }

    @Override
    public void onSubscriptionsUpdated(List<Product> products)
    {
    }

    @Override
    public void onUserSubscriptionsUpdated(List<Product> products)
    {
    }

    @Override
    public void onSubscriptionsCanceled(String subscriptionKey)
    {
    }

    @Override
    public void setOnSubscriptionActionEventListener(SubscriptionActionEventListener onSubscriptionChangedListener)
    {
    }

}
