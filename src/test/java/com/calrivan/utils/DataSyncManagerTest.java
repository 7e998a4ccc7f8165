/*
 * Checks DataSyncManager's stored lists through its public calls. The lists covered are recent
 * songs per kind, favourites, online and device playlists with their cover images, downloads, and
 * the saved about details. Each test adds songs made by song(id), so every stored field differs by
 * id and a round trip can be compared field by field. The lists are read back to check order,
 * de-duplication and separation by kind.
 */
package com.calrivan.utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrivan.host.AppTest;
import com.calrivan.item.AppDetailsModel;
import com.calrivan.item.PlaylistItem;
import com.calrivan.item.Song;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class DataSyncManagerTest extends AppTest {

    private final DataSyncManager store = new DataSyncManager(RuntimeEnvironment.getApplication());

    /**
     * Every field carries the id. For example song("2") has url "/music/2.mp3", image "img2",
     * small image "small2", duration "3:02" and views "102", so mixed-up fields show up.
     */
    private static Song song(String id) {
        return new Song(id, "cat" + id, "Pop", "Artist " + id, "/music/" + id + ".mp3", "img" + id, "small" + id,
                "Title " + id, "3:0" + id, "desc" + id, "2", "4", "10" + id, "3" + id, "ar" + id, "al" + id, "key" + id, "false");
    }

    private static List<String> ids(List<Song> songs) {
        List<String> ids = new ArrayList<>();
        for (Song s : songs) {
            ids.add(s.getId());
        }
        return ids;
    }

    /**
     * Lists the fields in constructor order so two songs can be compared value by value.
     */
    private static List<String> fields(Song s) {
        return asList(s.getId(), s.getCatId(), s.getCategory(), s.getArtist(), s.getUrl(), s.getImage(), s.getImageSmall(),
                s.getTitle(), s.getDuration(), s.getDescUrl(), s.getTotalRate(), s.getAverageRating(), s.getViews(),
                s.getDownloads(), s.getArtistId(), s.getAlbumId(), s.getSongKey(), s.getNextPage());
    }

    /**
     * Reads names from getPlaylists of the given kind, true for online and false for device.
     */
    private List<String> names(boolean online) {
        List<String> names = new ArrayList<>();
        for (PlaylistItem p : store.getPlaylists(online)) {
            names.add(p.getName());
        }
        return names;
    }

    @Test
    public void recentSongsAreNewestFirstPerKindUpToTheLimit() {
        // Adds 1, 2, 3, then 1 again online, and 4 on device.
        store.addToRecent(song("1"), true);
        store.addToRecent(song("2"), true);
        store.addToRecent(song("3"), true);
        store.addToRecent(song("1"), true);
        store.addToRecent(song("4"), false);

        // Re-adding 1 moves it to the front instead of storing it twice: the newest-first list is
        // 1, 3, 2, and a limit of 2 keeps 1, 3.
        assertEquals(asList("1", "3"), ids(store.loadRecentSongs(true, 2)));
        assertEquals(asList("1", "3", "2"), ids(store.loadRecentSongs(true, 10)));
        // Song 4 was added with false and shows only in that kind's list.
        assertEquals(asList("4"), ids(store.loadRecentSongs(false, 10)));
    }

    @Test
    public void favouritesKeepEachSongOnceLatestFirst() {
        store.addToFav(song("1"));
        store.addToFav(song("2"));
        // A second add of 1 moves it to the front, so the list is 1, 2 with no duplicate.
        store.addToFav(song("1"));
        assertEquals(asList("1", "2"), ids(store.getFavourites()));

        store.removeFromFav("1");
        assertFalse(store.isFav("1"));
        assertTrue(store.isFav("2"));
        assertEquals(asList("2"), ids(store.getFavourites()));
    }

    @Test
    public void onlineAndDevicePlaylistsAreKeptApart() {
        store.addPlaylist("Mine", true);
        // addPlaylist returns that kind's playlists, so get(0) is the only device playlist.
        String device = store.addPlaylist("On device", false).get(0).getId();
        String mine = store.getPlaylists(true).get(0).getId();
        store.addToPlaylist(song("1"), mine, true);
        store.addToPlaylist(song("2"), device, false);

        assertEquals(asList("Mine"), names(true));
        assertEquals(asList("On device"), names(false));
        assertEquals(asList("1"), ids(store.loadPlaylistSongs(mine, true)));
        // Asking for the device playlist's id as online returns nothing, so ids are looked up
        // within one kind only.
        assertEquals(asList(), ids(store.loadPlaylistSongs(device, true)));

        // Removing with the wrong kind leaves the device playlist in place.
        store.removePlaylist(device, true);
        assertEquals(asList("On device"), names(false));
        store.removePlaylist(device, false);
        assertEquals(asList(), names(false));
        assertEquals(asList(), ids(store.loadPlaylistSongs(device, false)));
    }

    @Test
    public void playlistCoversAreItsFirstFourSongImages() {
        String full = store.addPlaylist("Full", true).get(0).getId();
        // Song 2 is added twice; the stored list below keeps it once, giving 1 to 5.
        for (String id : asList("1", "2", "3", "2", "4", "5")) {
            store.addToPlaylist(song(id), full, true);
        }
        // addPlaylist's result puts the new "One" at index 1, after "Full".
        String one = store.addPlaylist("One", true).get(1).getId();
        store.addToPlaylist(song("6"), one, true);
        store.addPlaylist("Empty", false);

        assertEquals(asList("1", "2", "3", "4", "5"), ids(store.loadPlaylistSongs(full, true)));
        // filled in reverse: the first song's image at index 3, which the covers and header show
        assertEquals(asList("img4", "img3", "img2", "img1"), store.getPlaylists(true).get(0).getImages());
        // With one song, the first three slots are empty strings and the last holds img6.
        assertEquals(asList("", "", "", "img6"), store.getPlaylists(true).get(1).getImages());
        // An empty device playlist has "0" in all four slots, unlike the empty strings of an
        // online one.
        assertEquals(asList("0", "0", "0", "0"), store.getPlaylists(false).get(0).getImages());
    }

    @Test
    public void removeFromPlaylistTakesTheSongOutOfItsKindOnly() {
        String a = store.addPlaylist("A", true).get(0).getId();
        String b = store.addPlaylist("B", true).get(1).getId();
        String device = store.addPlaylist("C", false).get(0).getId();
        store.addToPlaylist(song("1"), a, true);
        store.addToPlaylist(song("2"), a, true);
        store.addToPlaylist(song("1"), b, true);
        store.addToPlaylist(song("1"), device, false);

        // Removing song 1 as online takes it out of both online playlists, A and B, but not out of
        // the device playlist C.
        store.removeFromPlaylist("1", true);

        assertEquals(asList("2"), ids(store.loadPlaylistSongs(a, true)));
        assertEquals(asList(), ids(store.loadPlaylistSongs(b, true)));
        assertEquals(asList("1"), ids(store.loadPlaylistSongs(device, false)));
    }

    @Test
    public void downloadsKeepTheWholeSongWithItsFilePath() {
        store.addToDownloads(song("1"));
        store.addToDownloads(song("2"));

        assertTrue(store.isDownloaded("1"));
        // Newest first: 2 was added after 1.
        assertEquals(asList("2", "1"), ids(store.getDownloads()));
        // Compares all eighteen fields of the stored song with a fresh song("2"), so nothing is
        // lost between storing and loading.
        assertEquals(fields(song("2")), fields(store.getDownloads().get(0)));

        store.removeFromDownload("1");
        assertFalse(store.isDownloaded("1"));
        assertEquals(asList("2"), ids(store.getDownloads()));
    }

    @Test
    public void aboutDetailsRoundTripAndNoneStoredIsFalse() {
        // With nothing set, load and save both return false, and load leaves aboutInfo null.
        AppConfig.aboutInfo = null;
        assertFalse(store.loadAbout());
        assertFalse(store.saveAbout());
        assertNull(AppConfig.aboutInfo);

        AppConfig.aboutInfo = new AppDetailsModel("Old", "", "", "", "", "", "", "", "", "");
        // A first save, which the later save must overwrite for the ten fields below to match.
        assertTrue(store.saveAbout());
        AppDetailsModel about = new AppDetailsModel("Tunes", "logo.png", "About us", "1.2", "Calrivan", "555",
                "hi@tunes.example", "tunes.example", "tunes.example/privacy", "Dev team");
        AppConfig.aboutInfo = about;
        assertTrue(store.saveAbout());
        // Cleared so the values read below can only come from loadAbout.
        AppConfig.aboutInfo = null;

        assertTrue(store.loadAbout());
        AppDetailsModel back = AppConfig.aboutInfo;
        assertEquals(asList(about.getAppName(), about.getAppLogo(), about.getAppDescription(), about.getAppVersion(),
                        about.getAppCompany(), about.getAppContact(), about.getAppEmail(), about.getAppWebsite(),
                        about.getAppPrivacyUrl(), about.getAppTermsUrl()),
                asList(back.getAppName(), back.getAppLogo(), back.getAppDescription(), back.getAppVersion(),
                        back.getAppCompany(), back.getAppContact(), back.getAppEmail(), back.getAppWebsite(),
                        back.getAppPrivacyUrl(), back.getAppTermsUrl()));
    }
}
