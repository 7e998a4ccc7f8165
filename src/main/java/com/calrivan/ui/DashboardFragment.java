/*
 * Builds the home screen from one "home" request and the device's recent-song store. requestList
 * sends page 0 with the device's ANDROID_ID, and a successful reply refills the banner, artist,
 * album and song lists. updateEmptyState then reloads the recents, draws a new queue tag,
 * refreshes every adapter and hides the sections that have no entries. Taps on the horizontal
 * lists go through routeTaps, and taps on the song and recent rows go through their adapters'
 * listeners. Both paths reach the ErrorCallback, whose type string picks what to play or open.
 */
package com.calrivan.ui;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.AlbumAdapter;
import com.calrivan.adapter.HomeArtistAdapter;
import com.calrivan.adapter.RecentAdapter;
import com.calrivan.adapter.SongAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.interfaces.SearchResultCallback;
import com.calrivan.item.Artist;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.PlaylistInfo;
import com.calrivan.item.Song;
import com.calrivan.mp3player.R;
import com.calrivan.task.HomeTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.MusicHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Random;

/**
 * The home screen: the banners, latest artists, latest albums and songs of the "home" reply, and
 * the recently played songs kept on the device. A tap plays a song or a banner's songs, or opens
 * the artist's page or the album's songs.
 */
public class DashboardFragment extends BaseListFragment {

    private LinearLayout bannerSection, artistSection, albumSection, songSection, recentSection;

    private BannerAdapter bannerAdapter;
    private HomeArtistAdapter artistAdapter;
    private AlbumAdapter albumAdapter;
    private SongAdapter songAdapter;
    private RecentAdapter recentAdapter;

    private ArrayList<PlaylistInfo> banners;
    private ArrayList<Artist> artists;
    private ArrayList<EqualizerChangeEvent> albums;
    private ArrayList<Song> songs;
    private ArrayList<Song> recentSongs;

    /**
     * Marks the player's queue as one of this screen's lists; the list's name is appended. A new
     * tag is drawn each time the lists are refilled.
     */
    private String queueKey = "";

    public DashboardFragment() {
    }

