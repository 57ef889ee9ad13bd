/*
 * Main screen of the backup app, with a navigation drawer and two tabs that hold the backup list
 * and the restore list. It also hosts the app-list loader: initAppLoader and restartAppLoader both
 * run AppListLoader under one id, and each finished load is announced through a "REFRESH_APPS"
 * broadcast instead of handing the list over directly. The "proversion" preference decides whether
 * the interstitial ad is prepared and shown, whether the first back press is intercepted, and what
 * the unlock and go-pro items do. Redeeming a promo code through Batch sets that preference to
 * true. Batch is told about start, stop, destroy and new intents from the matching lifecycle
 * methods.
 */
package us.renmeto.appbackup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.appbrain.d_2;
import com.batch.android.Batch;
import com.batch.android.BatchCodeListener;
import com.batch.android.BatchUnlockListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.util.List;

import us.lanlelin.backup.AppListFragment;
import us.lanlelin.backup.AppListFragment2;
import us.lanlelin.loader.AppListLoader;
import us.lanlelin.settings.AppPreferences;
import us.renmeto.AnalyticsTracker;
import us.renmeto.AppRater;
import us.renmeto.CrossPromo;
import us.renmeto.RatingPrompt;
import us.renmeto.activities.MaterialTabsActivity1;
import us.renmeto.activities.SettingsActivity;
import us.renmeto.callbacks.DrawerListener;
import us.renmeto.fragments.NavigationDrawerFragment;
import us.renmeto.model.AppInfo;
import us.renmeto.utils.BuildUtils;

