package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The replacement server's store and the API methods over it: the catalogue read from
 * /stubserver/catalog.json plus what the app writes at run time (users, ratings per device,
 * views, downloads, reports, suggestions), all in memory. Every method is synchronized on the
 * store; the reply is the value of the "ONLINE_MP3" key.
 */
final class CatalogStore {

    /** Records per page for every paged list. */
    static final int PAGE_SIZE = 4;
    static final String CATALOG_RESOURCE = "/stubserver/catalog.json";

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern FILE_EXT = Pattern.compile("\\.[A-Za-z0-9]{1,5}");

    /** An uploaded file part. */
    static final class Upload {
        final String fileName;
        final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static final class Category {
        String id;
        String name;
    }

    private static final class Artist {
        String id;
        String name;
        String image;
    }

    private static final class Album {
        String id;
        String name;
        String artistId;
        String image;
    }

    private static final class Song {
        String id;
        String key;
        String title;
        String catId;
        String artistId;
        String albumId;
        String audio;
        String image;
        String description;
        String duration;
        int views;
        int downloads;
        /** device_id -> rate 1..5 */
        final Map<String, Integer> ratings = new LinkedHashMap<>();
    }

    private static final class Playlist {
        String id;
        String name;
        String image;
        final List<String> songIds = new ArrayList<>();
    }

    private static final class Banner {
        String id;
        String title;
        String sortInfo;
        String image;
        final List<String> songIds = new ArrayList<>();
    }

    private static final class User {
        String id;
        String name;
        String email;
        String phone;
        String salt;
        String passwordHash;
    }

    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final Map<String, Artist> artists = new LinkedHashMap<>();
    private final Map<String, Album> albums = new LinkedHashMap<>();
    private final Map<String, Song> songs = new LinkedHashMap<>();
    private final Map<String, Playlist> playlists = new LinkedHashMap<>();
    private final List<Banner> banners = new ArrayList<>();

    private final Map<String, User> users = new LinkedHashMap<>();
    private int nextUserId = 1;
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final List<Map<String, String>> suggestions = new ArrayList<>();
    private final List<String> resetRequests = new ArrayList<>();
    private Path uploadDir;
    private final SecureRandom random = new SecureRandom();

    private CatalogStore() {
    }

    // ---------------------------------------------------------------- loading

