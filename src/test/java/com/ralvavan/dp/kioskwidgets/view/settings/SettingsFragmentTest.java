/*
 * Hosts a SettingsFragment subclass whose menu has two entries, each mapped to an empty panel
 * fragment class. The test checks that the menu is found under its tag with no panel before a
 * pick, and that clicking the second entry puts an AccountPanel under the content tag.
 */
package com.ralvavan.dp.kioskwidgets.view.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.ralvavan.kiosk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The settings screen shows its menu entries and opens the panel of the entry picked.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    public static class AboutPanel extends Fragment {
    }

    public static class AccountPanel extends Fragment {
    }

    /**
     * buildMenu returns exactly two entries, About then Account, whose classes are the empty
     * panels declared above.
     */
    public static class Menu extends SettingsMenuFragment {
        @Override
        protected List<SettingsMenuElement> buildMenu(Context context) {
            return Arrays.asList(new SettingsMenuElement("About", AboutPanel.class), new SettingsMenuElement("Account", AccountPanel.class));
        }
    }

    /**
     * Overriding this hook makes the settings fragment use the test menu instead of its own.
     */
    public static class Settings extends SettingsFragment {
        @Override
        protected SettingsMenuFragment buildSettingsMenuFragment(Bundle arguments) {
            return new Menu();
        }
    }

    @Test
    public void pickedEntryOpensItsPanel() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // commitNow adds the settings fragment synchronously, and draining the looper then lets
        // the menu fragment be attached before it is looked up.
        fragments.beginTransaction().add(android.R.id.content, new Settings()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        Menu menu = (Menu) fragments.findFragmentByTag("menuFragmentTag");
        assertNotNull("the menu is shown", menu);
        assertNull("no panel before a pick", fragments.findFragmentByTag("contentFragmentTag"));

        // on a phone the menu list starts with a header row, so the second entry is row 2
        ListView entries = (ListView) menu.getView().findViewById(R.id.settings_menu_listview);
        // Row 2 is the second entry of buildMenu's list, Account, once the header row is counted;
        // the clicked view is passed as null and the id as 0.
        entries.performItemClick(null, 2, 0);
        // The pick's fragment transaction is run here, so the content tag is only checked after it
        // has taken effect.
        fragments.executePendingTransactions();
        assertTrue(fragments.findFragmentByTag("contentFragmentTag") instanceof AccountPanel);
    }
}
