/*
 * Plays songs as a started service driven by intent actions: onStartCommand passes each action to
 * playSong, togglePlay, playNext, seekTo or stopPlayer. State is shared through statics (player,
 * isPrepared, bufferPercent, instance) that other classes read, and through AppConfig's playList,
 * playPos, isRepeat, isShuffle and isPlayed. playSong resets the player and prepares it
 * asynchronously. onPrepared then starts playback and posts the state. Completion moves on as Next
 * does, and an error resets the player. isPrepared stays false between prepareAsync and
 * onPrepared, so toggle and seek are ignored during that time.
 */
package com.calrivan.mp3player;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.PlayStateEvent;
import com.calrivan.item.Song;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.GlobalBus;

import java.util.Random;

/**
 * Plays AppConfig.playList at AppConfig.playPos with a MediaPlayer and tells the screens through
 * GlobalBus: the current Song (sticky), PlayStateEvent "buffer" while preparing and "play" with the
 * playing state otherwise, and an EqualizerChangeEvent so the song lists move their playing marker.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * onStartCommand matches these strings. An intent with any other action, or none, does
     * nothing.
     */
    public static final String ACTION_PLAY = "action.ACTION_PLAY";
    public static final String ACTION_TOGGLE = "action.ACTION_TOGGLE";
    public static final String ACTION_NEXT = "action.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "action.ACTION_PREVIOUS";
    public static final String ACTION_SEEKTO = "action.ACTION_SEEKTO";
    public static final String ACTION_STOP = "action.ACTION_STOP";

    /**
     * This is null after stopPlayer or onDestroy until createPlayer runs again.
     */
    public static MediaPlayer player;
    // MediaPlayer has no getter for it, so the last onBufferingUpdate percent is kept here.
    public static int bufferPercent = 0;
    /**
     * This is set in onCreate and cleared in onDestroy, so getInstance returns null while the
     * service is not running.
     */
    private static PlayerService instance;
    private static boolean isPrepared = false;

    private DataSyncManager dbHelper;
    private Song currentSong;
    private final Random random = new Random();

    public static PlayerService getInstance() {
        return instance;
    }

    /**
     * MediaPlayer.isPlaying throws IllegalStateException in some states, and that case is reported
     * as not playing.
     */
    public static boolean isPlaying() {
        try {
            return player != null && isPrepared && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dbHelper = new DataSyncManager(this);
        createPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_PLAY:
                    playSong();
                    break;
                case ACTION_TOGGLE:
                    togglePlay();
                    break;
                case ACTION_NEXT:
                    playNext(1);
                    break;
                case ACTION_PREVIOUS:
                    playNext(-1);
                    break;
                case ACTION_SEEKTO:
                    // The "seekto" extra is in milliseconds. If it is missing, the default 0 seeks
                    // to the start.
                    seekTo(intent.getLongExtra("seekto", 0));
                    break;
                case ACTION_STOP:
                    stopPlayer();
                    break;
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        isPrepared = false;
        instance = null;
        super.onDestroy();
    }

    private void createPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
    }

    // Plays the song at AppConfig.playPos from the start: the URL for online songs, the file path
    // (also kept in getUrl()) for device songs and downloads.
    private void playSong() {
        if (AppConfig.playList.size() == 0) {
            return;
        }
        // An out-of-range position falls back to the first song. For example, playPos 5 with 3
        // songs plays index 0.
        if (AppConfig.playPos < 0 || AppConfig.playPos >= AppConfig.playList.size()) {
            AppConfig.playPos = 0;
        }
        currentSong = AppConfig.playList.get(AppConfig.playPos);
        AppConfig.isPlayed = true;
        isPrepared = false;
        bufferPercent = 0;
        // The song is posted before preparing, so the screens can show the title while it buffers.
        GlobalBus.getBus().postSticky(currentSong);
        postBuffering(true);
        // The song is added to the recent list before playback, so it is recorded even if
        // preparing fails later.
        dbHelper.addToRecent(currentSong, AppConfig.isOnline);
        try {
            if (player == null) {
                createPlayer();
            }
            // MediaPlayer accepts setDataSource only in the idle state, so a player that has been
            // used must be reset first.
            player.reset();
            player.setDataSource(currentSong.getUrl());
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("PlayerService", "cannot play " + currentSong.getUrl(), e);
            postBuffering(false);
            postPlayState();
        }
    }

    private void togglePlay() {
        // A null player means stopPlayer ran, so the toggle restarts the song at playPos from the
        // beginning.
        if (player == null) {
            playSong();
            return;
        }
        if (!isPrepared) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        postPlayState();
    }

    // step 1 = next, -1 = previous. Repeat plays the same song again, shuffle a random other one.
    private void playNext(int step) {
        int size = AppConfig.playList.size();
        if (size == 0) {
            return;
        }
        // With repeat on, playPos is unchanged, so Next, Previous and completion all restart the
        // same song.
        if (!AppConfig.isRepeat) {
            if (AppConfig.isShuffle && size > 1) {
                int pos;
                // The loop redraws until it gets an index other than the current one. It is only
                // entered with more than one song, so such an index exists.
                do {
                    pos = random.nextInt(size);
                } while (pos == AppConfig.playPos);
                AppConfig.playPos = pos;
            } else {
                // The double modulo keeps the result non-negative. Previous from 0 with size 5
                // gives (-1 % 5 + 5) % 5 = 4, and Next from 4 gives 5 % 5 = 0, so the list wraps
                // at both ends.
                AppConfig.playPos = ((AppConfig.playPos + step) % size + size) % size;
            }
        }
        playSong();
    }

    private void seekTo(long millis) {
        if (player != null && isPrepared) {
            player.seekTo((int) millis);
            postPlayState();
        }
    }

    /**
     * Unlike pause, this releases the player and calls stopSelf, which ends the service and leads
     * to onDestroy.
     */
    public void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        isPrepared = false;
        AppConfig.isPlayed = false;
        postBuffering(false);
        postPlayState();
        stopSelf();
    }

    private void postBuffering(boolean buffering) {
        GlobalBus.getBus().postSticky(new PlayStateEvent("buffer", buffering));
        // This event carries only empty strings and works as a redraw signal for the song lists.
        GlobalBus.getBus().postSticky(new EqualizerChangeEvent("", "", "", "", ""));
    }

    // The Song is posted again so that the panel's cover spins or stops with the playing state.
    private void postPlayState() {
        // isPlaying() is read at posting time, so calls made right after start or pause report the
        // new state.
        GlobalBus.getBus().postSticky(new PlayStateEvent("play", isPlaying()));
        GlobalBus.getBus().postSticky(new EqualizerChangeEvent("", "", "", "", ""));
        if (currentSong != null) {
            GlobalBus.getBus().postSticky(currentSong);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        // Only URLs starting with "http" are treated as streams. Local paths are reported as fully
        // buffered.
        if (currentSong != null && !currentSong.getUrl().startsWith("http")) {
            bufferPercent = 100;
        }
        // start comes before postPlayState so that the posted state already reads as playing.
        mp.start();
        postBuffering(false);
        postPlayState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of the list, without repeat or shuffle, the step wraps to the first song, so
        // playback loops.
        playNext(1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("PlayerService", "MediaPlayer error " + what + "/" + extra);
        isPrepared = false;
        // Back to idle, so that the panel reading the position does not raise the error again.
        mp.reset();
        postBuffering(false);
        postPlayState();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // MediaPlayer reports this percent in the range 0 to 100.
        bufferPercent = percent;
    }
}