    static CatalogStore load() {
        try (InputStream in = CatalogStore.class.getResourceAsStream(CATALOG_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("class path resource " + CATALOG_RESOURCE + " not found");
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            JsonObject root = new Gson().fromJson(reader, JsonObject.class);
            CatalogStore store = new CatalogStore();
            store.read(root);
            return store;
        } catch (IOException e) {
            throw new UncheckedIOException("could not read " + CATALOG_RESOURCE, e);
        }
    }

    private void read(JsonObject root) {
        for (JsonElement e : root.getAsJsonArray("categories")) {
            JsonObject o = e.getAsJsonObject();
            Category c = new Category();
            c.id = o.get("cid").getAsString();
            c.name = o.get("category_name").getAsString();
            categories.put(c.id, c);
        }
        for (JsonElement e : root.getAsJsonArray("artists")) {
            JsonObject o = e.getAsJsonObject();
            Artist a = new Artist();
            a.id = o.get("id").getAsString();
            a.name = o.get("artist_name").getAsString();
            a.image = o.get("image").getAsString();
            artists.put(a.id, a);
        }
        for (JsonElement e : root.getAsJsonArray("albums")) {
            JsonObject o = e.getAsJsonObject();
            Album a = new Album();
            a.id = o.get("aid").getAsString();
            a.name = o.get("album_name").getAsString();
            a.artistId = o.get("artist_id").getAsString();
            a.image = o.get("image").getAsString();
            albums.put(a.id, a);
        }
        for (JsonElement e : root.getAsJsonArray("songs")) {
            JsonObject o = e.getAsJsonObject();
            Song s = new Song();
            s.id = o.get("id").getAsString();
            s.key = o.get("song_id").getAsString();
            s.title = o.get("mp3_title").getAsString();
            s.catId = o.get("cat_id").getAsString();
            s.artistId = o.get("artist_id").getAsString();
            s.albumId = o.get("album_id").getAsString();
            s.audio = o.get("audio").getAsString();
            s.image = o.get("image").getAsString();
            s.description = o.get("description").getAsString();
            s.duration = o.get("mp3_duration").getAsString();
            s.views = o.get("total_views").getAsInt();
            s.downloads = o.get("total_download").getAsInt();
            if (o.has("ratings")) {
                for (Map.Entry<String, JsonElement> r : o.getAsJsonObject("ratings").entrySet()) {
                    s.ratings.put(r.getKey(), r.getValue().getAsInt());
                }
            }
            if (!categories.containsKey(s.catId) || !artists.containsKey(s.artistId) || !albums.containsKey(s.albumId)) {
                throw new IllegalStateException("song " + s.id + " names an unknown category, artist or album");
            }
            songs.put(s.id, s);
        }
        for (JsonElement e : root.getAsJsonArray("playlists")) {
            JsonObject o = e.getAsJsonObject();
            Playlist p = new Playlist();
            p.id = o.get("pid").getAsString();
            p.name = o.get("playlist_name").getAsString();
            p.image = o.get("image").getAsString();
            for (JsonElement id : o.getAsJsonArray("songs")) {
                p.songIds.add(knownSong(id.getAsString()));
            }
            playlists.put(p.id, p);
        }
        for (JsonElement e : root.getAsJsonArray("home_banners")) {
            JsonObject o = e.getAsJsonObject();
            Banner b = new Banner();
            b.id = o.get("bid").getAsString();
            b.title = o.get("banner_title").getAsString();
            b.sortInfo = o.get("banner_sort_info").getAsString();
            b.image = o.get("image").getAsString();
            for (JsonElement id : o.getAsJsonArray("songs")) {
                b.songIds.add(knownSong(id.getAsString()));
            }
            banners.add(b);
        }
    }

    private String knownSong(String id) {
        if (!songs.containsKey(id)) {
            throw new IllegalStateException("catalogue names unknown song " + id);
        }
        return id;
    }

    // ---------------------------------------------------------------- read-back for tests

    synchronized List<Map<String, String>> getReports() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> r : reports) {
            copy.add(new LinkedHashMap<>(r));
        }
        return copy;
    }