    @Override
    protected void requestList() {
        // The device's ANDROID_ID goes in as the third argument, and page 0 is sent because this
        // screen loads one reply rather than pages.
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        HomeTask asyncTask = new HomeTask(new SearchResultCallback() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onLoaded(String result, ArrayList<PlaylistInfo> newBanners, ArrayList<EqualizerChangeEvent> newAlbums,
                                 ArrayList<Artist> newArtists, ArrayList<Song> newSongs) {
                // A reply that arrives after the fragment has left its activity is dropped, since
                // getString needs the fragment attached.
                if (getActivity() != null) {
                    // Only result "1" replaces the lists. Any other result leaves the previous
                    // entries in place, so after a failed reload the old content still shows, and
                    // the server-error view appears only when every list is empty.
                    if (result.equals("1")) {
                        banners.clear();
                        banners.addAll(newBanners);
                        artists.clear();
                        artists.addAll(newArtists);
                        albums.clear();
                        albums.addAll(newAlbums);
                        songs.clear();
                        songs.addAll(newSongs);
                        // This is set even on success, because showState uses it only when all
                        // four server lists came back empty.
                        errorMessage = getString(R.string.err_no_data_found);
                    } else {
                        errorMessage = getString(R.string.err_server);
                    }
                    // Both branches end here, and the spinner shown in onStart is hidden after the
                    // new state is drawn.
                    updateEmptyState();
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, musicHelper.buildApiRequest("home", 0, deviceId, "",
                "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", null, "", ""));
        asyncTask.execute(new String[0]);
    }

    /**
     * Shows each section that has entries, or the empty view when none has.
     */
    @Override
    protected void updateEmptyState() {
        // A new tag from 0 to 1000 is drawn on each refill, for example "home417". A song tap then
        // plays under "home417songs", which differs from any key taken before the refill.
        queueKey = "home" + new Random().nextInt(1001);
        recentSongs.clear();
        // The recents are read from the device on every call, including the no-network path
        // through onNoNetwork, so they can fill even when no server request ran.
        recentSongs.addAll(new DataSyncManager(getActivity()).loadRecentSongs(true, AppConfig.recentLimit));

        bannerAdapter.notifyDataSetChanged();
        artistAdapter.notifyDataSetChanged();
        albumAdapter.notifyDataSetChanged();
        songAdapter.notifyDataSetChanged();
        recentAdapter.notifyDataSetChanged();

        // Each section hides on its own, so a reply with albums but no banners shows only the
        // album block among those two.
        bannerSection.setVisibility(banners.size() > 0 ? View.VISIBLE : View.GONE);
        artistSection.setVisibility(artists.size() > 0 ? View.VISIBLE : View.GONE);
        albumSection.setVisibility(albums.size() > 0 ? View.VISIBLE : View.GONE);
        songSection.setVisibility(songs.size() > 0 ? View.VISIBLE : View.GONE);
        recentSection.setVisibility(recentSongs.size() > 0 ? View.VISIBLE : View.GONE);

        // The recents are left out of this sum, so only the four server lists decide between the
        // content and the empty view.
        showState(banners.size() + artists.size() + albums.size() + songs.size() > 0);
    }

    /**
     * This is the shared setup for all five lists. Nested scrolling is turned off for each list
     * inside the scrolling content view that holds them.
     */
    private RecyclerView setUpList(View rootView, int id, int orientation) {
        RecyclerView list = rootView.findViewById(id);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), orientation, false));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setNestedScrollingEnabled(false);
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Every tap path ends here with a position in the list named by type. The five case
        // strings match the ones passed to routeTaps and showInterstitialThen below, and any other
        // type does nothing.
        musicHelper = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onContinue(int position, String type) {
                switch (type) {
                    case "banner":
                        // A banner plays its own song list from the first song, tagged with the
                        // current queue tag plus "banner" and the banner's id, for example
                        // "home417banner" followed by the id.
                        musicHelper.playQueue(banners.get(position).getSongs(), 0, queueKey + "banner" + banners.get(position).getId(),
                                true, false, false);
                        break;
                    case "artist":
                        openArtist(artists.get(position));
                        break;
                    case "album":
                        openSongs(R.string.albums, albums.get(position));
                        break;
                    case "song":
                        // Song and recent taps queue the whole list and start at the tapped
                        // position.
                        musicHelper.playQueue(songs, position, queueKey + "songs", true, false, false);
                        break;
                    case "recent":
                        musicHelper.playQueue(recentSongs, position, queueKey + "recent", true, false, false);
                        break;
                }
            }
        });

        // These lists are created once and handed to the adapters. onLoaded and updateEmptyState
        // refill them in place with clear and addAll, so the adapters keep the same references.
        banners = new ArrayList<>();
        artists = new ArrayList<>();
        albums = new ArrayList<>();
        songs = new ArrayList<>();
        recentSongs = new ArrayList<>();

        // The content view holds every section, so showLoading and showState hide or show them all
        // together.
        bindViews(rootView, R.id.nsv_home, R.id.pb_home);
        bannerSection = rootView.findViewById(R.id.ll_home_banner);
        artistSection = rootView.findViewById(R.id.ll_home_artist);
        albumSection = rootView.findViewById(R.id.ll_home_album);
        songSection = rootView.findViewById(R.id.ll_home_songs);
        recentSection = rootView.findViewById(R.id.ll_home_recent);

        RecyclerView bannerList = setUpList(rootView, R.id.rv_home_banner, LinearLayoutManager.HORIZONTAL);
        bannerAdapter = new BannerAdapter();
        bannerList.setAdapter(bannerAdapter);
        routeTaps(bannerList, "banner");

        RecyclerView artistList = setUpList(rootView, R.id.rv_home_artist, LinearLayoutManager.HORIZONTAL);
        artistAdapter = new HomeArtistAdapter(artists);
        artistList.setAdapter(artistAdapter);
        routeTaps(artistList, "artist");

        RecyclerView albumList = setUpList(rootView, R.id.rv_home_album, LinearLayoutManager.HORIZONTAL);
        albumAdapter = new AlbumAdapter(getActivity(), albums, false);
        albumList.setAdapter(albumAdapter);
        routeTaps(albumList, "album");

        // Song and recent rows take their taps through the adapters' listeners instead of
        // routeTaps, and those listeners pass the matching type string.
        RecyclerView songList = setUpList(rootView, R.id.rv_home_songs, LinearLayoutManager.VERTICAL);
        songAdapter = new SongAdapter(getActivity(), songs, new ItemClickListener() {
            @Override
            public void onStart() {
                // Only the "playlist" source removes rows, so this list never empties itself.
            }

            @Override
            public void onItemClick(int position) {
                musicHelper.showInterstitialThen(position, "song");
            }
        }, "home");
        songList.setAdapter(songAdapter);

        RecyclerView recentList = setUpList(rootView, R.id.rv_home_recent, LinearLayoutManager.HORIZONTAL);
        recentAdapter = new RecentAdapter(getActivity(), recentSongs, new ItemClickListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onItemClick(int position) {
                musicHelper.showInterstitialThen(position, "recent");
            }
        });
        recentList.setAdapter(recentAdapter);

        // This runs last, after musicHelper and all five adapters exist, since updateEmptyState
        // notifies every adapter.
        loadList();

        return rootView;
    }

    /**
     * The banner cards: image, title and sort info. HomeTask builds each PlaylistInfo with the
     * banner image in its artist slot and the sort info in its artwork slot.
     */
    private class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

        @Override
        public int getItemCount() {
            // This reads the fragment's banners list directly, so the notifyDataSetChanged call in
            // updateEmptyState is enough after a refill.
            return banners.size();
        }

        @Override
        public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_home_banner, parent, false);
            return new BannerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, int position) {
            holder.title.setText(banners.get(position).getName());
            holder.info.setText(banners.get(position).getArtwork());
            holder.cover.setImageURI(banners.get(position).getArtist());
        }

        class BannerViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView info;
            SimpleDraweeView cover;

            BannerViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.tv_banner_title);
                info = view.findViewById(R.id.tv_banner_info);
                cover = view.findViewById(R.id.iv_banner);
            }
        }
    }
}