public class MainActivity extends MaterialTabsActivity1 implements
        LoaderManager.LoaderCallbacks, BatchUnlockListener, DrawerListener, NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Shared by initAppLoader and restartAppLoader, so a restart replaces the loader that init
     * created instead of adding a second one.
     */
    private int loaderId = 1;
    /**
     * Starts true for each activity instance and is cleared on the first back press by a non-pro
     * user, so only that first press takes the intercepted path in onBackPressed.
     */
    private boolean exitPromptPending = true;
    private InterstitialAd interstitialAd;


    /**
     * The loaded list in arg1 is never read here, so listeners receive only the broadcast and its
     * "pkgname" extra, not the data.
     */
    @Override
    public void onLoadFinished(Loader arg0,
                               Object arg1) {
        Intent data = new Intent("REFRESH_APPS");
        data.putExtra("pkgname", "");
        sendBroadcast(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both icon arrays list seven entries in the same order, so switching themes changes only
        // the icon style and not which icon sits at which drawer position.
        String[] drawerlist = getResources().getStringArray(R.array.drawer_array);
        int iconArray[];
        if (isLightTheme()) {
            iconArray = new int[]{R.drawable.ic_launcher_app_icon,
                    R.drawable.ic_launcher_app2sd, R.drawable.ic_launcher_taskiller, R.drawable.ic_launcher_appshare, R.drawable.ic_settings_light, R.drawable.ic_menu_star, R.drawable.ic_menu_help_white};
        } else {
            iconArray = new int[]{R.drawable.ic_launcher_app_icon,
                    R.drawable.ic_launcher_app2sd, R.drawable.ic_launcher_taskiller, R.drawable.ic_launcher_appshare, R.drawable.ic_menu_settings,
                    R.drawable.ic_menu_rate, R.drawable.ic_menu_help};
        }
        setDrawerItems(iconArray,drawerlist);
        setDrawerListener(this);
        // The Backup tab is added before the restore tab, which fixes their order in the tab
        // strip.
        addTab(AppListFragment.class,
                getResources().getString(R.string.Backup));
        addTab(AppListFragment2.class,
                getResources().getString(R.string.restore));
        setupNavigationDrawer();
        d_2.a(this);
        // On devices that need the override, this forces the platform's cached permanent-menu-key
        // flag to false through reflection so the overflow menu is used. Any failure, such as the
        // field not existing on a given platform version, is swallowed and the flag is left as it
        // was.
        if (BuildUtils.needsMenuKeyOverride()) {
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null){
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ignored) {
            }
        }
        AnalyticsTracker.init(this);

        CrossPromo.promote(this,"us.renmeto.appbackuppro");
        // The interstitial is created only for non-pro users when RatingPrompt.shouldShowPrompt
        // returns true. In every other case interstitialAd stays null, and showInterstitialAd
        // checks for that before using it.
        if(!AppPreferences.getInstance(this).getBoolean("proversion", Boolean.valueOf(false)) && !AppPreferences.getInstance(MainActivity.this).getBoolean("proversion", Boolean.valueOf(false))) {
            if(RatingPrompt.shouldShowPrompt(this)) {
                interstitialAd = new InterstitialAd(this);
                // Add your ad unit ID here.
                interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                // Load an ad.
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
                // The listener reacts to no events, so the ad is loaded once here and is only
                // displayed when showInterstitialAd is called while it reports isLoaded.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });
            }
        }
    }

    /**
     * Automatic offers delivered by Batch are accepted without effect: nothing here changes the
     * "proversion" preference.
     */
    @Override
    public void onRedeemAutomaticOffer(Offer offer) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The unlock listener is registered again on every start, before Batch.onStart is called.
        Batch.Unlock.setUnlockListener(this);
        Batch.onStart(this);
    }

    @Override
    protected void onStop() {
        // Batch is notified before the superclass on stop and destroy, mirroring onStart, where it
        // is notified after the superclass.
        Batch.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every id handled below returns true; unknown ids take the superclass result.
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.freeapp:
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id="
                                + getPackageName())));
                break;
            case R.id.setting:
                Intent intent = new Intent(MainActivity.this,
                        SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.unlock_pro:
                // Already-pro users get only a toast. Everyone else gets a dialog that reuses the
                // backup-path layout, with its text field turned into the promo-code input.
                if (AppPreferences.getInstance(this).getBoolean("proversion", Boolean.valueOf(false))) {
                    Toast.makeText(MainActivity.this, "You already have all Pro features unlocked", Toast.LENGTH_SHORT).show();
                } else {
                    Theme theme;
                    if (isLightTheme()) {
                        theme = Theme.LIGHT;
                    } else {
                        theme = Theme.DARK;
                    }
                    LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View view = li.inflate(R.layout.backuppathdialog, null, false);
                    EditText promo = (EditText) view.findViewById(R.id.backuptext);
                    promo.setHint("Enter Promo Code");
                    final EditText finalPromo = promo;
                    new MaterialDialog.Builder(this)
                            .title(R.string.unlock_pro)
                            .customView(view, false)
                            .positiveText(R.string.unlock)
                            .negativeText(R.string.cancel)
                            .theme(theme).callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public final void onPositive(MaterialDialog dialog) {
                            // The raw field text is sent as the code. Only the success callback
                            // writes "proversion" = true, and later checks read it, so after a
                            // successful redemption showInterstitialAd and the first back press no
                            // longer treat the user as non-pro.
                            Batch.Unlock.redeemCode(finalPromo.getText().toString(), new BatchCodeListener() {
                                @Override
                                public void onRedeemCodeSuccess(String code, Offer offer) {
                                    AppPreferences.getInstance(MainActivity.this).putBoolean("proversion", Boolean.valueOf(true));
                                    new MaterialDialog.Builder(MainActivity.this).title("Congratulations!").content("You have unlocked Pro features").negativeText("Hurray!").callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public final void onNegative(MaterialDialog dialog) {
                                        }
                                    }).build().show();
                                }

                                @Override
                                public void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo codeError) {
                                    // The failure dialog shows FailReason.toString() directly as
                                    // its content text.
                                    new MaterialDialog.Builder(MainActivity.this).title("Unable to unlock Pro features").content(reason.toString()).negativeText("OK!").callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public final void onNegative(MaterialDialog dialog) {
                                        }
                                    }).build().show();
                                }
                            });
                        }

                        @Override
                        public final void onNegative(MaterialDialog dialog) {
                        }
                    }).show();
                }
                break;
            case R.id.rate:
                // Without a store app, the store's web page
                AppRater.openStorePage(this, getPackageName());

                break;
            case R.id.more:
                Intent j = new Intent(Intent.ACTION_VIEW);

                j.setData(Uri
                        .parse("market://search?q=sampledev"));
                startActivity(j);
                break;
            case R.id.gopro:
                // The check mirrors unlock_pro: only non-pro users are sent to the store listing.
                if (!AppPreferences.getInstance(this).getBoolean("proversion", Boolean.valueOf(false))) {
                    Intent k = new Intent(Intent.ACTION_VIEW);
                    // The Pro listing is this package name plus "pro", e.g. us.renmeto.appbackup
                    // becomes us.renmeto.appbackuppro, matching the CrossPromo call.
                    k.setData(Uri.parse("market://details?id=" + getPackageName() + "pro"));
                    startActivity(k);
                } else {
                    Toast.makeText(MainActivity.this, "You already have all Pro features unlocked", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.quit:
                // System.exit(0) ends the whole process right after finish(), so the break below
                // is never reached.
                finish();
                System.exit(0);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * initLoader reuses an existing loader with this id (and delivers its last result) if one
     * exists; restartAppLoader discards it and starts a fresh load.
     */
    public final void initAppLoader() {
        getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    public final void showInterstitialAd() {
        // Nothing is shown for pro users, when no ad was created in onCreate, or while the ad has
        // not finished loading; any exception from show() is only printed.
        if (!AppPreferences.getInstance(this).getBoolean("proversion", Boolean.valueOf(false))) {
            try {
                if (interstitialAd != null
                        && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onNavigationDrawerItemSelected(int position) {
        // Only positions 1 to 6 act. Position 0 and any other value fall through the switch and do
        // nothing. Positions 1 to 3 and 5 open store pages, 4 opens settings, and 6 opens a mail
        // chooser.
        switch (position) {
            case (1) :
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=us.renmeto.app2sdappmgr"));
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=us.renmeto.materialtaskiller"));
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=us.renmeto.appshare"));
                startActivity(intent);
                break;
            case 4:
                intent = new Intent(MainActivity.this,SettingsActivity.class);
                startActivity(intent);
                break;
            case 5:
                Intent j = new Intent(Intent.ACTION_VIEW);
                j.setData(Uri
                        .parse("market://search?q=Sampledev"));
                startActivity(j);

                break;
            case 6:
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@sampledev.example" });
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback for" );
                intent.setType("text/html");
                // FLAG_ACTIVITY_NEW_TASK is set on the inner send intent, which is wrapped by
                // createChooser before starting.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "Send mail"));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed;
        // Only on devices needing the menu-key override does a released menu key open the options
        // menu and get consumed; every other key and every other device goes to the superclass.
        if (BuildUtils.needsMenuKeyOverride() && event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                openOptionsMenu();
                consumed = true;
            } else {
                consumed = super.onKeyUp(keyCode, event);
            }
        } else {
            consumed = super.onKeyUp(keyCode, event);
        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        // For a non-pro user the first back press only calls d_2 and leaves the activity open.
        // Later presses, and every press by a pro user, try the rate dialog: if AppRater shows it
        // the activity stays, otherwise normal back handling runs.
        if (exitPromptPending && !AppPreferences.getInstance(this).getBoolean("proversion", Boolean.valueOf(false))) {
            exitPromptPending = false;
            d_2.a().b(this);
        } else {
            boolean rateUsShown = AppRater.showRateDialog(this);
            if (!rateUsShown) {
                super.onBackPressed();
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Platforms older than ECLAIR do not route the back key to onBackPressed, so the first
        // press (repeat count 0) is forwarded by hand. super.onKeyDown still runs afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void restartAppLoader() {
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    /**
     * The id and arguments are ignored; every request gets a new AppListLoader bound to this
     * activity.
     */
    @Override
    public Loader<List<AppInfo>> onCreateLoader(
            int arg0, Bundle arg1) {

        return new AppListLoader(this);
    }

    @Override
    public void onLoaderReset(Loader arg0) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // shouldShowGlobalMenu chooses between the global and home menus. Both branches show the
        // action-bar title, and the superclass result is returned in either case.
        if (shouldShowGlobalMenu()) {
            getMenuInflater().inflate(R.menu.global, menu);
            showActionBarTitle();
        } else {
            getMenuInflater().inflate(R.menu.home, menu);
            showActionBarTitle();
        }
        return super.onCreateOptionsMenu(menu);
    }


    private void showActionBarTitle() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }
}
