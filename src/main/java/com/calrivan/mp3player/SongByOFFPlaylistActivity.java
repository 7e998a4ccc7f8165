/*
 * Shows the songs of one locally stored playlist and lets the user play them, queue them, edit the
 * playlist, add to it or delete it. onCreate reads the PlaylistItem from the intent, builds the
 * collapsing header, wires the action buttons and starts SongLoadTask. That task loads the
 * playlist's songs from dbHelper in the background and then calls setupAdapter, which binds the
 * list and calls updateEmptyState. A tapped song goes through MusicHelper.showInterstitialThen,
 * whose onContinue callback copies the songs into the shared AppConfig queue and starts
 * PlayerService. Later onResume calls reload the list so changes made in the edit and add screens
 * show up.
 */
package com.calrivan.mp3player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.OfflineSongAdapter;
import com.calrivan.interfaces.ErrorCallback;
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

public class SongByOFFPlaylistActivity extends BaseActivity {
    /**
     * Starts empty and gets the playlist name appended in onCreate. onContinue overwrites it with
     * a random tag, which is compared with AppConfig.addedFrom to decide whether the shared queue
     * must be replaced.
     */
    String queueKey;
    SearchView searchView;
    /**
     * Stays false until the first onResume, which skips reloading because onCreate has just
     * started a load.
     */
    Boolean resumedOnce;
    RecyclerView songsRecyclerView;
    LinearLayout addToQueueLayout,addToPlaylistLayout,editLayout,deleteLayout;
    FrameLayout emptyContainer;
    PlaylistItem playlistItem;
    /**
     * SongLoadTask replaces this reference with a new database result on each load, so code that
     * keeps the list must read it again after a load.
     */
    ArrayList<Song> songs;
    CircularProgressBar progressBar;
    OfflineSongAdapter songAdapter;
    CollapsingToolbarLayout collapsingToolbar;
    AppBarLayout appBarLayout;
    Toolbar playlistToolbar;
    MusicHelper playbackHelper;
    SimpleDraweeView coverThumbnail,coverBackground;
    TextView songCountText;

    public SongByOFFPlaylistActivity() {
        this.resumedOnce = false;
        this.queueKey = "";
    }