    synchronized List<Map<String, String>> getSuggestions() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> s : suggestions) {
            copy.add(new LinkedHashMap<>(s));
        }
        return copy;
    }

    synchronized Path getUploadDir() {
        return uploadDir;
    }

    // ---------------------------------------------------------------- dispatch

    /** Runs one API method; the result is the value of the reply's "ONLINE_MP3" key. */
    synchronized JsonElement handle(String method, JsonObject req, String baseUrl, Upload upload) {
        switch (method) {
            case "app_details":
                return appDetails();
            case "home":
                return home(req, baseUrl);
            case "artist_list":
                return page(new ArrayList<>(artists.values()), pageOf(req), baseUrl, this::artistJson);
            case "album_list":
                return page(new ArrayList<>(albums.values()), pageOf(req), baseUrl, this::albumJson);
            case "all_songs":
                return page(new ArrayList<>(songs.values()), pageOf(req), baseUrl, this::songJson);
            case "artist_album_list":
                return artistAlbums(req, baseUrl);
            case "cat_songs":
                return songsWhere(req, baseUrl, "cat_id", s -> s.catId);
            case "album_songs":
                return songsWhere(req, baseUrl, "album_id", s -> s.albumId);
            case "artist_name_songs":
                return songsWhere(req, baseUrl, "artist_id", s -> s.artistId);
            case "playlist_songs":
                return playlistSongs(req, baseUrl);
            case "playlist":
                return playlist(req, baseUrl);
            case "song_search":
                return search(req, baseUrl);
            case "single_song":
                return singleSong(req, baseUrl);
            case "song_rating":
                return rate(req);
            case "song_download":
                return download(req);
            case "user_register":
                return register(req);
            case "user_login":
                return login(req);
            case "forgot_pass":
                return forgotPassword(req);
            case "user_profile":
                return profile(req);
            case "user_profile_update":
                return updateProfile(req);
            case "song_report":
                return report(req);
            case "song_suggest":
                return suggest(req, upload);
            default:
                return status("0", "Unknown method");
        }
    }

    // ---------------------------------------------------------------- methods

    /*
     * The app's access (licence) check. This stand-in ALWAYS refuses with success "-1": no
     * setting, catalogue data or request field makes it pass. The app's own licensing answer
     * can't be had, and a stand-in must not grant access in its place.
     */
    private JsonArray appDetails() {
        return status("-1", "This app is not authorised: the access check refused it.");
    }

    private JsonObject home(JsonObject req, String baseUrl) {
        JsonObject home = new JsonObject();

        JsonArray bannerArray = new JsonArray();
        for (Banner b : banners) {
            JsonObject o = new JsonObject();
            o.addProperty("bid", b.id);
            o.addProperty("banner_title", b.title);
            o.addProperty("banner_sort_info", b.sortInfo);
            o.addProperty("banner_image", mediaUrl(baseUrl, b.image));
            o.addProperty("total_songs", String.valueOf(b.songIds.size()));
            JsonArray list = new JsonArray();
            for (String id : b.songIds) {
                list.add(songJson(songs.get(id), baseUrl, "false"));
            }
            o.add("songs_list", list);
            bannerArray.add(o);
        }
        home.add("home_banner", bannerArray);

        // The newest records are the last ones in the catalogue.
        List<Artist> newestArtists = new ArrayList<>(artists.values());
        Collections.reverse(newestArtists);
        home.add("latest_artist", firstPage(newestArtists, baseUrl, this::artistJson));
        List<Album> newestAlbums = new ArrayList<>(albums.values());
        Collections.reverse(newestAlbums);
        home.add("latest_album", firstPage(newestAlbums, baseUrl, this::albumJson));

        home.add("related_songs_home", firstPage(relatedSongs(str(req, "device_id")), baseUrl, this::songJson));
        return home;
    }

    /**
     * Songs for this device: unrated songs from the categories it has rated in, most viewed first;
     * a device that has rated nothing gets the most viewed songs.
     */
    private List<Song> relatedSongs(String deviceId) {
        Set<String> likedCategories = new HashSet<>();
        if (!deviceId.isEmpty()) {
            for (Song s : songs.values()) {
                if (s.ratings.containsKey(deviceId)) {
                    likedCategories.add(s.catId);
                }
            }
        }
        List<Song> related = new ArrayList<>();
        for (Song s : songs.values()) {
            if (likedCategories.isEmpty()
                    || (likedCategories.contains(s.catId) && !s.ratings.containsKey(deviceId))) {
                related.add(s);
            }
        }
        if (related.isEmpty()) {
            related.addAll(songs.values());
        }
        Collections.sort(related, new Comparator<Song>() {
            @Override
            public int compare(Song a, Song b) {
                return Integer.compare(b.views, a.views);
            }
        });
        return related;
    }

    private JsonArray artistAlbums(JsonObject req, String baseUrl) {
        String artistId = str(req, "artist_id").trim();
        List<Album> list = new ArrayList<>();
        for (Album a : albums.values()) {
            if (a.artistId.equals(artistId)) {
                list.add(a);
            }
        }
        return page(list, pageOf(req), baseUrl, this::albumJson);
    }

    private JsonArray songsWhere(JsonObject req, String baseUrl, String field, Function<Song, String> value) {
        String id = str(req, field).trim();
        List<Song> list = new ArrayList<>();
        for (Song s : songs.values()) {
            if (value.apply(s).equals(id)) {
                list.add(s);
            }
        }
        return page(list, pageOf(req), baseUrl, this::songJson);
    }

    private JsonArray playlistSongs(JsonObject req, String baseUrl) {
        Playlist p = playlists.get(str(req, "playlist_id").trim());
        List<Song> list = new ArrayList<>();
        if (p != null) {
            for (String id : p.songIds) {
                list.add(songs.get(id));
            }
        }
        return page(list, pageOf(req), baseUrl, this::songJson);
    }

    /** All playlists by page; with a playlist_id other than "" or "0", just that playlist. */
    private JsonArray playlist(JsonObject req, String baseUrl) {
        String id = str(req, "playlist_id").trim();
        List<Playlist> list = new ArrayList<>();
        if (id.isEmpty() || id.equals("0")) {
            list.addAll(playlists.values());
        } else if (playlists.containsKey(id)) {
            list.add(playlists.get(id));
        }
        return page(list, pageOf(req), baseUrl, this::playlistJson);
    }

    /**
     * Case-insensitive substring search over album names, artist names and song titles. A
     * search_type of album(s), artist(s) or song(s) limits it to that kind; anything else searches
     * all three. Each list is paged by the same page number; an empty text finds nothing.
     */
    private JsonObject search(JsonObject req, String baseUrl) {
        String text = percentDecode(str(req, "search_text")).trim().toLowerCase(Locale.ROOT);
        String type = str(req, "search_type").trim().toLowerCase(Locale.ROOT);
        boolean onlyOne = type.matches("albums?|artists?|songs?");
        int page = pageOf(req);

        List<Album> foundAlbums = new ArrayList<>();
        List<Artist> foundArtists = new ArrayList<>();
        List<Song> foundSongs = new ArrayList<>();
        if (!text.isEmpty()) {
            if (!onlyOne || type.startsWith("album")) {
                for (Album a : albums.values()) {
                    if (a.name.toLowerCase(Locale.ROOT).contains(text)) {
                        foundAlbums.add(a);
                    }
                }
            }
            if (!onlyOne || type.startsWith("artist")) {
                for (Artist a : artists.values()) {
                    if (a.name.toLowerCase(Locale.ROOT).contains(text)) {
                        foundArtists.add(a);
                    }
                }
            }
            if (!onlyOne || type.startsWith("song")) {
                for (Song s : songs.values()) {
                    if (s.title.toLowerCase(Locale.ROOT).contains(text)) {
                        foundSongs.add(s);
                    }
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("search_album", records(foundAlbums, page, baseUrl, this::albumJson));
        result.add("search_artist", records(foundArtists, page, baseUrl, this::artistJson));
        result.add("search_songs", records(foundSongs, page, baseUrl, this::songJson));
        return result;
    }

    /** One song with this device's own rate in "user_rate" ("0" if none); counts a view. */
    private JsonArray singleSong(JsonObject req, String baseUrl) {
        Song s = findSong(str(req, "song_id"), str(req, "music_id"));
        if (s == null) {
            return status("0", "Song not found");
        }
        s.views++;
        JsonObject o = songJson(s, baseUrl, "false");
        Integer own = s.ratings.get(str(req, "device_id"));
        o.addProperty("user_rate", own == null ? "0" : String.valueOf(own));
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** Stores (or replaces) this device's rate for the song and answers with the new average. */
    private JsonArray rate(JsonObject req) {
        Song s = findSong(str(req, "post_id"), str(req, "music_id"));
        if (s == null) {
            return status("0", "Song not found");
        }
        String deviceId = str(req, "device_id").trim();
        if (deviceId.isEmpty()) {
            return status("0", "Device id is required");
        }
        int rate;
        try {
            rate = Integer.parseInt(str(req, "rate").trim());
        } catch (NumberFormatException e) {
            rate = 0;
        }
        if (rate < 1 || rate > 5) {
            return status("0", "Rate must be a whole number from 1 to 5");
        }
        boolean again = s.ratings.containsKey(deviceId);
        s.ratings.put(deviceId, rate);
        JsonArray a = status("1", again ? "Your rating has been updated" : "Thank you for rating");
        a.get(0).getAsJsonObject().addProperty("rate_avg", rateAverage(s));
        a.get(0).getAsJsonObject().addProperty("total_rate", String.valueOf(s.ratings.size()));
        return a;
    }

    private JsonArray download(JsonObject req) {
        Song s = findSong(str(req, "song_id"), str(req, "music_id"));
        if (s == null) {
            return status("0", "Song not found");
        }
        s.downloads++;
        return status("1", "Download counted");
    }

    private JsonArray register(JsonObject req) {
        String name = str(req, "name").trim();
        String email = str(req, "email").trim();
        String password = str(req, "password");
        String phone = str(req, "phone").trim();
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return status("0", "Name, email and password are required");
        }
        if (!EMAIL.matcher(email).matches()) {
            return status("0", "Invalid email format");
        }
        if (userByEmail(email) != null) {
            return status("0", "Email address already registered");
        }
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.name = name;
        u.email = email;
        u.phone = phone;
        setPassword(u, password);
        users.put(u.id, u);
        return status("1", "Registration successful");
    }

    private JsonArray login(JsonObject req) {
        User u = userByEmail(str(req, "email").trim());
        if (u == null || !passwordMatches(u, str(req, "password"))) {
            return status("0", "Email or password is incorrect");
        }
        JsonArray a = status("1", "Login successful");
        a.get(0).getAsJsonObject().addProperty("user_id", u.id);
        a.get(0).getAsJsonObject().addProperty("name", u.name);
        return a;
    }

    /** Answers whether the email is known; a known one gets a reset request recorded. */
    private JsonArray forgotPassword(JsonObject req) {
        String email = str(req, "user_email").trim();
        if (!EMAIL.matcher(email).matches()) {
            return status("0", "Invalid email format");
        }
        User u = userByEmail(email);
        if (u == null) {
            return status("0", "Email address not found");
        }
        resetRequests.add(u.id);
        return status("1", "A password reset request has been recorded for " + u.email);
    }

    private JsonArray profile(JsonObject req) {
        User u = users.get(str(req, "user_id").trim());
        JsonArray a = status(u == null ? "0" : "1", u == null ? "User not found" : "");
        JsonObject o = a.get(0).getAsJsonObject();
        // UserProfileTask reads user_id, name, email and phone from every reply, so a refusal
        // carries them too (empty) and reaches the app as a status rather than a parse error.
        o.addProperty("user_id", u == null ? "" : u.id);
        o.addProperty("name", u == null ? "" : u.name);
        o.addProperty("email", u == null ? "" : u.email);
        o.addProperty("phone", u == null ? "" : u.phone);
        return a;
    }

    private JsonArray updateProfile(JsonObject req) {
        User u = users.get(str(req, "user_id").trim());
        if (u == null) {
            return status("0", "User not found");
        }
        String name = str(req, "name").trim();
        String email = str(req, "email").trim();
        String password = str(req, "password");
        if (name.isEmpty() || email.isEmpty()) {
            return status("0", "Name and email are required");
        }
        if (!EMAIL.matcher(email).matches()) {
            return status("0", "Invalid email format");
        }
        User owner = userByEmail(email);
        if (owner != null && owner != u) {
            return status("0", "Email address already used");
        }
        u.name = name;
        u.email = email;
        u.phone = str(req, "phone").trim();
        if (!password.isEmpty()) {
            setPassword(u, password);
        }
        return status("1", "Profile updated");
    }

    private JsonArray report(JsonObject req) {
        User u = users.get(str(req, "user_id").trim());
        if (u == null) {
            return status("0", "Please log in to report a song");
        }
        Song s = findSong(str(req, "song_id"), str(req, "music_id"));
        if (s == null) {
            return status("0", "Song not found");
        }
        String text = str(req, "report").trim();
        if (text.isEmpty()) {
            return status("0", "Please describe the problem");
        }
        Map<String, String> r = new LinkedHashMap<>();
        r.put("user_id", u.id);
        r.put("song_id", s.id);
        r.put("music_id", str(req, "music_id"));
        r.put("report", text);
        reports.add(r);
        return status("1", "Thank you, your report has been sent");
    }

    private JsonArray suggest(JsonObject req, Upload upload) {
        User u = users.get(str(req, "user_id").trim());
        if (u == null) {
            return status("0", "Please log in to suggest a song");
        }
        String title = str(req, "song_title").trim();
        if (title.isEmpty()) {
            return status("0", "Song title is required");
        }
        Map<String, String> s = new LinkedHashMap<>();
        s.put("user_id", u.id);
        s.put("song_title", title);
        s.put("message", str(req, "message").trim());
        s.put("image_path", upload == null ? "" : saveUpload(upload, suggestions.size() + 1).toString());
        suggestions.add(s);
        return status("1", "Thank you, your suggestion has been sent");
    }

    private Path saveUpload(Upload upload, int number) {
        try {
            if (uploadDir == null) {
                uploadDir = Files.createTempDirectory("stubserver-uploads");
                uploadDir.toFile().deleteOnExit();
            }
            String ext = ".bin";
            int dot = upload.fileName.lastIndexOf('.');
            if (dot >= 0 && FILE_EXT.matcher(upload.fileName.substring(dot)).matches()) {
                ext = upload.fileName.substring(dot).toLowerCase(Locale.ROOT);
            }
            Path file = uploadDir.resolve("suggestion-" + number + ext);
            Files.write(file, upload.data);
            file.toFile().deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException("could not save the uploaded image", e);
        }
    }

    // ---------------------------------------------------------------- records

    private JsonObject songJson(Song s, String baseUrl, String nextPage) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("cat_id", s.catId);
        o.addProperty("category_name", categories.get(s.catId).name);
        o.addProperty("mp3_artist", artists.get(s.artistId).name);
        o.addProperty("mp3_url", mediaUrl(baseUrl, s.audio));
        o.addProperty("mp3_thumbnail_b", mediaUrl(baseUrl, s.image));
        o.addProperty("mp3_thumbnail_s", mediaUrl(baseUrl, s.image));
        o.addProperty("mp3_title", s.title);
        o.addProperty("mp3_duration", s.duration);
        o.addProperty("mp3_description", mediaUrl(baseUrl, s.description));
        o.addProperty("total_rate", String.valueOf(s.ratings.size()));
        o.addProperty("rate_avg", rateAverage(s));
        o.addProperty("total_views", String.valueOf(s.views));
        o.addProperty("total_download", String.valueOf(s.downloads));
        o.addProperty("mp3_sanatci_id", s.artistId);
        o.addProperty("s_album_id", s.albumId);
        o.addProperty("song_id", s.key);
        o.addProperty("next_page", nextPage);
        return o;
    }

    private JsonObject artistJson(Artist a, String baseUrl, String nextPage) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("artist_name", a.name);
        o.addProperty("artist_image", mediaUrl(baseUrl, a.image));
        o.addProperty("artist_image_thumb", mediaUrl(baseUrl, a.image));
        o.addProperty("next_page", nextPage);
        return o;
    }

    private JsonObject albumJson(Album a, String baseUrl, String nextPage) {
        JsonObject o = new JsonObject();
        o.addProperty("aid", a.id);
        o.addProperty("album_name", a.name);
        o.addProperty("album_image", mediaUrl(baseUrl, a.image));
        o.addProperty("album_image_thumb", mediaUrl(baseUrl, a.image));
        o.addProperty("next_page", nextPage);
        return o;
    }

    private JsonObject playlistJson(Playlist p, String baseUrl, String nextPage) {
        JsonObject o = new JsonObject();
        o.addProperty("pid", p.id);
        o.addProperty("playlist_name", p.name);
        o.addProperty("playlist_image", mediaUrl(baseUrl, p.image));
        o.addProperty("playlist_image_thumb", mediaUrl(baseUrl, p.image));
        o.addProperty("next_page", nextPage);
        o.addProperty("total_records", String.valueOf(p.songIds.size()));
        return o;
    }

    private interface RecordWriter<T> {
        JsonObject write(T item, String baseUrl, String nextPage);
    }

    /**
     * One page of records, each with next_page "true" when a later page has records and "false"
     * on the last page. A page with no records answers the status {success "0", msg "No data
     * found"}, which the app's list tasks take as the end of the list.
     */
    private <T> JsonArray page(List<T> all, int page, String baseUrl, RecordWriter<T> writer) {
        JsonArray a = records(all, page, baseUrl, writer);
        return a.size() == 0 ? status("0", "No data found") : a;
    }

    /** One page of records, empty when the page is past the end. */
    private <T> JsonArray records(List<T> all, int page, String baseUrl, RecordWriter<T> writer) {
        JsonArray a = new JsonArray();
        long from = (long) (page - 1) * PAGE_SIZE;
        if (from >= all.size()) {
            return a;
        }
        int to = (int) Math.min(all.size(), from + PAGE_SIZE);
        String nextPage = to < all.size() ? "true" : "false";
        for (T item : all.subList((int) from, to)) {
            a.add(writer.write(item, baseUrl, nextPage));
        }
        return a;
    }

    private <T> JsonArray firstPage(List<T> all, String baseUrl, RecordWriter<T> writer) {
        return records(all, 1, baseUrl, writer);
    }

    // ---------------------------------------------------------------- helpers

    private static JsonArray status(String success, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("msg", msg);
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** A request field as text: "" when absent or null; numbers (page) as their text. */
    private static String str(JsonObject req, String key) {
        JsonElement e = req.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The page number sent as text or as a JSON number; 1 when missing or not a number >= 1. */
    private static int pageOf(JsonObject req) {
        String page = str(req, "page").trim();
        try {
            int n = page.contains(".") ? (int) Double.parseDouble(page) : Integer.parseInt(page);
            return n < 1 ? 1 : n;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The song by its id, else by its music key (song_id field / music_id). */
    private Song findSong(String id, String musicKey) {
        Song s = songs.get(id.trim());
        if (s != null) {
            return s;
        }
        String key = musicKey.trim();
        if (key.isEmpty()) {
            return null;
        }
        for (Song candidate : songs.values()) {
            if (candidate.key.equals(key)) {
                return candidate;
            }
        }
        return null;
    }

    /** The average of the rates, rounded to a whole number (halves up); "0" when unrated. */
    private static String rateAverage(Song s) {
        if (s.ratings.isEmpty()) {
            return "0";
        }
        long sum = 0;
        for (int r : s.ratings.values()) {
            sum += r;
        }
        return String.valueOf(Math.round((double) sum / s.ratings.size()));
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private void setPassword(User u, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        u.salt = hex(salt);
        u.passwordHash = hash(u.salt, password);
    }

    private static boolean passwordMatches(User u, String password) {
        return MessageDigest.isEqual(u.passwordHash.getBytes(StandardCharsets.US_ASCII),
                hash(u.salt, password).getBytes(StandardCharsets.US_ASCII));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.US_ASCII));
            return hex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String mediaUrl(String baseUrl, String file) {
        try {
            return baseUrl + ReplacementServer.MEDIA_PREFIX + URLEncoder.encode(file, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes %XX escapes only (the app's search screens send spaces as %20); '+' stays as it is
     * and a '%' that starts no escape is kept.
     */
    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length
                    && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
                out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
