package com.calrivan.mp3player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.OfflineSongAdapter;
import com.calrivan.adapter.PlaylistAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.PlaylistItem;
import com.calrivan.item.Song;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.EmptyViews;
import com.calrivan.utils.GlobalBus;
import com.calrivan.utils.MusicHelper;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The music library: the device's songs (a tap plays them as an offline queue) and, on the second
 * tab, the offline playlists (a tap opens SongByOFFPlaylistActivity with the PlaylistItem as
 * "item").
 */
public class OfflineMusicActivity extends BaseActivity {

    private static final int STORAGE_REQUEST_CODE = 103;

    Toolbar libraryToolbar;
    TabLayout tabLayout;
    RecyclerView songsRecycler, playlistsRecycler;
    FrameLayout emptyContainer;
    CircularProgressBar progressBar;
    OfflineSongAdapter songAdapter;
    PlaylistAdapter playlistAdapter;
    ArrayList<Song> songs;
    ArrayList<PlaylistItem> playlists;
    MusicHelper playbackHelper;
    /**
     * Marks the player's queue as this screen's scan; drawn once per screen, since a new screen
     * scans again.
     */
    String queueKey = "";
    Boolean scanning = false;

    private String audioPermission() {
        // Android 13 split the storage permission; audio files need READ_MEDIA_AUDIO there.
        if (Build.VERSION.SDK_INT >= 33) {
            return "android.permission.READ_MEDIA_AUDIO";
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Scans the device unless the permission is still missing, in which case it is asked for and
     * the scan runs from onRequestPermissionsResult.
     */
    private void loadSongs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, audioPermission()) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{audioPermission()}, STORAGE_REQUEST_CODE);
            updateEmptyState();
            return;
        }
        new SongScanTask().execute();
    }

    private void loadPlaylists() {
        playlists.clear();
        playlists.addAll(dbHelper.getPlaylists(false));
        playlistAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private boolean isPlaylistTab() {
        return tabLayout.getSelectedTabPosition() == 1;
    }

    /**
     * Shows the list of the selected tab, or the no-data view when that list is empty.
     */
    public void updateEmptyState() {
        RecyclerView shown = isPlaylistTab() ? playlistsRecycler : songsRecycler;
        RecyclerView hidden = isPlaylistTab() ? songsRecycler : playlistsRecycler;
        int count = isPlaylistTab() ? playlists.size() : songs.size();
        hidden.setVisibility(View.GONE);

        // While a scan runs, only the spinner shows.
        if (count == 0 && !isPlaylistTab() && scanning) {
            shown.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);
            return;
        }
        // Nothing on the device changes by retrying.
        EmptyViews.show(this, shown, emptyContainer, count > 0,
                getString(isPlaylistTab() ? R.string.err_no_playlist_found : R.string.err_no_songs_found), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_offline_music, contentFrameLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        queueKey = "offlinemusic" + System.currentTimeMillis();
        playbackHelper = new MusicHelper(this, new ErrorCallback() {
            @Override
            public void onContinue(int position, String action) {
                playbackHelper.playQueue(songs, position, queueKey, false, false, true);
            }
        });

        toolbar.setVisibility(View.GONE);
        libraryToolbar = findViewById(R.id.toolbar_music_library);
        libraryToolbar.setTitle(getString(R.string.music_library));
        setSupportActionBar(libraryToolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.pb_music_library);
        progressBar.setVisibility(View.GONE);

        songs = new ArrayList<>();
        songsRecycler = findViewById(R.id.rv_music_library_songs);
        songsRecycler.setLayoutManager(new LinearLayoutManager(this));
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);
        songAdapter = new OfflineSongAdapter(this, songs, new ItemClickListener() {
            @Override
            public void onStart() {
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                playbackHelper.showInterstitialThen(position, "");
            }
        }, getString(R.string.songs));
        songsRecycler.setAdapter(songAdapter);

        playlists = new ArrayList<>();
        playlistsRecycler = findViewById(R.id.rv_music_library_playlists);
        playlistsRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        playlistsRecycler.setItemAnimator(new DefaultItemAnimator());
        playlistsRecycler.setHasFixedSize(true);
        playlistAdapter = new PlaylistAdapter(this, playlists, new ItemClickListener() {
            @Override
            public void onStart() {
                // The last playlist was removed from the row menu.
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(OfflineMusicActivity.this, SongByOFFPlaylistActivity.class);
                intent.putExtra("item", playlistAdapter.getPlaylist(position));
                startActivity(intent);
            }
        }, false);
        playlistsRecycler.setAdapter(playlistAdapter);

        tabLayout = findViewById(R.id.tab_music_library);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.songs)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.playlist)));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Playlists made from a song's row menu meanwhile show up on the tab.
                if (tab.getPosition() == 1) {
                    loadPlaylists();
                } else {
                    updateEmptyState();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        loadSongs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the playlists on start, and again after one was edited or deleted on the screen
        // opened from here.
        loadPlaylists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new SongScanTask().execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses the player, then closes the description sheet, then leaves.
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (descDialog != null && descDialog.isShowing()) {
            descDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Redraws the playing marker when the play state changes, then drops the sticky event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(EqualizerChangeEvent equalizerChangeEvent) {
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
        GlobalBus.getBus().removeStickyEvent(equalizerChangeEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills AppConfig.offlineSongs from MediaStore in the background, then shows a copy of it, so
     * the adapter's list never changes off the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    class SongScanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            scanning = true;
            if (songs.size() == 0) {
                progressBar.setVisibility(View.VISIBLE);
            }
            updateEmptyState();
        }

        @Override
        protected Void doInBackground(Void... params) {
            new MusicHelper(OfflineMusicActivity.this).scanLocalSongs();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            songs.clear();
            songs.addAll(AppConfig.offlineSongs);
            scanning = false;
            progressBar.setVisibility(View.GONE);
            songAdapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }
}
