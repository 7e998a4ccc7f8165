/*
 * Loads the home screen data in one request: banners with their songs, latest artists, latest
 * albums and related songs. Unlike the list tasks, ONLINE_MP3 here is an object holding four
 * arrays. fetchHome reads them in a fixed order: home_banner, latest_artist, latest_album,
 * related_songs_home. onPreExecute calls listener.onStart, doInBackground runs fetchHome on a
 * worker thread, and onPostExecute passes the "1"/"0" result and all four lists to the
 * SearchResultCallback through deliverHome. No success code or message is read from this response.
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.SearchResultCallback;
import com.calrivan.item.Artist;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.PlaylistInfo;
import com.calrivan.item.Song;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeTask extends AsyncTask {

    private SearchResultCallback listener;
    private RequestBody request;
    /**
     * Each banner becomes a PlaylistInfo that carries its own song list.
     */
    private ArrayList<PlaylistInfo> banners = new ArrayList<>();
    private ArrayList<EqualizerChangeEvent> albums = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();

    public HomeTask(SearchResultCallback listener, RequestBody request){

        this.listener = listener;
        this.request = request;
    }

    /**
     * Returns "1" only if all four arrays and every field inside them were read; any missing key
     * or malformed JSON gives "0". Because the arrays are read in order, a failure in latest_album
     * leaves banners and artists filled and albums partly filled. The related songs list stays
     * empty, and the listener still receives all four lists.
     */
    protected String fetchHome(String... params) {

        try {
            String response = ApiClient.getResponse(AppConfig.serverUrl, request);

            JSONObject jsonRootObject = new JSONObject(response);

            // getJSONObject throws if ONLINE_MP3 is an array or absent, so a list-style or
            // status-only response yields "0".
            JSONObject jsonRoot = jsonRootObject.getJSONObject("ONLINE_MP3");

            JSONArray bannerArray = jsonRoot.getJSONArray("home_banner");

            for (int i = 0; i < bannerArray.length(); i++) {

                JSONObject jsonObject = bannerArray.getJSONObject(i);

                String bannerId = jsonObject.getString("bid");
                String bannerTitle = jsonObject.getString("banner_title");
                String bannerSortInfo = jsonObject.getString("banner_sort_info");
                String bannerImage = jsonObject.getString("banner_image");
                String totalSongs = jsonObject.getString("total_songs");

                // Song Detail
                JSONArray songArray = jsonObject.getJSONArray("songs_list");

                // A new list for each banner keeps each banner's songs separate.
                ArrayList<Song> songList = new ArrayList<>();

                for (int j = 0; j < songArray.length(); j++) {

                    JSONObject jsonObjectS = songArray.getJSONObject(j);

                    String id = jsonObjectS.getString("id");
                    String artistId = jsonObjectS.getString("mp3_sanatci_id");
                    String albumId = jsonObjectS.getString("s_album_id");
                    String categoryId = jsonObjectS.getString("cat_id");
                    String categoryName = jsonObjectS.getString("category_name");
                    String artistName = jsonObjectS.getString("mp3_artist");
                    String title = jsonObjectS.getString("mp3_title");
                    String url = jsonObjectS.getString("mp3_url");
                    String description = jsonObjectS.getString("mp3_description");
                    String duration = jsonObjectS.getString("mp3_duration");
                    // Only spaces are percent-encoded, so "img/my song.jpg" becomes
                    // "img/my%20song.jpg"; all other characters are left as they are.
                    String thumbnailLarge = jsonObjectS.getString("mp3_thumbnail_b").replace(" ", "%20");
                    String thumbnailSmall = jsonObjectS.getString("mp3_thumbnail_s").replace(" ", "%20");
                    String totalRate = jsonObjectS.getString("total_rate");
                    String rateAvg = jsonObjectS.getString("rate_avg");
                    String totalViews = jsonObjectS.getString("total_views");
                    String totalDownload = jsonObjectS.getString("total_download");
                    String songId = jsonObjectS.getString("song_id");
                    String nextPage = jsonObjectS.getString("next_page");

                    // The argument order differs from the order the fields are read: artistId and
                    // albumId are passed near the end, after totalDownload.
                    Song song = new Song(id, categoryId, categoryName, artistName, url, thumbnailLarge, thumbnailSmall, title, duration, description, totalRate, rateAvg, totalViews, totalDownload, artistId, albumId, songId, nextPage);
                    songList.add(song);
                }

                // bannerImage is passed before bannerSortInfo, the reverse of the order in which
                // they are read.
                PlaylistInfo playlistInfo = new PlaylistInfo(bannerId, bannerTitle, bannerImage, bannerSortInfo, totalSongs, songList);

                banners.add(playlistInfo);
            }

            // Artists are read before albums, but the callback receives albums before artists.
            JSONArray artistArray = jsonRoot.getJSONArray("latest_artist");

            for (int j = 0; j < artistArray.length(); j++) {

                JSONObject jsonObject = artistArray.getJSONObject(j);

                String id = jsonObject.getString("id");
                String artistName = jsonObject.getString("artist_name");
                String artistImage = jsonObject.getString("artist_image");
                String artistImageThumb = jsonObject.getString("artist_image_thumb");
                String nextPage = jsonObject.getString("next_page");

                Artist artist = new Artist(id, artistName, artistImage, artistImageThumb, nextPage);

                artists.add(artist);
            }

            JSONArray albumArray = jsonRoot.getJSONArray("latest_album");

            for (int i = 0; i < albumArray.length(); i++) {

                JSONObject jsonObject = albumArray.getJSONObject(i);

                String albumId = jsonObject.getString("aid");
                String albumName = jsonObject.getString("album_name");
                String albumImage = jsonObject.getString("album_image");
                String albumImageThumb = jsonObject.getString("album_image_thumb");
                String nextPage = jsonObject.getString("next_page");

                EqualizerChangeEvent album = new EqualizerChangeEvent(albumId, albumName, albumImage, albumImageThumb, nextPage);

                albums.add(album);
            }

            // These songs go into the task-level songs list, not into any banner.
            JSONArray relatedSongArray = jsonRoot.getJSONArray("related_songs_home");

                for (int i = 0; i < relatedSongArray.length(); i++) {

                    JSONObject jsonObjectS = relatedSongArray.getJSONObject(i);

                    String id = jsonObjectS.getString("id");
                    String artistId = jsonObjectS.getString("mp3_sanatci_id");
                    String albumId = jsonObjectS.getString("s_album_id");
                    String categoryId = jsonObjectS.getString("cat_id");
                    String categoryName = jsonObjectS.getString("category_name");
                    String artistName = jsonObjectS.getString("mp3_artist");
                    String title = jsonObjectS.getString("mp3_title");
                    String url = jsonObjectS.getString("mp3_url");
                    String description = jsonObjectS.getString("mp3_description");
                    String duration = jsonObjectS.getString("mp3_duration");
                    String thumbnailLarge = jsonObjectS.getString("mp3_thumbnail_b").replace(" ", "%20");
                    String thumbnailSmall = jsonObjectS.getString("mp3_thumbnail_s").replace(" ", "%20");
                    String totalRate = jsonObjectS.getString("total_rate");
                    String rateAvg = jsonObjectS.getString("rate_avg");
                    String totalViews = jsonObjectS.getString("total_views");
                    String totalDownload = jsonObjectS.getString("total_download");
                    String songId = jsonObjectS.getString("song_id");
                    String nextPage = jsonObjectS.getString("next_page");

                    Song song = new Song(id, categoryId, categoryName, artistName, url, thumbnailLarge, thumbnailSmall, title, duration, description, totalRate, rateAvg, totalViews, totalDownload, artistId, albumId, songId, nextPage);

                    songs.add(song);
                }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }

    protected void deliverHome(String result){

        // Each list may be empty with result "1" if the server sent an empty array for it.
        listener.onLoaded(result, banners, albums, artists, songs);

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {

        listener.onStart();

        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchHome();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverHome((String) result);
    }
}
