package us.renmeto.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.WindowManager;

import us.renmeto.R;
import us.renmeto.adapters.TabPagerAdapter;
import us.renmeto.appbackup.AppBackup;
import us.renmeto.callbacks.DrawerListener;
import us.renmeto.fragments.NavigationDrawerFragment;
import us.renmeto.utils.BuildUtils;

/**
 * Screen of swipeable tabs under the action bar with a navigation drawer at the start edge.
 */
public class MaterialTabsActivity1 extends MaterialActivity {
    private TabPagerAdapter tabsAdapter;
    private DrawerLayout drawerLayout;
    private NavigationDrawerFragment drawerFragment;
    private int[] drawerIcons;
    private String[] drawerTitles;
    /**
     * Gets the drawer's item clicks; the drawer fragment reaches it as its host activity.
     */
    protected DrawerListener drawerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SystemBarTintManager tints only a translucent status bar; the layout fits below it.
        if (BuildUtils.supportsTintedStatusBar()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_tabs);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        tabsAdapter = new TabPagerAdapter(this);
        ((ViewPager) findViewById(R.id.pager)).setAdapter(tabsAdapter);
        AppBackup.setupBackup(this);
    }

    public final boolean isLightTheme() {
        return !isDarkTheme();
    }

    /**
     * Icons and titles of the drawer items, matched by index.
     */
    public final void setDrawerItems(int[] icons, String[] titles) {
        drawerIcons = icons;
        drawerTitles = titles;
    }

    public final void setDrawerListener(DrawerListener listener) {
        drawerListener = listener;
    }

    public final void addTab(Class<?> fragmentClass, String title) {
        tabsAdapter.addTab(fragmentClass, title);
    }

    public final void setupNavigationDrawer() {
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, drawerIcons, drawerTitles);
    }

    /**
     * While the drawer is open the action bar shows the app's global menu.
     */
    public final boolean shouldShowGlobalMenu() {
        return drawerFragment.isDrawerOpen();
    }
}