    /**
     * Builds a new adapter around the current songs reference on every load, because SongLoadTask
     * swaps that reference. It then refreshes the count and the empty view.
     */
    private void setupAdapter() {
        this.songAdapter = new OfflineSongAdapter(this, this.songs, new ItemClickListener() {
            @Override
            public void onStart() {
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                // The position reaches the ErrorCallback.onContinue given to playbackHelper in
                // onCreate, which fills the queue and starts playback.
                playbackHelper.showInterstitialThen(position, "");
            }
        }, getString(R.string.playlist));
        this.songsRecyclerView.setAdapter(this.songAdapter);
        updateEmptyState();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder;
        // From Lollipop on the dialog uses the app's ThemeDialog style; older versions use the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.sure_delete_playlist));
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the playlist by its id and closes the screen, because there is nothing
                // left to show.
                dbHelper.removePlaylist(playlistItem.getId(), false);
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Offered only when the current queue came from an online or downloaded source. Unlike the
     * plain append in the add-to-queue click handler, it replaces the queue and starts playback.
     */
    private void showAddToQueueDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.add_to_queue));
        builder.setMessage(getString(R.string.off_add_qeue_alert));
        builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears before adding, so the old queue is replaced rather than extended.
                AppConfig.playList.clear();
                AppConfig.playList.addAll(songs);
                Toast.makeText(SongByOFFPlaylistActivity.this, SongByOFFPlaylistActivity.this.getResources().getString(R.string.queue_updated), Toast.LENGTH_SHORT).show();
                // An empty PlaylistItem is posted on the bus as a signal to subscribers that the
                // queue changed.
                GlobalBus.getBus().post(new PlaylistItem("", "", null));
                // Playback starts at index 0. onContinue then draws a new random tag, which
                // differs from addedFrom unless the same number was drawn before, so the songs are
                // copied in again and isQueueChanged is set.
                playbackHelper.showInterstitialThen(0, "");
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private String getSavedLanguage() {
        // Preferences live in a file named after the device's ANDROID_ID. If no "my_language"
        // value is stored, the device's current language code is used.
        return getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Context.MODE_PRIVATE).getString("my_language", Locale.getDefault().getLanguage());
    }

    // Maps the saved language code to a locale; unknown codes leave the locale unchanged
    private void applySavedLanguage() {
        String language;
        String country;
        // For example, a saved "ja" becomes ja_JP and "in" becomes in_ID.
        switch (getSavedLanguage()) {
            case "af":
                language = "af";
                country = "ZA";
                break;
            case "ar":
                language = "ar";
                country = "SA";
                break;
            case "az":
                language = "az";
                country = "AZ";
                break;
            case "de":
                language = "de";
                country = "DE";
                break;
            case "en":
                language = "en";
                country = "US";
                break;
            case "es":
                language = "es";
                country = "ES";
                break;
            case "fa":
                language = "fa";
                country = "IR";
                break;
            case "fr":
                language = "fr";
                country = "FR";
                break;
            case "hi":
                language = "hi";
                country = "IN";
                break;
            case "in":
                language = "in";
                country = "ID";
                break;
            case "it":
                language = "it";
                country = "IT";
                break;
            case "ja":
                language = "ja";
                country = "JP";
                break;
            case "ko":
                language = "ko";
                country = "KR";
                break;
            case "nl":
                language = "nl";
                country = "NL";
                break;
            case "pt":
                language = "pt";
                country = "PT";
                break;
            case "ru":
                language = "ru";
                country = "RU";
                break;
            case "tr":
                language = "tr";
                country = "TR";
                break;
            case "uk":
                language = "uk";
                country = "UA";
                break;
            case "vi":
                language = "vi";
                country = "VN";
                break;
            case "zh":
                language = "zh";
                country = "CN";
                break;
            default:
                return;
        }
        setLocale(language, country);
    }

    /**
     * Applies the locale to this activity's Resources and then writes the language and country
     * back to the same preference file, so getSavedLanguage returns the same code next time.
     */
    private void setLocale(String lang, String country) {
        Locale locale = new Locale(lang, country);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        // onCreate runs this before inflating the screen layout, so the strings inflated
        // afterwards use the chosen locale.
        res.updateConfiguration(conf, dm);
        SharedPreferences.Editor editor = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Context.MODE_PRIVATE).edit();
        editor.putString("my_language", lang);
        editor.putString("my_country", country);
        editor.apply();
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    public void updateEmptyState() {
        // With three songs this reads "3 " followed by the localized word for songs.
        this.songCountText.setText(this.songs.size() + " " + getString(R.string.songs));
        if (this.songs.size() > 0) {
            this.songsRecyclerView.setVisibility(View.VISIBLE);
            this.emptyContainer.setVisibility(View.GONE);
            return;
        }

        // When the list is empty, the list is hidden and the placeholder is rebuilt instead.
        this.songsRecyclerView.setVisibility(View.GONE);
        this.emptyContainer.setVisibility(View.VISIBLE);
        // Clearing first keeps repeated calls from stacking several no-data views in the
        // container.
        this.emptyContainer.removeAllViews();
        View mainView = null;
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            mainView = mInflater.inflate(R.layout.layout_err_nodata, null);
        }
        if (mainView != null) {
            // The no-data layout's retry button is hidden because this screen has no retry action.
            mainView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
        }
        this.emptyContainer.addView(mainView);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player panel, then dismisses a showing description
        // dialog, and only then leaves the screen. slidingPanel and descDialog are inherited from
        // BaseActivity.
        if (this.slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            this.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (this.descDialog == null || !this.descDialog.isShowing()) {
            super.onBackPressed();
        } else {
            this.descDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MODE_NIGHT_YES forces night mode and MODE_NIGHT_NO forces day mode, so the system setting is ignored.
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        applySavedLanguage();
        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        // The screen's layout is inflated into the base activity's content frame rather than set
        // as the whole content view.
        getLayoutInflater().inflate(R.layout.activity_song_by_offline_playlist, contentFrameLayout);
        // The navigation drawer is locked closed on this screen.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The "item" extra must hold a serialized PlaylistItem; later lines read its name, id and
        // images.
        this.playlistItem = (PlaylistItem) getIntent().getSerializableExtra("item");
        if (this.playlistItem != null) {
            this.queueKey += this.playlistItem.getName();
        }

        this.playbackHelper = new MusicHelper(this, new ErrorCallback() {
            @Override
            public void onContinue(int position, String action) {
                // Marks the current queue as offline, which the add-to-queue handler checks later.
                AppConfig.isOnline = false;
                Random rand = new Random();
                // A fresh random tag makes the player take over this playlist as the queue
                queueKey = "offplaylistallsongs" + rand.nextInt(1001);
                if (!AppConfig.addedFrom.equals(queueKey)) {
                    AppConfig.playList.clear();
                    AppConfig.playList.addAll(songs);
                    AppConfig.addedFrom = queueKey;
                    AppConfig.isQueueChanged = true;
                }
                // The start position is set even when the queue was kept.
                AppConfig.playPos = position;
                Intent intent = new Intent(SongByOFFPlaylistActivity.this, PlayerService.class);
                // PlayerService plays AppConfig.playPos from the queue when it receives this
                // action.
                intent.setAction("action.ACTION_PLAY");
                startService(intent);
            }
        });
        this.playbackHelper.applyRtlLayout(getWindow());
        this.toolbar.setVisibility(View.GONE);
        this.appBarLayout = findViewById(R.id.mainappbar);
        this.playlistToolbar = findViewById(R.id.toolbar_playlist);
        setSupportActionBar(this.playlistToolbar);
        // Throws if setSupportActionBar did not produce an action bar, rather than failing later
        // on a null.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        this.collapsingToolbar = findViewById(R.id.collapsing_play);
        this.collapsingToolbar.setTitle(this.playlistItem.getName());
        this.songs = new ArrayList<>();
        this.emptyContainer = findViewById(R.id.fl_empty);
        this.progressBar = findViewById(R.id.pb_song_by_playlist);
        // Loading never shows this bar; it stays hidden.
        this.progressBar.setVisibility(View.GONE);

        editLayout = findViewById(R.id.ll_edit);
        deleteLayout = findViewById(R.id.ll_delete);
        addToPlaylistLayout = findViewById(R.id.ll_add_2_offplay);
        addToQueueLayout = findViewById(R.id.ll_addQueue);

        this.songsRecyclerView = findViewById(R.id.rv_song_by_playlist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.songsRecyclerView.setLayoutManager(layoutManager);
        this.songsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        this.songsRecyclerView.setHasFixedSize(true);
        // Nested scrolling is off, so the list does not send its own nested-scroll events.
        this.songsRecyclerView.setNestedScrollingEnabled(false);

        coverThumbnail = findViewById(R.id.iv_collapse_playlist2);
        coverBackground = findViewById(R.id.iv_collapse_playlist);
        songCountText = findViewById(R.id.tv_playlist_no_song);
        // Requires at least four image entries, with the fourth parseable as an integer album id;
        // otherwise get or parseInt throws.
        coverBackground.setImageURI(playbackHelper.getAlbumArtUri(Integer.parseInt(this.playlistItem.getImages().get(3))));
        coverThumbnail.setImageURI(playbackHelper.getAlbumArtUri(Integer.parseInt(this.playlistItem.getImages().get(3))));

        ((AppBarLayout) findViewById(R.id.mainappbar)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
                // Alpha is 1 - |offset / range|. With a range of 300, an offset of 0 gives 1
                // (fully visible), -150 gives 0.5 and -300 (collapsed) gives 0.
                songCountText.setAlpha(1.0f - Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
                coverBackground.setAlpha(1.0f - Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
                coverThumbnail.setAlpha(1.0f - Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
            }
        });
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });
        addToPlaylistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(SongByOFFPlaylistActivity.this, Add2OfflinePlaylistActivity.class);
                // The target screen gets only the playlist id; the reload in onResume picks up
                // what it adds.
                intent.putExtra("pid", playlistItem.getId());
                startActivity(intent);
            }
        });
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(SongByOFFPlaylistActivity.this, SelectSongActivity.class);
                intent.putExtra("type", getString(R.string.edit));
                intent.putExtra("pid", playlistItem.getId());
                // Passes the currently loaded list along with the id so the selection screen can
                // start from the playlist's present songs.
                intent.putExtra("array", songs);
                startActivity(intent);
            }
        });
        addToQueueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (songs.size() > 0) {
                    // If the queue came from an online or downloaded source, the user is asked
                    // whether to replace it. Otherwise the songs are appended to the existing
                    // offline queue.
                    if (AppConfig.isOnline|| AppConfig.isDownloaded) {
                        showAddToQueueDialog();
                        return;
                    }
                    // addAll does not check for duplicates, so songs already in the queue are
                    // added again.
                    AppConfig.playList.addAll(songs);
                    GlobalBus.getBus().post(new PlaylistItem("", "", null));
                    Toast.makeText(SongByOFFPlaylistActivity.this, SongByOFFPlaylistActivity.this.getResources().getString(R.string.queue_updated), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SongByOFFPlaylistActivity.this, SongByOFFPlaylistActivity.this.getResources().getString(R.string.no_songs_to_add_queue), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // First load. onResume skips its reload on this first pass.
        new SongLoadTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // The search icon expands into a SearchView when there is room and collapses back
        // afterwards.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        this.searchView.setOnQueryTextListener(this.queryListener);
        this.searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening search collapses the tall header so the filtered list stays visible.
                SongByOFFPlaylistActivity.this.appBarLayout.setExpanded(false);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This is a sticky subscription, so an event posted before registration is still delivered.
     * Removing it after refreshing keeps it from being delivered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(EqualizerChangeEvent event) {
        if (this.songAdapter != null) this.songAdapter.notifyDataSetChanged();
        GlobalBus.getBus().removeStickyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onResume() {
        // The first resume comes right after onCreate's load, so reloading starts only from the
        // second resume, for example after returning from the edit or add screens.
        if (this.resumedOnce) {
            new SongLoadTask().execute();
            // execute runs onPreExecute at once, which clears the old list, so this usually shows
            // 0 until setupAdapter rewrites the count after loading.
            songCountText.setText(this.songs.size() + " " + getString(R.string.songs));
            coverThumbnail.setImageURI(playbackHelper.getAlbumArtUri(Integer.parseInt(this.playlistItem.getImages().get(3))));
            coverBackground.setImageURI(playbackHelper.getAlbumArtUri(Integer.parseInt(this.playlistItem.getImages().get(3))));
        } else {
            this.resumedOnce = true;
        }
        super.onResume();
    }

    final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Filters only when the adapter exists and the search view is expanded. Returning true
            // marks the text change as handled.
            if (!(songAdapter == null || searchView.isIconified())) {
                songAdapter.getFilter().filter(newText);
                songAdapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default behavior; filtering
            // already happens as the text changes.
            return false;
        }
    };

    @SuppressLint("StaticFieldLeak")
    class SongLoadTask extends AsyncTask<String, Void, String> {
        SongLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            // Empties the list that is already bound before the new data arrives.
            songs.clear();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Replaces the songs reference with the database result for this playlist's id;
            // setupAdapter then binds the new list.
            songs = dbHelper.loadPlaylistSongs(playlistItem.getId(), false);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            onSongsLoaded(result);
        }

        /**
         * Rebuilds the adapter on the main thread once the songs have been replaced.
         */
        protected void onSongsLoaded(String result) {
            setupAdapter();
        }
    }
}
