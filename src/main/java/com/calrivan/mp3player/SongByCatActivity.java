package com.calrivan.mp3player;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.SongAdapter;
import com.calrivan.interfaces.ArtistCallback;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.Song;
import com.calrivan.task.SongListTask;
import com.calrivan.utils.EmptyViews;
import com.calrivan.utils.EndlessScrollListener;
import com.calrivan.utils.GlobalBus;
import com.calrivan.utils.MusicHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the songs of one category, artist, album or server playlist, page by page. The extras are
 * "type" (R.string.categories, artist, albums or playlist), "id", "name" (the title) and
 * "isPush" (opened from a notification, so Back goes on to MainActivity).
 */
public class SongByCatActivity extends BaseActivity {

    Toolbar songsToolbar;
    RecyclerView songList;
    SongAdapter songAdapter;
    ArrayList<Song> songs;
    LinearLayoutManager layoutManager;
    CircularProgressBar progressBar;
    FrameLayout emptyContainer;
    MusicHelper playbackHelper;

    String type = "", id = "", name = "";
    String methodName = "", catId = "", albumId = "", artistId = "", playlistId = "";
    /**
     * Marks the player's queue as this list, so a second tap here only moves the position.
     */
    String queueKey = "";
    String errorMessage = "";
    Boolean isPush = false;
    /**
     * The next page to request. It advances only when a page returns songs.
     */
    int page = 1;
    Boolean endReached = false;
    Boolean loading = false;

    /**
     * Picks the server method and the one id field it reads from the "type" extra. Any other type
     * is taken as a server playlist.
     */
    private void chooseMethod() {
        if (type.equals(getString(R.string.categories))) {
            methodName = "cat_songs";
            catId = id;
        } else if (type.equals(getString(R.string.artist))) {
            methodName = "artist_name_songs";
            artistId = id;
        } else if (type.equals(getString(R.string.albums))) {
            methodName = "album_songs";
            albumId = id;
        } else {
            methodName = "playlist_songs";
            playlistId = id;
        }
    }

    private void loadSongs() {
        if (playbackHelper.isNetworkAvailable()) {
            new SongListTask(new ArtistCallback() {
                @Override
                public void onStart() {
                    // The spinner replaces the list only for the first page.
                    if (songs.size() == 0) {
                        emptyContainer.setVisibility(View.GONE);
                        songList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String code, String status, String message, ArrayList<Song> songsPage) {
                    if (code.equals("1")) {
                        if (status.equals("-1")) {
                            endReached = true;
                            errorMessage = getString(R.string.err_no_songs_found);
                            playbackHelper.showAlert(getString(R.string.error_unauth_access), message);
                            updateEmptyState();
                        } else if (songsPage.size() > 0) {
                            page++;
                            songs.addAll(songsPage);
                            showSongs();
                        } else {
                            // An empty page is the end of the list.
                            endReached = true;
                            errorMessage = getString(R.string.err_no_songs_found);
                            updateEmptyState();
                        }
                    } else {
                        errorMessage = getString(R.string.err_server);
                        updateEmptyState();
                    }
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            }, playbackHelper.buildApiRequest(methodName, page, "", "", "", "", catId, albumId, artistId, playlistId,
                    "", "", "", "", "", "", "", null, "", "")).execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            loading = false;
        }
    }

    private void showSongs() {
        if (songAdapter == null) {
            songAdapter = new SongAdapter(this, songs, new ItemClickListener() {
                @Override
                public void onStart() {
                    updateEmptyState();
                }

                @Override
                public void onItemClick(int position) {
                    playbackHelper.showInterstitialThen(position, "");
                }
            }, "cat");
            songList.setAdapter(songAdapter);
        } else {
            songAdapter.notifyDataSetChanged();
        }
        updateEmptyState();
    }

    /**
     * Shows the list, or for an empty list the view that matches errorMessage (no songs, no
     * internet, server error) with a retry button.
     */
    public void updateEmptyState() {
        EmptyViews.show(this, songList, emptyContainer, songs.size() > 0, errorMessage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the same page again, since page advances only on songs.
                endReached = false;
                loadSongs();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_song_by_cat, contentFrameLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        Intent intent = getIntent();
        if (intent.getStringExtra("type") != null) {
            type = intent.getStringExtra("type");
        }
        if (intent.getStringExtra("id") != null) {
            id = intent.getStringExtra("id");
        }
        if (intent.getStringExtra("name") != null) {
            name = intent.getStringExtra("name");
        }
        isPush = intent.getBooleanExtra("isPush", false);
        chooseMethod();
        queueKey = methodName + "_" + id;

        playbackHelper = new MusicHelper(this, new ErrorCallback() {
            @Override
            public void onContinue(int position, String action) {
                // The queue is replaced when it belongs to another list, or when more pages have
                // arrived here since it was filled.
                playbackHelper.playQueue(songs, position, queueKey, true, false, true);
            }
        });

        toolbar.setVisibility(View.GONE);
        songsToolbar = findViewById(R.id.toolbar_song_by_cat);
        songsToolbar.setTitle(name);
        setSupportActionBar(songsToolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        songs = new ArrayList<>();
        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.pb_song_by_cat);
        progressBar.setVisibility(View.GONE);
        songList = findViewById(R.id.rv_song_by_cat);
        layoutManager = new LinearLayoutManager(this);
        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);

        songList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int p, int totalItemsCount) {
                // The screen's own page field decides which page is asked for.
                if (!endReached && !loading) {
                    loading = true;
                    // Posted so the request starts after the scroll callback returns.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });

        loadSongs();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses the player, then closes the description sheet, then leaves; a
        // screen opened from a notification leaves to MainActivity.
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (descDialog != null && descDialog.isShowing()) {
            descDialog.dismiss();
        } else if (isPush) {
            Intent intent = new Intent(SongByCatActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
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
}
