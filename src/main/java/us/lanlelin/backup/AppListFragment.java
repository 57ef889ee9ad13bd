/*
 * Shows the backup app's list of apps, lets the user select, search, sort, share, uninstall and
 * back them up, and moves earlier backups between storage folders. The list adapter is built only
 * when an AppChangeReceiver broadcast (package added or REFRESH_APPS) arrives, so most methods
 * check it for null first. User actions change selection flags on AppInfo items;
 * onSelectionChanged and startActionMode then keep the contextual action bar in step with the
 * selected count. BackupTask and RestoreTask copy APK files on a worker thread, collect failed
 * names into a newline-separated string, and report them in a dialog on the UI thread. The sort
 * choice is stored as an integer code in activity preferences and read back whenever the list is
 * rebuilt or the menu is prepared.
 */
package us.lanlelin.backup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.appbrain.d_2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import us.lanlelin.settings.AppPreferences;
import us.renmeto.appbackup.AppBackup;
import us.renmeto.adapters.AppListAdapter;
import us.renmeto.appbackup.MainActivity;
import us.renmeto.appbackup.R;
import us.renmeto.utils.BuildUtils;
import us.renmeto.listeners.AppListListener;
import us.renmeto.model.AppInfo;
import us.renmeto.utils.DialogUtils;
import us.renmeto.utils.ThemeUtils;
import us.renmeto.utils.MessageUtils;
import us.renmeto.fragments.StorageFragment;

