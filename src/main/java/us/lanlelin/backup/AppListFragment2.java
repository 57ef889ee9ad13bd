/*
 * Shows backed-up apps in a list and lets the user select, sort, filter, install, share and delete
 * their backup files. A loader fills the list the first time. After that, later loader results and
 * the broadcasts handled by PackageReceiver refill the adapter from AppBackup.getSelectedApps().
 * Each refill then reapplies the sort saved under "sortby2" and scrolls back to the position saved
 * in onPause. Selection is a flag on each AppInfo item, which clicks, long clicks, the check
 * button and the action mode change through the adapter. initViews must run once a host activity
 * exists, because most other methods use the activity field and the views it looks up.
 */
package us.lanlelin.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appbrain.a_2;
import com.appbrain.d_2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import us.lanlelin.loader.AppListLoader;
import us.lanlelin.settings.AppPreferences;
import us.renmeto.appbackup.AppBackup;
import us.renmeto.adapters.AppListAdapter;
import us.renmeto.appbackup.MainActivity;
import us.renmeto.appbackup.R;
import us.renmeto.utils.BuildUtils;
import us.renmeto.listeners.AppListListener;
import us.renmeto.model.AppInfo;
import us.renmeto.utils.MessageUtils;
import us.renmeto.utils.ThemeUtils;
import us.renmeto.fragments.StorageFragment;

/**
 * Fragment class to display the list of backup apps.
 * 
 */
