/*
 * Shows the songs of one saved playlist, passed in the intent's "item" extra and loaded through
 * dbHelper, in a RecyclerView under a collapsing cover header, with a search filter and an
 * empty-state view. A tap on a song goes to MusicHelper. The callback given to MusicHelper copies
 * this screen's songs into the shared AppConfig queue when the queue belongs to another source,
 * then sends PlayerService a play action. onCreate sets night mode and the saved locale before it
 * inflates the layout, and it loads the songs before it builds the adapter. Sticky equalizer
 * events redraw the list rows.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.SongAdapter;
import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.PlaylistItem;
import com.calrivan.item.Song;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.GlobalBus;
import com.calrivan.utils.MusicHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongByMyPlaylistActivity extends BaseActivity {
    PlaylistItem playlist;
    ArrayList<Song> songs;
    SongAdapter songAdapter;
    RecyclerView songList;
    FrameLayout emptyContainer;
    Toolbar playlistToolbar;
    SearchView searchView;
    CircularProgressBar progressBar;
    MusicHelper playbackHelper;
    AppBarLayout appBarLayout;
    /**
     * Identifies this activity instance as the owner of the shared queue by comparing it with
     * AppConfig.addedFrom; it stays empty until onCreate sets it.
     */
    String queueKey = "";
    SimpleDraweeView coverBackground;
    SimpleDraweeView coverThumbnail;
    TextView songCountText;
    CollapsingToolbarLayout collapsingToolbar;


    /**
     * Filters only when the adapter exists and the search field is expanded, and returns true to
     * mark the change handled; submit returns false so the SearchView keeps its default submit
     * handling.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String query) {

            if (songAdapter != null && !searchView.isIconified()) {

                songAdapter.getFilter().filter(query);

                songAdapter.notifyDataSetChanged();

            }

            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

    };

    /**
     * Writes the count label (three songs give "3 songs") and swaps the list for a no-data layout
     * when the list is empty, with that layout's retry button hidden.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void updateEmptyState() {
        songCountText.setText(songs.size() + " " + getString(R.string.songs));

        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            // Clearing first keeps repeated calls from stacking several copies of the empty layout
            // in the container.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView;
            if (inflater != null) {
                emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else {
                emptyView = null;
            }

            if (emptyView != null) {
                emptyView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            }

            emptyContainer.addView(emptyView);
        }

    }

    /**
     * Builds the adapter over the songs list; the adapter's onStart hook re-runs the empty-state
     * check, and item clicks pass the position to MusicHelper with an empty second argument.
     */
    private void setupAdapter() {
        ItemClickListener onSongClicked = new ItemClickListener() {
            @Override
            public void onStart() {
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                playbackHelper.showInterstitialThen(position, "");
            }
        };
        songAdapter = new SongAdapter(this, songs, onSongClicked, "playlist");
        songList.setAdapter(songAdapter);

        updateEmptyState();

    }

    /**
     * Reads from a preferences file named after the device's ANDROID_ID, and falls back to the
     * device's current language when no choice was saved.
     */
    private String getSavedLanguage() {
        SharedPreferences preferences = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Context.MODE_PRIVATE);
        return preferences.getString("my_language", Locale.getDefault().getLanguage());
    }

    /**
     * Maps the saved language code to a fixed country, so "hi" becomes hi_IN; an unknown code
     * returns without touching the configuration. "in" is Java's legacy code for Indonesian.
     */
    private void applySavedLanguage() {
        String language;
        String country;
        switch (getSavedLanguage()) {
            case "tr":
                language = "tr";
                country = "TR";
                break;
            case "en":
                language = "en";
                country = "US";
                break;
            case "hi":
                language = "hi";
                country = "IN";
                break;
            case "ar":
                language = "ar";
                country = "SA";
                break;
            case "in":
                language = "in";
                country = "ID";
                break;
            case "fr":
                language = "fr";
                country = "FR";
                break;
            case "es":
                language = "es";
                country = "ES";
                break;
            case "de":
                language = "de";
                country = "DE";
                break;
            case "zh":
                language = "zh";
                country = "CN";
                break;
            case "ru":
                language = "ru";
                country = "RU";
                break;
            case "pt":
                language = "pt";
                country = "PT";
                break;
            case "ja":
                language = "ja";
                country = "JP";
                break;
            case "az":
                language = "az";
                country = "AZ";
                break;
            case "nl":
                language = "nl";
                country = "NL";
                break;
            case "ko":
                language = "ko";
                country = "KR";
                break;
            case "it":
                language = "it";
                country = "IT";
                break;
            case "af":
                language = "af";
                country = "ZA";
                break;
            case "vi":
                language = "vi";
                country = "VN";
                break;
            case "fa":
                language = "fa";
                country = "IR";
                break;
            case "uk":
                language = "uk";
                country = "UA";
                break;
            default:
                return;
        }
        setLocale(language, country);
    }

    /**
     * Changes the app Resources configuration in place and then saves both codes back to the same
     * ANDROID_ID-named preferences file, so the choice is read again on the next launch.
     */
    private void setLocale(String language, String country) {
        Locale locale = new Locale(language, country);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
        SharedPreferences.Editor editor = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Context.MODE_PRIVATE).edit();
        editor.putString("my_language", language);
        editor.putString("my_country", country);
        editor.apply();
    }

    /**
     * Back first collapses an expanded player panel, then closes an open description dialog, and
     * only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (descDialog != null && descDialog.isShowing()) {
            descDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The night mode must be set before the layout is inflated so that the views pick up the
        // matching theme resources.
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // The locale is applied before inflation so that strings in the new layout resolve in the
        // chosen language.
        applySavedLanguage();

        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_song_by_playlist, contentFrameLayout);

        // The navigation drawer is locked closed on this screen; the toolbar's up arrow replaces
        // it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The playlist extra must be present, because the lines below read its name, id and images
        // straight away.
        playlist = (PlaylistItem) getIntent().getSerializableExtra("item");

        // key that marks this song list as the player's current queue
        int randomSuffix = new Random().nextInt(1000 + 1);
        // nextInt(1001) yields 0 to 1000, so a playlist named "Chill" may get the key "Chill42".
        // Each new instance of this screen draws a new key, so the first play after reopening
        // replaces the queue again.
        queueKey = playlist.getName() + randomSuffix;

        playbackHelper = new MusicHelper(this, (position, action) -> {
            AppConfig.isPlayed = true;
            AppConfig.isOnline = true;

            // Replace the shared queue only when it does not already belong to this screen.
            // Playing another song from the same list then changes just the position and leaves
            // isQueueChanged untouched.
            if (!AppConfig.addedFrom.equals(queueKey)) {
                AppConfig.playList.clear();
                AppConfig.playList.addAll(songs);
                AppConfig.addedFrom = queueKey;
                AppConfig.isQueueChanged = true;
            }

            // The position indexes this screen's songs, which match the queue order because the
            // whole list was copied in.
            AppConfig.playPos = position;
            // The intent carries only the action; the song choice reaches the service through
            // AppConfig.playPos.
            Intent newIntent = new Intent(SongByMyPlaylistActivity.this, PlayerService.class);
            newIntent.setAction("action.ACTION_PLAY");
            SongByMyPlaylistActivity.this.startService(newIntent);
        });
        playbackHelper.applyRtlLayout(getWindow());

        // The base layout's toolbar is hidden, and the playlist toolbar inside the collapsing
        // header becomes the action bar.
        toolbar.setVisibility(View.GONE);

        appBarLayout = findViewById(R.id.mainappbar);

        playlistToolbar = findViewById(R.id.toolbar_playlist);

        setSupportActionBar(playlistToolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        collapsingToolbar = findViewById(R.id.collapsing_play);
        collapsingToolbar.setTitle(playlist.getName());


        // This empty list is replaced by the database result below, before anything reads it.
        songs = new ArrayList<>();

        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.pb_song_by_playlist);
        progressBar.setVisibility(View.GONE);
        songList = findViewById(R.id.rv_song_by_playlist);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(SongByMyPlaylistActivity.this);
        songList.setLayoutManager(mLayoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        // Fixed size tells the RecyclerView that item changes do not resize the list view itself,
        // which saves layout passes.
        songList.setHasFixedSize(true);

        // The songs must be loaded before setupAdapter builds the adapter and before the
        // play callback copies them into the queue.
        songs = dbHelper.loadPlaylistSongs(playlist.getId(), true);

        coverBackground = findViewById(R.id.iv_collapse_playlist);
        coverThumbnail = findViewById(R.id.iv_collapse_playlist2);
        songCountText = findViewById(R.id.tv_playlist_no_song);

        // Uses the fourth entry of the playlist's image list for both covers, so that list needs
        // at least four entries.
        coverBackground.setImageURI(playlist.getImages().get(3));
        coverThumbnail.setImageURI(playlist.getImages().get(3));


        // This local variable refers to the same view as the appBarLayout field, which the search
        // click handler uses.
        AppBarLayout appBarLayout = findViewById(R.id.mainappbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // verticalOffset runs from 0 to minus the total scroll range, so an offset of -150
                // with a range of 300 gives alpha 0.5, and a fully collapsed header gives 0.
                songCountText.setAlpha(1.0f - Math.abs((float) verticalOffset / (float) appBarLayout.getTotalScrollRange()));
                coverBackground.setAlpha(1.0f - Math.abs((float) verticalOffset / (float) appBarLayout.getTotalScrollRange()));
                coverThumbnail.setAlpha(1.0f - Math.abs((float) verticalOffset / (float) appBarLayout.getTotalScrollRange()));
            }
        });

        // The adapter is built last because updateEmptyState needs songCountText, emptyContainer
        // and the loaded songs.
        setupAdapter();
    }

    /**
     * Assigns searchView here, which is why the query listener checks the adapter and relies on
     * the menu already existing; opening search collapses the app bar to make room for the list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Collapse-action-view lets the search item expand into the field and fold back into an
        // icon.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), (MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW |
                MenuItem.SHOW_AS_ACTION_IF_ROOM));

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        searchView.setOnQueryTextListener(queryListener);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appBarLayout.setExpanded(false);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Being sticky, this also receives an event posted before the subscription. Removing the event
     * afterwards makes each event refresh the list only once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(EqualizerChangeEvent equalizerChangeEvent) {
        songAdapter.notifyDataSetChanged();
        GlobalBus.getBus().removeStickyEvent(equalizerChangeEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow reuses the back logic, so it also collapses the panel or closes the
            // dialog before leaving.
            case android.R.id.home:

                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
