/*
 * Backs a ViewPager with an ordered list of tabs, each pairing a fragment class with a title. When
 * the pager asks for a page, a fresh fragment is created from the stored class name. Because it
 * extends FragmentStatePagerAdapter, fragments are saved and destroyed as the user pages away from
 * them.
 */
package us.renmeto.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public final class TabPagerAdapter extends FragmentStatePagerAdapter {
    private final Context context;
    private final ArrayList<TabInfo> tabs = new ArrayList();

    static final class TabInfo {
        private final Class<?> fragmentClass;
        private final int position;
        private final String title;

        TabInfo(Class<?> aFragmentClass, String aTitle) {
            this.fragmentClass = aFragmentClass;
            // Every tab is given position 0, whatever its place in the list.
            this.position = 0;
            this.title = aTitle;
        }
    }

    public TabPagerAdapter(AppCompatActivity activity) {
        super(activity.getSupportFragmentManager());
        this.context = activity;
    }

    /**
     * Appends the tab after any earlier ones and refreshes, so tabs appear in the order they are
     * added.
     */
    public final void addTab(Class<?> fragmentClass, String title) {
        TabInfo tab = new TabInfo(fragmentClass, title);
        this.tabs.add(tab);
        notifyDataSetChanged();
    }

    public final int getCount() {
        return this.tabs.size();
    }

    public final Fragment getItem(int position) {
        TabInfo info = (TabInfo) this.tabs.get(position);
        // Fragment.instantiate creates the fragment by reflection, so the class needs a public
        // no-argument constructor.
        return Fragment.instantiate(this.context, info.fragmentClass.getName());
    }

    public final CharSequence getPageTitle(int position) {
        // A position past the end falls back to the first tab's title.
        return position < this.tabs.size() ? ((TabInfo) this.tabs.get(position)).title : ((TabInfo) this.tabs.get(0)).title;
    }
}
