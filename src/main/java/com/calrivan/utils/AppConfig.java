package com.calrivan.utils;

import android.content.Context;

import com.calrivan.item.AppDetailsModel;
import com.calrivan.item.Song;
import com.calrivan.item.SongEntry;

import java.util.ArrayList;

/**
 * The app-wide state the screens, the player and the tasks share. The values below are what the
 * app runs with until app_details sets the server's settings.
 */
public class AppConfig {

    /**
     * The address every request is posted to. The system property calrivan.server.url points it
     * elsewhere (the host run and tests use it for the replacement server).
     */
    public static String serverUrl = System.getProperty("calrivan.server.url", "https://tunes.example/adminpanel/api.php");

    // The play queue, the playing index and where the queue came from.
    public static ArrayList<Song> playList = new ArrayList<>();
    public static int playPos = 0;
    public static boolean isOnline = true;
    public static boolean isDownloaded = false;
    public static String addedFrom = "";
    public static boolean isQueueChanged = false;
    public static boolean isPlayed = false;
    public static boolean isShuffle = false;
    public static boolean isRepeat = false;

    // Settings that app_details sends.
    public static boolean isSongDownload = true;
    public static boolean isBannerAd = false;
    public static boolean isInterstitialAd = false;
    public static String bannerAdId = "";
    public static String interstitialAdId = "";
    public static String publisherId = "";
    public static String packageName = "";
    public static int interstitialAdClicks = 5;
    public static int adCount = 0;
    public static AppDetailsModel aboutInfo = null;

    // The logged-in user: id, name (title), email (url) and phone (type).
    public static SongEntry currentUser = new SongEntry("", "", "", "");
    public static boolean isLoginEnabled = true;
    public static boolean isLogged = false;
    public static boolean isProfileUpdated = false;

    // What a push notification asks to open; "0" means nothing.
    public static boolean isFromPush = false;
    public static boolean isFromNoti = false;
    public static String pushSongId = "0";
    public static String pushSongKey = "0";
    public static String pushCatId = "0";
    public static String pushCatName = "";
    public static String pushArtistId = "0";
    public static String pushArtistName = "";
    public static String pushAlbumId = "0";
    public static String pushAlbumName = "";

    public static ArrayList<Song> offlineSongs = new ArrayList<>();
    public static int recentLimit = 10;
    public static String searchText = "";
    public static boolean isAppOpen = false;
    public static boolean showReport = true;
    public static long rotationDuration = 10000;
    public static long adHideDelay = 5000;
    public static Context context;
}
