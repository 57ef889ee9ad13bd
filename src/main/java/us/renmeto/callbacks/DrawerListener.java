package us.renmeto.callbacks;

import us.renmeto.fragments.NavigationDrawerFragment;

/**
 * Receives the navigation drawer's item clicks.
 */
public interface DrawerListener extends NavigationDrawerFragment.NavigationDrawerCallbacks {
}