public class AppListFragment2 extends StorageFragment implements LoaderManager.LoaderCallbacks<List<AppInfo>>,
        SwipeRefreshLayout.OnRefreshListener, TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AppListListener {

    /**
     * Set in initViews; onPause reads its first visible row and each refill scrolls back to it.
     */
    private ListView appList;
    /**
     * Stays null until the first load, a no-storage start or a broadcast creates it, so most
     * callers check it for null first.
     */
    private AppListAdapter adapter;
    /**
     * Non-null only while the selection action mode is shown; updateActionMode starts it and
     * onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    /**
     * One receiver object handles both the system package broadcasts and the app's own backup,
     * refresh and theme broadcasts.
     */
    private BroadcastReceiver packageReceiver;
    /**
     * Guards registerReceiver so the app's own actions are registered only once per fragment
     * instance.
     */
    private boolean backupFilterRegistered;

    private Button backupButton;
    private EditText searchInput;
    /**
     * checkButton's tag holds a three-step state, 0, 1 or 2, that onClick cycles through.
     */
    private ImageButton checkButton, deleteButton;
    private TextView warningText, noSdText;

    private SwipeRefreshLayout swipeContainer;
    /**
     * First visible list row captured in onPause, used with setSelection after each reload.
     */
    private int savedPosition;
    private View rootView;

    private LinearLayout progressHeader;
    private android.support.v7.widget.SearchView searchView;

    @Override
    public android.support.v4.content.Loader<List<AppInfo>> onCreateLoader(int id, Bundle args) {
        // The loader id and args are ignored; every call builds a loader over the current
        // activity.
        return new AppListLoader(activity);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<AppInfo>> loader,
            List<AppInfo> data) {
        // A null result is treated as an empty list so the adapter always gets a list.
        List<AppInfo> apps = data;
        if (apps == null)
            apps = new ArrayList<AppInfo>();

        // Only the first result builds the adapter from the loader's data. Later results ignore
        // data and reload from AppBackup.getSelectedApps().
        if (adapter == null) {
            adapter = new AppListAdapter(activity, createBitmapCache(), this, getCardLayout());
            adapter.setItems(apps);
            appList.setAdapter(adapter);
        } else {
            adapter.setItems(AppBackup.getSelectedApps());
        }
        // Storage figures, theme colour and sort order are refreshed on every load, not only the
        // first.
        updateDataStorage();
        backupButton.setTextColor(MainActivity.themeColor);
        applySortOrder();

        // Restores the scroll position; on the first load savedPosition is still 0, the top.
        appList.setSelection(savedPosition);
        // Ends the refresh indicators that initViews or reload turned on.
        swipeContainer.setRefreshing(false);
        progressHeader.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<AppInfo>> loader) {

    }

    public AppListFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Picks the dark or light layout from MainActivity's theme flag. Views are only wired here if
     * an activity is already attached; otherwise onActivityCreated does it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(MainActivity.isDarkTheme()){
            rootView = inflater.inflate(R.layout.fragment_layout, container, false);
        }else{
            rootView = inflater.inflate(R.layout.fragment_layout_light, container, false);
        }
        if (getActivity() != null) {
            initViews();
        }
        return rootView;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Used by the plain EditText search on builds where BuildUtils reports no SearchView support;
     * each keystroke re-filters the adapter.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        if (adapter != null) {
            // Does nothing until an adapter exists, so text typed before the first load is not
            // applied.
            adapter.getFilter().filter(s.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initialize views here if onCreateView had no activity yet
        if (activity == null) {
            initViews();
        }
    }

    /**
     * Looks up and wires all views, registers the receivers and starts the refresh indicator. It
     * must run before any other handler, since they use activity and the views found here.
     */
    private void initViews() {
        activity = (AppCompatActivity) getActivity();

        setHasOptionsMenu(true);
        // start receiver to listen to app install/uninstall events
        if (packageReceiver == null)
            packageReceiver = new PackageReceiver();
        // The "package" data scheme is required, because package broadcasts carry a package: Uri
        // and a filter without that scheme would not match them.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // Registers the receiver for system package events; registerReceiver() below adds a second
        // registration for the app's own actions.
        activity.registerReceiver(packageReceiver, filter);

        // listen to backup, refresh and theme change broadcasts
        registerReceiver();
        AdView adView = (AdView) rootView.findViewById(R.id.ad);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setMax(100);

        // initialize storage indicator
        totalSizeText = (TextView) rootView.findViewById(R.id.tot1);
        availableSizeText = (TextView) rootView.findViewById(R.id.avail1);
        noSdText = (TextView) rootView.findViewById(R.id.nosd);

        // hide ads if pro version
        if (!AppPreferences.getInstance(activity).getBoolean(
                "proversion", false)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // initialize list view
        appList = (ListView) rootView.findViewById(R.id.appslist);
        // Makes the divider drawable fully transparent so rows show no separator.
        appList.getDivider().setAlpha(0);
        appList.setOnItemClickListener(this);

        appList.setOnScrollListener(new AbsListView.OnScrollListener() { 
            @Override
            public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
                // Only the fling state sets the flag. Idle and touch scroll both clear it, so the
                // adapter knows when the list is flung rather than dragged.
                if (scrollState == SCROLL_STATE_FLING) {
                    if (adapter != null)
                        adapter.setFlinging(true);
                } else {
                    if (adapter != null)
                        adapter.setFlinging(false);
                }
            }
        });

        /* storage warning text on appslist view */
        warningText = (TextView) rootView.findViewById(R.id.warning);
        warningText.setOnClickListener(this);

        checkButton = (ImageButton) rootView.findViewById(R.id.check1);
        // Tag 0 means nothing selected; onClick moves it to 1, then 2, then back to 0.
        checkButton.setTag(0);
        checkButton.setOnClickListener(this);
        backupButton = (Button) rootView.findViewById(R.id.bkp);
        backupButton.setTextColor(ThemeUtils.getThemeColor(activity));
        deleteButton = (ImageButton) rootView.findViewById(R.id.delete);
        backupButton.setOnClickListener(this);
        searchInput = (EditText) rootView.findViewById(R.id.inputsearch);
        searchInput.addTextChangedListener(this);
        searchInput.setVisibility(View.GONE);
        progressHeader = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);
        // The main button is labelled restore. onClick uses it to open the package installer for
        // each selected backup.
        backupButton.setText(getResources().getString(R.string.restore));
        deleteButton.setOnClickListener(this);
        appList.setFastScrollEnabled(true);
        appList.setOnItemLongClickListener(this);
        /** swipe refresh support **/
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(R.color.blue_700, R.color.green_700, R.color.deep_orange_700, R.color.red_700);
        // The refresh spinner and progress header stay visible until a load result or REFRESH_APPS
        // broadcast hides them.
        swipeContainer.setRefreshing(true);
        progressHeader.setVisibility(View.VISIBLE);
        // With no external storage there are no backups to load, so an empty adapter is built at
        // once and the sort and storage display are applied to it.
        if (!isExternalStorageMounted()) {
            noSdText.setVisibility(View.VISIBLE);
            adapter = new AppListAdapter(activity, createBitmapCache(), this, getCardLayout());
            adapter.setItems(new ArrayList<AppInfo>());
            appList.setAdapter(adapter);
            applySortOrder();
            updateDataStorage();
        }
    }

    @Override
    public final void onRefresh() {
        reload();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the tapped app's selection, redraws, then lets onSelectionChanged decide about
        // the action mode.
        AppInfo app = (AppInfo) parent.getItemAtPosition(position);
        if(app.isSelected())
            app.setSelected(false);
        else
            app.setSelected(true);
        adapter.notifyDataSetChanged();
        onSelectionChanged();
    }
    
    /**
     * Also called back by the adapter through AppListListener. When the click-starts-action-mode
     * preference is on, updateActionMode may start or end the mode. Otherwise the mode is never
     * started here; it is only finished when nothing is selected and retitled with the count.
     */
    @Override
    public final void onSelectionChanged() {
        // enable action mode on item click
        if (AppPreferences.getInstance(activity).isActionModeClick())
            updateActionMode();
        else {
            int selCount = adapter.countSelected();
            boolean hasSelection = selCount > 0;
            if (!hasSelection && actionMode != null) {
                actionMode.finish();
            }
            if (actionMode != null) {
                actionMode.setTitle(activity.getResources().getString(R.string.no_of_selected,
                        selCount));
            }
        }
    }

    /**
     * A long press always selects, never deselects, and returns true to consume the event so
     * onItemClick does not toggle the same item back.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
        AppInfo app = (AppInfo) parent.getItemAtPosition(position);
        app.setSelected(true);
        adapter.notifyDataSetChanged();
        updateActionMode();
        return true;
    }

    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Starts the action mode when items become selected and finishes it when none remain. For
     * example, 3 selected with no mode starts one titled with 3; 0 selected with a mode finishes
     * it.
     */
    private void updateActionMode() {
        int selCount = adapter.countSelected();
        boolean hasSelection = selCount > 0;
        if (hasSelection && actionMode == null)
            actionMode = activity.startSupportActionMode(new ActionModeCallback());
        else if (!hasSelection && actionMode != null)
            actionMode.finish();
        if (actionMode != null) {
            actionMode.setTitle(activity.getResources().getString(
                    R.string.no_of_selected, selCount));
        }
    }
   
    
    /**
     * Menu item ids reuse the string resource ids, so onActionItemClicked matches them against
     * R.string constants.
     */
    private final class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, R.string.delete, 0, R.string.delete)
                    .setIcon(R.drawable.delete);
            menu.add(Menu.NONE, R.string.share, 1, R.string.share).setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.string.delete:
                    deleteSelected();
                    break;
                case R.string.share:
                    shareSelected();
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * Finishing the mode by any route, back key or deleteSelected, clears every selection.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // deselect items when Action mode is finished
            if (adapter != null)
                adapter.deselectAll();
            if (actionMode != null) {
                actionMode.setTitle(activity.getResources().getString(
                        R.string.no_of_selected, 0));
            }
            // Only clears the field if it still points to this mode, so a mode started later is
            // not lost.
            if (mode == actionMode)
                actionMode = null;
        }
    }

    /**
     * Shares the selected apps.
     */
    public final void shareSelected() {
        // The toast-and-return guard matches deleteSelected, for when the action is reached with
        // nothing selected.
        if (adapter == null || adapter.countSelected() == 0) {
            MessageUtils.showToast(activity, R.string.select_app_first);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // convert from paths to Android friendly Parcelable Uri's
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        // Builds one file Uri per selected backup path; unselected items are skipped, so the extra
        // holds exactly the selected count.
        for (AppInfo app : adapter.getItems()) {
            if (app.isSelected()) {
                File fileIn = new File(app.getPath());
                uris.add(Uri.fromFile(fileIn));
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(intent);
    }

    /**
     * Delete the selected apps
     */
    public final void deleteSelected() {
        if (adapter == null || adapter.countSelected() == 0) {
            MessageUtils.showToast(activity, R.string.select_app_first);
            return;
        }
        showDeleteConfirm();
    }

    @Override
    public final void onActionClick(View view, final AppInfo appInfo) {
        // Offers per-item actions. Each menu item's id is its string resource id, which the click
        // listener switches on.
        PopupMenu menu = new PopupMenu(activity, view);
        Menu popMenu = menu.getMenu();
        popMenu.add(Menu.NONE, R.string.install, 0, R.string.install);
        popMenu.add(Menu.NONE, R.string.delete, 1, R.string.delete);
        popMenu.add(Menu.NONE, R.string.shareapp, 2, R.string.shareapp);
        popMenu.add(Menu.NONE, R.string.sharelink, 3, R.string.sharelink);
        popMenu.add(Menu.NONE, R.string.search, 4, R.string.search);
        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.string.install:
                        installApp(appInfo);
                        break;
                    case R.string.delete:
                        deleteApp(appInfo);
                        break;
                    case R.string.search:
                        search(appInfo);
                        break;
                    case R.string.shareapp:
                        shareApp(appInfo);
                        break;
                    case R.string.sharelink:
                        shareLink(appInfo);
                        break;
                }
                // Returns false for every item, including handled ones.
                return false;
            }
        });
    }

    /**
     * Opens the package installer for the backup file of an app.
     */
    private void installApp(AppInfo app) {
        // The package-archive MIME type makes the system route the backup file to the package
        // installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(app.getPath())),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Opens the market page of an app.
     */
    private void search(AppInfo app) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format("market://details?id=%s", app.getPackageName())));
        startActivity(intent);
    }

    /**
     * Shares the backup file of an app.
     */
    private void shareApp(AppInfo app) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("apk/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + app.getPath()));
        startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_via)));
    }

    /**
     * Shares the name and market link of an app.
     */
    private void shareLink(AppInfo app) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                String.format("Name : %s", app.getName()) + "\n"
                        + String.format("Link : market://details?id=%s", app.getPackageName()));
        startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_via)));
    }

    /**
     * Deletes the backup file of an app
     * 
     * @param app {@link AppInfo} to be deleted
     */
    protected final void deleteApp(AppInfo app) {
        // Nothing changes unless the file existed and was deleted. A failed delete keeps the item
        // in the list and in AppBackup, with no message.
        File backupFile = new File(app.getPath());
        if(backupFile.exists() && backupFile.delete()){
            // The package name travels as the "pkgname" extra because this intent has no data Uri.
            // The broadcast is sent once the file is deleted.
            Intent deleteIntent = new Intent(".FILE_DELETE");
            deleteIntent.putExtra("pkgname", app.getPackageName());
            activity.sendBroadcast(deleteIntent);
            // The item is dropped from AppBackup and from the adapter, then the list redraws.
            AppBackup.deleteBackup(app);
            adapter.removeItem(app);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Storage figures are refreshed each time the fragment returns to the foreground, since
        // backups may have changed meanwhile.
        updateDataStorage();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (packageReceiver != null) {
            // Unregisters once; this receiver object was registered for both filters.
            activity.unregisterReceiver(packageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // get the index of the ListView
        savedPosition = appList.getFirstVisiblePosition();
        super.onPause();
    }

    /**
     * Empties the list, shows the progress indicators and asks the host to restart the loader. The
     * cast requires the host activity to be MainActivity. onLoadFinished later hides the
     * indicators again.
     */
    private void reload() {
        if (adapter != null) {
            adapter.clearItems();
        }
        progressHeader.setVisibility(View.VISIBLE);
        swipeContainer.setRefreshing(true);
        ((MainActivity) activity).restartAppLoader();
    }

    /**
     * Registers {@link BroadcastReceiver} to listen to App backup operations.
     */
    private void registerReceiver() {
        if (packageReceiver == null)
            packageReceiver = new PackageReceiver();
        // A second registration of the filter would deliver each broadcast twice.
        if (backupFilterRegistered)
            return;
        backupFilterRegistered = true;
        // The app's own actions: backup done, refresh request and theme colour change.
        IntentFilter filter = new IntentFilter(".BACKUP");
        filter.addAction("REFRESH_APPS");
        filter.addAction("theme_color_changed");
        activity.registerReceiver(packageReceiver, filter);
    }

    /**
     * Rows use the dark or light card layout to match the fragment layout chosen in onCreateView.
     */
    private static int getCardLayout() {
        return MainActivity.isDarkTheme() ? R.layout.card_list_item : R.layout.card_list_item_light;
    }


    /**
     * Broadcast receiver to listen to app installation over intent filter
     */
    private final class PackageReceiver extends BroadcastReceiver {
        /**
         * Uses one code path for the system package broadcasts, which carry a package: Uri, and
         * for the app's own broadcasts, which carry a "pkgname" extra.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Uri data = intent.getData();
            String pkgName = "";
            if (data != null)
                pkgName = data.getEncodedSchemeSpecificPart();
            else
                pkgName = intent.getExtras().getString("pkgname");

            // A missing extra becomes "" so the name lookups below never receive null.
            if (pkgName == null) {
                pkgName = "";
            }

            // Action names are compared ignoring case. ACTION_PACKAGE_CHANGED matches no branch,
            // so it only triggers the re-registration at the end.
            if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)) {
                if (adapter != null) {
                    adapter.uncheckItemByName(pkgName);
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action)) {
                if (adapter != null) {
                    adapter.checkItemByName(pkgName);
                }
            } else if (".BACKUP".equalsIgnoreCase(action)) {
                System.out.println("delete intent received");
                // A backup may finish before any load. The adapter is then built here from
                // AppBackup and the list is given the object returned by d_2.a().a(activity,
                // adapter) instead of the adapter.
                if (adapter == null) {
                    adapter = new AppListAdapter(activity, createBitmapCache(), AppListFragment2.this, getCardLayout());
                    adapter.setItems(AppBackup.getSelectedApps());
                    adapter.resetFilter();
                    a_2 adapterWrapper = d_2.a().a(activity, adapter);
                    appList.setAdapter(adapterWrapper);
                } else {
                    // An existing adapter is refilled from AppBackup rather than from the
                    // broadcast, so the list always mirrors AppBackup's current contents.
                    adapter.setItems(AppBackup.getSelectedApps());
                }
                applySortOrder();

                updateDataStorage();
                appList.setSelection(savedPosition);
            } else if ("REFRESH_APPS".equalsIgnoreCase(action)) {
                System.out.println("refresh intent received");
                if (adapter == null) {
                    adapter = new AppListAdapter(activity, createBitmapCache(), AppListFragment2.this, getCardLayout());
                    adapter.setItems(AppBackup.getSelectedApps());
                    adapter.resetFilter();
                    a_2 adapterWrapper = d_2.a().a(activity, adapter);
                    appList.setAdapter(adapterWrapper);
                } else {
                    adapter.setItems(AppBackup.getSelectedApps());
                }
                updateDataStorage();
                backupButton.setTextColor(MainActivity.themeColor);
                applySortOrder();

                appList.setSelection(savedPosition);
                swipeContainer.setRefreshing(false);
                progressHeader.setVisibility(View.GONE);
                warningText.setVisibility(View.GONE);
            } else if ("theme_color_changed".equalsIgnoreCase(action)) {
                backupButton.setTextColor(MainActivity.themeColor);
                // A theme colour change recolours the main button and re-runs the storage display
                // update.
                updateExternalStorage();
            }
            // After any other event, the receiver calls registerReceiver() to register itself
            // again for the app's own actions, unless it is registered for them already.
            if (!".BACKUP".equalsIgnoreCase(action) &&
                    !"REFRESH_APPS".equalsIgnoreCase(action)) {
                registerReceiver();
            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // On builds without SearchView support, the home1 menu is inflated and search uses the
        // EditText toggled in onOptionsItemSelected. Otherwise a SearchView from the action_search
        // item is wired up.
        if (!BuildUtils.isSearchSupported()) {
            inflater.inflate(R.menu.home1, menu);
        } else {
            final MenuItem searchItem = menu.findItem(R.id.action_search);
            searchView = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus collapses the search item and submits an empty query, which
                    // clears the filter through onQueryTextChange.
                    if (!hasFocus) {
                        MenuItemCompat.collapseActionView(searchItem);
                        searchView.setQuery("", true);
                    }
                }
            });
            searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting collapses the view and drops the filter, so a submit shows the
                    // full list again rather than keeping the results.
                    MenuItemCompat.collapseActionView(searchItem);
                    if (adapter != null) {
                        adapter.getFilter().filter("");
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    if (adapter != null) {
                        adapter.getFilter().filter(newText);
                    }
                    return false;
                }

            });
            // Starts from an empty query so any earlier filter is cleared when the menu is
            // rebuilt.
            searchView.setQuery("", true);
        }
    }

    /**
     * Checks the menu item that matches the saved sort code. The mapping must match the codes
     * written in onOptionsItemSelected and read in applySortOrder.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        int menuItem;
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // 8 is the default, so with no saved choice the "not installed first" item is checked.
        int option = prefs.getInt("sortby2", 8);
        switch (option) {
            case 7:
                menuItem = R.id.sortbyinstalled;
                break;
            case 1:
                menuItem = R.id.sortbyname;
                break;
            case 2:
                menuItem = R.id.sortbystatus;
                break;
            case 3:
                menuItem = R.id.sortbyinstalltime;
                break;
            case 5:
                menuItem = R.id.sortbynamed;
                break;
            case 6:
                menuItem = R.id.sortbystatusd;
                break;
            case 4:
                menuItem = R.id.sortbyinstalltimed;
                break;
            default:
                menuItem = R.id.sortbynotinstalled;
                break;
        }

        // The item may not be in the inflated menu, so a missing one is skipped.
        if (menu.findItem(menuItem) != null)
            menu.findItem(menuItem).setChecked(true);
    }

    /**
     * Each sort choice sorts the list, checks its item and saves its code under "sortby2". Codes:
     * 8 not installed first, 7 installed first, 1 name A-Z, 5 name Z-A, 2 size smallest first, 6
     * size largest first, 3 install time earliest first, 4 install time latest first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                // Only the EditText fallback is toggled here; with SearchView support the action
                // view handles the item itself.
                if(!BuildUtils.isSearchSupported()){
                    if (searchInput.getVisibility() != View.VISIBLE) {
                        searchInput.setVisibility(View.VISIBLE);
                    } else {
                        searchInput.setVisibility(View.GONE);
                    }
                }
                break;

            case R.id.sortbynotinstalled:
                sortWith(new StatusNameComparator());
                item.setChecked(true);
                // commit() writes synchronously, so the saved code is on disk before the next
                // applySortOrder reads it.
                prefs.edit().putInt("sortby2", 8).commit();
                break;
            case R.id.sortbyinstalled:
                sortWith(new StatusNameDescComparator());
                item.setChecked(true);
                prefs.edit().putInt("sortby2", 7).commit();
                break;
            case R.id.sortbyname:
                sortWith(new NameComparator());
                item.setChecked(true);
                prefs.edit().putInt("sortby2", 1).commit();
                break;
            case R.id.sortbynamed:
                sortWith(new NameDescComparator());
                item.setChecked(true);
                prefs.edit().putInt("sortby2", 5).commit();
                break;
            case R.id.sortbystatus:
                // The "status" items sort by size: sortbystatus uses SizeDescComparator, smallest
                // first, and sortbystatusd uses SizeComparator, largest first.
                sortWith(new SizeDescComparator());
                item.setChecked(true);
                prefs.edit().putInt("sortby2", 2).commit();
                break;
            case R.id.sortbystatusd:
                sortWith(new SizeComparator());
                item.setChecked(true);
                prefs.edit().putInt("sortby2", 6).commit();
                break;
            case R.id.sortbyinstalltime:
                sortWith(new InstallTimeDescComparator());
                item.setChecked(true);
                prefs.edit().putInt("sortby2", 3).commit();
                break;
            case R.id.sortbyinstalltimed:
                sortWith(new InstallTimeComparator());
                item.setChecked(true);
                prefs.edit().putInt("sortby2", 4).commit();
                break;

            case R.id.reload:
                reload();
                break;
            default:
                // Returning false leaves unknown items to other handlers.
                result = false;
                break;

        }
        return result;
    }

    /**
     * Sorts the displayed app list with {@link Comparator}
     * 
     * @param chosen {@link Comparator} object to sort the list
     */
    @SuppressWarnings("unchecked")
    private void sortWith(Comparator<AppInfo> chosen) {
        // Before the first load there is no adapter yet; applySortOrder applies the saved choice.
        if (adapter != null)
            adapter.sortItems(chosen);
    }

    /**
     * Apply the saved sorting option to the backup list
     */
    private void applySortOrder() {
        // Reads the same "sortby2" code that onOptionsItemSelected writes; an unknown code falls
        // back to the status-then-name order, as does 8.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        int option = prefs.getInt("sortby2", 8);
        Comparator order;
        switch (option) {
            case 8:
                order = new StatusNameComparator();
                break;
            case 7:
                order = new StatusNameDescComparator();
                break;
            case 1:
                order = new NameComparator();
                break;
            case 2:
                order = new SizeDescComparator();
                break;
            case 3:
                order = new InstallTimeDescComparator();
                break;
            case 5:
                order = new NameDescComparator();
                break;
            case 6:
                order = new SizeComparator();
                break;
            case 4:
                order = new InstallTimeComparator();
                break;
            default:
                order = new StatusNameComparator();
                break;
        }
        // sort the items
        adapter.sortItems(order);
    }

    /**
     * One listener serves four views, told apart by identity. Actions on the backup and delete
     * buttons need at least one selected item, else a toast is shown.
     */
    @Override
    public void onClick(View v) {
        if (v == backupButton) {
            int selected = adapter != null ? adapter.countSelected() : 0;
            if (selected == 0)
                MessageUtils.showToast(activity, R.string.select_app_first);
            else {
                // Starts one installer activity for each selected backup, in list order; with
                // three selected, three installer screens open.
                for (AppInfo appInfo : adapter.getItems()) {
                    if (appInfo.isSelected()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(
                                Uri.fromFile(new File(appInfo.getPath())),
                                "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                }
            }
        } else if (v == deleteButton) {
            int selected = adapter != null ? adapter.countSelected() : 0;
            if (selected == 0)
                MessageUtils.showToast(activity, R.string.select_app_first);
            else {
                showDeleteConfirm();
            }

        } else if (v == warningText) {
            String message = activity.getString(R.string.no_removable_sdcard_mounted);
            MaterialDialog dialog = new MaterialDialog.Builder(activity).
                    title(R.string.no_removable_storage_mounted).
                    content(message).
                    positiveText(R.string.ok).
                    callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // do nothing
                        }
                   }
                    ).build();
            // The dialog only informs: it can be dismissed by back or outside tap, and OK does
            // nothing.
            dialog.setCancelable(true);
            dialog.show();

        } else if (v == checkButton) {
            if (adapter != null) {
                // The tag steps 0 to 1 (select all), 1 to 2 (adapter.selectUnchecked), 2 to 0
                // (deselect all). Each step also swaps the icon to match the theme.
                if (checkButton.getTag().equals(0)) {
                    checkButton.setTag(1);
                    checkButton.setImageResource(R.drawable.btn_check_on_disable_holo_light);
                    adapter.selectAll();
                } else if (checkButton.getTag().equals(1)) {
                    checkButton.setTag(2);
                    if(MainActivity.isDarkTheme()){
                        checkButton.setImageResource(R.drawable.btn_check_on_holo_dark);
                    }else{
                        checkButton.setImageResource(R.drawable.btn_check_on_holo_light);
                    }
                    adapter.selectUnchecked();
                } else {
                    checkButton.setTag(0);
                    if(MainActivity.isDarkTheme()){
                        checkButton.setImageResource(R.drawable.btn_check_off_holo_dark);
                    }else{
                        checkButton.setImageResource(R.drawable.btn_check_off_holo_light);
                    }
                    adapter.deselectAll();
                }
            }
        }
    }

    /**
     * Shows a confirmation dialog before deleting the selected backups
     */
    private void showDeleteConfirm() {
        // Deletes every selected backup only on a Yes. Each file must exist and be deleted before
        // its item is removed and a ".FILE_DELETE" broadcast is sent.
        String message = activity.getString(R.string.delete_app_backup_confirm);
        MaterialDialog dialog = new MaterialDialog.Builder(activity).
                title(R.string.delete_apps).
                content(message).
                positiveText(R.string.yes).negativeText(R.string.no).
                callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // delete the app selected
                                if (adapter != null) {
                                    // count is re-read only once, so it is lowered by hand on each
                                    // removal to match the shorter list.
                                    int count = adapter.getCount();
                                    for (int i = 0; i < count; i++) {
                                        AppInfo appInfo = adapter.getItemAt(i);
                                        if (appInfo.isSelected()) {
                                            File backupFile = new File(appInfo.getPath());
                                            if (backupFile.exists() && backupFile.delete()) {
                                                Intent deleteIntent = new Intent(".FILE_DELETE");
                                                deleteIntent.putExtra("pkgname", appInfo.getPackageName());
                                                activity.sendBroadcast(deleteIntent);
                                                // The AppBackup record and the adapter row are
                                                // dropped by object: the two may be one list.
                                                AppBackup.deleteBackup(appInfo);
                                                adapter.removeItem(appInfo);
                                                count--;
                                                // When removeItem shortens the list, the next item
                                                // moves into slot i, so i steps back to examine it.
                                                // With A(selected), B: A goes at i=0, i becomes -1
                                                // then 0, and B is checked.
                                                i--;
                                            }
                                        }
                                    }
                                    // Called once after the loop, after all removals.
                                    adapter.backupItems();
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                //do nothing.
                            }
                        }
                ).
                build();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Comparator to sort apps by size, largest first.
     */
    private final class SizeComparator implements Comparator {
        @Override
        public int compare(final Object o1, final Object o2) {
            final AppInfo app1 = (AppInfo) o1;
            final AppInfo app2 = (AppInfo) o2;

            // Null items throw rather than compare, unlike the status comparators, which treat
            // null as equal.
            if (app1 == null || app2 == null) {
                throw new ClassCastException();
            }

            final double size1 = app1.getSize();
            final double size2 = app2.getSize();

            // Larger sizes come first: sizes 20 and 10 give -1, so the 20 item precedes. If either
            // size is NaN, every comparison is false and the result is 0.
            return size1 > size2 ? -1 : (size1 == size2 ? 0 : (size1 < size2 ? 1 : 0));
        }
    }

    /**
     * Comparator to sort apps by size, smallest first.
     */
    private final class SizeDescComparator implements Comparator {
        @Override
        public int compare(final Object o1, final Object o2) {
            final AppInfo app1 = (AppInfo) o1;
            final AppInfo app2 = (AppInfo) o2;

            if (app1 == null || app2 == null) {
                throw new ClassCastException();
            }

            final double size1 = app1.getSize();
            final double size2 = app2.getSize();

            // The negation of SizeComparator's result, so smaller sizes come first: 10 against 20
            // gives -1.
            return -(size1 > size2 ? -1 : (size1 == size2 ? 0 : (size1 < size2 ? 1 : 0)));
        }
    }

    /**
     * Comparator to sort apps by install time, latest first.
     */
    private final class InstallTimeComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo app1 = (AppInfo) lhs;
            AppInfo app2 = (AppInfo) rhs;

            // A later (larger) install time gives -1, so recently installed apps lead. Times are
            // read again for each comparison.
            return app1.getInstallTime() > app2.getInstallTime() ? -1 : (app1.getInstallTime() == app2.getInstallTime() ? 0
                    : (app1.getInstallTime() < app2.getInstallTime() ? 1 : 0));
        }

    }

    /**
     * Comparator to sort apps by install time, earliest first.
     */
    private final class InstallTimeDescComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo app1 = (AppInfo) lhs;
            AppInfo app2 = (AppInfo) rhs;

            // The negation of InstallTimeComparator, so the earliest install time comes first.
            return -(app1.getInstallTime() > app2.getInstallTime() ? -1 : (app1.getInstallTime() == app2.getInstallTime() ? 0 : (app1.getInstallTime() < app2.getInstallTime() ? 1 : 0)));
        }

    }

    /**
     * Comparator to sort apps by Name in ascending order.
     */
    private final class NameComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo app1 = (AppInfo) lhs;
            AppInfo app2 = (AppInfo) rhs;

            // Case is ignored, so "alpha" and "Alpha" compare equal and keep whatever order the
            // sort leaves them in.
            return app1.getName().compareToIgnoreCase(app2.getName());
        }
    }

    /**
     * Comparator to sort apps by Name in descending order
     */
    private final class NameDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo app1 = (AppInfo) lhs;
            AppInfo app2 = (AppInfo) rhs;

            // The negated case-insensitive comparison gives Z to A order.
            return -app1.getName().compareToIgnoreCase(app2.getName());
        }
    }

    /**
     * Comparator that puts apps which are not installed first, then sorts by name.
     */
    private final class StatusNameComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo app1 = (AppInfo) lhs;
            AppInfo app2 = (AppInfo) rhs;

            // Null items and null names compare as equal instead of throwing, so the sort still
            // finishes with them present.
            if (app1 == null || app2 == null) {
                return 0;
            }

            if (app1.isInstalled() == app2.isInstalled()) {
                if (app1.getName() == null || app2.getName() == null) {
                    return 0;
                }
                return app1.getName().compareToIgnoreCase(app2.getName());
            } else {
                // When install status differs, the app that is not installed sorts first:
                // not-installed against installed gives -1.
                return app1.isInstalled() ? 1 : -1;
            }

        }
    }

    /**
     * Comparator that puts installed apps first, then sorts by name.
     */
    private final class StatusNameDescComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo app1 = (AppInfo) lhs;
            AppInfo app2 = (AppInfo) rhs;

            if (app1 == null || app2 == null) {
                return 0;
            }

            if (app1.isInstalled() == app2.isInstalled()) {
                if (app1.getName() == null || app2.getName() == null) {
                    return 0;
                }
                return app1.getName().compareToIgnoreCase(app2.getName());
            } else {
                // The reverse of StatusNameComparator on status only: installed apps come first,
                // while names within each group stay A to Z.
                return app1.isInstalled() ? -1 : 1;
            }

        }

    }
    
}
