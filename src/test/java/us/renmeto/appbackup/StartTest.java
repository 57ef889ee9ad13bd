/*
 * Starts the app under Robolectric with one extra package installed and checks what the first
 * screen shows. It checks the action bar title, the two tab titles and that the pager sits below
 * the action bar. It also checks that the navigation drawer lists the strings of
 * R.array.drawer_array in order and is open on first launch. Finally, it checks that the installed
 * package appears as a row on tab 0.
 */
package us.renmeto.appbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.renmeto.fragments.NavigationDrawerFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the package
     * file built in it does not outlive the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startShowsTabsDrawerAndInstalledApps() throws Exception {
        // The install happens before Device.start(), so the package is already in place when the
        // activity is created.
        Device.install(Device.makeApk(tmp.getRoot(), "com.example.notes", "Notes", 3));
        MainActivity activity = Device.start();

        assertEquals("App Backup", activity.getSupportActionBar().getTitle());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Backup", pager.getAdapter().getPageTitle(0));
        assertEquals("Restore", pager.getAdapter().getPageTitle(1));
        // The tabs sit below the action bar, not under it.
        int[] at = new int[2];
        // getLocationInWindow puts x in at[0] and y in at[1], so the check compares the pager's
        // top edge with the action bar's height.
        pager.getLocationInWindow(at);
        assertTrue(at[1] >= activity.getSupportActionBar().getHeight());
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // Copying the adapter's items into an array lets one assertArrayEquals check both order
        // and text against the resource. The count of 7 is asserted separately, so a drawer entry
        // added to the resource alone still fails this test.
        String[] titles = new String[drawer.adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = (String) drawer.adapter.getItem(i);
        }
        assertArrayEquals(activity.getResources().getStringArray(R.array.drawer_array), titles);
        assertEquals(7, titles.length);
        // The drawer opens on the very first launch.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));
        assertTrue(Device.rows(activity, 0).contains("Notes V3.0"));
    }
}
