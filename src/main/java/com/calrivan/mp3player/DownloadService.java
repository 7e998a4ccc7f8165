/*
 * A started service that takes download requests through intents. It fetches each song file, then
 * its cover, over HTTP on a single background thread, and records each successful song in the
 * local database on the main thread. The static pending counter goes up in onStartCommand before a
 * job is queued and down in onDownloaded after the job ends. The service stops itself with the
 * latest start id only when that counter reaches zero. With only one executor thread, jobs run in
 * arrival order.
 */
package com.calrivan.mp3player;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.calrivan.item.Song;
import com.calrivan.utils.DataSyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads songs one at a time (START and ADD both queue behind a running download) into
 * file_path/file_name, with the cover beside it, and records each finished song for the downloads
 * screen: a copy of the Song whose url is the saved file and whose two images are the saved cover
 * (deleting a download deletes the file named by its small image).
 */
public class DownloadService extends Service {

    public static final String ACTION_START = "com.mydownload.action.START";
    public static final String ACTION_ADD = "com.mydownload.action.ADD";

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not running.
     */
    private static DownloadService instance;
    // Downloads queued or running; only touched on the main thread.
    private static int pending = 0;

    private ExecutorService executor;
    private OkHttpClient client;
    private Handler mainHandler;
    private DataSyncManager dbHelper;
    /**
     * stopSelf(lastStartId) only stops the service if no newer start request has arrived, so a
     * request that lands just as the last job ends keeps the service alive.
     */
    private int lastStartId;

    public static DownloadService getInstance() {
        return instance;
    }

    public static boolean isDownloading() {
        return pending > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        executor = Executors.newSingleThreadExecutor();
        client = new OkHttpClient();
        mainHandler = new Handler(Looper.getMainLooper());
        dbHelper = new DataSyncManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent is handled like an unknown action.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action) || ACTION_ADD.equals(action)) {
            final String downloadUrl = intent.getStringExtra("downloadUrl");
            final String filePath = intent.getStringExtra("file_path");
            final String fileName = intent.getStringExtra("file_name");
            final Song song = (Song) intent.getSerializableExtra("item");
            // Raised on the main thread before the job is queued, so isDownloading turns true at
            // once and cannot drop to zero between queuing and running.
            pending++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final String songFile = download(downloadUrl, filePath, fileName);
                    String imageFile = "";
                    // The cover is fetched only when the song was saved and has a non-empty image
                    // address; otherwise imageFile stays "".
                    if (songFile != null && song != null && song.getImage() != null && !song.getImage().isEmpty()) {
                        int dot = fileName.lastIndexOf('.');
                        // The cover takes the song file's name with its extension swapped:
                        // "track.mp3" becomes "track.jpg". A name with no dot, or with its dot
                        // first, gets ".jpg" appended, so ".mp3" becomes ".mp3.jpg".
                        String imageName = (dot > 0 ? fileName.substring(0, dot) : fileName) + ".jpg";
                        imageFile = download(song.getImage(), filePath, imageName);
                    }
                    // A failed cover download returns null and is stored as "", so the song is
                    // still recorded.
                    final String coverFile = imageFile == null ? "" : imageFile;
                    // Handed back to the main thread, where pending is kept and the database write
                    // is made.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDownloaded(song, songFile, coverFile);
                        }
                    });
                }
            });
        } else if (pending == 0) {
            // Any other action stops the service only when nothing is pending; while a job runs,
            // the job's own completion stops it.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new jobs but lets jobs already queued run to the end.
        executor.shutdown();
        instance = null;
        super.onDestroy();
    }

    private void onDownloaded(Song song, String songFile, String coverFile) {
        // A failed song download records nothing but still counts down below.
        if (songFile != null && song != null) {
            // Copies the song with url set to the saved file path and both image slots set to the
            // saved cover path; the other fifteen arguments keep their order.
            dbHelper.addToDownloads(new Song(song.getId(), song.getCatId(), song.getCategory(), song.getArtist(),
                    songFile, coverFile, coverFile, song.getTitle(), song.getDuration(), song.getDescUrl(),
                    song.getTotalRate(), song.getAverageRating(), song.getViews(), song.getDownloads(),
                    song.getArtistId(), song.getAlbumId(), song.getSongKey(), song.getNextPage()));
        }
        // Reached for failed and successful downloads alike, which balances the increment in
        // onStartCommand.
        pending--;
        if (pending == 0) {
            stopSelf(lastStartId);
        }
    }

    // Returns the saved file's path, or null when the download failed (nothing is left behind).
    private String download(String url, String folderPath, String name) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            // If the folder cannot be made, opening the output stream throws and the catch returns
            // null.
            folder.mkdirs();
        }
        File file = new File(folder, name);
        Response response = null;
        OutputStream output = null;
        try {
            // execute() blocks until the reply arrives, so download is only called on the executor
            // thread.
            response = client.newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            InputStream input = response.body().byteStream();
            output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.close();
            // Nulled after closing so the catch below does not close it a second time.
            output = null;
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("DownloadService", "download failed: " + url, e);
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
            file.delete();
            return null;
        } finally {
            // Closes the response on every path, including the early return for an unsuccessful
            // status.
            if (response != null) {
                response.close();
            }
        }
    }
}
