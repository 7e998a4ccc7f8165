package com.calrivan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.SongAdapter;
import com.calrivan.interfaces.ArtistCallback;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.Song;
import com.calrivan.mp3player.PlayerService;
import com.calrivan.mp3player.R;
import com.calrivan.task.SongListTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.EndlessScrollListener;
import com.calrivan.utils.MusicHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Random;

/**
 * Shows all the server's songs, page by page as the user scrolls. A tap plays the list from the
 * tapped song.
 */
public class AllSongsFragment extends Fragment {

    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;

    private RecyclerView recyclerView;
    private SongAdapter adapter;
    private ArrayList<Song> songs;
    private LinearLayoutManager layoutManager;
    private MusicHelper itemRouter;

    private String errorMessage;
    /**
     * Marks the player's queue as this screen's list; the list's size is appended, so a queue
     * taken before more pages arrived is replaced.
     */
    private String queueTag = "allsongs" + new Random().nextInt(1001);
    /**
     * The next page to request. It advances only when a page returns at least one song.
     */
    private int page = 1;
    private Boolean endReached = false;
    private Boolean loading = false;

    public AllSongsFragment() {
    }

    private void loadSongs() {
        if (itemRouter.isNetworkAvailable()) {

            SongListTask asyncTask = new SongListTask(new ArtistCallback() {
                @Override
                public void onStart() {
                    // The spinner replaces the list only for the first page.
                    if (songs.size() == 0) {
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String step, String code, String error, ArrayList<Song> newSongs) {
                    if (getActivity() != null) {
                        if (step.equals("1")) {
                            if (code.equals("-1")) {
                                errorMessage = getString(R.string.err_server);
                                itemRouter.showAlert(getString(R.string.error_unauth_access), error);

                            } else if (newSongs.size() != 0) {
                                page++;
                                // The null entry at the end is SongAdapter's loading row; it stays
                                // until a page comes back empty.
                                removeLoader();
                                songs.addAll(newSongs);
                                songs.add(null);

                            } else {
                                endReached = true;
                                removeLoader();
                                errorMessage = getString(R.string.err_no_songs_found);
                            }

                        } else {
                            errorMessage = getString(R.string.err_server);
                        }

                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }, itemRouter.buildApiRequest("all_songs", page, "", "",
                    "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", null, "", ""));
            asyncTask.execute(new String[0]);

        } else {
            loading = false;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    private void removeLoader() {
        if (songs.size() > 0 && songs.get(songs.size() - 1) == null) {
            songs.remove(songs.size() - 1);
        }
    }

    /**
     * Makes the loaded songs the player's queue, unless it already is, and plays the one at
     * position.
     */
    private void playSong(int position) {
        ArrayList<Song> queue = new ArrayList<>();
        for (Song song : songs) {
            if (song != null) {
                queue.add(song);
            }
        }
        String tag = queueTag + queue.size();

        AppConfig.isPlayed = true;
        AppConfig.isOnline = true;
        AppConfig.isDownloaded = false;
        if (!AppConfig.addedFrom.equals(tag)) {
            AppConfig.playList.clear();
            AppConfig.playList.addAll(queue);
            AppConfig.addedFrom = tag;
            AppConfig.isQueueChanged = true;
        }
        AppConfig.playPos = position;

        Intent intent = new Intent(getActivity(), PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        getActivity().startService(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_all_songs, container, false);

        itemRouter = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onError(int position, String type) {
                playSong(position);
            }
        });

        songs = new ArrayList<>();
        adapter = new SongAdapter(getActivity(), songs, new ItemClickListener() {
            @Override
            public void onStart() {
                // Only the "playlist" source removes rows, so this list never empties itself.
            }

            @Override
            public void onItemClick(int position) {
                itemRouter.showInterstitialThen(position, "");
            }
        }, "songs");

        progressBar = rootView.findViewById(R.id.pb_all_songs);
        emptyContainer = rootView.findViewById(R.id.fl_empty);

        recyclerView = rootView.findViewById(R.id.rv_all_songs);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The fragment's own page field decides which page is requested.
                if (!endReached && !loading) {
                    loading = true;
                    // Posted, so the load starts after the current scroll callback returns.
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

        return rootView;
    }

    public void updateEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout;
            if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                layout = vi.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                layout = vi.inflate(R.layout.layout_err_server, null);
            } else {
                layout = vi.inflate(R.layout.layout_err_nodata, null);
            }
            TextView error_txt = layout.findViewById(R.id.tv_empty_msg);
            error_txt.setText(errorMessage);

            View erTryBtn = layout.findViewById(R.id.btn_empty_try);
            erTryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endReached = false;
                    loadSongs();
                }
            });
            emptyContainer.addView(layout);
        }
    }
}
