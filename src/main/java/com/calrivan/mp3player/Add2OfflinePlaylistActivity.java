/*
 * Offers three sources of songs for the playlist whose id arrives as the "pid" extra: local songs,
 * recent songs, or one of the stored playlists. Each choice starts SelectSongActivity with that id
 * and a localized type string, and a stored playlist also sends its own id as "play_id". The
 * stored playlists come from DataSyncManager into one list shared with PlaylistAdapter. onResume
 * refills that list on later resumes, so the grid and the empty view follow changes made
 * elsewhere.
 */
package com.calrivan.mp3player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.PlaylistAdapter;
import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.PlaylistItem;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.MusicHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Add2OfflinePlaylistActivity extends AppCompatActivity {

    DataSyncManager dataLoader;
    PlaylistAdapter playlistAdapter;
    RecyclerView playlistRecycler;
    /**
     * The same list instance is handed to PlaylistAdapter, so it is only cleared and refilled,
     * never replaced.
     */
    ArrayList<PlaylistItem> playlists;
    LinearLayout localButton;
    LinearLayout recentButton;
    Toolbar toolbar;
    MusicHelper themeHelper;
    /**
     * Overwritten in onCreate by the "pid" extra, which is null if the intent lacks it.
     */
    String playlistId = "";
    /**
     * Records whether onResume has already run once.
     */
    Boolean resumed = false;
    FrameLayout emptyContainer;

    /**
     * Applies the locale to this activity's resources and saves the language and country in the
     * preferences file named by ANDROID_ID, which getSavedLanguage reads.
     */
    private void setAppLocale(String language, String country) {
        Locale locale = new Locale(language, country);
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, metrics);
        SharedPreferences sharedPrefs = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("my_language", language);
        editor.putString("my_country", country);
        editor.apply();
    }

    /**
     * Shows the grid when the list has items; otherwise hides it and puts a fresh no-data view
     * with the no-playlist message in the empty container.
     */
    @SuppressLint("InflateParams")
    private void updateEmptyView() {
        if (playlists.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            playlistRecycler.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            playlistRecycler.setVisibility(View.GONE);
            // Clearing first keeps repeated calls, such as each onResume with an empty list, from
            // stacking several no-data views.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, which the lint suppression allows; addView below attaches
            // it.
            @SuppressLint("InflateParams") View emptyView = inflater != null ? inflater.inflate(R.layout.layout_err_nodata, null) : null;
            TextView emptyMsg = emptyView != null ? emptyView.findViewById(R.id.tv_empty_msg) : null;
            if (emptyMsg != null)
                emptyMsg.setText(getString(R.string.err_no_playlist_found));
            if (emptyView != null)
                emptyView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(emptyView);
        }
    }

    /**
     * Returns the saved language code, falling back to the device's default language.
     */
    private String getSavedLanguage() {
        SharedPreferences sharedPrefs = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Context.MODE_PRIVATE);
        return sharedPrefs.getString("my_language", Locale.getDefault().getLanguage());
    }

    // Maps the saved language code to a locale with its default country; unknown codes are left alone
    private void applySavedLanguage() {
        // Example: a saved "uk" gives setAppLocale("uk", "UA"); codes without a case change
        // nothing.
        switch (getSavedLanguage()) {
            case "en":
                setAppLocale("en", "US");
                break;
            case "fr":
                setAppLocale("fr", "FR");
                break;
            case "es":
                setAppLocale("es", "ES");
                break;
            case "de":
                setAppLocale("de", "DE");
                break;
            case "it":
                setAppLocale("it", "IT");
                break;
            case "pt":
                setAppLocale("pt", "PT");
                break;
            case "nl":
                setAppLocale("nl", "NL");
                break;
            case "ru":
                setAppLocale("ru", "RU");
                break;
            case "uk":
                setAppLocale("uk", "UA");
                break;
            case "ar":
                setAppLocale("ar", "SA");
                break;
            case "fa":
                setAppLocale("fa", "IR");
                break;
            case "zh":
                setAppLocale("zh", "CN");
                break;
            case "ja":
                setAppLocale("ja", "JP");
                break;
            case "ko":
                setAppLocale("ko", "KR");
                break;
            case "in":
                setAppLocale("in", "ID");
                break;
            case "vi":
                setAppLocale("vi", "VN");
                break;
            case "tr":
                setAppLocale("tr", "TR");
                break;
            case "hi":
                setAppLocale("hi", "IN");
                break;
            case "az":
                setAppLocale("az", "AZ");
                break;
            case "af":
                setAppLocale("af", "ZA");
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context for its font handling in inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode and language go before setContentView so the layout and the toolbar title
        // pick them up.
        super.onCreate(savedInstanceState);
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        applySavedLanguage();
        setContentView(R.layout.activity_add_2_off_playlist);
        playlistId = getIntent().getStringExtra("pid");
        dataLoader = new DataSyncManager(this);
        themeHelper = new MusicHelper(this);

        themeHelper.applyRtlLayout(this.getWindow());
        themeHelper.applyStatusBarColor(this.getWindow());

        toolbar = findViewById(R.id.toolbar_add_2_offplay);
        toolbar.setTitle(getString(R.string.add_songs));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        playlists = new ArrayList<>();
        // addAll copies the entries into this activity's own list, which the adapter and onResume
        // then share.
        playlists.addAll(dataLoader.getPlaylists(false));

        emptyContainer = findViewById(R.id.fl_empty);
        localButton = findViewById(R.id.ll_local);
        recentButton = findViewById(R.id.ll_recent);
        playlistRecycler = findViewById(R.id.rv_add_2_offplay);
        // Two columns per row; setHasFixedSize tells the RecyclerView that item changes do not
        // alter its own size.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, 2);
        playlistRecycler.setLayoutManager(mGridLayoutManager);
        playlistRecycler.setItemAnimator(new DefaultItemAnimator());
        playlistRecycler.setHasFixedSize(true);
        playlistRecycler.setNestedScrollingEnabled(false);

        // The local and recent buttons both forward the same pid and differ only in the localized
        // type string they send.
        localButton.setOnClickListener(v -> {
            Intent i = new Intent(Add2OfflinePlaylistActivity.this, SelectSongActivity.class);
            i.putExtra("pid", playlistId);
            i.putExtra("type", getString(R.string.songs));
            startActivity(i);
        });

        recentButton.setOnClickListener(v -> {
            Intent i = new Intent(Add2OfflinePlaylistActivity.this, SelectSongActivity.class);
            i.putExtra("pid", playlistId);
            i.putExtra("type", getString(R.string.recent));
            startActivity(i);
        });

        // A click at position p sends the id of playlists.get(p), so the adapter's positions must
        // match this list's order.
        playlistAdapter = new PlaylistAdapter(this, playlists, new ItemClickListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onItemClick(int position) {
                Intent i = new Intent(Add2OfflinePlaylistActivity.this, SelectSongActivity.class);
                i.putExtra("pid", playlistId);
                i.putExtra("type", getString(R.string.playlist));
                // pid passes through unchanged alongside play_id.
                i.putExtra("play_id", playlists.get(position).getId());
                startActivity(i);
            }
        }, false);
        playlistRecycler.setAdapter(playlistAdapter);
        updateEmptyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the toolbar behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Reload the playlists when coming back, but not on the first resume after onCreate
        if (resumed) {
            // Refills the shared list in place and notifies the adapter; if the stored playlists
            // go from zero to one, updateEmptyView then swaps the no-data view for the grid.
            playlists.clear();
            playlists.addAll(dataLoader.getPlaylists(false));
            playlistAdapter.notifyDataSetChanged();
            updateEmptyView();
        } else
            resumed = true;
        // super.onResume runs after the refresh on both branches.
        super.onResume();
    }
}
