/*
 * Hosts the app's main screen. On creation it sets night mode and the saved language, inflates the
 * main content into the inherited layout, wires the navigation drawer and shows the dashboard
 * fragment. Drawer choices either swap fragments in the shared container through showFragment or
 * start other activities. When the network is up, an AppDetailsTask request runs first, and only a
 * result other than "-1" goes on to the consent check and saving the about data; offline, consent,
 * stored about data, ads and the hide timer are set up at once. Storage permission is asked with
 * request code 2 at start and code 1 before downloads, and both answers arrive in
 * onRequestPermissionsResult.
 */
package com.calrivan.mp3player;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calrivan.interfaces.LoadingCallback;
import com.calrivan.interfaces.RequestCallback;
import com.calrivan.task.AppDetailsTask;
import com.calrivan.ui.AllSongsFragment;
import com.calrivan.ui.AlbumsFragment2;
import com.calrivan.ui.ArtistsFragment2;
import com.calrivan.ui.DashboardFragment;
import com.calrivan.ui.DownloadsFragment;
import com.calrivan.ui.FavouriteFragment;
import com.calrivan.ui.MyPlaylistFragment;
import com.calrivan.ui.PlaylistsFragment2;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.ConsentManager;
import com.calrivan.utils.MusicHelper;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.EventListener;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, EventListener {

    /**
     * Drawer menu items looked up in onCreate. They stay null until then, which is why
     * updateLoginMenu checks loginMenuItem before touching any of them.
     */
    MenuItem loginMenuItem;
    /**
     * Title of the fragment last shown through showFragment; empty until the first call.
     */
    String currentTitle = "";
    MenuItem profileMenuItem;
    MenuItem suggestMenuItem;
    /**
     * Consent helper built in onCreate. Its checkConsent runs from the online result path, or
     * straight away when offline.
     */
    ConsentManager dataLoadTask;
    /**
     * Helper built in onCreate and used for the RTL window layout, the network check, alerts and
     * logout.
     */
    MusicHelper authManager;
    /**
     * The support fragment manager, passed to showFragment from the dashboard and drawer paths.
     */
    FragmentManager fragmentManager;


    /**
     * The dashboard title makes showFragment replace rather than stack; the home drawer item is
     * then marked checked.
     */
    private void showDashboard() {
        showFragment(new DashboardFragment(), getResources().getString(R.string.dashboard), fragmentManager);
        navigationView.setCheckedItem(R.id.nav_home);
    }

    /**
     * Builds a title-less custom dialog asking whether to leave. The positive button finishes the
     * activity, while the negative button and the close icon only dismiss the dialog.
     */
    private void showExitConfirmDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_custom);

        ImageView imageView = dialog.findViewById(R.id.iv_custom_close);
        Button btnNegative = dialog.findViewById(R.id.button_custom_negative);
        Button btnPositive = dialog.findViewById(R.id.button_custom_positive);
        TextView title = dialog.findViewById(R.id.custom_title);
        TextView msg = dialog.findViewById(R.id.custom_message);

        title.setText(getString(R.string.exit));
        msg.setText(getString(R.string.sure_exit));
        btnNegative.setText(getString(R.string.cancel));
        btnPositive.setText(getString(R.string.exit));


        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                dialog.dismiss();

            }
        });

        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // The size is set once the dialog is showing, stretching it to the full width while the
        // height follows its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    // Updates the login, profile and suggestion menu items to match the login state
    private void updateLoginMenu() {
        // The items are only found in onCreate, so this skips the update if the menu has not been
        // read yet.
        if (this.loginMenuItem != null) {
            // With login disabled, the login, profile and suggestion items are all hidden. With it
            // enabled, only the profile item's visibility and the login item's title and icon
            // follow AppConfig.isLogged.
            if (AppConfig.isLoginEnabled) {
                if (AppConfig.isLogged) {
                    this.profileMenuItem.setVisible(true);
                    this.loginMenuItem.setTitle(getResources().getString(R.string.logout));
                    this.loginMenuItem.setIcon(getResources().getDrawable(R.mipmap.logout));
                } else {
                    this.profileMenuItem.setVisible(false);
                    this.loginMenuItem.setTitle(getResources().getString(R.string.login));
                    this.loginMenuItem.setIcon(getResources().getDrawable(R.mipmap.login));
                }
            } else {
                this.suggestMenuItem.setVisible(false);
                this.loginMenuItem.setVisible(false);
                this.profileMenuItem.setVisible(false);
            }
        }
    }



    // Applies the saved language with its matching country
    private void applySavedLocale() {
        // Languages with no case here leave the resources unchanged and save nothing. For example
        // a saved "uk" becomes Locale("uk", "UA"), while "sv" matches no case.
        switch (getSavedLanguage()) {

            case "tr":
                setLocale("tr","TR");
                break;

            case "az":

                setLocale("az","AZ");
                break;

            case "en":

                setLocale("en", "US");
                break;

            case "fr":

                setLocale("fr", "FR");
                break;

            case "es":

                setLocale("es", "ES");
                break;

            case "de":

                setLocale("de", "DE");
                break;

            case "it":

                setLocale("it", "IT");
                break;

            case "pt":

                setLocale("pt", "PT");
                break;

            case "nl":

                setLocale("nl", "NL");
                break;

            case "ru":

                setLocale("ru", "RU");
                break;

            case "uk":

                setLocale("uk", "UA");
                break;

            case "ar":

                setLocale("ar", "SA");
                break;

            case "fa":

                setLocale("fa", "IR");
                break;

            case "zh":

                setLocale("zh", "CN");
                break;

            case "ja":

                setLocale("ja", "JP");
                break;

            case "ko":

                setLocale("ko", "KR");
                break;

            case "in":

                setLocale("in", "ID");
                break;

            case "vi":

                setLocale("vi", "VN");
                break;

            case "hi":

                setLocale("hi", "IN");
                break;

            case "af":

                setLocale("af", "ZA");
                break;
        }
    }

    /**
     * Reads from a preference file named after the device's ANDROID_ID. With nothing saved it
     * falls back to the system language, so a first launch in a listed language saves that
     * language through setLocale.
     */
    private String getSavedLanguage() {
        SharedPreferences sharedPreferences = getSharedPreferences(Secure.getString(getContentResolver(), Secure.ANDROID_ID), Context.MODE_PRIVATE);
        return sharedPreferences.getString("my_language", Locale.getDefault().getLanguage());
    }

    /**
     * Updates the live resources' configuration so strings loaded afterwards use the new locale.
     * It then writes language and country to the same ANDROID_ID preference file, and apply()
     * saves them in the background.
     */
    private void setLocale(String language, String country) {
        Locale locale = new Locale(language ,country);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
        Editor edit = getSharedPreferences(Secure.getString(getContentResolver(), Secure.ANDROID_ID), Context.MODE_PRIVATE).edit();
        edit.putString("my_language", language);
        edit.putString("my_country", country);
        edit.apply();
    }

    public void checkCallPermission() {

       // Runs AppDetailsTask with an empty argument array; the callback does nothing when the task
       // starts.
       new AppDetailsTask(this, new RequestCallback(){
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(String message, String code, String userMsg) {
                // Code "-1" shows an unauthorized-access alert with the returned user message and
                // stops there. Any other code goes on to the consent check and saving the about
                // data.
                if (code.equals("-1")) {
                    authManager.showAlert(getString(R.string.error_unauth_access),userMsg);
                } else {
                    dataLoadTask.checkConsent();
                    dbHelper.saveAbout();
                }
            }

        }).execute(new String[0]);
    }


    public void requestStoragePermission() {
        // Asks for write access with request code 2 only when it is not yet granted, and shows a
        // snackbar about downloads alongside the system prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.check_download), Snackbar.LENGTH_LONG).show();
        }
    }

    // Hides the current fragment and adds the new one on top; the dashboard replaces instead
    public void showFragment(Fragment fragment, String title, FragmentManager fragmentManager) {
        // The title also serves as the fragment tag and back stack name, and it decides below
        // whether the replace path is taken.
        currentTitle = title;
        // popBackStack only queues each pop, so the count in the loop condition stays the same and
        // one pop is queued per entry. executePendingTransactions then runs them all, leaving the
        // back stack empty before the new transaction starts.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        fragmentManager.executePendingTransactions();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The check compares against the localized dashboard string, so only an exact match takes
        // the replace path.
        if (!title.equals(getString(R.string.dashboard))) {
            // After the pops the count is zero, so this hides the fragment at index 0 of the
            // manager's list. The new one is added over it in the same container, and the step is
            // recorded so Back can undo it.
            transaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
            transaction.add(R.id.fragment, fragment, title);
            transaction.addToBackStack(title);
        } else {
            // Replacing removes whatever is in the container and adds no back stack entry, so Back
            // from the dashboard reaches the exit dialog.
            transaction.replace(R.id.fragment, fragment, title);
        }
        transaction.commit();
        getSupportActionBar().setTitle(title);
        // An expanded player panel is collapsed so the new page can be seen.
        if (this.slidingPanel.getPanelState() == PanelState.EXPANDED) {
            this.slidingPanel.setPanelState(PanelState.COLLAPSED);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Fragment items go through showFragment, items for separate screens start an activity,
        // and the login item calls handleLogout. The drawer is closed afterwards in every case.
        switch (menuItem.getItemId()) {
            case R.id.nav_home:
                showFragment(new DashboardFragment(), getString(R.string.dashboard), this.fragmentManager);
                break;
            case R.id.nav_artist:
                showFragment(new ArtistsFragment2(), getString(R.string.recommended_artist), this.fragmentManager);
                break;
            case R.id.nav_albums:
                showFragment(new AlbumsFragment2(), getString(R.string.recommended_album), this.fragmentManager);
                break;
            case R.id.nav_allsongs:
                showFragment(new AllSongsFragment(), getString(R.string.recommended_music), this.fragmentManager);
                break;
            case R.id.nav_playlist:
                showFragment(new PlaylistsFragment2(), getString(R.string.playlist), this.fragmentManager);
                break;
            case R.id.nav_favourite:
                showFragment(new FavouriteFragment(), getString(R.string.favourite), this.fragmentManager);
                break;
            case R.id.nav_downloads:
                // Downloads opens only when write access is already granted. Otherwise
                // checkStoragePermission asks with code 1 and the drawer just closes.
                if (checkStoragePermission().booleanValue()) {
                    showFragment(new DownloadsFragment(), getString(R.string.downloads), this.fragmentManager);
                    break;
                }
                break;
            case R.id.nav_myplaylist:
                showFragment(new MyPlaylistFragment(), getString(R.string.myplaylist), this.fragmentManager);

                break;
            case R.id.nav_music_library:
                startActivity(new Intent(this, OfflineMusicActivity.class));
                break;
            case R.id.nav_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.nav_donate:
                startActivity(new Intent(this, PayActivity.class));
                break;
            case R.id.nav_suggest:
                startActivity(new Intent(this, SuggestionActivity.class));
                break;
            case R.id.nav_login:
                this.authManager.handleLogout();
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected.
        return true;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The base context is wrapped with Calligraphy before the activity uses it, so inflated
        // views get its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    @Override
    public void onBackPressed() {
        // Each press handles only the first matching case, in this order: open drawer, showing
        // description dialog, expanded player panel, back stack, then the exit confirmation.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }

        else if (this.descDialog != null && this.descDialog.isShowing()) {
            this.descDialog.dismiss();
        }

        else if (this.slidingPanel.getPanelState().equals(PanelState.EXPANDED)) {
            this.slidingPanel.setPanelState(PanelState.COLLAPSED);
        } else if (this.fragmentManager.getBackStackEntryCount() != 0) {
            // Takes the tag of the fragment at index count minus one as the toolbar title. The
            // home item is checked again when that tag is one of the home-like strings, and then
            // the default handler pops the stack.
            String tag = this.fragmentManager.getFragments().get(this.fragmentManager.getBackStackEntryCount() - 1).getTag();
            if (tag != null && (tag.equals(getString(R.string.dashboard)) || tag.equals(getString(R.string.home)) || tag.equals(getString(R.string.categories)) || tag.equals(getString(R.string.latest)))) {
                this.navigationView.setCheckedItem(R.id.nav_home);
            }
            getSupportActionBar().setTitle(tag);
            super.onBackPressed();
        } else {
            showExitConfirmDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode comes from the stored preference and is set before the content is inflated.
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // The locale is set before inflation so strings in content_main use the saved language.
        applySavedLocale();
        // The main content is inflated into the content_frame supplied by the inherited layout.
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.content_main, frameLayout);
        Menu menu = this.navigationView.getMenu();
        this.loginMenuItem = menu.findItem(R.id.nav_login);
        this.profileMenuItem = menu.findItem(R.id.nav_profile);
        this.suggestMenuItem = menu.findItem(R.id.nav_suggest);
        updateLoginMenu();
        // Set to true here and back to false in onDestroy.
        AppConfig.isAppOpen = true;
        this.authManager = new MusicHelper(this);
        this.authManager.applyRtlLayout(getWindow());
        // Assigned before showDashboard() and the drawer listener, since both pass it to
        // showFragment().
        this.fragmentManager = getSupportFragmentManager();
        this.navigationView.setNavigationItemSelectedListener(this);
        // The consent callback is empty, so an answer leads to no further step here.
        this.dataLoadTask = new ConsentManager(this, new LoadingCallback() {
            @Override
            public void onConsentAnswered() {

            }
        });
        // Online, setup waits for the AppDetailsTask result. Offline, the stored about data is
        // loaded instead and ads and the hide timer start at once.
        if (this.authManager.isNetworkAvailable()) {
            checkCallPermission();
        } else {
            this.dataLoadTask.checkConsent();
            this.dbHelper.loadAbout();
            setupAds();
            resetHideTimer();
        }
        // The dashboard is shown without waiting for the network request; storage access is asked
        // afterwards.
        showDashboard();
        requestStoragePermission();
    }


    @Override
    protected void onDestroy() {
        AppConfig.isAppOpen = false;
        // The stop action goes to PlayerService only when a player exists and is not playing, so
        // music that is still playing carries on after the activity closes.
        if (!(PlayerService.player == null || PlayerService.player.isPlaying())) {
            Intent intent = new Intent(getApplicationContext(), PlayerService.class);
            intent.setAction("action.ACTION_STOP");
            startService(intent);
        }
        super.onDestroy();
    }

    /**
     * Code 1 comes from checkStoragePermission() and code 2 from requestStoragePermission(). A value
     * of 0 means granted. An empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A code 1 denial shows a short toast. Control then reaches the code 2 check, which
        // returns for code 1.
        if (requestCode == 1) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode != 2) {
            return;
        }
        // For code 2, the snackbar reports whether access was denied or granted.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.check_no), Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.check_ok), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the menu each time the activity returns, so changes to the AppConfig login
        // flags made while it was away show up.
        updateLoginMenu();
        super.onResume();
    }

    @Override
    public Boolean checkStoragePermission(){
        // When write access is missing, returns false and asks with code 1 on API 23 and later;
        // older versions get no prompt. Returns true when access is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            }
            return false;
        }else {
            return true;
        }
    }
}
