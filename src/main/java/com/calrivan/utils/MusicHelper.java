/*
 * Helpers that a music player's screens call for ads, time and count formatting, API request
 * bodies, starting playback, downloads, sharing, playlists, scanning local media and symmetric
 * encryption. Most methods read or write the static state in AppConfig, such as the play list,
 * play position, login flags and ad settings, so their results depend on what other code stored
 * there first. Each constructor fills a different set of fields: the one-argument form sets the
 * local store used by downloads and playlists, the callback form sets the interstitial callback,
 * and the Boolean form loads the encryption key. A helper is only fit for the methods whose fields
 * its constructor set.
 */
package com.calrivan.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.PlaylistDialogAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.PlaylistItem;
import com.calrivan.item.Song;
import com.calrivan.item.SongEntry;
import com.calrivan.mp3player.DownloadService;
import com.calrivan.mp3player.LoginActivity;
import com.calrivan.mp3player.MyApplication;
import com.calrivan.mp3player.PlayerService;
import com.calrivan.mp3player.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;
import com.yakivmospan.scytale.Store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class MusicHelper {
    /**
     * Shared by every instance; only animateIn uses the accelerate and overshoot instances.
     */
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * A tension of 4 makes animateIn's scale-up swing past full size before it settles.
     */
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);
    /**
     * Used for resources, system services and starting screens; several methods cast it to
     * Activity, so those calls need an Activity here.
     */
    private Context context;
    /**
     * Holds download state and playlists; only the one-argument constructor sets it, and
     * downloadSong and showAddToPlaylistDialog need it.
     */
    private DataSyncManager localStore;
    private ErrorCallback callback;
    private SecretKey secretKey;
    /**
     * Form field name under which buildApiRequest attaches the song_suggest image; the annotation
     * gives the same name if Gson serializes this object.
     */
    @SerializedName("song_image")
    String songImageKey = "song_image";

    /**
     * The callback and secretKey stay null with this form, so showInterstitialThen, encrypt and
     * decrypt cannot be used through it.
     */
    public MusicHelper(Context context) {
        this.context = context;
        this.localStore = new DataSyncManager(context);
    }

    /**
     * Only this constructor sets callback, which showInterstitialThen calls on every path. The
     * other constructors leave it null.
     */
    public MusicHelper(Context context, ErrorCallback callback) {
        this.context = context;
        this.callback = callback;
    }


    /**
     * Only this constructor sets secretKey, which encrypt and decrypt need. The key is generated
     * once under the alias and loaded from it afterwards.
     */
    public MusicHelper(Context context, Boolean n) {
        this.context = context;
        Store store = new Store(context);
        String alias = "viaviweb";

        // Checking the alias first keeps one key across instances and launches, so text encrypted
        // earlier can still be decrypted.
        if(!store.hasKey(alias)) {
            secretKey = store.generateSymmetricKey(alias, null);
        }else{
            secretKey = store.getSymmetricKey(alias, null);
        }

    }

    /**
     * Adds a standard-size banner to the end of layout and starts loading it at once.
     */
    private AdView addBanner(LinearLayout layout) {
        if (AppConfig.isBannerAd) {
            AdView adView = new AdView(context);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdUnitId(AppConfig.bannerAdId);
            adView.setAdSize(AdSize.BANNER);
            layout.addView(adView);
            adView.loadAd(adRequest);
            return adView;
        } else {
            // Banners switched off in AppConfig leave layout untouched and give the caller null.
            return null;

        }
    }//loadAd

    /**
     * Same as addBanner, but the request carries the AdMob "npa" extra set to "1", which asks for
     * non-personalized ads.
     */
    private AdView addNonPersonalizedBanner(LinearLayout layout) {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        if (AppConfig.isBannerAd) {
            AdView adView = new AdView(context);
            AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

            adView.setAdUnitId(AppConfig.bannerAdId);
            adView.setAdSize(AdSize.BANNER);

            layout.addView(adView);
            adView.loadAd(adRequest);
            return adView;
        } else {
            return null;

        }
    }//loadAd

    /**
     * Reads the language from a preferences file named after the device's ANDROID_ID and falls
     * back to the system locale's language code, such as "en", when none was saved.
     */
    private String getSavedLanguage() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences prefs = context.getSharedPreferences(id, context.MODE_PRIVATE);
        return prefs.getString("my_language", Locale.getDefault().getLanguage());
    }//Language

    /**
     * Same lookup for the country, falling back to the system locale's country code, such as "US";
     * buildApiRequest sends both values.
     */
    private String getSavedCountry() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences prefs = context.getSharedPreferences(id, context.MODE_PRIVATE);
        return prefs.getString("my_country", Locale.getDefault().getCountry());

    }//Country

    /**
     * Splits the screen width into equal columns with a margin-sized gap on both outer edges and
     * between each pair of columns, so there are numColumns + 1 gaps. numColumns must not be zero.
     */
    public int getItemWidth(int numColumns, int margin) {
        int columns = numColumns;
        // The margin is in dp and becomes pixels here: 8 dp at density 2 gives 16 px.
        float space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics());
        // With 2 columns and 16 px gaps the total is 48 px; on a 1080 px screen each item is then
        // (1080 - 48) / 2 = 516 px.
        float totalSpace = space * (columns + 1);
        int screenWidth = getScreenWidth();
        float adjustedItemSize = (screenWidth - totalSpace) / columns;
        return (int) adjustedItemSize;
    }//getItemWidth

    public int getPercent(long currentDuration, long totalDuration) {
        // Calculate percentage
        Double percentage = 0.0;
        // Both values are cut to whole seconds first, so 59,999 ms of 120,000 ms gives 59 / 120,
        // which is 49 percent.
        int totalSeconds = (int) (totalDuration / 1000);
        int currentSeconds = (int) (currentDuration / 1000);

        // When the total is under one second, totalSeconds is 0. The result is then 0 if the current
        // position is also under a second, and Integer.MAX_VALUE otherwise.
        percentage = ((double) currentSeconds / totalSeconds) * 100;
        return percentage.intValue();
    }

    /**
     * Works at whole-second precision as getPercent does: 50 percent of 245,300 ms uses 245 s,
     * gives 122 s and returns 122,000 ms.
     */
    public long percentToDuration(int percent, long totalDuration) {
        int totalSeconds = (int) (totalDuration / 1000);
        // The long cast keeps percent times totalSeconds from overflowing an int for long tracks.
        long seconds = ((long)percent*totalSeconds)/100;
        return seconds*1000;
    }//percentToDuration

    public long parseDuration(String timeString){
        String regex = "(\\d+):(\\d+)";
        if(timeString.contains("\\:")) {
            regex = "(\\d+):(\\d+)";
        }else{
            regex = "(\\d+).(\\d+)";
        }

        // The first number is read as hours and the second as minutes, and the whole string must
        // match.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(timeString);

        // For example "1.30" gives 3,600,000 + 1,800,000 = 5,400,000 ms, while "1:30:00" has a
        // third field, fails to match and gives 0. A null string throws.
        if (matcher.matches()) {
            int hours = Integer.parseInt(matcher.group(1));
            int minutes = Integer.parseInt(matcher.group(2));
            return hours * 60L * 60L * 1000L + minutes * 60 * 1000;
        }

        return 0; // Invalid format

    }//parseDuration

    /**
     * Appends rowId to the media store's album-art path; it does not check that art exists for
     * that row.
     */
    public Uri getAlbumArtUri(int rowId) {
        final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
        Uri artUri = ContentUris.withAppendedId(ALBUM_ART_URI, rowId);

        return artUri;

    }//getAlbumArtUri

    /**
     * Without a connected network nothing is added and the result is null. With a connection, a
     * NON_PERSONALIZED consent status picks the npa banner and any other status, unknown included,
     * picks the standard one. Either helper can still return null when banners are off.
     */
    public AdView loadBannerAd(LinearLayout layout) {
        if (isNetworkAvailable()) {
            AdView adView = null;
            Log.e("aaa - bannner", AppConfig.bannerAdId);

            if(ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED){
               adView = addNonPersonalizedBanner(layout);
            }else {
                adView = addBanner(layout);
            }

            return adView;
        } else {
            return null;
        }
    }//load banner ad only if network is available

    public String formatTime(long duration) {
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int) (duration / (1000 * 60 * 60));
        // The hour part is removed with the remainder first, so minutes stay between 0 and 59.
        int minutes = (int) (duration % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((duration % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        // Hours are shown whenever the current playlist song is at least an hour long, even if the
        // position is still under an hour. For example, 300,000 ms in a 1:10:00 song gives
        // "0:05:00", so the label keeps the same shape for the whole song. This needs
        // AppConfig.playList to hold an entry at AppConfig.playPos.
        int songHours = parseTimeToMillis(AppConfig.playList.get(AppConfig.playPos).getDuration()) / 3600000;

        // Add hours if the current song is at least an hour long
        if (songHours != 0) {
            finalTimerString = finalTimerString + hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10 ){
            // Seconds are always two digits, so 5 becomes "05".
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;

        }
        String minutesString = "";
        if (minutes < 10) {
            minutesString = "0" + minutes;
        } else {
            minutesString = "" + minutes;
        }

        // Minutes are padded too, so 65,000 ms in a short song gives "01:05" and in a long one
        // "0:01:05".
        finalTimerString = finalTimerString + minutesString + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Maps an image content URI to a file path through the media store's DATA column. An empty
     * string comes back when no row matches, and null only for a null URI.
     */
    @SuppressWarnings("deprecation")
    public String getPathFromUri(Uri contentUri) {
        try {
            // SDK >= 19
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From API 19 the part after the colon of the document id is used as the image row
                // id. A URI that is not a document, an id without a colon, or a null cursor throws
                // and falls into the catch below.
                String wholeID = DocumentsContract.getDocumentId(contentUri);
                // Split at colon, use second item in the array
                String id = wholeID.split(":")[1];

                String[] column = {MediaStore.Images.Media.DATA};

                // where id is equal to
                String sel = MediaStore.Images.Media._ID + "=?";

                // The query looks only in the external images table, so the id must belong to an
                // image there.
                Cursor cursor = context.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                column, sel, new String[]{id}, null);
                String filePath = "";
                int columnIndex = cursor.getColumnIndex(column[0]);

                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }

                cursor.close();

                return filePath;
            }
            // SDK < 19
            else {
                if(contentUri == null){
                    return null;
                }

                String[] proj = {MediaStore.Images.Media.DATA};
                // Below API 19 the URI itself is queried; without a cursor its own path is
                // returned instead.
                Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                if (cursor != null) {
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String path = cursor.getString(column_index);
                    cursor.close();
                    return path;
                }else {
                    return contentUri.getPath();
                }
            }
        } catch (Exception e) {
            // The fallback repeats the direct query of the pre-19 branch; an exception thrown here
            // is not caught and reaches the caller.
            e.printStackTrace();
            if(contentUri == null){
                return null;
            }

            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                cursor.close();
                return path;
            }else {
                return contentUri.getPath();
            }
        }
    }// getPathfromUri

    /**
     * Abbreviates counts by powers of a thousand using the base-10 exponent: 1,234,567 has
     * exponent 6 and base 2 and prints as "1.2M", 1,500 prints as "1.5k", and 999 prints as "999".
     * Separators follow the default locale.
     */
    public String formatCount(Number value) {
        char[] suffixes = {' ', 'k', 'M', 'B', 'T', 'P', 'E'};
        long numValue = value.longValue();
        double doubleValue = numValue;
        // Zero gives a log of negative infinity and negatives give NaN, so both fail the exponent
        // check below and print with grouping, such as "0" or "-5,000".
        int exponent = (int) Math.floor(Math.log10(doubleValue));
        int base = exponent / 3;
        // use a suffix from thousands upwards
        if (exponent >= 3 && base < suffixes.length) {
            return new DecimalFormat("#0.0").format(doubleValue / Math.pow(10, base * 3)) + suffixes[base];
        }
        return new DecimalFormat("#,##0").format(numValue);
    }

    /**
     * Builds the multipart form body for one API call. The fields of a new ApiParams object plus
     * method_name and package_name form a JSON object, methodName decides which other arguments
     * are added, and the JSON text, run through ApiParams.encode, goes in the "data" part.
     * Arguments a method does not use are ignored, so they may be empty or null, as in
     * downloadSong. methodName must be non-null.
     */
    public RequestBody buildApiRequest(String methodName, int page, String device_id,
                                     String id, String search, String searchType,
                                     String catID,String albumID,String artistID,
                                     String playlistID,String rate,
                                     String email,String password,String name,String phone,
                                     String user_id,String message,
                                     File imageFile,String musicID,String codeAuth){

        JsonObject m = (JsonObject) new Gson().toJsonTree(new ApiParams());
        m.addProperty("method_name", methodName);
        m.addProperty("package_name", context.getPackageName());

        int count = -1;
        // Maps each known method name to a code for the next switch; an unknown name keeps -1,
        // reaches the default case and sends no extra fields and no locale.
        switch (methodName) {
            case "latest":
                count = 0;
                break;

            case "home":
                count = 1;
                break;

            case "related_songs":
                count = 2;
                break;

            case "related_albums":
                count = 3;
                break;

            case "related_artists":
                count = 4;
                break;

            case "newalbums":
                count = 5;
                break;

            case "single_song":
                count = 6;
                break;

            case "song_search":
                count = 7;
                break;

            case "all_songs":
                count = 8;
                break;

            case "cat_songs":
                count = 9;
                break;

            case "album_songs":
                count = 10;
                break;

            case "artist_name_songs":
                count = 11;
                break;

            case "playlist_songs":
                count = 12;
                break;

            case "album_list":
                count = 13;
                break;

            case "artist_list":
                count = 14;
                break;

            case "cat_list":
                count = 15;
                break;

            case "playlistone":
                count = 16;
                break;

            case "playlist":
                count = 17;
                break;

            case "song_rating":
                count = 18;
                break;

            case "user_login":
                count = 19;
                break;

            case "user_register":
                count = 20;
                break;

            case "forgot_pass":
                count = 21;
                break;

            case "user_profile":
                count = 22;
                break;

            case "user_profile_update":
                count = 23;
                break;

            case "song_report":
                count = 24;
                break;

            case "song_suggest":
                count = 25;
                break;

            case "artist_album_list":
                count = 26;
                break;
            case "song_download":
                count = 27;
                break;
        }

        // only some methods also send the language and country fields
        boolean addLocale = true;
        // Home, latest, rating, login and registration keep the locale fields, while search, all
        // songs, category, album, playlist songs, the list calls, profile lookup and download turn
        // them off.
        switch (count) {
            case 0:
            case 5:
            case 16:
                // Pages are sent as decimal text, such as "3".
                m.addProperty("page", String.valueOf(page));
                break;

            case 11:
                m.addProperty("artist_id", artistID);
                m.addProperty("page", String.valueOf(page));
                break;

            case 2:
            case 3:
            case 4:
                m.addProperty("device_id", device_id);
                m.addProperty("page", String.valueOf(page));
                break;

            // A single song is named by both song_id and music_id, and device_id goes with them.
            case 6:
                m.addProperty("song_id", id);
                m.addProperty("music_id", musicID);
                m.addProperty("device_id", device_id);
                break;

            // Search sends the raw text and its type together with the page.
            case 7:
                m.addProperty("page", String.valueOf(page));
                m.addProperty("search_text", search);
                m.addProperty("search_type", searchType);
                addLocale = false;
                break;

            case 8:
                m.addProperty("page", String.valueOf(page));
                addLocale = false;
                break;

            case 9:
                m.addProperty("cat_id", catID);
                m.addProperty("page", String.valueOf(page));
                addLocale = false;
                break;

            case 1:
                m.addProperty("device_id", device_id);
                break;

            case 10:
                m.addProperty("album_id", albumID);
                m.addProperty("page", String.valueOf(page));
                addLocale = false;
                break;

            case 12:
                m.addProperty("playlist_id", playlistID);
                m.addProperty("page", String.valueOf(page));
                addLocale = false;
                break;

            case 13:
            case 14:
            case 15:
                m.addProperty("page", String.valueOf(page));
                addLocale = false;
                break;


            case 17:
                m.addProperty("page", String.valueOf(page));
                m.addProperty("playlist_id", playlistID);
                break;

            // Rating uses post_id for the song and sends the value as text in rate.
            case 18:
                m.addProperty("post_id", id);
                m.addProperty("device_id",device_id);
                m.addProperty("music_id",musicID);
                m.addProperty("rate",rate);
                break;

            // The login credentials go inside the encoded data part along with the other fields.
            case 19:
                m.addProperty("email", email);
                m.addProperty("password", password);
                break;

            case 20:
                m.addProperty("name", name);
                m.addProperty("email", email);
                m.addProperty("password", password);
                m.addProperty("phone", phone);
                break;

            // Password reset sends the address under user_email, not email.
            case 21:
                m.addProperty("user_email", email);
                break;

            case 22:
                m.addProperty("user_id", user_id);
                addLocale = false;
                break;

            case 23:
                m.addProperty("user_id", user_id);
                m.addProperty("name", name);
                m.addProperty("email", email);
                m.addProperty("password", password);
                m.addProperty("phone", phone);
                break;


            case 24:
                m.addProperty("user_id", user_id);
                m.addProperty("song_id", id);
                m.addProperty("music_id",musicID);
                m.addProperty("report", message);
                break;

            // The suggestion's title comes from the name argument and is sent as song_title.
            case 25:
                m.addProperty("user_id", user_id);
                m.addProperty("song_title", name);
                m.addProperty("message", message);
                break;


            case 26:
                m.addProperty("artist_id", artistID);
                m.addProperty("page", page);
                addLocale = false;
                break;
            // Only the song and its key are sent for a download report, with no locale.
            case 27:
                m.addProperty("song_id", id);
                m.addProperty("music_id",musicID);
                addLocale = false;
                break;
            default:
                addLocale = false;
                break;
        }

        // language_code uses Locale.toString, such as "en_US", while language and country come
        // from the saved preferences, so the two can differ.
        if (addLocale) {
            m.addProperty("language_code", Locale.getDefault().toString());
            m.addProperty("language", getSavedLanguage());
            m.addProperty("country", getSavedCountry());
        }

        MultipartBody.Builder builder = null;

        // Only song_suggest attaches a file, so imageFile must be non-null for it. Other methods may
        // pass null.
        if(methodName.equals("song_suggest")) {
            // create a new RequestBody instance
            MediaType media = MediaType.parse("image/*");
            RequestBody requestFile =
                    RequestBody.create(media, imageFile);
            builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(songImageKey, imageFile.getName(), requestFile);
        }else{
            builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

        }
        // Every body ends with the "data" part holding the encoded JSON; for song_suggest the
        // image part comes before it.
        MultipartBody body = builder.addFormDataPart("data", ApiParams.encode(m.toString()))
                .build();
        return body;

    }//request

    /**
     * position and type only pass through to callback.onContinue. When an ad is shown, that call
     * waits until the ad is closed or fails to load, so follow-up work belongs in onContinue.
     */
    public void showInterstitialThen(int position,String type) {

        if (AppConfig.isInterstitialAd) {
            AppConfig.adCount++;
            // An interstitial is tried on every interstitialAdClicks-th call. With an interval of 3,
            // that is calls 3, 6, 9 and so on. The interval must not be zero. The counter only
            // advances while interstitials are enabled.
            if (AppConfig.adCount % AppConfig.interstitialAdClicks == 0) {
                final InterstitialAd interstitialAd = new InterstitialAd(context);

                AdRequest adRequest = null;

                // Only a PERSONALIZED status gets a plain request; unknown or non-personalized
                // status adds the npa extra.
                if(ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.PERSONALIZED){
                    adRequest = new AdRequest.Builder().build();

                }else{
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                }

                interstitialAd.setAdUnitId(AppConfig.interstitialAdId);
                // The load starts before the listener is attached; the ad is shown from onAdLoaded
                // as soon as it is ready.
                interstitialAd.loadAd(adRequest);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        interstitialAd.show();

                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        // Code to be executed when an ad request fails.
                        callback.onContinue(position,type);

                        super.onAdFailedToLoad(i);
                    }

                    @Override
                    public void onAdClosed() {
                        // Continuing on close means the user sees the next screen only after
                        // dismissing the ad.
                        callback.onContinue(position,type);

                        super.onAdClosed();
                    }

                });
            }else{
                // Without an ad, the callback runs at once.
                callback.onContinue(position,type);

            }
        } else {
            callback.onContinue(position,type);

        }
    }

    /**
     * Plays list from position. The player's queue is refilled from list and filed under tag,
     * unless it already carries tag (and, with checkSize, holds as many songs as list). online and
     * downloaded tell the player where the songs' files are.
     */
    public void playQueue(ArrayList<Song> list, int position, String tag, boolean online,
                          boolean downloaded, boolean checkSize) {
        // These flags are written before the queue check, so they hold for this play even when the
        // current queue is kept.
        AppConfig.isPlayed = true;
        AppConfig.isOnline = online;
        AppConfig.isDownloaded = downloaded;
        // A tag equal to addedFrom only moves playPos, unless checkSize is true and the sizes
        // differ. addedFrom must be non-null.
        if (!AppConfig.addedFrom.equals(tag) || (checkSize && AppConfig.playList.size() != list.size())) {
            AppConfig.playList.clear();
            AppConfig.playList.addAll(list);
            AppConfig.addedFrom = tag;
            // isQueueChanged is raised only when the queue is replaced, never cleared here.
            AppConfig.isQueueChanged = true;
        }
        AppConfig.playPos = position;

        // The start request comes last, after every AppConfig field above has been written.
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        context.startService(intent);
    }

    /**
     * Turns auto login off, resets the shared login state to an empty SongEntry, opens the login
     * screen as the root of a new task, and finishes activity.
     */
    public void logout(Activity activity) {
        setAutoLogin(false);
        AppConfig.isLogged = false;
        AppConfig.currentUser = new SongEntry("", "", "", "");
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops the current back stack, so pressing back does not return
        // to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("from", "");
        context.startActivity(intent);
        activity.finish();
    }

    /**
     * Spins myView one full turn over 300 ms, then grows it from 20 percent to full size on both
     * axes for another 300 ms, 600 ms in all.
     */
    public void animateIn(View myView){
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator rotate = ObjectAnimator.ofFloat(myView, "rotation", 0f, 360f);
        rotate.setDuration(300);
        rotate.setInterpolator(accelerateInterpolator);

        ObjectAnimator scaleSetX = ObjectAnimator.ofFloat(myView, "scaleX", 0.2f, 1f);
        scaleSetX.setDuration(300);
        scaleSetX.setInterpolator(overshootInterpolator);

        ObjectAnimator scaleSetY = ObjectAnimator.ofFloat(myView, "scaleY", 0.2f, 1f);
        scaleSetY.setDuration(300);
        scaleSetY.setInterpolator(overshootInterpolator);

        scaleSetY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        // with runs both scales together, and after holds them until the rotation ends.
        animatorSet.play(scaleSetX).with(scaleSetY).after(rotate);
        animatorSet.start();

    }

    /**
     * Sets the window's decor view to right-to-left when the isRTL string resource is "true"; it
     * never sets left-to-right, and does nothing before API 17.
     */
    public void applyRtlLayout(Window win) {
        boolean isRTL = context.getResources().getString(R.string.isRTL).equals("true");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isRTL) win.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }//applyRTLLayout

    /**
     * Queues a song file download unless the local store already marks the song id as downloaded.
     * The file goes to a temp folder named after the app on external storage, as "<title> -
     * <artist>.mp3". Needs localStore, so the helper must come from the one-argument constructor.
     */
    public void downloadSong(final Song song) {
        File downloadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + context.getString(R.string.app_name)+"/"+"temp");
        // mkdirs also creates missing parent folders; its result is not checked.
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        String songPrefix = song.getTitle() + " - " + song.getArtist();
        final File downloadFile = new File(downloadDir, songPrefix + ".mp3");

        // The check uses the song id only, so a song already marked downloaded shows the toast
        // below even if its file has gone.
        if (!localStore.isDownloaded(song.getId())) {

            final String songUrl = song.getUrl();
            Toast.makeText(context, context.getResources().getString(R.string.downloading_song), Toast.LENGTH_SHORT).show();
            DownloadService.getInstance();
            Intent backgroundIntent;
            // A START action is sent when no download is running and an ADD action otherwise; both
            // carry the same URL, folder, file name and song.
            if (!DownloadService.isDownloading()) {
                backgroundIntent = new Intent(context, DownloadService.class);
                backgroundIntent.setAction("com.mydownload.action.START");
            } else {
                backgroundIntent = new Intent(context, DownloadService.class);
                backgroundIntent.setAction("com.mydownload.action.ADD");
            }
            backgroundIntent.putExtra("downloadUrl", songUrl);
            backgroundIntent.putExtra("file_path", downloadDir.toString());
            backgroundIntent.putExtra("file_name", downloadFile.getName());
            backgroundIntent.putExtra("item", song);
            context.startService(backgroundIntent);

            //UPDATE Download COUNT
            new AsyncTask<String, String, String>() {

                @Override
                protected String doInBackground(String... voids) {
                    String reqUrl = AppConfig.serverUrl;

                    // Only the song id and song key matter for song_download, which sends them as
                    // song_id and music_id; the other arguments are placeholders.
                    RequestBody requestBody = buildApiRequest("song_download",0,
                            "",song.getId(),"",
                            "","","","","","","","",
                            "", "","","",null,song.getSongKey(),"");

                    ApiClient.getResponse(reqUrl, requestBody);

                    return null;

                }
            }.execute();

        } else {
            Toast.makeText(context, context.getResources().getString(R.string.already_download), Toast.LENGTH_SHORT).show();

        }
    }//downloadSong

    /**
     * Sends filePath as an interactive image to a story-sharing app, with a link to the song's
     * album and two background colours chosen by MyApplication's dark mode flag. Read access to
     * filePath is granted to the receiving package before launch. context must be an Activity, and
     * nothing happens when no app handles the intent.
     */
    public void shareToInstagramStory(final Song song, Uri filePath) {
        String deepLink = "https://open.tunes.example/album/" + song.getAlbumId();

        Intent intent1 = new Intent("com.instagram.share.ADD_TO_STORY");
        intent1.setType("image/*");

        intent1.putExtra("interactive_asset_uri", filePath);
        intent1.putExtra("content_url", deepLink);

        String bottomColor = "";

        // Dark mode uses grey tones, light mode the warm pair, for the top and bottom colours.
        if (MyApplication.getInstance().isDarkMode()) {
            bottomColor = "#878787";
            intent1.putExtra("top_background_color", "#232323");
        } else {
            bottomColor = "#FFC400";
            intent1.putExtra("top_background_color", "#FF3D00");
        }

        intent1.putExtra("bottom_background_color", bottomColor);

        // Grant permission
        context.grantUriPermission("com.instagram.android", filePath,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Verify that apps respond to this intent
        if (context.getPackageManager().resolveActivity(intent1, 0) != null) {

            ((Activity) context).startActivityForResult(intent1, 0);
        }
    }//shareToInstagramStory

    /**
     * Shows a full-width dialog listing the stored online or offline playlists; tapping one adds
     * song to it, shows a toast and closes. A name typed in the add form creates a playlist and
     * reloads the list in place, keeping the dialog open so the song can then be added. Needs
     * localStore from the one-argument constructor.
     */
    public void showAddToPlaylistDialog(final Song song, final Boolean online) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_playlist);

        //get playlist items from playlist Local Store
        final ArrayList<PlaylistItem> playlistItems = localStore.getPlaylists(online);

        final ImageView close = dialog.findViewById(R.id.iv_playlist_close);
        Button buttonClose = dialog.findViewById(R.id.button_close_dialog);
        final TextView emptyView = dialog.findViewById(R.id.tv_empty_dialog_pl);
        final RecyclerView rv_dialog = dialog.findViewById(R.id.rv_dialog_playlist);
        final LinearLayout layoutAddPlaylist = dialog.findViewById(R.id.ll_add_playlist);

        final AppCompatButton buttonAdd = dialog.findViewById(R.id.button_add);
        final AppCompatButton addPl = dialog.findViewById(R.id.button_dialog_addplaylist);

        final EditText pl_name = dialog.findViewById(R.id.et_playlist_name);


        rv_dialog.setLayoutManager(new LinearLayoutManager(context));
        rv_dialog.setItemAnimator(new DefaultItemAnimator());

        //use this setting to improve performance if you know that changes
        //in content do not change the layout size of the RecyclerView
        rv_dialog.setHasFixedSize(true);

        // The adapter gets the same playlistItems list, so refilling that list and calling
        // notifyDataSetChanged updates the visible rows.
        PlaylistDialogAdapter playlistDialogAdapter = new PlaylistDialogAdapter(playlistItems, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The tapped position indexes playlistItems directly, so the list and the rows
                // must stay in step.
                localStore.addToPlaylist(song, playlistItems.get(position).getId(), online);
                Toast.makeText(context, context.getResources().getString(R.string.song_add_to_playlist) + playlistItems.get(position).getName(), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }

            @Override
            public void onStart() {
                emptyView.setVisibility(View.VISIBLE);
                rv_dialog.setVisibility(View.GONE);
            }
        });
        rv_dialog.setAdapter(playlistDialogAdapter);

        // An empty store opens with the empty message shown in place of the list.
        if (playlistItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            rv_dialog.setVisibility(View.GONE);
        }

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        // The add form stays hidden until this button is pressed, and the button then hides
        // itself.
        addPl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                layoutAddPlaylist.setVisibility(View.VISIBLE);
                addPl.setVisibility(View.GONE);
            }
        });
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Names that are blank after trimming are rejected, but the untrimmed text is
                // stored, so " Road " keeps its spaces.
                if (!pl_name.getText().toString().trim().isEmpty()) {

                    playlistItems.clear();
                    // The list returned by addPlaylist replaces the contents, and the view
                    // switches to the list even if it was empty.
                    playlistItems.addAll(localStore.addPlaylist(pl_name.getText().toString(), online));
                    playlistDialogAdapter.notifyDataSetChanged();

                    emptyView.setVisibility(View.GONE);
                    rv_dialog.setVisibility(View.VISIBLE);

                    Toast.makeText(context, context.getResources().getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    // Clearing the field lets another name be typed without leaving the dialog.
                    pl_name.setText("");
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.enter_playlist_name), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Copying the current attributes first keeps the other window settings while width and
        // height change.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        // A transparent window background lets the layout's own shape show at its edges.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The animation style is set on the live attributes after setAttributes, just before show.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Stores the flag through SessionManager; logout passes false.
     */
    public void setAutoLogin(Boolean autoLogin) {
        SessionManager sessionManager = new SessionManager(context);
        sessionManager.setAutoLogin(autoLogin);
    }

    /**
     * A modal alert with only an OK button; setCancelable(false) keeps back presses and outside
     * taps from closing it, so only OK does.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ThemeDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * True only when an active network exists and reports connected; no active network gives
     * false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }//isNetworkAvailable

    /**
     * Width of the default display in pixels; getItemWidth divides it into columns.
     */
    public int getScreenWidth() {
        int screenWidth;
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        final Display display = wm.getDefaultDisplay();
        final Point point = new Point();
        point.x = display.getWidth();
        point.y = display.getHeight();
        screenWidth = point.x;
        return screenWidth;
    }

    /**
     * Turns "h.m.s", "m.s", "h:m:s" or "m:s" into milliseconds. Dots are tried first; a colon
     * string is a single dot token, so parseInt throws and the catch retries with colons. For
     * example "1.02.03" gives 3,723,000 and "3:45" gives 225,000.
     */
    public int parseTimeToMillis(String timeString){
        StringTokenizer tk = null;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        try {
            tk = new StringTokenizer(timeString, ".");

                if (tk.countTokens() == 3) {
                    hours = Integer.parseInt(tk.nextToken());
                }

                minutes = Integer.parseInt(tk.nextToken());
                seconds = Integer.parseInt(tk.nextToken());
        } catch (Exception e) {
            // A lone field such as "245" fails in both passes, and the second exception reaches
            // the caller.
            tk = new StringTokenizer(timeString, ":");

                if (tk.countTokens() == 3) {
                    hours = Integer.parseInt(tk.nextToken());
                }
                minutes = Integer.parseInt(tk.nextToken());
                seconds = Integer.parseInt(tk.nextToken());

        }

        // The sum is int milliseconds; formatTime divides it by 3,600,000 to tell whether the song
        // lasts an hour or more.
        return ((hours * 3600) + (minutes * 60) + seconds) * 1000;
    }//parseTimeToMillis

    /**
     * Solid colour shape with a 10 px corner radius.
     */
    public GradientDrawable createRoundedDrawable(int color) {
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setColor(color);
        bgShape.mutate();
        bgShape.setCornerRadius(10);
        return bgShape;
    }

    /**
     * Linear two-colour fill with 15 px corners, running from color1 at the bottom to color2 at
     * the top.
     */
    public GradientDrawable createGradientDrawable(int color1, int color2) {
        //Gradient
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(15);
        drawable.setColors(new int[]{color1, color2});
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
        drawable.mutate();
        return drawable;
    }

    /**
     * Like formatTime, but hours appear only when the duration itself reaches an hour, so it needs
     * no current song. 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05"; scanLocalSongs
     * uses it for song lengths.
     */
    public String formatTimeCompact(long duration) {
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int) (duration / (1000 * 60 * 60));
        int minutes = (int) (duration % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((duration % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if there
        if (hours != 0) {
            finalTimerString = finalTimerString + hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;

        }
        String minutesString = "";
        if (minutes < 10) {
            minutesString = "0" + minutes;
        } else {
            minutesString = "" + minutes;
        }
        finalTimerString = finalTimerString + minutesString + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * From API 21 the window draws its own status bar background, painted with colorPrimaryDark;
     * older versions keep the default.
     */
    public void applyStatusBarColor(Window window) {
        // finally change the color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Shares the listening text and the image at filePath straight to the one package it names
     * when that package is installed. Otherwise it opens that package's store listing with a
     * referrer query and shows the no-app toast.
     */
    public void shareToWhatsApp(final Song song, Uri filePath) {
        //To check whether app exists
        PackageManager packageManager = context.getPackageManager();
        boolean isAppInstalled = false;
        // getPackageInfo throws NameNotFoundException when the package is absent, which is how
        // installation is detected.
        try {
            packageManager.getPackageInfo("com.whatsapp", 0);
            isAppInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isAppInstalled = false;
        }

        if (isAppInstalled) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setPackage("com.whatsapp");

            sendIntent.setType("image/*");
            // The text is the listening label, title and artist, then the app name and the album
            // link.
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.listening) + " - " + song.getTitle() + " - " + song.getArtist() + "\n\n " + context.getResources().getString(R.string.app_name) + " - https://open.tunes.example/album/" + song.getAlbumId());
            sendIntent.putExtra(Intent.EXTRA_STREAM, filePath);
            context.startActivity(sendIntent);
        } else {

            Uri uri =  Uri.parse(
                "market://details").buildUpon().appendQueryParameter
                ("id", "com.whatsapp").appendQueryParameter("referrer", "adjust_campaign=com.whatsapp&adjust_tracker=ndjczk&utm_source=adjust_preinstall").build();
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            context.startActivity(intent);

            Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.no_app), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * online does not change the result: both branches send the same plain-text listening line and
     * album link through a chooser.
     */
    public void shareSong(Song song, Boolean online) {
        if(online) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // NO_ANIMATION skips the transition when the chooser opens.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.context.getResources().getString(R.string.share_song));
            sendIntent.putExtra(Intent.EXTRA_TEXT,((this.context.getResources().getString(R.string.listening) + " - ") + song.getTitle()) + " - " + song.getArtist() + "\n\n " + this.context.getResources().getString(R.string.app_name) + " - https://open.tunes.example/album/" + song.getAlbumId());
            this.context.startActivity(Intent.createChooser(sendIntent, this.context.getResources().getString(R.string.share_song)));

        }else{
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.context.getResources().getString(R.string.share_song));
            sendIntent.putExtra(Intent.EXTRA_TEXT,((this.context.getResources().getString(R.string.listening) + " - ") + song.getTitle()) + " - " + song.getArtist() + "\n\n " + this.context.getResources().getString(R.string.app_name) + " - https://open.tunes.example/album/" + song.getAlbumId());
            this.context.startActivity(Intent.createChooser(sendIntent, this.context.getResources().getString(R.string.share_song)));
       }

    }

    /**
     * Height of the default display in pixels, read the same way as getScreenWidth.
     */
    public int getScreenHeight() {
        int screenHeight;
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        final Display display = wm.getDefaultDisplay();
        final Point point = new Point();
        point.x = display.getWidth();
        point.y = display.getHeight();
        screenHeight = point.y;
        return screenHeight;
    }

    /**
     * Fetches and decodes an image, returning null when connecting or reading throws an
     * IOException, a malformed URL included, or when the data does not decode. It blocks, so it
     * must be called off the main thread.
     */
    public Bitmap downloadBitmap(String url) {

        Bitmap bitmap = null;
        Boolean useHttps = url.startsWith("https://");

        try {

            InputStream is;

            URL imageUrl =  new URL(url);

            // Try to get from Internet
            if (useHttps) {
                HttpsURLConnection httpsConn=(HttpsURLConnection)imageUrl.openConnection();
                httpsConn.setDoInput(true);
                httpsConn.connect();
                is = httpsConn.getInputStream();
            }else{
                HttpURLConnection httpConn=(HttpURLConnection)imageUrl.openConnection();
                httpConn.setDoInput(true);
                httpConn.connect();
                is = httpConn.getInputStream();

            }

            // Convert to Bitmap
            bitmap = BitmapFactory.decodeStream(is);
            // The stream is closed after decoding, on the success path.
            is.close();


        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }//downloadBitmap

    /**
     * Like shareToInstagramStory, but it adds this app's id from resources, and when no app
     * handles the intent it opens the store listing and shows the no-app toast.
     */
    public void shareToFacebookStory(final Song song, Uri filePath) {
        String deepLink = "https://open.tunes.example/album/" + song.getAlbumId();

        String appId = context.getResources().getString(R.string.facebook_app_id);

        Intent intent1 = new Intent("com.facebook.stories.ADD_TO_STORY");
        intent1.setType("image/*");
        intent1.putExtra("com.facebook.platform.extra.APPLICATION_ID", appId);

        intent1.putExtra("interactive_asset_uri", filePath);
        intent1.putExtra("content_url", deepLink);

        String bottomColor = "";

        if (MyApplication.getInstance().isDarkMode()) {
            bottomColor = "#878787";
            intent1.putExtra("top_background_color", "#232323");
        } else {
            bottomColor = "#FFC400";
            intent1.putExtra("top_background_color", "#FF3D00");
        }

        intent1.putExtra("bottom_background_color", bottomColor);

        // Grant permission
        context.grantUriPermission("com.facebook.katana", filePath,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Read access was granted just before this, so the receiving app can open filePath.
        if (context.getPackageManager().resolveActivity(intent1, 0) != null) {

            ((Activity) context).startActivityForResult(intent1, 0);
        } else {
            Uri uri =  Uri.parse(
                    "market://details").buildUpon().appendQueryParameter
                    ("id", "com.facebook.katana").appendQueryParameter("referrer", "adjust_campaign=com.facebook.katana&adjust_tracker=ndjczk&utm_source=adjust_preinstall").build();
            Intent intent2 = new Intent(Intent.ACTION_VIEW,uri);
            context.startActivity(intent2);

            Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.no_app), Toast.LENGTH_LONG).show();
        }
    }//shareToFacebookStory

    /**
     * Decrypts with secretKey and the library's symmetric transformation; any exception is printed
     * and gives an empty string.
     */
    public String decrypt(String data){
        try {
            return new Crypto(Options.TRANSFORMATION_SYMMETRIC).decrypt(data, secretKey);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }//decrypt


    /**
     * Same install check and fallback as shareToWhatsApp, aimed at a different package.
     */
    public void shareToTwitter(final Song song, Uri filePath) {
        //To check whether app exists
        PackageManager packageManager = context.getPackageManager();
        boolean isAppInstalled = false;
        try {
            packageManager.getPackageInfo("com.twitter.android", 0);
            isAppInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isAppInstalled = false;
        }

        if (isAppInstalled) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setPackage("com.twitter.android");

            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.listening) + " - " + song.getTitle() + " - " + song.getArtist() + "\n\n " + context.getResources().getString(R.string.app_name) + " - https://open.tunes.example/album/" + song.getAlbumId());

            sendIntent.putExtra(Intent.EXTRA_STREAM, filePath);
            context.startActivity(sendIntent);

        } else {
            Uri uri =  Uri.parse(
                    "market://details").buildUpon().appendQueryParameter
                    ("id", "com.twitter.android").appendQueryParameter("referrer", "adjust_campaign=com.twitter.android&adjust_tracker=ndjczk&utm_source=adjust_preinstall").build();
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            context.startActivity(intent);

            Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.no_app), Toast.LENGTH_LONG).show();
        }
    }//shareToTwitter

    /**
     * True when the package has a launch intent, so it must be installed with a launcher entry.
     */
    public boolean isYoutubeInstalled() {
        PackageManager pm = context.getPackageManager();

        Intent appStartIntent = pm.getLaunchIntentForPackage("com.google.android.youtube");
        if (appStartIntent != null) {

            return true;
        }else return false;
    }//isYouTubeInstalled

    /**
     * Encrypts with secretKey; the result can only be read back by decrypt on a helper holding the
     * same key.
     */
    public String encrypt(String string){
        try {
            return new Crypto(Options.TRANSFORMATION_SYMMETRIC).encrypt(string, secretKey);
        } catch (Exception e) {
            return new Crypto(Options.TRANSFORMATION_SYMMETRIC).decrypt("null", secretKey);
             }
    }//encrypt

    /**
     * Rebuilds AppConfig.offlineSongs from the device's audio media store, ordered by title. The
     * list is cleared first, so a missing cursor or no rows leave it empty.
     */
    public void scanLocalSongs() {
        long currentTimestamp = System.currentTimeMillis();
        AppConfig.offlineSongs.clear();

        ContentResolver contentResolver = context.getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null projection returns every column, so each getColumnIndex below finds its column.
        Cursor songCursor = contentResolver.query(songUri, null, null, null, "title ASC");

        if (songCursor != null && songCursor.moveToFirst()) {
            do {
                String songId = String.valueOf(songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));

                String artistId = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                String albumId = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                long durationMillis = songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                String songTitle = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String songName = songTitle;
                String songArtist = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String songPath = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                // The album id is read a second time as a long and turned into text.
                String songAlbumId = String.valueOf(songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                // Lengths use the compact form, so a 65-second track shows "01:05".
                String duration = formatTimeCompact(durationMillis);
                // Title and artist are joined with a "</br>" break tag.
                String songInfo = context.getString(R.string.title) + " - " + songName + "</br>" + context.getString(R.string.artist) + " - " + songArtist;

                // The artist and the album id each fill two arguments, and four fields get "0".
                Song song = new Song(songId, "",
                        songArtist, songArtist,songPath, songAlbumId, songAlbumId,
                       songTitle, duration, songInfo, "0", "0", "0", "0",
                        artistId, albumId, "", "");
                AppConfig.offlineSongs.add(song);

            } while (songCursor.moveToNext());
        }
        // The cursor is closed only when the query returned one.
        if (songCursor != null)
            songCursor.close();
        long scanTime = (System.currentTimeMillis() - currentTimestamp);
    }//scanLocalSongs

    /**
     * Sends the image at filePath with the listening text and album link through a chooser, so any
     * app that accepts images can receive it.
     */
    public void shareGeneric(final Song song, Uri filePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.listening) + " - " + song.getTitle() + " - " + song.getArtist() + "\n\n " + context.getResources().getString(R.string.app_name) + " - https://open.tunes.example/album/" + song.getAlbumId() );
        share.putExtra(Intent.EXTRA_STREAM, filePath);
        share.setType("image/*");

        context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share_song)));
    }//shareGeneric

    /**
     * A signed-in user is logged out with a confirmation toast, which needs context to be an
     * Activity; otherwise the login screen opens with from set to "app".
     */
    public void handleLogout(){
        if (AppConfig.isLogged) {
            logout((Activity) context);
            Toast.makeText(context, context.getResources().getString(R.string.logout_success), Toast.LENGTH_SHORT).show();

        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("from", "app");
            context.startActivity(intent);
        }
    }
}