public class AppListFragment extends StorageFragment implements SwipeRefreshLayout.OnRefreshListener, TextWatcher,
		View.OnClickListener, AdapterView.OnItemClickListener, 
		AdapterView.OnItemLongClickListener, AppListListener {

	/**
	 * Preference key for the sort code (1 to 8). onOptionsItemSelected writes it, and
	 * onPrepareOptionsMenu and applySortOrder read it, so the three mappings from code to order
	 * must stay in step.
	 */
	private static final String KEY_SORT_ORDER = "sortby1";
	private ListView appList;
	private TextView warningView;
	private EditText searchInput;
	private ImageButton deleteButton,
			checkButton;
	private View rootView;
	private LinearLayout headerLayout;
	private Button backupButton;
	private ActionMode actionMode;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * A single receiver instance serves both the package filter and the file filter, so onReceive
	 * dispatches on the action string.
	 */
	private AppChangeReceiver changeReceiver = new AppChangeReceiver();
	/**
	 * Set once registerFileReceiver has registered the file filter, so the many calls to it
	 * register that filter only once.
	 */
	private boolean fileFilterRegistered;
	private AdView adView;
	/**
	 * Null until the first package-added or REFRESH_APPS broadcast builds it in AppChangeReceiver,
	 * so callers check it before use.
	 */
	AppListAdapter adapter;

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Builds the wait dialog that RestoreTask shows and updates with progress while it moves APK
	 * files.
	 */
	private MaterialDialog createMovingDialog() {
		return DialogUtils.createWaitDialog(activity, R.string.moving_apps);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The dark or light layout is chosen from the theme when the view is created, so a theme
		// change shows only after the view is created again.
		if (MainActivity.isDarkTheme()) {
			rootView = inflater.inflate(R.layout.fragment_layout, container,
					false);
		} else {
			rootView = inflater.inflate(R.layout.fragment_layout_light,
					container, false);
		}
		// initViews runs here only when the fragment is attached to an activity. Otherwise
		// onActivityCreated runs it later.
		if (getActivity() != null) {
			initViews();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// The ad view is released before the receiver is unregistered and before the superclass
		// tears down.
		if (adView != null) {
			adView.destroy();
		}
		if (changeReceiver != null) {
			activity.unregisterReceiver(changeReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap toggles the item's selection flag. The adapter is redrawn before
		// onSelectionChanged so the checkboxes and the action bar title agree.
		AppInfo appinfo = (AppInfo) parent.getItemAtPosition(position);
		if (appinfo.isSelected()) {
			appinfo.setSelected(false);
		} else {
			appinfo.setSelected(true);
		}
		adapter.notifyDataSetChanged();
		onSelectionChanged();
	}
	
	@Override
	public final void onSelectionChanged() {
		// With the action-mode-on-click preference set, a tap can open the action bar just as a
		// long press does. Otherwise a tap only retitles or closes an action bar that is already
		// open.
		if (AppPreferences.getInstance(activity).isActionModeClick()) {
			startActionMode();
		} else {
			int count = adapter.countSelected();
			boolean hasSelections = count > 0;
			// When the last item is deselected, finishing the mode runs onDestroyActionMode, which
			// clears the field.
			if (!hasSelections && (actionMode != null)) {
				actionMode.finish();
			}

			if (actionMode != null) {
				actionMode.setTitle(activity.getResources().getString(
						R.string.no_of_selected, count));
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press always selects, never toggles, and then opens or updates the action bar.
		// Returning true stops a normal click from also firing.
		AppInfo appinfo = (AppInfo) parent.getItemAtPosition(position);
		appinfo.setSelected(true);
		adapter.notifyDataSetChanged();
		startActionMode();
		return true;
	}

	private void startActionMode() {

		// Opens the action bar only for a non-empty selection when none is showing, and closes it
		// when the selection empties. For example, one selected item with no mode starts it titled
		// with a count of 1.
		int count = adapter.countSelected();
		boolean hasSelections = count > 0;

		if (hasSelections && (actionMode == null)) {
			actionMode = activity
					.startSupportActionMode(new ActionModeCallback());
		} else if (!hasSelections && (actionMode != null)) {
			actionMode.finish();
		}

		if (actionMode != null) {
			actionMode.setTitle(activity.getResources().getString(
					R.string.no_of_selected, count));
		}
	}

	private final class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// String resource ids are reused as menu item ids, which lets onActionItemClicked
			// switch on them directly.
			menu.add(Menu.NONE, R.string.delete, Menu.NONE, R.string.delete)
					.setIcon(R.drawable.delete);
			menu.add(Menu.NONE, R.string.share, Menu.FIRST, R.string.share)
					.setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu needs no update after it is created.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.string.delete:
				uninstallSelectedApps();
				return true;
			case R.string.share:
				shareSelectedApps();
				return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Closing the action bar clears every selection, so leaving contextual mode always
			// empties the list's selection.
			if (adapter != null) {
				adapter.deselectAll();
			}
			if (actionMode != null) {
				actionMode.setTitle("0 selected");
			}
			// The field is cleared only when the destroyed mode is the current one, so a stale
			// callback cannot drop a newer mode.
			if (mode == actionMode) {
				actionMode = null;
			}
		}
	}

	public final void shareSelectedApps() {
		if (adapter != null && adapter.countSelected() != 0) {
			// Each selected item's APK source path becomes a file Uri. All of them go in one
			// multi-share intent typed as any content.
			ArrayList<Uri> files = new ArrayList<Uri>();
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("*/*");
			for (AppInfo app : adapter.getItems()) {
				if (app.isSelected()) {
					files.add(Uri.fromFile(new File(app.getSourcePath())));
				}
			}
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			startActivity(shareIntent);
		} else {
			// With no adapter or no selection, the user gets a prompt instead of an empty share.
			MessageUtils.showToast(activity, R.string.select_app_first);
		}
	}

	public final void uninstallSelectedApps() {
		if (adapter != null && adapter.countSelected() != 0) {
			// Asks for confirmation before starting any uninstall. Cancelling or pressing No
			// changes nothing.
			MaterialDialog uninstallDialog = new MaterialDialog.Builder(activity)
					.title("Uninstall Apps")
					.content("Are You sure u want to Uninstall selected Apps?")
					.positiveText("Yes").negativeText("No").callback(new MaterialDialog.ButtonCallback() {
						@Override
						public final void onPositive(MaterialDialog dialog) {
							// One system uninstall screen is started per selected item, in adapter
							// order. Each package is named as a "package:" Uri, for example
							// "package:com.example.app".
							int count = adapter.getCount();
							for (int i = 0; i < count; i++) {
								if (adapter.getItemAt(i).isSelected()) {
									Intent intent = new Intent(
											Intent.ACTION_DELETE);
									intent.setData(Uri.parse("package:"
											+ adapter.getItemAt(i).getPackageName()));
									startActivity(intent);
								}
							}

						}

						@Override
						public final void onNegative(MaterialDialog dialog) {
							// do nothing
						}
					}).build();
			uninstallDialog.setCancelable(true);
			uninstallDialog.show();
		} else {
			MessageUtils.showToast(activity, R.string.select_app_first);
		}
	}

	@Override
	public void onResume() {
		if (adView != null) {
			adView.resume();
		}
		// Storage figures are refreshed each time the fragment comes back to the foreground, so
		// space used while away shows up.
		updateExternalStorage();
		super.onResume();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void afterTextChanged(Editable sequence) {
	}

	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence sequence, int start, int before,
			int count) {
		// Feeds the inline search field's text to the adapter filter. Before the adapter exists,
		// the typing is ignored.
		if (adapter != null) {
			adapter.getFilter().filter(sequence.toString());
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews assigns the activity field, so a null field here means onCreateView skipped
		// initViews because no activity was attached yet.
		if (activity == null) {
			initViews();
		}
	}

	/**
	 * Wires every view, registers both receivers, starts the app loader and loads an ad. It must
	 * run once the root view is inflated, because every findViewById call here reads rootView.
	 */
	private void initViews() {
		activity = (AppCompatActivity) getActivity();
		setHasOptionsMenu(true);

		if (changeReceiver == null) {
			changeReceiver = new AppChangeReceiver();
		}

		// The package filter needs the "package" data scheme, because the system sends add, remove
		// and change broadcasts with a "package:" data Uri.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		intentFilter.addDataScheme("package");
		// The receiver is registered once per initViews call, but onDestroy unregisters it once.
		activity.registerReceiver(changeReceiver, intentFilter);
		registerFileReceiver();

		((MainActivity) activity).initAppLoader();
		adView = (AdView) rootView.findViewById(R.id.ad);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		headerLayout = (LinearLayout) rootView
				.findViewById(R.id.linlaHeaderProgress);
		// An ad is requested unless the stored "proversion" flag is true.
		if (!AppPreferences.getInstance(activity).getBoolean(
				"proversion", false)) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		appList = (ListView) rootView.findViewById(R.id.appslist);
		totalSizeText = (TextView) rootView.findViewById(R.id.tot1);
		availableSizeText = (TextView) rootView.findViewById(R.id.avail1);
		warningView = (TextView) rootView.findViewById(R.id.warning);
		warningView.setOnClickListener(this);
		appList.setOnItemClickListener(this);
		// Makes the list divider fully transparent without removing it.
		appList.getDivider().setAlpha(0);
		appList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public final void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// The adapter is told only about the fling state, so it can skip costly work
				// during fast scrolls and resume when scrolling slows or stops.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					if (adapter != null) {
						adapter.setFlinging(true);
					}
				} else {
					if (adapter != null) {
						adapter.setFlinging(false);
					}
				}

			}

			@Override
			public final void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// do nothing
			}
		});
		backupButton = (Button) rootView.findViewById(R.id.bkp);
		int accentColor = ThemeUtils.getThemeColor(activity);
		backupButton.setTextColor(accentColor);
		checkButton = (ImageButton) rootView.findViewById(R.id.check1);
		// The tag holds the select-all button's three-state cycle. onClick moves it from 0 to 1, 1
		// to 2, and 2 back to 0.
		checkButton.setTag(0);
		deleteButton = (ImageButton) rootView.findViewById(R.id.delete);
		searchInput = (EditText) rootView.findViewById(R.id.inputsearch);
		searchInput.addTextChangedListener(this);
		// The inline search field stays hidden until the search menu item toggles it.
		searchInput.setVisibility(View.GONE);
		swipeRefresh = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.blue_700, R.color.green_700,
				R.color.deep_orange_700, R.color.red_700);
		// The spinner starts at once because the list is loading from the first frame.
		swipeRefresh.setRefreshing(true);
		// The header stays shown until a REFRESH_APPS broadcast hides it.
		headerLayout.setVisibility(View.VISIBLE);
		backupButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		checkButton.setOnClickListener(this);
		appList.setFastScrollEnabled(true);
		appList.setOnItemLongClickListener(this);
	}
	
	@Override
	public final void onRefresh() {
		// Pull to refresh runs the same path as the Reload menu item.
		reloadApps();
	}
	
	@Override
	public final void onActionClick(View view, final AppInfo app) {
		// The popup's item ids are string resource ids, matched in the switch below. Launch gets
		// the lowest order value and the rest follow by their order numbers.
		final PopupMenu popupMenu = new PopupMenu(activity, view);
		Menu menu = popupMenu.getMenu();
		menu.add(Menu.NONE, R.string.launch, Menu.NONE, R.string.launch);
		menu.add(Menu.NONE, R.string.view, Menu.FIRST, R.string.view);
		menu.add(Menu.NONE, R.string.uninstall, Menu.FIRST, R.string.uninstall);
		menu.add(Menu.NONE, R.string.share, Menu.FIRST + 1, R.string.share);
		menu.add(Menu.NONE, R.string.details, Menu.FIRST + 2, R.string.details);
		popupMenu.show();
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public final boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
				case R.string.details:
					String pkg = app.getPackageName();
					int api = Build.VERSION.SDK_INT;
					Intent intent = new Intent();
					// Gingerbread and later have a settings action for app details. Older releases
					// open the settings component directly, and the extra key depends on whether
					// the device runs Froyo.
					if (api >= Build.VERSION_CODES.GINGERBREAD) {
						startActivity(new Intent(
								Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + pkg)));
					} else {
						String appPkgName = (api == Build.VERSION_CODES.FROYO ? "pkg"
								: "com.android.settings.ApplicationPkgName");
						intent.setAction(Intent.ACTION_VIEW);
						intent.setClassName("com.android.settings",
								"com.android.settings.InstalledAppDetails");
						intent.putExtra(appPkgName, pkg);
						startActivity(intent);
					}
					break;
				case R.string.launch:
					Intent launchIntent = activity.getPackageManager()
							.getLaunchIntentForPackage(app.getPackageName());
					try {
						// A package with no launcher activity falls back to an intent whose action
						// is the package name. If nothing handles it, the user sees an error toast
						// instead of a crash.
						if (launchIntent != null) {
							startActivity(launchIntent);
						} else {
							startActivity(new Intent(app.getPackageName()));
						}
					} catch (ActivityNotFoundException e) {
						MessageUtils.showToast(activity,
								R.string.error_lauching_app);
					}
					break;
				case R.string.share:
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("Name : %s", app.getName()) + "\n"
							+ String.format("Link : market://details?id=%s", app.getPackageName()));

					startActivity(Intent.createChooser(shareIntent,
							"Share via"));
					break;
				case R.string.uninstall:
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
					uninstallIntent.setData(Uri.parse("package:" + app.getPackageName()));
					startActivity(uninstallIntent);
					break;
				case R.string.view:
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.setData(Uri.parse(String.format(
							"market://details?id=%s", app.getPackageName())));
					startActivity(viewIntent);
					break;
				}
				// Returning false leaves the click unconsumed by this listener. Every branch has
				// already done its work.
				return false;
			}
		});
	}

	public final void reloadApps() {
		if (adapter != null) {
			// Clears the shown items first so stale rows are not shown while the loader restarts.
			adapter.clearItems();
		}
		// The header and spinner stay visible until the REFRESH_APPS branch of the receiver hides
		// them.
		headerLayout.setVisibility(View.VISIBLE);
		swipeRefresh.setRefreshing(true);
		((MainActivity) activity).restartAppLoader();
	}

	/**
	 * Moves APK files from the fixed folder on primary external storage into the same-named folder
	 * under AppBackup.storagePath. Each file is copied, then the source is deleted, and failures
	 * are collected per file.
	 */
	public final class RestoreTask extends AsyncTask<AppInfo, Integer, Void> {
		/**
		 * Newline-separated names of the files that could not be moved. It is both shown in the
		 * failure dialog and sent in the report email.
		 */
		String restoreErrors;
		int failedCount;

		private MaterialDialog progressDialog;

		@Override
		protected final Void doInBackground(AppInfo... infos) {
			return doRestore();
		}

		@Override
		protected final void onPostExecute(Void result) {
			// Storage figures change after a move, so they are refreshed before any dialog is
			// shown.
			updateExternalStorage();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Any failure shows the list of names with a report option and skips the reload. A
			// move with no failures reloads the app list.
			if (failedCount > 0) {
				String message = activity.getResources().getString(
						R.string.failed_to_move_error, restoreErrors);
				MaterialDialog failureDialog = new MaterialDialog.Builder(activity)
						.title(R.string.unable_to_move)
						.content(message)
						.positiveText(R.string.report_to_developer)
						.negativeText(R.string.cancel)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public final void onPositive(MaterialDialog dialog) {
								Intent emailIntent = new Intent(
										Intent.ACTION_SEND);
								emailIntent.putExtra(Intent.EXTRA_EMAIL,
										new String[] { "developer@mail.example" });
								emailIntent.putExtra(Intent.EXTRA_SUBJECT,
										"Unable to move Apps");
								emailIntent.putExtra(Intent.EXTRA_TEXT,
										restoreErrors);
								emailIntent.setType("text/html");
								startActivity(Intent.createChooser(emailIntent,
										"Send Mail"));
							}

							@Override
							public final void onNegative(MaterialDialog dialog) {
							}
						}).build();
				failureDialog.setCancelable(true);
				failureDialog.show();
			} else {
				reloadApps();
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onProgressUpdate(Integer[] progress) {
			// progressDialog is always set by onPreExecute before any progress is published, so it
			// is not null here.
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected final void onPreExecute() {
			progressDialog = createMovingDialog();
			progressDialog.show();
		}

		private Void doRestore() {
			// Returns with nothing moved and no progress when the adapter does not exist yet.
			if (adapter != null) {
				restoreErrors = "";
				failedCount = 0;
				String srcPath = Environment.getExternalStorageDirectory()
						+ "/Appbackup_restore";
				File src = new File(srcPath);
				if (src.exists()) {
					File[] appsarray = src.listFiles();
					if (appsarray != null) {
						int filesDone = 0;
						// Only plain files are counted toward progress, and only those whose
						// lower-cased name contains ".apk" are moved. Other plain files still
						// advance the count.
						for (File app : Arrays.asList(appsarray)) {
							if (!app.isDirectory()) {
								if (app.getName().toLowerCase()
										.contains(".apk")) {

									String fileName = app.getName();
									String destinationPath = AppBackup.storagePath
											+ "/Appbackup_restore";
									File destination = new File(
											destinationPath);
									File dest = new File(destination,
											fileName);
									try {
										// Creates the destination folder on demand. A failed
										// mkdirs becomes an IOException so it is recorded like any
										// other copy failure.
										File parentDir = dest.getParentFile();
										if (parentDir != null
												&& !parentDir.exists()
												&& !parentDir.mkdirs()) {
											throw new IOException(
													"Cannot create dir "
															+ parentDir
																	.getAbsolutePath());
										}
										// Both channels are closed by try-with-resources. The
										// whole source is copied from position 0 in one transfer.
										try (FileInputStream in = new FileInputStream(app);
												FileOutputStream out = new FileOutputStream(dest)) {
											out.getChannel()
													.transferFrom(
															in.getChannel(),
															0,
															in.getChannel()
																	.size());
										}
										// The source is deleted only after the copy block ends
										// without an exception, so a failed copy keeps the
										// original.
										app.delete();
									} catch (NullPointerException e) {
										e.printStackTrace();
										String name = app.getName();
										restoreErrors = restoreErrors
												.concat(name);
										restoreErrors = restoreErrors
												.concat("\n");
										failedCount++;
									} catch (IOException | SecurityException e) {
										e.printStackTrace();
										final String name = app.getName();
										restoreErrors = restoreErrors
												.concat(name);
										restoreErrors = restoreErrors
												.concat("\n");
										failedCount++;
										// A permission failure also raises a toast, which
										// postPermissionDenied moves to the UI thread.
										if (e instanceof SecurityException) {
											postPermissionDenied();
										}
									}
								}
								filesDone++;
								// Progress is a whole percentage of all directory entries. With
								// four plain files the values run 25, 50, 75, 100, and integer
								// division rounds down, so three files give 33, 66, 100.
								int progress = filesDone * 100 / appsarray.length;
								publishProgress(progress);
							}
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Posts the permission message to the main looper, because the tasks run on a worker thread
	 * and toasts and views must be touched from the UI thread.
	 */
	private void postPermissionDenied() {
		new Handler(Looper.getMainLooper())
				.post(new Runnable() {
					@Override
					public final void run() {
						MessageUtils
								.showToast(activity,
										R.string.error_permission_denied);
					}
				});
	}

	@SuppressLint("InlinedApi")
	protected final void restoreBackupApps() {
		createMovingDialog();
		// Where executors are supported, the task runs on the shared thread pool so it can run
		// alongside other tasks. Otherwise it uses the default execute.
		if (BuildUtils.hasExecutorSupport()) {
			new RestoreTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new RestoreTask().execute();
		}
	}

	/**
	 * Copies the APK of every selected app to the backup location. It writes through a chosen
	 * document tree when one is available, or to a plain folder otherwise, and collects failures
	 * in the same way as RestoreTask.
	 */
	final class BackupTask extends AsyncTask<AppInfo, Integer, Void> {

		private MaterialDialog progressDialog;
		private String backupErrors;
		private int failedCount;
		
		@Override
		protected final Void doInBackground(AppInfo... infos) {
			return doBackup();
		}

		@Override
		protected final void onPostExecute(Void result) {
			updateExternalStorage();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The failure dialog offers a report email with the failed names, or a reload of the
			// list on the negative button.
			if (failedCount > 0) {
				String message = "Failed to Backup Following apps:-\n"
						+ backupErrors
						+ "\n\nPossible Causes are:-\n" + "1."
						+ "Check your sdcard has space to save apps or it is inserted and mounted\n"
						+ "2." + "Make sure the app is not write protected.\n"
						+ "3." + "Check the app you are trying to " + "backup "
						+ "is installed(reload the list)\n";
				MaterialDialog failureDialog = new MaterialDialog.Builder(activity)
						.title("Unable to save").content(message)
						.positiveText("Report to developer").negativeText("Reload")
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public final void onPositive(MaterialDialog dialog) {
								Intent emailIntent = new Intent(
										Intent.ACTION_SEND);
								emailIntent.putExtra(Intent.EXTRA_EMAIL,
										new String[] { "developer@mail.example" });
								emailIntent.putExtra(Intent.EXTRA_SUBJECT,
										"Unable to Save Apps");
								emailIntent.putExtra(Intent.EXTRA_TEXT,
										backupErrors);
								emailIntent.setType("text/html");
								startActivity(Intent.createChooser(emailIntent,
										"Send Mail"));
							}

							@Override
							public final void onNegative(MaterialDialog dialog) {
								reloadApps();
							}
						}).build();
				failureDialog.setCancelable(true);
				failureDialog.show();
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// The interstitial runs after every backup, whether or not it succeeded, but only when
			// the host is MainActivity.
			if (activity instanceof MainActivity) {
				((MainActivity) activity).showInterstitialAd();
			}
		}

		@Override
		protected final void onProgressUpdate(Integer[] progress) {
			// Set in onPreExecute, so it is ready before the first progress update arrives.
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected final void onPreExecute() {
			progressDialog = DialogUtils.createWaitDialog(activity,
					R.string.saving_apps);
			progressDialog.show();
		}

		private Void doBackup() {
			backupErrors = "";
			failedCount = 0;
			if (adapter != null) {
				int count = adapter.getCount();
				// An empty adapter skips both the loop and the final broadcast.
				if (count != 0) {
					for (int i = 0; i < count; i++) {
						AppInfo app = adapter.getItemAt(i);
						// The labelled block lets the document-tree path jump straight to the
						// progress update, whether it succeeded or failed, so the plain-folder
						// copy below runs only when no tree Uri is in use.
						saveApp: {
							if (app.isSelected()) {
								File srcFile = new File(app.getSourcePath());

								// Backup file names join the app name and version, for example
								// "Maps 9.1.apk" for name "Maps" and version "9.1". Two apps with
								// the same name and version write the same file.
								String fileName = String.format("%s %s.apk",
										app.getName(), app.getVersion());
								if (BuildUtils.hasDocumentAccess()) {
									if (AppPreferences.getInstance(activity)
											.getBackupUri(activity) != null) {
										try {
											Uri treeUri = AppPreferences.getInstance(
													activity).getBackupUri(
													activity);
											android.support.v4.provider.DocumentFile document = android.support.v4.provider.DocumentFile.fromTreeUri(
													activity, treeUri);
											android.support.v4.provider.DocumentFile file = document
													.findFile(fileName);
											// An existing file with that name is reused and
											// overwritten. Otherwise a new document is created
											// with the APK MIME type.
											if (file == null) {
												file = document.createFile(
														"application/vnd.android.package-archive",
														fileName);
											}
											// The descriptor is opened in write-truncate mode, so
											// a shorter new copy replaces an existing longer file.
											try (ParcelFileDescriptor pfd = activity
													.getContentResolver()
													.openFileDescriptor(file.getUri(),
															"wt");
													FileInputStream in = new FileInputStream(
															srcFile);
													FileOutputStream out = new FileOutputStream(
															pfd.getFileDescriptor())) {
												Log.e("new", "app saved as "
														+ app.getName());
												out.getChannel()
														.transferFrom(
																in.getChannel(),
																0,
																in.getChannel()
																		.size());
											}
											// The app is recorded as backed up only after the copy
											// block closes without error.
											AppBackup.addBackedUpApp(app, activity);
											break saveApp;
										} catch (NullPointerException e) {
											e.printStackTrace();
											// Failed entries are written as "name vversion", for
											// example "Maps v9.1", one per line.
											String name = String.format("%s v%s",
													app.getName(), app.getVersion());
											backupErrors = backupErrors
													.concat(name);
											backupErrors = backupErrors
													.concat("\n");
											failedCount++;
										} catch (IOException | SecurityException e) {
											e.printStackTrace();
											String name = String.format("%s v%s",
													app.getName(), app.getVersion());
											backupErrors = backupErrors
													.concat(name);
											backupErrors = backupErrors
													.concat("\n");
											failedCount++;
											if (e instanceof SecurityException) {
												postPermissionDenied();
											}
										}
										break saveApp;
									}
								}
								// Fallback path, used when document access is unsupported or no
								// tree Uri is saved. It writes to the configured backup directory.
								String backupFolder = AppPreferences
										.getInstance(activity).getBackupDirectory(
												activity);
								System.out.println(backupFolder);

								File dst = new File(backupFolder);
								File destination = new File(dst, fileName);
								try {
									File parentDir = destination.getParentFile();
									if (parentDir != null && !parentDir.exists()
											&& !parentDir.mkdirs()) {
										throw new IOException("Cannot create dir "
												+ parentDir.getAbsolutePath());
									}
									Log.e("new", "app saved as " + app.getName());
									try (FileInputStream ins = new FileInputStream(
											srcFile);
											FileOutputStream outs = new FileOutputStream(
													destination)) {
										outs.getChannel().transferFrom(
												ins.getChannel(), 0,
												ins.getChannel().size());
									}
									// As on the tree path, the backed-up record is added only
									// after a successful copy.
									AppBackup.addBackedUpApp(app, activity);
								} catch (NullPointerException e) {
									e.printStackTrace();
									String name = String.format("%s v%s",
											app.getName(), app.getVersion());
									backupErrors = backupErrors.concat(name);
									backupErrors = backupErrors.concat("\n");
									failedCount++;
								} catch (IOException e) {
									e.printStackTrace();
									String name = String.format("%s v%s",
											app.getName(), app.getVersion());
									backupErrors = backupErrors.concat(name);
									backupErrors = backupErrors.concat("\n");
									failedCount++;
								}
							}
						}
						// Progress is published for every item, selected or not. It uses the index
						// before the item is counted, so four items give 0, 25, 50 and 75.
						int progress = i * 100 / count;
						publishProgress(progress);
					}
					// After the loop a ".BACKUP" broadcast with an empty package name is sent,
					// once per run, whatever the number of failures.
					Intent intent = new Intent(".BACKUP");
					intent.putExtra("pkgname", "");
					activity.sendBroadcast(intent);
				}
			}
			return null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Without SearchView support, the home1 menu is inflated here and search uses the inline
		// field. Otherwise the existing search item's view is wired up.
		if (!BuildUtils.hasSearchViewSupport()) {
			inflater.inflate(R.menu.home1, menu);
		} else {
			final MenuItem searchItem = menu.findItem(R.id.action_search);
			// getActionView returns the action view of the search item, which may be null when
			// the item has none.
			final SearchView searchView = (SearchView) MenuItemCompat
					.getActionView(searchItem);
			if (searchView != null) {
				View.OnFocusChangeListener focusChange = new View.OnFocusChangeListener() {
					@Override
					public final void onFocusChange(View view, boolean hasFocus) {
						// Losing focus collapses the search view and clears its query. The true
						// flag submits the empty query, which resets the filter.
						if (!hasFocus) {
							MenuItemCompat.collapseActionView(searchItem);
							searchView.setQuery("", true);
						}
					}

				};
				searchView.setOnQueryTextFocusChangeListener(focusChange);
				android.support.v7.widget.SearchView.OnQueryTextListener queryTextListener = new android.support.v7.widget.SearchView.OnQueryTextListener() {
					@Override
					public final boolean onQueryTextSubmit(String query) {
						// Submitting collapses the search and clears the filter, so the whole list
						// shows again.
						MenuItemCompat.collapseActionView(searchItem);
						if (adapter != null) {
							adapter.getFilter().filter("");
						}
						return false;
					}

					@Override
					public final boolean onQueryTextChange(String sequence) {
						if (adapter != null) {
							adapter.getFilter().filter(sequence);
						}
						return false;
					}
				};
				searchView.setOnQueryTextListener(queryTextListener);
				// Starts with an empty query so a menu rebuilt after an earlier search does not
				// keep the old filter.
				searchView.setQuery("", true);
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		// The code defaults to 8, installed apps last. The default label shares case 8, so an
		// unknown stored value also checks that item.
		int sortBy = pref.getInt(KEY_SORT_ORDER, 8);
		int sortMenuItemId;
		switch (sortBy) {
		default:
		case 8:
			sortMenuItemId = R.id.sortbynotinstalled;
			break;
		case 7:
			sortMenuItemId = R.id.sortbyinstalled;
			break;
		case 1:
			sortMenuItemId = R.id.sortbyname;
			break;
		case 3:
			sortMenuItemId = R.id.sortbyinstalltime;
			break;
		case 2:
			sortMenuItemId = R.id.sortbystatus;
			break;
		case 5:
			sortMenuItemId = R.id.sortbynamed;
			break;
		case 4:
			sortMenuItemId = R.id.sortbyinstalltimed;
			break;
		case 6:
			sortMenuItemId = R.id.sortbystatusd;
			break;
		}
		// The lookup is guarded because the menu may hold no item with that id.
		if (menu.findItem(sortMenuItemId) != null) {
			menu.findItem(sortMenuItemId).setChecked(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		// Every listed case counts as handled. Only unknown ids fall to the default and go to the
		// superclass handling.
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.reload:
			reloadApps();
			break;
		case R.id.sortbyinstalled:
			sortAdapter(new InstalledFirstComparator());
			item.setChecked(true);
			// Each sort item saves its code with commit, which writes at once. Codes: 1 name A-Z,
			// 2 status ascending, 3 install time ascending, 4 install time descending, 5 name Z-A,
			// 6 status descending, 7 installed first, 8 installed last.
			pref.edit().putInt(KEY_SORT_ORDER, 7)
					.commit();
			break;
		case R.id.sortbynotinstalled:
			sortAdapter(new InstalledLastComparator());
			item.setChecked(true);
			pref.edit().putInt(KEY_SORT_ORDER,
					8).commit();
			break;
		case R.id.sortbystatus:
			sortAdapter(new StatusAscComparator());
			item.setChecked(true);
			pref.edit().putInt(KEY_SORT_ORDER, 2)
					.commit();
			break;
		case R.id.sortbystatusd:
			sortAdapter(new StatusDescComparator());
			item.setChecked(true);
			pref.edit().putInt(KEY_SORT_ORDER,
					6).commit();
			break;
		case R.id.sortbyname:
			sortAdapter(new NameAscComparator());
			item.setChecked(true);
			pref.edit().putInt(KEY_SORT_ORDER, 1)
					.commit();
			break;
		case R.id.sortbynamed:
			sortAdapter(new NameDescComparator());
			item.setChecked(true);
			pref.edit().putInt(KEY_SORT_ORDER,
					5).commit();
			break;
		case R.id.sortbyinstalltime:
			sortAdapter(new InstallTimeAscComparator());
			item.setChecked(true);
			pref.edit().putInt(KEY_SORT_ORDER,
					3).commit();
			break;
		case R.id.sortbyinstalltimed:
			sortAdapter(new InstallTimeDescComparator());
			item.setChecked(true);
			pref.edit().putInt(KEY_SORT_ORDER,
					4).commit();
			break;
		case R.id.action_search:
			if (!BuildUtils.hasSearchViewSupport()) {
				// This toggles the inline search field between visible and gone. It is used only where
				// SearchView is unsupported.
				if (searchInput.getVisibility() != View.VISIBLE) {
					searchInput.setVisibility(View.VISIBLE);
				} else {
					searchInput.setVisibility(View.GONE);
				}
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	private void sortAdapter(Comparator<AppInfo> comparator) {
		// Before the first load there is no adapter yet; applySortOrder applies the saved choice.
		if (adapter != null) {
			adapter.sortItems(comparator);
		}
	}

	/**
	 * Installed apps come first. Within each group, names compare case-insensitively from Z to A,
	 * because the arguments are swapped.
	 */
	private final class InstalledFirstComparator implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo a1, AppInfo a2) {
			if (a1.isInstalled() == a2.isInstalled()) {
				return a2.getName().compareToIgnoreCase(a1.getName());
			}
			return a1.isInstalled() ? -1 : 1;
		}
	}

	/**
	 * Apps not installed come first. Within each group, names run case-insensitively from A to Z.
	 */
	private final class InstalledLastComparator implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo a1, AppInfo a2) {
			if (a1.isInstalled() == a2.isInstalled()) {
				return a1.getName().compareToIgnoreCase(a2.getName());
			}
			return a1.isInstalled() ? 1 : -1;
		}
	}

	private final class NameAscComparator implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo appInfo1, AppInfo appInfo2) {
			return appInfo1.getName().compareToIgnoreCase(appInfo2.getName());
		}

	}

	private final class NameDescComparator implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo appInfo1, AppInfo appInfo2) {
			// Negating the case-insensitive comparison reverses it, so names run from Z to A.
			return -appInfo1.getName().compareToIgnoreCase(appInfo2.getName());
		}
	}

	private final class InstallTimeAscComparator implements Comparator<AppInfo> {
		@SuppressWarnings("static-method")
		@Override
		public int compare(AppInfo o1, AppInfo o2) {
			// A later install time gives -1 and an earlier one gives 1. The result is then
			// negated, so older installs come first. For times 100 and 200, compare(100, 200)
			// yields -1.
			int result = 0;
			if (o1.getInstallTime() > o2.getInstallTime()) {
				result = -1;
			} else if (o1.getInstallTime() == o2.getInstallTime()) {

			} else if (o1.getInstallTime() < o2.getInstallTime()) {
				result = 1;
			}
			return -result;
		}

	}

	private final class InstallTimeDescComparator implements
			Comparator<AppInfo> {
		@SuppressWarnings("static-method")
		@Override
		public int compare(AppInfo o1, AppInfo o2) {
			// Same comparison as the ascending comparator but not negated, so newer installs come
			// first. compare(100, 200) yields 1.
			int result = 0;
			if (o1.getInstallTime() > o2.getInstallTime()) {
				result = -1;
			} else if (o1.getInstallTime() == o2.getInstallTime()) {

			} else if (o1.getInstallTime() < o2.getInstallTime()) {
				result = 1;
			}
			return result;
		}

	}

	/**
	 * Reapplies the saved sort code through the same code-to-order mapping as
	 * onPrepareOptionsMenu. It calls the adapter without a null check, so it runs only after a
	 * receiver branch has built the adapter.
	 */
	private void applySortOrder() {
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		int sortBy = pref.getInt(KEY_SORT_ORDER, 8);
		Comparator<AppInfo> comparator;
		switch (sortBy) {
		default:
		case 8:
			comparator = new InstalledLastComparator();
			break;
		case 7:
			comparator = new InstalledFirstComparator();
			break;
		case 1:
			comparator = new NameAscComparator();
			break;
		case 3:
			comparator = new InstallTimeAscComparator();
			break;
		case 2:
			comparator = new StatusAscComparator();
			break;
		case 5:
			comparator = new NameDescComparator();
			break;
		case 4:
			comparator = new InstallTimeDescComparator();
			break;
		case 6:
			comparator = new StatusDescComparator();
			break;
		}
		adapter.sortItems(comparator);
	}

	private final class StatusAscComparator implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo o1, AppInfo o2) {
			int result = 0;
			// Null items are rejected with ClassCastException rather than NullPointerException.
			if (o1 == null || o2 == null) {
				throw new ClassCastException();
			}
			// Status is compared as a double. The sign is flipped at the end, so lower status
			// comes first. For statuses 1 and 2, compare yields -1.
			double v1 = o1.getStatus();
			double v2 = o2.getStatus();
			if (v1 > v2) {
				result = -1;
			} else if (v1 == v2) {
				/* do nothing */
			} else if (v1 < v2) {
				result = 1;
			}
			return -result;
		}
	}

	private final class StatusDescComparator implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo o1, AppInfo o2) {
			int result = 0;
			if (o1 == null || o2 == null) {
				throw new ClassCastException();
			}
			// Same comparison without the final negation, so higher status comes first.
			double v1 = o1.getStatus();
			double v2 = o2.getStatus();
			if (v1 > v2) {
				result = -1;
			} else if (v1 == v2) {
				/* do nothing */
			} else if (v1 < v2) {
				result = 1;
			}
			return result;
		}
	}

	private final class AppChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Uri data = intent.getData();
			// Package broadcasts carry "package:name" data, and the scheme-specific part gives the
			// bare name, for example "com.example.app". The custom broadcasts carry it in the
			// "pkgname" extra instead.
			String pkgName = data != null ? data.getEncodedSchemeSpecificPart()
					: intent.getExtras().getString("pkgname");
			// A removed package leaves both the shared installed list and the adapter.
			if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)) {
				AppBackup.removeInstalledApp(pkgName);
				if (adapter != null) {
					adapter.removeItemByName(pkgName);
				}
			} else if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action)) {
				// An added package is first added to the shared installed list. The list is then
				// either built for the first time or refilled from that shared list.
				AppBackup.addInstalledApp(pkgName, activity);
				if (adapter == null) {
					adapter = new AppListAdapter(activity, createBitmapCache(),
							AppListFragment.this, getCardLayout());
					adapter.setItems(AppBackup.getInstalledApps());
					adapter.resetFilter();
					// The adapter is passed through this call, and the list shows the result
					// instead of the adapter itself. Selection and filtering still go through the
					// field.
					com.appbrain.a_2 wrappedAdapter = d_2.a().a(activity, adapter);
					appList.setAdapter(wrappedAdapter);
				} else {
					adapter.setItems(AppBackup.getInstalledApps());
				}
				updateExternalStorage();
				// Refilling drops the previous order, so the saved sort is applied again after
				// every refill.
				applySortOrder();
			} else if (".FILE_DELETE"
					.equalsIgnoreCase(action)) {
				System.out
						.println("delete intent received");
				if (adapter != null) {
					// A deleted backup file only deselects the matching item. The list is not
					// rebuilt.
					adapter.deselectItemByName(pkgName);
				}
			} else if ("REFRESH_APPS".equalsIgnoreCase(action)) {
				System.out.println("refresh intent received");
				// REFRESH_APPS builds or refills the list just as a package add does, and also
				// ends the loading state that initViews and reloadApps set.
				if (adapter == null) {
					adapter = new AppListAdapter(activity, createBitmapCache(),
							AppListFragment.this, getCardLayout());
					adapter.setItems(AppBackup.getInstalledApps());
					adapter.resetFilter();
					com.appbrain.a_2 wrappedAdapter = d_2.a().a(activity, adapter);
					appList.setAdapter(wrappedAdapter);
				} else {
					adapter.setItems(AppBackup.getInstalledApps());
				}
				applySortOrder();
				backupButton.setTextColor(MainActivity.themeColor);
				updateExternalStorage();
				headerLayout.setVisibility(View.GONE);
				swipeRefresh.setRefreshing(false);
				warningView.setVisibility(View.GONE);
			} else if ("theme_color_changed"
					.equalsIgnoreCase(action)) {
				backupButton.setTextColor(MainActivity.themeColor);
				updateExternalStorage();
			}
			// After each broadcast, a move is suggested when backups are enabled, the suggest
			// preference is on and the suggestion is not skipped.
			boolean shouldSuggest = AppPreferences.getInstance(activity)
					.isSuggest();
			if (AppBackup.backupEnabled && shouldSuggest) {
				if (!BuildUtils.isStorageSuggestionSkipped()) {
					String sourcePath = Environment.getExternalStorageDirectory()
							+ "/Appbackup_restore";
					String pathname = AppBackup.storagePath + "/Appbackup_restore";
					// The paths are compared case-insensitively. A move is offered only when
					// AppBackup.storagePath differs from primary external storage and the old
					// folder holds at least one entry.
					if (!pathname.equalsIgnoreCase(sourcePath)) {
						File sources = new File(sourcePath);
						if(sources.exists()&&sources.isDirectory()){
							File[] restoreFiles = sources.listFiles();
						
							if (restoreFiles != null) {
								if (restoreFiles.length != 0) {
									String message = "You Have Apps in non-removable storage and it is recommended by us to move apps to external removable storage"
											+ "as you will lose all your backup apps when factory reset or switching to new phone if u do not move apps now\n"
											+ "NOTE:"
											+ "-new backup apps will automatically saved"
											+ "to removable storage and old apps in non removable storage will not show here as backuped\n"
											+ "From:- "
											+ sourcePath
											+ "\n\nTo:-"
											+ AppBackup.storagePath+ "/Appbackup_restore"
											+ "\n\n"
											+ "Do you want to move the backup app as recommended by us?";
									MaterialDialog moveDialog = new MaterialDialog.Builder(
											activity)
											.content(message)
											.title(R.string.move_to_removable_storage)
											.positiveText(R.string.ok)
											.negativeText(R.string.need_help)
											.callback(new MaterialDialog.ButtonCallback() {
												@Override
												public final void onPositive(MaterialDialog dialog) {
													// Accepting starts RestoreTask, which moves the old
													// backups into the folder under storagePath.
													restoreBackupApps();
												}

												@Override
												public final void onNegative(MaterialDialog dialog) {
													Intent emailIntent = new Intent(
															Intent.ACTION_SEND);
													emailIntent
															.putExtra(
																	android.content.Intent.EXTRA_EMAIL,
																	new String[] { "developer@mail.example" });
													emailIntent
															.putExtra(
																	android.content.Intent.EXTRA_SUBJECT,
																	"Move backup Apps");
													emailIntent
															.setType("text/html");
													startActivity(Intent
															.createChooser(
																	emailIntent,
																	"Send Mail"));
												}
											}).build();
									moveDialog.setCancelable(true);
									moveDialog.show();
								}
							}
						}
						
					}
				}
			}
			// The file receiver is registered again after every broadcast but .FILE_DELETE and
			// REFRESH_APPS, unless its filter is registered already.
			if (!".FILE_DELETE"
					.equalsIgnoreCase(action)
					&& !"REFRESH_APPS"
							.equalsIgnoreCase(action)) {
				registerFileReceiver();
			}

		}

	}

	private void registerFileReceiver() {
		// The receiver is recreated if the field is null, so this can run before initViews.
		if (changeReceiver == null) {
			changeReceiver = new AppChangeReceiver();
		}
		// A second registration of the filter would deliver each broadcast twice.
		if (fileFilterRegistered) {
			return;
		}
		// The flag is set before registering, so a later call returns early even while this one is
		// still running.
		fileFilterRegistered = true;
		// The file filter listens for custom action strings, with no data scheme, unlike the
		// package filter.
		IntentFilter intentFilter = new IntentFilter(".FILE_DELETE");

		intentFilter.addAction("REFRESH_APPS");
		intentFilter
				.addAction("theme_color_changed");
		activity.registerReceiver(changeReceiver, intentFilter);
	}

	/**
	 * The row layout follows the current theme, matching the fragment layout chosen in
	 * onCreateView.
	 */
	private static int getCardLayout() {
		return MainActivity.isDarkTheme() ? R.layout.card_list_item
				: R.layout.card_list_item_light;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View view) {
		if (view == backupButton) {
			// A backup starts only when at least one app is selected. A missing adapter counts as
			// zero selected.
			int count = 0;
			if (adapter != null) {
				count = adapter.countSelected();
			}
			if (count == 0) {
				MessageUtils.showToast(activity,
						R.string.select_app_first);
			} else if (BuildUtils.hasExecutorSupport()) {
				// Runs on the shared thread pool where supported, as restoreBackupApps does.
				new BackupTask()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new BackupTask().execute();
			}
		} else if (view == deleteButton) {
			uninstallSelectedApps();
		} else if (view == warningView) {
			// Tapping the warning explains the risk of having no removable storage. The dialog's
			// single button does nothing beyond closing it.
			MaterialDialog noStorageDialog = new MaterialDialog.Builder(
					activity)
					.title("No Removable Storage Mounted")
					.content("There is no removable storage mounted like memory card on your phone, so you will lose all your backup apps after Factory reset or Switching to a new phone\n\nSOLUTION\n\n"
							+ "If you are switching to new phone or factory reset,"
							+ " please insert a sdcard or removable storage or "
							+ "attach your phone to pc and copy Appbackup_restore folder "
							+ "and then copy back to the new phone directory")
					.positiveText("OK")
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public final void onPositive(MaterialDialog dialog) {
							// do nothing
						}
					}).build();
			noStorageDialog.setCancelable(true);
			noStorageDialog.show();
		} else if (view == checkButton) {
			if (adapter != null) {
				// The tag is an Integer, so equals(0) matches the boxed value 0. The cycle runs:
				// tag 0 selects unchecked items and shows a dimmed check, tag 1 selects all, and
				// any other value clears the selection and returns to 0.
				if (checkButton.getTag().equals(0)) {
					checkButton.setTag(1);
					checkButton
							.setImageResource(R.drawable.btn_check_on_disable_holo_light);
					adapter.selectUnchecked();
				} else if (checkButton.getTag().equals(1)) {
					checkButton.setTag(2);
					if (MainActivity.isDarkTheme()) {
						checkButton
								.setImageResource(R.drawable.btn_check_on_holo_dark);
					} else {
						checkButton
								.setImageResource(R.drawable.btn_check_on_holo_light);
					}

					adapter.selectAll();
				} else {
					checkButton.setTag(0);
					if (MainActivity.isDarkTheme()) {
						checkButton
								.setImageResource(R.drawable.btn_check_off_holo_dark);
					} else {
						checkButton
								.setImageResource(R.drawable.btn_check_off_holo_light);
					}
					adapter.deselectAll();
				}
				// A bulk change is passed on like a single tap, so the action bar title and state
				// follow the new count.
				onSelectionChanged();
			}
		}
	}
}
