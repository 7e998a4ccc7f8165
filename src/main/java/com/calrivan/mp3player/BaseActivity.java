/*
 * Runs the shared music-player screen that other activities extend. It has a sliding panel with a
 * mini header and a full player, a pager with one cover per entry of the static
 * AppConfig.playList, and dialogs for rating, volume, sleep timer, sharing and a description web
 * page. Controls never play audio here; they send action intents to PlayerService. The service
 * reports back through sticky GlobalBus events (Song, PlayStateEvent, PlaylistItem), which reach
 * the subscriber methods only between registration in onStart and unregistration in onStop. Every
 * method reads the static AppConfig state (playList, playPos, isOnline, isDownloaded), and the
 * pager's current item may differ from playPos while the user swipes. Three handlers run the timed
 * work: the one-second progress refresh, the idle swap between ad and header, and the sleep-timer
 * countdown.
 */
package com.calrivan.mp3player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrivan.interfaces.ArtistCallback;
import com.calrivan.interfaces.DownloadCallback;
import com.calrivan.item.PlayStateEvent;
import com.calrivan.item.PlaylistItem;
import com.calrivan.item.Song;
import com.calrivan.task.SongListTask;
import com.calrivan.task.SongRateTask;
import com.calrivan.task.UserRateTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.GlobalBus;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.SessionManager;
import com.calrivan.utils.SleepTimeReceiver;
import com.calrivan.utils.SpinAnimation;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.labo.kaji.relativepopupwindow.RelativePopupWindow;
import com.makeramen.roundedimageview.RoundedImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Also serves as the click listener for the player buttons and the ad container; onClick
 * dispatches on the view id, and ids it does not list are ignored.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
  /**
   * Pages one cover per playList entry. Its current item is the song that share, rate, download
   * and add-to-playlist act on, and while browsing it can differ from AppConfig.playPos, the song
   * actually playing.
   */
  public ViewPager viewPager;
  public ImageView sleepExpandView;
  DataSyncManager dbHelper;
  SessionManager sessionManager;
  Toolbar toolbar;
  AudioManager audioManager;
  DrawerLayout drawerLayout;
  NavigationView navigationView;
  Animation adSlideUpAnim, adSlideDownAnim, headerSlideUpAnim, headerSlideDownAnim;
  SeekBar musicSeekBar;
  SeekBar minSeekBar;
  RatingBar ratingBar;
  TextView timeText;
  ImageView musicBgView;
  ImageView playView;
  ImageView nextView;
  ImageView previousView;
  ImageView shuffleView;
  ImageView repeatView;
  ImageView addToPlaylistView;
  ImageView shareView;
  ImageView downloadIconView;
  ImageView likeView;
  ImageView rateIconView;
  ImageView volumeView;
  ImageView cropView;
  TextView totalTimeText;
  TextView musicTitle;
  TextView musicArtist;
  TextView miniTitle;
  TextView miniArtist;
  TextView maxTitle;
  TextView maxArtist;
  TextView songCountText;
  RoundedImageView minSongImage;
  RoundedImageView maxSongImage;
  ImageView minPreviousView;
  ImageView minPlayView;
  ImageView minNextView;
  ImageView favView;
  ImageView optionView;

  View playlistView;
  View rateView;
  View downloadView;
  View likeBackgroundView;

  RoundedImageView coverImage;
  SlidingUpPanelLayout slidingPanel;
  RelativeLayout minHeader;
  LinearLayout maxHeader;
  RelativeLayout loadingLayout;
  /**
   * Set true once the panel slide offset reaches 1 and false once it returns to 0; the slide
   * listener reads it for offsets in between.
   */
  Boolean panelExpanded = false;
  SpinAnimation rotateAnim;
  /**
   * Tells setCoverRotation whether the spin is already attached to the playing cover, so a resume
   * continues it rather than restarting it. It is reset to false on every track change or page
   * play, so the next play attaches a fresh spin to the new page's image.
   */
  Boolean coverAnimating = false;
  Dialog reviewDialog;
  MusicHelper appHelper;
  boolean spotifyInstalled, whatsappInstalled, facebookInstalled, twitterInstalled;
  ProgressDialog loadingDialog;
  private WebView webView;
  /**
   * Each repeating job has its own handler so it can be cleared without touching the others: this
   * one runs the progress loop, panelHandler the idle ad timer, and timerHandler the sleep
   * countdown, which is cleared wholesale before each new countdown.
   */
  private Handler mainHandler = new Handler();
  private Handler panelHandler = new Handler();
  private Handler timerHandler = new Handler();
  BaseActivity.SongPagerAdapter pagerAdapter;
  BottomSheetDialog descDialog;
  /**
   * Records which share target the next crop result is for. 0 to 4 are matched in
   * onActivityResult; the starting -1 matches none, so a crop finished without a choice writes its
   * file but shares nothing.
   */
  int pendingCropAction = -1;
  /**
   * The device's secure id, sent with each API request built here and also used as the name of the
   * language preferences file.
   */
  private String androidId;
  LinearLayout adContainer;
  AdView adView;
  /**
   * Set only by the banner's listener. Both the idle runnable and onUserInteraction check it, so
   * the ad and header swap never starts before a banner has actually loaded.
   */
  Boolean adLoaded = false;

  /**
   * Calls updateProgress, which posts this runnable again while playback continues, giving a
   * once-per-second refresh loop.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      updateProgress();
    }
  };

  /**
   * Fires after AppConfig.adHideDelay with no user interaction. It slides the ad in and the mini
   * header out, but only when a banner has loaded and the panel is collapsed, which is when the
   * mini header is the visible bar.
   */
  Runnable hidePanelRunnable = new Runnable() {
    @Override
    public void run() {
      if (adView != null && adLoaded) {
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
          animatePanel(true);
        }
      }
    }
  };

  /**
   * Used by the description page's link handler before it dials a tel: link on Android M and
   * later.
   */
  private boolean checkCallPermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Uses request code 1, the same code as the storage request, so onRequestPermissionsResult
   * answers both with the same refusal toast. The snackbar shows at once, not after the user
   * answers.
   */
  private void requestCallPermission() {
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
    Snackbar.make(findViewById(android.R.id.content), getString(R.string.check_callphone), Snackbar.LENGTH_LONG).show();
  }

  // share
  private void shareSong() {
    // Acts on the pager's current item, not on playPos. Songs from the device library, neither
    // online nor downloaded, are sent as an audio stream built from their url; online and
    // downloaded songs are sent as plain text. Both kinds get the same text of artist, title and
    // an album link built from the song's album id.
    if (AppConfig.playList.size() > 0) {
      Intent sendIntent;
      if (!AppConfig.isOnline && !AppConfig.isDownloaded) {
        // Without storage permission this requests it and returns, so the user must tap share
        // again after granting.
        if (!checkStoragePermission()) {
          return;
        }
        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("audio/mp3");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(AppConfig.playList.get(viewPager.getCurrentItem()).getUrl()));
      } else {
        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_song));
      }
      sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.listening) + " - " + AppConfig.playList.get(viewPager.getCurrentItem()).getArtist() + " - " + AppConfig.playList.get(viewPager.getCurrentItem()).getTitle() + "\n\n "
          + getResources().getString(R.string.app_name)+" - "+ "https://open.tunes.example/album/"+AppConfig.playList.get(viewPager.getCurrentItem()).getAlbumId());
      startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_song)));
    } else {
      Toast.makeText(this, getResources().getString(R.string.err_no_songs_selected), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Opens the rating dialog for the pager's current song. The stars move in whole steps because
   * submitRating sends the rating cast to int. A stored user rating is shown at once; an unknown
   * one is fetched from the server after the dialog is up.
   */
  private void showRateDialog() {
    reviewDialog = new Dialog(this);
    reviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    reviewDialog.setContentView(R.layout.layout_review);
    final ImageView closeView = reviewDialog.findViewById(R.id.iv_rate_close);
    final TextView rateText = reviewDialog.findViewById(R.id.tv_rate);
    final RatingBar dialogRating = reviewDialog.findViewById(R.id.rb_add);
    Button submitButton = reviewDialog.findViewById(R.id.button_submit_rating);
    Button laterButton = reviewDialog.findViewById(R.id.button_later_rating);

    dialogRating.setStepSize(Float.parseFloat("1"));
    // An empty string or "0" means the user's rating is not known yet. The asynchronous result is
    // written back to the song, so the next opening takes the cached branch. A result of 0 shows
    // one star without the thanks text.
    if (AppConfig.playList.get(viewPager.getCurrentItem()).getUserRating().equals("") ||
        AppConfig.playList.get(viewPager.getCurrentItem()).getUserRating().equals("0")) {
      new UserRateTask(new DownloadCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onResult(String code, String status, String message, int rating) {
          if (rating > 0) {
            dialogRating.setRating(rating);
            rateText.setText(getString(R.string.thanks_for_rating));
          } else {
            dialogRating.setRating(1);
          }
          AppConfig.playList.get(viewPager.getCurrentItem()).setUserRating(String.valueOf(rating));
        }
      }, appHelper.buildApiRequest("single_song", 0, androidId, AppConfig.playList.get(
          viewPager.getCurrentItem()).getId(), "", "", "", "", "", "", "",  "", "", "", "",
          "", "", null, AppConfig.playList.get(viewPager.getCurrentItem()).getSongKey(), "")).execute();
    } else {
      // The value is already known to be neither empty nor "0" here, so parseInt gets the stored
      // number, and a stored rating shows with the thanks text.
      if (Integer.parseInt(AppConfig.playList.get(viewPager.getCurrentItem()).getUserRating()) != 0 &&
          !AppConfig.playList.get(viewPager.getCurrentItem()).getUserRating().equals("")) {
        rateText.setText(getString(R.string.thanks_for_rating));
        dialogRating.setRating(Integer.parseInt(AppConfig.playList.get(viewPager.getCurrentItem()).getUserRating()));
      } else {
        dialogRating.setRating(1);
      }
    }

    // A rating of 0 is refused with a prompt, and with no network nothing is sent. On success
    // submitRating dismisses this dialog itself once the server answers.
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (dialogRating.getRating() != 0) {
          if (appHelper.isNetworkAvailable()) {
            submitRating(String.valueOf((int) dialogRating.getRating()));
          } else {
            Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(BaseActivity.this, getResources().getString(R.string.select_rating), Toast.LENGTH_SHORT).show();
        }
      }
    });

    laterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        reviewDialog.dismiss();
      }
    });

    closeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        reviewDialog.dismiss();
      }
    });

    // The window background is made transparent so only the layout's own shape shows. The width is
    // set to match the parent right after show, and the height wraps the content.
    Objects.requireNonNull(reviewDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
    reviewDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    reviewDialog.show();
    reviewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  @SuppressLint("InflateParams")
  private void showVolumeDialog() {
    RelativePopupWindow popup = new RelativePopupWindow(this);
    final View popView;
    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    if (layoutInflater != null) {
      popView = layoutInflater.inflate(R.layout.layout_dailog_volume, null);
    } else {
      popView = null;
    }

    ImageView icon1;
    if (popView != null) {
      icon1 = popView.findViewById(R.id.iv1);
    } else {
      icon1 = null;
    }

    ImageView icon2;
    if (popView != null) {
      icon2 = popView.findViewById(R.id.iv2);
    } else {
      icon2 = null;
    }

    if (icon1 != null) {
      icon1.setColorFilter(Color.BLACK);
    }

    if (icon2 != null) {
      icon2.setColorFilter(Color.BLACK);
    }

    VerticalSeekBar volumeBar;
    if (popView != null) {
      volumeBar = popView.findViewById(R.id.seekbar_volume);
    } else {
      volumeBar = null;
    }

    if (volumeBar != null) {
      volumeBar.getThumb().setColorFilter(ContextCompat.getColor(this,
          R.color.colorAccent), PorterDuff.Mode.SRC_IN);
    }

    if (volumeBar != null) {
      volumeBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this,
          R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
    }

    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    if (audioManager != null && volumeBar != null) {
      // The bar's maximum is the stream's own step count, so progress maps one to one to volume
      // steps: with a maximum of 15, dragging to 7 sets volume step 7.
      volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    int currentVolume = 0;
    if (audioManager != null) {
      currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    if (volumeBar != null) {
      volumeBar.setProgress(currentVolume);
    }

    final AudioManager finalAudioManager = audioManager;
    if (volumeBar != null) {
      volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (finalAudioManager != null) {
            // Volume changes on every progress change, not just on release. Flags 0 means no
            // system volume panel or sound is shown.
            finalAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
      });
    }

    popup.setFocusable(true);
    popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    popup.setContentView(popView);
    popup.showOnAnchor(volumeView, RelativePopupWindow.VerticalPosition.ABOVE, RelativePopupWindow.HorizontalPosition.CENTER);
  }

  @SuppressLint("SetTextI18n")
  private void showSleepTimeDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.layout_dialog_selecttime);
    ImageView closeView = dialog.findViewById(R.id.iv_selecttime_close);
    Button negativeButton = dialog.findViewById(R.id.button_selecttime_negative);
    Button positiveButton = dialog.findViewById(R.id.button_selecttime_positive);
    TextView timeTitle = dialog.findViewById(R.id.selecttime_title);
    final TextView minuteText = dialog.findViewById(R.id.tv_min);
    FrameLayout seekBarContainer = dialog.findViewById(R.id.fl);
    timeTitle.setText(getString(R.string.sleep_time));
    positiveButton.setText(getString(R.string.set));
    negativeButton.setText(getString(R.string.close));
    minuteText.setText("1 " + getString(R.string.min1));
    final IndicatorSeekBar seekBar = IndicatorSeekBar.with(this)
        .min(1f)
        .max(120f)
        .progress(1f)
        .thumbColor(sessionManager.getThemeColor())
        .indicatorColor(sessionManager.getThemeColor())
        .trackProgressColor(sessionManager.getThemeColor())
        .build();
    seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
      @Override
      public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

      }

      @Override
      public void onSeeking(SeekParams seekParams) {
        minuteText.setText(seekParams.progress + " " + getString(R.string.min1));
      }

      @Override
      public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

      }
    });
    seekBarContainer.addView(seekBar);
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("ObsoleteSdkInt")
      @Override
      public void onClick(View v) {
        // Minutes are split into zero-padded hours and minutes for appHelper.parseDuration, which
        // turns them into milliseconds. For example, 75 gives "01:15" and 120 gives "02:00", and
        // the result is added to the current wall-clock time.
        String hours = String.valueOf(seekBar.getProgress() / 60);
        String minutes = String.valueOf(seekBar.getProgress() % 60);
        if (hours.length() == 1) hours = "0" + hours;
        if (minutes.length() == 1) minutes = "0" + minutes;

        long millis = appHelper.parseDuration(hours + ":" + minutes) + System.currentTimeMillis();
        // The request code, from 0 to 99, is saved with the timer so showSleepCancelDialog can
        // rebuild a PendingIntent that matches this one and cancel it.
        int randomNo = new Random().nextInt(100);
        sessionManager.setSleepTimer(true, millis, randomNo);
        Intent intent = new Intent(BaseActivity.this, SleepTimeReceiver.class);
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(getApplicationContext(), randomNo, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // setExact is used from KitKat on so the alarm fires at the chosen time; older versions
        // fall back to set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          if (alarmManager != null) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
          }
        } else {
          if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
          }
        }
        dialog.dismiss();
      }
    });
    negativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    closeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    dialog.show();
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Shown instead of the picker while a timer is on. It counts down to the stored end time every
   * second, and its stop button cancels the scheduled alarm.
   */
  private void showSleepCancelDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.layout_dialog_time);
    ImageView closeView = dialog.findViewById(R.id.iv_time_close);
    Button negativeButton = dialog.findViewById(R.id.button_time_negative);
    Button stopButton = dialog.findViewById(R.id.button_time_positive);
    TextView timeTitle = dialog.findViewById(R.id.time_title);
    final TextView timeText = dialog.findViewById(R.id.textView_time);
    timeTitle.setText(getString(R.string.sleep_time));
    negativeButton.setText(getString(R.string.close));
    stopButton.setText(getString(R.string.stop));
    negativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    closeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    stopButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The same receiver class and saved request code rebuild a matching PendingIntent.
        // Cancelling both the intent and the alarm removes the pending broadcast. Clearing the
        // session flag makes the sleep icon open the picker next time and ends the countdown loop
        // at its next tick.
        Intent intent = new Intent(BaseActivity.this, SleepTimeReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(BaseActivity.this, sessionManager.getSleepTimerId(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        pendingIntent.cancel();
        if (alarmManager != null) {
          alarmManager.cancel(pendingIntent);
        }
        sessionManager.setSleepTimer(false, 0, 0);
        dialog.dismiss();
      }
    });

    // The countdown of an earlier opening stops before this one starts.
    timerHandler.removeCallbacksAndMessages(null);
    // The countdown reads the end time from SessionManager, so reopening the dialog continues from
    // the same moment rather than restarting.
    startCountdown(timeText, sessionManager.getSleepTime());
    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    dialog.show();
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Offers the description and, only when AppConfig.showReport is set, a report entry. The
   * description opens only when the queue is non-empty, because showDescription indexes playList
   * by playPos.
   */
  private void showOptionsMenu() {
    PopupMenu popup = new PopupMenu(BaseActivity.this, optionView);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.popup_base_option, popup.getMenu());
    if (AppConfig.showReport) {
      popup.getMenu().findItem(R.id.popup_base_report).setVisible(true);
    } else {
      popup.getMenu().findItem(R.id.popup_base_report).setVisible(false);
    }

    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.popup_base_desc:
            if (AppConfig.playList.size() > 0) {
              showDescription();
            }
            break;
          case R.id.popup_base_report:
            Intent reportIntent = new Intent(BaseActivity.this, ReportActivity.class);
            startActivity(reportIntent);
            break;
        }
        return true;
      }
    });
    popup.show();
  }

  /**
   * Builds two separate pairs of the same slide animations, one for the ad container and one for
   * the mini header, so the two views can slide at once. The listeners show a view when its
   * slide-up starts and set it GONE when its slide-down ends, so it stays visible while moving.
   */
  private void initAnimations() {
    adSlideUpAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up);
    adSlideDownAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down);
    adSlideUpAnim.setInterpolator(new OvershootInterpolator(0.5f));
    adSlideDownAnim.setInterpolator(new OvershootInterpolator(0.5f));
    headerSlideUpAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up);
    headerSlideDownAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down);
    headerSlideUpAnim.setInterpolator(new OvershootInterpolator(0.5f));
    headerSlideDownAnim.setInterpolator(new OvershootInterpolator(0.5f));
    adSlideDownAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        adContainer.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    adSlideUpAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        adContainer.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    headerSlideDownAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // minHeader being GONE is what onUserInteraction checks to tell that the ad is currently
        // showing.
        minHeader.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    headerSlideUpAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        minHeader.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
  }

  /**
   * Text sharing goes straight to appHelper. Every image target takes a screenshot, launches the
   * cropper and records its target number; the chosen share then happens in onActivityResult once
   * the crop returns.
   */
  private void showShareDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.layout_dialog_share);
    ImageView closeView = dialog.findViewById(R.id.iv_share_close);
    Button closeButton = dialog.findViewById(R.id.button_share_close);
    LinearLayout instagramLayout = dialog.findViewById(R.id.ll_instagram);
    LinearLayout whatsappLayout = dialog.findViewById(R.id.ll_whatsapp);
    LinearLayout facebookLayout = dialog.findViewById(R.id.ll_facebook);
    LinearLayout twitterLayout = dialog.findViewById(R.id.ll_twitter);
    LinearLayout asWordLayout = dialog.findViewById(R.id.ll_asword);
    LinearLayout asPictureLayout = dialog.findViewById(R.id.ll_aspicture);

    closeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    instagramLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        takeScreenshot();
        // Setting the number after takeScreenshot still works, because the crop result only
        // arrives after this click handler has finished.
        pendingCropAction = 0;
        dialog.dismiss();
      }
    });

    whatsappLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        takeScreenshot();
        pendingCropAction = 1;
        dialog.dismiss();
      }
    });

    facebookLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        takeScreenshot();
        pendingCropAction = 2;
        dialog.dismiss();
      }
    });

    twitterLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        takeScreenshot();
        pendingCropAction = 3;
        dialog.dismiss();
      }
    });

    asWordLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Shares the pager's current song as text without a screenshot; the true flag is passed as
        // is to appHelper.shareSong.
        appHelper.shareSong(AppConfig.playList.get(viewPager.getCurrentItem()), true);
        dialog.dismiss();
      }
    });

    asPictureLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        takeScreenshot();
        pendingCropAction = 4;
        dialog.dismiss();
      }
    });

    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    dialog.show();
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Captures the whole window, writes it as a full-quality JPEG to a fixed name in the external
   * storage root (replacing any earlier screenshot), and opens the cropper on that file with
   * guidelines on. The result returns through onActivityResult under CropImage's request code.
   */
  private void takeScreenshot() {
    View rootView = getWindow().getDecorView().getRootView();
    Bitmap bitmap = captureView(rootView);
    FileOutputStream fos = null;
    String mPath = Environment.getExternalStorageDirectory().toString() + '/'+"Tunebox_screenshot" + ".jpg";
    try {
      File imageFile = new File(mPath);

      fos = new FileOutputStream(imageFile);
    } catch (FileNotFoundException e) {
      // Without a writable file there is nothing to crop.
      e.printStackTrace();
      bitmap.recycle();
      return;
    }

    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    if (fos != null) {
      try {
        fos.flush();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (fos != null) {
      try {
        fos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    bitmap.recycle();
    CropImage.activity(Uri.parse("file://" + mPath))
        .setGuidelines(CropImageView.Guidelines.ON)
        .start(this);
  }

  /**
   * The preferences file is named after the device's ANDROID_ID. With nothing saved, the device's
   * current language is returned.
   */
  private String getSavedLanguage() {
    SharedPreferences sharedPref = getSharedPreferences(
        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
        Context.MODE_PRIVATE);
    return sharedPref.getString("my_language", Locale.getDefault().getLanguage());
  }

  /**
   * Maps a saved language code to a fixed country and applies it. A code not in the list matches
   * no case, and resources keep their current locale. onCreate calls this before setContentView so
   * the layout inflates with the chosen language.
   */
  private void applySavedLocale() {
    String language = getSavedLanguage();

    switch (language) {
      case "en":
        setLocale("en", "US");
        break;
      case "az":
        setLocale("az", "AZ");
        break;
      case "tr":
        setLocale("tr", "TR");
        break;
      case "ru":
        setLocale("ru", "RU");
        break;
      case "uk":
        setLocale("uk", "UA");
        break;
      case "de":
        setLocale("de", "DE");
        break;
      case "fr":
        setLocale("fr", "FR");
        break;
      case "es":
        setLocale("es", "ES");
        break;
      case "it":
        setLocale("it", "IT");
        break;
      case "pt":
        setLocale("pt", "PT");
        break;
      case "nl":
        setLocale("nl", "NL");
        break;
      case "ar":
        setLocale("ar", "SA");
        break;
      case "fa":
        setLocale("fa", "IR");
        break;
      case "zh":
        setLocale("zh", "CN");
        break;
      case "ja":
        setLocale("ja", "JP");
        break;
      case "ko":
        setLocale("ko", "KR");
        break;
      case "in":
        setLocale("in", "ID");
        break;
      case "vi":
        setLocale("vi", "VN");
        break;
      case "hi":
        setLocale("hi", "IN");
        break;
      case "af":
        setLocale("af", "ZA");
        break;

    }

  }
  /**
   * Changes the Resources configuration in place and saves the language and country again, so each
   * call rewrites the stored choice with the same values.
   */
  private void setLocale(String lang, String country) {

    Locale locale = new Locale(lang,country);
    Resources resources = getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    Configuration configuration = resources.getConfiguration();
    configuration.locale = locale;
    resources.updateConfiguration(configuration, metrics);

    SharedPreferences.Editor editor = getSharedPreferences(
        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
        Context.MODE_PRIVATE).edit();
    editor.putString("my_language", lang);
    editor.putString("my_country", country);
    editor.apply();

  }

  /**
   * The copy is taken while the drawing cache is enabled, so the returned bitmap stays usable
   * after the cache is switched off again.
   */
  private Bitmap captureView(View view) {
    view.setDrawingCacheEnabled(true);
    Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
    view.setDrawingCacheEnabled(false);
    return bitmap;
  }

  /**
   * Casts the drawable, so it throws ClassCastException if the view holds anything other than a
   * BitmapDrawable.
   */
  private Bitmap getImageBitmap(ImageView imageToSave) {
    return ((BitmapDrawable) imageToSave.getDrawable()).getBitmap();
  }

  /**
   * Formats the time left as HH:MM:SS and reposts itself every second, reading the end time from
   * SessionManager again each tick. For example, 3,725,000 ms left shows 01:02:05. The loop stops
   * when no time is left or the timer has been switched off.
   */
  private void startCountdown(final TextView view, final long end) {
    long total = end - System.currentTimeMillis();
    if (total > 0) {
      String timeLeft = String.format("%02d:%02d:%02d",
          TimeUnit.MILLISECONDS.toHours(total),
          TimeUnit.MILLISECONDS.toMinutes(total) % TimeUnit.HOURS.toMinutes(1),
          TimeUnit.MILLISECONDS.toSeconds(total) % TimeUnit.MINUTES.toSeconds(1));
      view.setText(timeLeft);
      timerHandler.postDelayed(new Runnable() {
        public void run() {
          if (sessionManager.isSleepTimerOn()) {
            startCountdown(view, sessionManager.getSleepTime());
          }
        }
      }, 1000);
    }
  }

  /**
   * Sends the chosen rating for the pager's current song. The progress dialog shows on start and
   * closes on any result. A server message is shown whenever the code is "1", but cached song
   * values change only when the status is also "1"; other codes show a generic server error.
   */
  private void submitRating(final String rating) {
    final ProgressDialog progressDialog = new ProgressDialog(BaseActivity.this);
    progressDialog.setMessage(getResources().getString(R.string.loading));
    SongRateTask songRateTask = new SongRateTask(new DownloadCallback() {
      @Override
      public void onStart() {
        progressDialog.show();
      }

      @Override
      public void onResult(String code, String status, String message, int averageRating) {
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        Toast toast;
        if (code.equals("1")) {
          if (status.equals("1")) {
            AppConfig.playList.get(viewPager.getCurrentItem()).setAverageRating(String.valueOf(averageRating));
            // The total count is stored as a string, so it is parsed and incremented: "12" becomes
            // "13".
            AppConfig.playList.get(viewPager.getCurrentItem()).setTotalRate(String.valueOf(Integer.parseInt(AppConfig.playList.get(viewPager.getCurrentItem()).getTotalRate()) + 1));
            AppConfig.playList.get(viewPager.getCurrentItem()).setUserRating(String.valueOf(rating));
            ratingBar.setRating(averageRating);
          }
          toast = Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT);
        } else {
          toast = Toast.makeText(BaseActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT);
        }
        toast.show();

        // The rating dialog is closed whatever the outcome, so a failed submit needs the dialog
        // opened again.
        reviewDialog.dismiss();
      }
    }, appHelper.buildApiRequest("song_rating", 0, androidId, AppConfig.playList.get(viewPager.getCurrentItem()).getId(), "", "", "", "", "", "", rating,
        "", "", "", "", "", "", null, AppConfig.playList.get(viewPager.getCurrentItem()).getSongKey(), ""));
    songRateTask.execute();
  }

  /**
   * Builds one page per queue entry. Each page is tagged "myview" plus its position so other
   * methods can find it with findViewWithTag. pageTag remembers AppConfig.addedFrom when pages
   * were last built, so showSongWithSource can tell when the queue came from somewhere else.
   */
  private class SongPagerAdapter extends PagerAdapter {
    String pageTag = "";
    LayoutInflater inflater = getLayoutInflater();

    @Override
    public int getCount() {
      // The count is read live from the shared list, so callers must call notifyDataSetChanged
      // after changing the list, or ViewPager throws on the mismatch.
      return AppConfig.playList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // The page object returned by instantiateItem is the view itself, so identity is a simple
      // equals check.
      return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View layout = inflater.inflate(R.layout.layout_viewpager, container, false);
      assert layout != null;
      final RoundedImageView image = layout.findViewById(R.id.image);
      final ImageView playIcon = layout.findViewById(R.id.iv_vp_play);
      final ProgressBar progressBar = layout.findViewById(R.id.loading);
      pageTag = AppConfig.addedFrom;
      // The play overlay is hidden on the page of the song already playing.
      if (AppConfig.playPos == position) {
        playIcon.setVisibility(View.GONE);
      }
      // Online songs load a remote small image at 300 by 300 and hide the spinner on success or
      // error. Downloaded songs load their image file. Library songs keep an album id in
      // getImageSmall, which is turned into an album-art uri.
      if (AppConfig.isOnline) {
        Picasso.get().load(AppConfig.playList.get(position).getImageSmall())
            .resize(300, 300)
            .placeholder(R.drawable.cd)
            .into(image, new com.squareup.picasso.Callback() {
              @Override
              public void onSuccess() {
                progressBar.setVisibility(View.GONE);
              }

              @Override
              public void onError(Exception e) {
                progressBar.setVisibility(View.GONE);
              }
            });
      } else {

        Uri path;
        if (AppConfig.isDownloaded) {
          path = Uri.fromFile(new File(AppConfig.playList.get(position).getImage()));
        } else {
          path = appHelper.getAlbumArtUri(Integer.parseInt(AppConfig.playList.get(position).getImageSmall()));
        }
        Picasso.get().load(path)
            .placeholder(R.drawable.placeholder_song)
            .into(image);

        progressBar.setVisibility(View.GONE);

      }
      playIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Tapping a page's play icon makes that page the playing song before the service is told
          // to play. Offline online-mode playback is refused with a toast and the icon stays
          // visible.
          AppConfig.playPos = viewPager.getCurrentItem();
          coverAnimating = false;
          if (AppConfig.isOnline && !appHelper.isNetworkAvailable()) {
            Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();

          } else {
            Intent intent = new Intent(BaseActivity.this, PlayerService.class);
            intent.setAction("action.ACTION_PLAY");
            startService(intent);
            playIcon.setVisibility(View.GONE);
          }
        }
      });
      // Page 0 is a starting cover for the rotation; setCoverRotation replaces it with the playing
      // page's image.
      if (position == 0) {
        coverAnimating = false;
        coverImage = image;
      }
      layout.setTag("myview" + position);
      // Pages are inserted at index 0 of the container; ViewPager orders them by position, not by
      // child order.
      container.addView(layout, 0);
      return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    String getPageTag() {
      return pageTag;
    }
  }

  /**
   * Handles navigation in the description page. onPageFinished closes the loading dialog that
   * showDescription opened. shouldOverrideUrlLoading returns true for every url, so the page never
   * navigates on its own; custom schemes trigger app actions and other links go to outside apps,
   * with loading inside the WebView as the last fallback.
   */
  private class LinkWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (loadingDialog.isShowing()) {
        loadingDialog.dismiss();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Intent intent;
      // These matches search anywhere in the url, not only the host, and they are tested only
      // after the mailto, tel, sms and app-scheme prefixes, so an earlier prefix wins.
      int fb = url.indexOf("facebook.com");
      int fbme = url.indexOf("fb.me");
      int tb = url.indexOf("twitter.com");

      if (url.startsWith("mailto:")) {
        intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
      } else if (url.startsWith("tel:")) {
        intent = new Intent(Intent.ACTION_DIAL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        // On Android M and later without call permission, the link is dropped after the permission
        // request, so the user must tap it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (!checkCallPermission()) {
            requestCallPermission();
            return true;
          }
        }
      } else if (url.startsWith("sms:") || url.startsWith("smsto:")) {
        intent = new Intent(Intent.ACTION_SENDTO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
      } else if (url.startsWith("whatsapp://")) {
        // Checks that the target app's package is installed. If it is not, the store listing for
        // that package opens with a referrer query and a toast; if it is, the url opens in that
        // app. The next three social branches follow the same pattern.
        PackageManager pm = getPackageManager();
        try {
          pm.getPackageInfo("com.whatsapp", 0);
          whatsappInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
          // not installed
          whatsappInstalled = false;
        }
        if (!whatsappInstalled) {
          Uri marketUri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", "com.whatsapp").
              appendQueryParameter("referrer", "adjust_campaign=PACKAGE_NAME&adjust_tracker=ndjczk&utm_source=adjust_preinstall").build();
          Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
          startActivity(marketIntent);
          Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_app), Toast.LENGTH_LONG);
          toast.show();
          return true;
        }
        intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        intent.setPackage("com.whatsapp");

      } else if (tb != -1) {
        PackageManager pm = getPackageManager();
        try {
          pm.getPackageInfo("com.twitter.android", 0);
          twitterInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
          // not installed
          twitterInstalled = false;
        }
        if (!twitterInstalled) {
          Uri marketUri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", "com.twitter.android").
              appendQueryParameter("referrer", "adjust_campaign=PACKAGE_NAME&adjust_tracker=ndjczk&utm_source=adjust_preinstall").build();
          Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
          startActivity(marketIntent);
          Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_app), Toast.LENGTH_LONG);
          toast.show();
          return true;
        }
        intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        intent.setPackage("com.twitter.android");
      } else if (url.startsWith("spotify:")) {
        PackageManager pm = getPackageManager();
        try {
          pm.getPackageInfo("com.spotify.music", 0);
          spotifyInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
          // not installed
          spotifyInstalled = false;
        }
        if (!spotifyInstalled) {
          Uri marketUri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", "com.spotify.music").
              appendQueryParameter("referrer", "adjust_campaign=PACKAGE_NAME&adjust_tracker=ndjczk&utm_source=adjust_preinstall").build();
          Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
          startActivity(marketIntent);
          Toast toast = Toast.makeText(BaseActivity.this, getResources().getString(R.string.no_app), Toast.LENGTH_LONG);
          toast.show();
          return true;
        } else {
          intent = new Intent(Intent.ACTION_VIEW);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setData(Uri.parse(url));
          intent.setPackage("com.spotify.music");
        }
      } else if (fb != -1 || fbme != -1) {
        PackageManager pm = getPackageManager();
        try {
          pm.getPackageInfo("com.facebook.katana", 0);
          facebookInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
          // not installed
          facebookInstalled = false;
        }
        if (!facebookInstalled) {
          Uri marketUri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", "com.facebook.katana").
              appendQueryParameter("referrer", "adjust_campaign=PACKAGE_NAME&adjust_tracker=ndjczk&utm_source=adjust_preinstall").build();
          Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
          startActivity(marketIntent);
          Toast toast = Toast.makeText(BaseActivity.this, getResources().getString(R.string.no_app), Toast.LENGTH_LONG);
          toast.show();
          return true;
        }
        intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The link is wrapped in the app's own web-modal deep link, so the page opens inside the
        // installed app.
        intent.setData(Uri.parse("fb://facewebmodal/f?href=" + url));
        intent.setPackage("com.facebook.katana");
      } else if (url.startsWith("vibrate://")) {
        // The seconds query must be digits, and a missing or non-digit value returns early. The
        // parsed number is passed as is as the vibration length to the system vibrator.
        Uri uri = Uri.parse(url);
        String duration = uri.getQueryParameter("seconds");
        // A link without a whole number of seconds does nothing.
        if (duration == null || !duration.matches("\\d+")) {
          return true;
        }
        Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          assert vb != null;
          vb.vibrate(VibrationEffect.createOneShot(Long.parseLong(duration), VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
          assert duration != null;
          assert vb != null;
          //deprecated in API 26
          vb.vibrate(Long.parseLong(duration));
        }
        return true;
      } else if (url.startsWith("snackbar://")) {
        // Shows the page's text query in a long snackbar over the activity content.
        Uri uri = Uri.parse(url);
        String message = uri.getQueryParameter("text");
        assert message != null;
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
        return true;
      } else if (url.startsWith("toast://")) {
        Uri uri = Uri.parse(url);
        String message = uri.getQueryParameter("text");
        assert message != null;
        Toast toast = Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG);
        toast.show();
        return true;
      } else if (url.startsWith("share://")) {
        // Missing subject, text or title queries pass as null; the chooser still opens.
        Uri uri = Uri.parse(url);
        String text = uri.getQueryParameter("text");
        String subject = uri.getQueryParameter("subject");
        String title = uri.getQueryParameter("title");

        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, title));
        return true;
      } else if (url.startsWith("alertdialog://")) {
        // Shows a non-cancelable alert from the title, text and button queries; its one button
        // only dismisses it.
        Uri uri = Uri.parse(url);
        String text = uri.getQueryParameter("text");
        String title = uri.getQueryParameter("title");
        String button = uri.getQueryParameter("button");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseActivity.this);
        alertDialogBuilder
            .setTitle(title)
            .setMessage(text)
            .setCancelable(false)
            .setIcon(R.mipmap.app_icon_round)
            .setNegativeButton(button, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        return true;
      } else if (url.startsWith("appexit://")) {
        showExitDialog();
        return true;
      } else if (url.startsWith("songdownload://")) {
        // Follows the same steps as the download button: permission first, then the pager's
        // current song, and a toast when the queue is empty.
        if (checkStoragePermission()) {
          if (AppConfig.playList.size() > 0) {
            appHelper.downloadSong(AppConfig.playList.get(viewPager.getCurrentItem()));
          } else {
            Toast toast = Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_no_songs_selected), Toast.LENGTH_SHORT);
            toast.show();
          }
        } else {
          checkStoragePermission();
        }
        return true;
      } else if (url.startsWith("goartist://")) {
        // Opens the category list for an artist with the id and name from the link's queries; the
        // album branch below does the same with a fixed album title.
        Uri uri = Uri.parse(url);
        String artist_id = uri.getQueryParameter("artist_id");
        String artist_name = uri.getQueryParameter("artist_name");
        Intent songIntent = new Intent(BaseActivity.this, SongByCatActivity.class);
        songIntent.putExtra("type", getString(R.string.artist));
        songIntent.putExtra("id", artist_id);
        songIntent.putExtra("name", artist_name);
        startActivity(songIntent);
        return true;

      } else if (url.startsWith("goalbum://")) {
        Uri uri = Uri.parse(url);
        String album_id = uri.getQueryParameter("album_id");
        Intent songIntent = new Intent(BaseActivity.this, SongByCatActivity.class);
        songIntent.putExtra("type", getString(R.string.albums));
        songIntent.putExtra("id", album_id);
        songIntent.putExtra("name", getString(R.string.s_album));
        startActivity(songIntent);
        return true;
      } else if (url.startsWith("sharesong://")) {
        shareSong();
        return true;
      } else {
        // Any other url opens in whatever app resolves it. If none does, a fixed browser package
        // is tried, and if that is missing as well the WebView loads the url itself.
        intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));

        if (getApplicationContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
          startActivity(intent);
          return true;
        } else {

          try {
            intent.setPackage("com.android.chrome");
            startActivity(intent);
          } catch (ActivityNotFoundException ex) {
            webView.loadUrl(url);
          }
          return true;
        }
      }
      // Common end for the branches that only built an intent: mailto, tel, sms and the
      // installed-app cases.
      startActivity(intent);
      return true;
    }
  }

  @SuppressLint({"ObsoleteSdkInt", "SetJavaScriptEnabled"})
  public void showDescription() {
    View bottomSheetView = getLayoutInflater().inflate(R.layout.layout_desc, null);
    descDialog = new BottomSheetDialog(this);
    descDialog.setContentView(bottomSheetView);
    @SuppressLint("RestrictedApi")
    View parent = Objects.requireNonNull(descDialog.getWindow()).findViewById(R.id.design_bottom_sheet);
    parent.setBackgroundResource(android.R.color.transparent);
    descDialog.show();
    loadingDialog = new ProgressDialog(this);
    loadingDialog.setMessage(getResources().getString(R.string.loading));
    loadingDialog.show();
    AppCompatButton closeButton = descDialog.findViewById(R.id.button_detail_close);
    TextView titleText = descDialog.findViewById(R.id.tv_desc_title);
    if (titleText != null) {
      titleText.setText(AppConfig.playList.get(AppConfig.playPos).getTitle());
    }
    if (closeButton != null) {
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          descDialog.dismiss();
        }
      });
    }
    webView = descDialog.findViewById(R.id.webView_bottom);
    assert webView != null;
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    // File-scheme access is switched off, and on Jelly Bean and later so is cross-origin access
    // from file urls.
    webView.getSettings().setAllowFileAccess(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      webView.getSettings().setAllowFileAccessFromFileURLs(false);
      webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }
    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getPath());
    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setSupportMultipleWindows(true);
    webView.getSettings().setGeolocationEnabled(true);
    webView.getSettings().setGeolocationDatabasePath(getApplicationContext().getFilesDir().getPath());
    webView.getSettings().setSaveFormData(true);
    webView.getSettings().setUseWideViewPort(false);
    webView.getSettings().setLoadWithOverviewMode(false);
    webView.requestFocus(View.FOCUS_DOWN);
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                  long contentLength) {
        if (checkStoragePermission()) {
          DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
          String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
          request.setMimeType(mimetype);
          // The page's cookies and user agent are copied onto the request so the download carries
          // the same session as the page. The file goes to the public Downloads folder with a
          // completion notification.
          String cookies = CookieManager.getInstance().getCookie(url);
          request.addRequestHeader("cookie", cookies);
          request.addRequestHeader("User-Agent", userAgent);
          request.setDescription(getString(R.string.downloading_file));
          request.setTitle(filename);
          request.allowScanningByMediaScanner();
          request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
          DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
          assert dm != null;
          dm.enqueue(request);
          Snackbar.make(findViewById(android.R.id.content), getString(R.string.downloading_file), Snackbar.LENGTH_LONG).show();
        } else {
          checkStoragePermission();
        }
      }
    });
    webView.setWebViewClient(new LinkWebViewClient());
    webView.loadUrl(AppConfig.playList.get(AppConfig.playPos).getDescUrl());
  }

  /**
   * A non-cancelable confirmation whose exit button finishes this activity only; the cancel button
   * just dismisses it.
   */
  public void showExitDialog() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder
        .setTitle(getString(R.string.app_name))
        .setMessage(getString(R.string.sure_exit))
        .setCancelable(false)
        .setIcon(R.mipmap.app_icon_round)
        .setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            finish();
          }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });

    AlertDialog alertDialog = alertDialogBuilder.create();

    alertDialog.show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // result of the crop started in takeScreenshot()
    if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
      CropImage.ActivityResult result = CropImage.getActivityResult(data);
      if (resultCode == RESULT_OK) {
        cropView.setImageURI(result.getUri());
        Bitmap bitmap = getImageBitmap(cropView);
        FileOutputStream fos = null;
        String mPath = Environment.getExternalStorageDirectory().toString() + '/' + "Tunebox_screenshotcrop" + ".jpg";
        try {
          File imageFile = new File(mPath);
          fos = new FileOutputStream(imageFile);
        } catch (FileNotFoundException e) {
          // Without a writable file there is nothing to share.
          e.printStackTrace();
          return;
        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

        if (fos != null) {
          try {
            fos.flush();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        bitmap.recycle();

        // 0 story share, 1 and 3 the two messaging and social app shares, 2 the second story
        // share, 4 the generic share; any other value shares nothing.
        if (pendingCropAction == 0) {
          appHelper.shareToInstagramStory(AppConfig.playList.get(viewPager.getCurrentItem()), Uri.parse("file://" + mPath));
        }
        if (pendingCropAction == 1) {
          appHelper.shareToWhatsApp(AppConfig.playList.get(viewPager.getCurrentItem()), Uri.parse("file://" + mPath));
        }
        if (pendingCropAction == 2) {
          appHelper.shareToFacebookStory(AppConfig.playList.get(viewPager.getCurrentItem()), Uri.parse("file://" + mPath));
        }
        if (pendingCropAction == 3) {
          appHelper.shareToTwitter(AppConfig.playList.get(viewPager.getCurrentItem()), Uri.parse("file://" + mPath));
        }
        if (pendingCropAction == 4) {
          appHelper.shareGeneric(AppConfig.playList.get(viewPager.getCurrentItem()), Uri.parse("file://" + mPath));
        }

      } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
        result.getError();
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onPlayStateChange(PlayStateEvent event) {
    if (event.type.equals("buffer")) {
      updatePlayerControls(event.state);
    } else {
      updatePlayIcon(event.state);
    }
  }

  @SuppressLint({"HardwareIds", "SetTextI18n"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (MyApplication.getInstance().isDarkMode()) {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    } else {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
    applySavedLocale();
    setContentView(R.layout.activity_base);
    // Other code reaches this activity through AppConfig.context; onSongChange resets it each time
    // a song arrives.
    AppConfig.context = this;
    androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    sessionManager = new SessionManager(BaseActivity.this);
    sessionManager.init();
    appHelper = new MusicHelper(BaseActivity.this);
    dbHelper = new DataSyncManager(BaseActivity.this);

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    adContainer = findViewById(R.id.ll_adView);
    slidingPanel = findViewById(R.id.sliding_layout);
    toolbar = findViewById(R.id.toolbar_offline_music);
    setSupportActionBar(toolbar);

    appHelper.applyRtlLayout(getWindow());

    drawerLayout = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawerLayout.addDrawerListener(toggle);
    toggle.syncState();
    pagerAdapter = new BaseActivity.SongPagerAdapter();
    navigationView = findViewById(R.id.nav_view);
    viewPager = findViewById(R.id.viewPager_song);
    // Keeps up to five pages on each side inflated, so findViewWithTag can find pages near the
    // current one; farther pages return null, which onPageSelected checks for.
    viewPager.setOffscreenPageLimit(5);
    minHeader = findViewById(R.id.rl_min_header);
    maxHeader = findViewById(R.id.ll_max_header);
    loadingLayout = findViewById(R.id.rl_music_loading);
    ratingBar = findViewById(R.id.rb_music);
    musicSeekBar = findViewById(R.id.seekbar_music);
    minSeekBar = findViewById(R.id.seekbar_min);
    minSeekBar.setPadding(0, 0, 0, 0);
    RelativeLayout max_body = findViewById(R.id.rl);
    // The empty listener makes the full player body clickable, so taps on it are consumed instead
    // of reaching the views underneath.
    max_body.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });
    musicBgView = findViewById(R.id.iv_music_bg);
    playView = findViewById(R.id.iv_music_play);
    nextView = findViewById(R.id.iv_music_next);
    previousView = findViewById(R.id.iv_music_previous);
    shuffleView = findViewById(R.id.iv_music_shuffle);
    repeatView = findViewById(R.id.iv_music_repeat);
    addToPlaylistView = findViewById(R.id.iv_music_add2playlist);
    shareView = findViewById(R.id.iv_music_share);
    downloadIconView = findViewById(R.id.iv_music_download);
    rateIconView = findViewById(R.id.iv_music_rate);
    volumeView = findViewById(R.id.iv_music_volume);
    sleepExpandView = findViewById(R.id.imageView_sleep_expand);
    rateView = findViewById(R.id.view_music_rate);
    downloadView = findViewById(R.id.view_music_download);
    playlistView = findViewById(R.id.view_music_playlist);
    likeBackgroundView = findViewById(R.id.vBgLike);
    minSongImage = findViewById(R.id.iv_min_song);
    maxSongImage = findViewById(R.id.iv_max_song);
    minPreviousView = findViewById(R.id.iv_min_previous);
    minPlayView = findViewById(R.id.iv_min_play);
    minNextView = findViewById(R.id.iv_min_next);
    favView = findViewById(R.id.iv_max_fav);
    optionView = findViewById(R.id.iv_max_option);
    likeView = findViewById(R.id.ivLike);
    timeText = findViewById(R.id.tv_music_time);
    totalTimeText = findViewById(R.id.tv_music_total_time);
    songCountText = findViewById(R.id.tv_music_song_count);
    musicTitle = findViewById(R.id.tv_music_title);
    musicArtist = findViewById(R.id.tv_music_artist);
    miniTitle = findViewById(R.id.tv_min_title);
    miniArtist = findViewById(R.id.tv_min_artist);
    maxTitle = findViewById(R.id.tv_max_title);
    maxArtist = findViewById(R.id.tv_max_artist);
    cropView = findViewById(R.id.cropImageView);
    optionView.setColorFilter(Color.WHITE);

    favView.setOnClickListener(this);
    optionView.setOnClickListener(this);
    minPlayView.setOnClickListener(this);
    minNextView.setOnClickListener(this);
    minPreviousView.setOnClickListener(this);
    playView.setOnClickListener(this);
    nextView.setOnClickListener(this);
    previousView.setOnClickListener(this);
    shuffleView.setOnClickListener(this);
    repeatView.setOnClickListener(this);
    addToPlaylistView.setOnClickListener(this);
    shareView.setOnClickListener(this);
    downloadIconView.setOnClickListener(this);
    rateIconView.setOnClickListener(this);
    volumeView.setOnClickListener(this);
    sleepExpandView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (sessionManager.isSleepTimerOn()) {
          showSleepCancelDialog();
        } else {
          showSleepTimeDialog();
        }
      }
    });

    ImageView whiteBlurView = findViewById(R.id.iv_music_white_blur);
    // The white blur overlay covers the bottom half of the screen: on a 1920-pixel-tall screen it
    // is 960 pixels high.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, appHelper.getScreenHeight() * 50 / 100);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    whiteBlurView.setLayoutParams(params);
    slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
      @Override
      public void onPanelSlide(View panel, float slideOffset) {
        // Offset 0 is collapsed and 1 is expanded. In between, both headers stay visible and
        // cross-fade: at 0.3 the mini header has alpha 0.7 and the full header 0.3.
        if (slideOffset == 0) {
          panelExpanded = false;
          minHeader.setVisibility(View.VISIBLE);
          maxHeader.setVisibility(View.INVISIBLE);
        } else if (slideOffset > 0 && slideOffset < 1) {
          minHeader.setVisibility(View.VISIBLE);
          maxHeader.setVisibility(View.VISIBLE);
          if (panelExpanded) {
            minHeader.setAlpha(1 - slideOffset);
            maxHeader.setAlpha(0 + slideOffset);
          } else {
            minHeader.setAlpha(1 - slideOffset);
            maxHeader.setAlpha(slideOffset);
          }
        } else {
          panelExpanded = true;
          minHeader.setVisibility(View.INVISIBLE);
          maxHeader.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        // On full expansion the pager jumps to the playing song. If that throws because the
        // adapter count is stale, the adapter is refreshed and the jump is tried again.
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
          try {
            viewPager.setCurrentItem(AppConfig.playPos);
          } catch (Exception ee) {
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(AppConfig.playPos);
          }
        }
      }
    });
    musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      // Seeking is sent only when the thumb is released. The bar's progress and the playing song's
      // length in milliseconds go to percentToDuration, and the result is sent to the service as
      // the seekto extra.
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        try {
          Intent intent = new Intent(BaseActivity.this, PlayerService.class);
          intent.setAction("action.ACTION_SEEKTO");
          intent.putExtra("seekto", appHelper.percentToDuration(progress, appHelper.parseTimeToMillis(AppConfig.playList.get(AppConfig.playPos).getDuration())));
          startService(intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    // The spin animation must exist before any song event can reach setCoverRotation, which pauses
    // or resumes it.
    resetRotateAnimation();
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        showSong(AppConfig.playList.get(position));
        View myView = viewPager.findViewWithTag("myview" + position);
        if (myView != null) {
          ImageView playIcon = myView.findViewById(R.id.iv_vp_play);
          playIcon.setVisibility(AppConfig.playPos == position ? View.GONE : View.VISIBLE);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    timeText.setText("00:00");
    // "0" means no pushed song. Then the queue is filled from recent songs only when it is empty,
    // and the song at playPos is posted sticky so onSongChange renders it once onStart registers.
    if (AppConfig.pushSongId.equals("0")) {
      if (AppConfig.playList.size() == 0) {
        AppConfig.playList.addAll(dbHelper.loadRecentSongs(true, AppConfig.recentLimit));
        if (AppConfig.playList.size() > 0)
          GlobalBus.getBus().postSticky(AppConfig.playList.get(AppConfig.playPos));
      }
    } else {
      SongListTask songListTask = new SongListTask(new ArtistCallback() {
        @Override
        public void onStart() {
          // The push ids are cleared as soon as the request starts, so a later onCreate falls back
          // to the recent-songs path instead of fetching again.
          AppConfig.pushSongId = "0";
          AppConfig.pushSongKey = "0";
        }

        @Override
        public void onResult(String code, String status, String message, ArrayList<Song> songList) {
          // A successful non-empty result replaces the whole queue, switches to online mode and
          // starts playing from the first song. A status of "-1" shows an unauthorized-access
          // alert with the server message.
          if (code.equals("1") && !status.equals("-1")) {
            if (songList.size() > 0) {
              AppConfig.isOnline = true;
              AppConfig.playList.clear();
              AppConfig.playList.addAll(songList);
              AppConfig.playPos = 0;
              Intent intent = new Intent(BaseActivity.this, PlayerService.class);
              intent.setAction("action.ACTION_PLAY");
              startService(intent);
            }
          } else {
            if (status.equals("-1")) {
              appHelper.showAlert(getString(R.string.error_unauth_access), message);
            }
          }
        }
      }, appHelper.buildApiRequest("single_song", 0, androidId,
          AppConfig.pushSongId, "", "", "", "", "", "", "", "",  "", "", "", "", "",
          null, AppConfig.pushSongKey, ""));
      songListTask.execute();
    }
    // Ads are set up first because the idle runnable that resetHideTimer schedules checks adView.
    setupAds();
    resetHideTimer();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_HEADSETHOOK:
        return true;
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        onBackPressed();
        return true;
      // The search item is consumed without any action of its own.
      case R.id.menu_search_home:
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    mainHandler.removeCallbacks(progressRunnable);
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 1) {
      boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      if (!granted) {
        Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onSongChange(Song song) {

    showSongWithSource(song, "home");
    AppConfig.context = this;
    PlayerService.getInstance();
    setCoverRotation(PlayerService.isPlaying());
  }

  @Override
  public void onStart() {
    super.onStart();
    // The queue may have changed while this screen was stopped and off the bus.
    pagerAdapter.notifyDataSetChanged();
    GlobalBus.getBus().register(this);
  }

  @Override
  public void onStop() {
    // After this no bus events reach the activity until the next onStart; sticky events wait for
    // it.
    GlobalBus.getBus().unregister(this);
    super.onStop();
  }

  @Override
  public void onUserInteraction() {
    if (adView != null && adLoaded) {
      if (minHeader.getVisibility() == View.GONE) {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            animatePanel(false);
          }
        }, 200);
        super.onUserInteraction();
      }
    }
    resetHideTimer();
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  @SuppressLint("SetTextI18n")
  public void onQueueChanged(PlaylistItem item) {
    pagerAdapter.notifyDataSetChanged();
    songCountText.setText(AppConfig.playPos + 1 + "/" + AppConfig.playList.size());
    GlobalBus.getBus().removeStickyEvent(item);
  }

  /**
   * Both seek bars show the playback position as a percent of the song's duration string parsed to
   * milliseconds, and the secondary progress shows the service's buffer percent. The method
   * reposts itself every second while playing and the app is open. Any exception, for example no
   * player yet, ends the loop silently.
   */
  public void updateProgress() {
    try {
      minSeekBar.setProgress(appHelper.getPercent(PlayerService.player.getCurrentPosition(), appHelper.parseTimeToMillis(AppConfig.playList.get(AppConfig.playPos).getDuration())));
      musicSeekBar.setProgress(appHelper.getPercent(PlayerService.player.getCurrentPosition(), appHelper.parseTimeToMillis(AppConfig.playList.get(AppConfig.playPos).getDuration())));
      timeText.setText(appHelper.formatTime(PlayerService.player.getCurrentPosition()));
      musicSeekBar.setSecondaryProgress(PlayerService.bufferPercent);

      if (PlayerService.player.isPlaying() && AppConfig.isAppOpen) {
        mainHandler.removeCallbacks(progressRunnable);
        mainHandler.postDelayed(progressRunnable, 1000L);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Swaps both play buttons between play and pause icons, then refreshes the progress, which also
   * restarts the progress loop when playback is running.
   */
  public void updatePlayIcon(Boolean playing) {
    if (!playing) {
      playView.setImageDrawable(getResources().getDrawable(R.drawable.play));
      minPlayView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_grey));
    } else {
      playView.setImageDrawable(getResources().getDrawable(R.drawable.pause));
      minPlayView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_pause_grey));
    }
    updateProgress();
  }

  /**
   * While buffering, the loading view replaces the play button and the next, previous, download,
   * mini play and seek controls are disabled. When loading ends, the pause icon is forced on,
   * treating the end of buffering as playback.
   */
  public void updatePlayerControls(Boolean loading) {
    if (loading) {
      loadingLayout.setVisibility(View.VISIBLE);
      playView.setVisibility(View.INVISIBLE);
    } else {
      loadingLayout.setVisibility(View.INVISIBLE);
      playView.setVisibility(View.VISIBLE);
      updatePlayIcon(true);
    }
    nextView.setEnabled(!loading);
    previousView.setEnabled(!loading);
    minNextView.setEnabled(!loading);
    minPreviousView.setEnabled(!loading);
    downloadIconView.setEnabled(!loading);
    minPlayView.setEnabled(!loading);
    musicSeekBar.setEnabled(!loading);
  }

  /**
   * After a first play the service is told to toggle. Otherwise a first play starts, which for
   * online songs needs a network connection.
   */
  public void togglePlay() {
    if (AppConfig.playList.size() > 0) {
      Intent intent = new Intent(BaseActivity.this, PlayerService.class);
      if (AppConfig.isPlayed) {
        intent.setAction("action.ACTION_TOGGLE");
        startService(intent);
      } else if (!AppConfig.isOnline || appHelper.isNetworkAvailable()) {
        intent.setAction("action.ACTION_PLAY");
        startService(intent);
      } else {
        Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
      }
    } else {
      Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_no_songs_selected), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Clearing coverAnimating makes the next play event attach a fresh spin to the new song's page;
   * playPrevious does the same.
   */
  public void playNext() {
    if (AppConfig.playList.size() > 0) {
      if (!AppConfig.isOnline || appHelper.isNetworkAvailable()) {
        coverAnimating = false;
        Intent intent = new Intent(BaseActivity.this, PlayerService.class);
        intent.setAction("action.ACTION_NEXT");
        startService(intent);
      } else {
        Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
      }
    } else {
      Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_no_songs_selected), Toast.LENGTH_SHORT).show();
    }
  }

  public void playPrevious() {
    if (AppConfig.playList.size() > 0) {
      if (!AppConfig.isOnline || appHelper.isNetworkAvailable()) {
        coverAnimating = false;
        Intent intent = new Intent(BaseActivity.this, PlayerService.class);
        intent.setAction("action.ACTION_PREVIOUS");
        startService(intent);
      } else {
        Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
      }
    } else {
      Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_no_songs_selected), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Flips the shared repeat flag and switches the icon between its plain and hover versions.
   */
  public void toggleRepeat() {
    if (AppConfig.isRepeat) {
      AppConfig.isRepeat = false;
      repeatView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_repeat));
    } else {
      AppConfig.isRepeat = true;
      repeatView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_repeat_hover));
    }
  }

  /**
   * Flips the shared shuffle flag and tints the icon grey when off and primary colour when on.
   */
  public void toggleShuffle() {
    if (AppConfig.isShuffle) {
      AppConfig.isShuffle = false;
      shuffleView.setColorFilter(ContextCompat.getColor(this, R.color.grey));
    } else {
      AppConfig.isShuffle = true;
      shuffleView.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
    }
  }

  /**
   * Acts on the playing song (playPos), not the pager's current item, and updates the heart icon
   * to the new state.
   */
  public void toggleFavorite() {
    Boolean isFavorite;
    if (dbHelper.isFav(AppConfig.playList.get(AppConfig.playPos).getId())) {
      dbHelper.removeFromFav(AppConfig.playList.get(AppConfig.playPos).getId());
      Toast.makeText(this, getResources().getString(R.string.removed_fav), Toast.LENGTH_SHORT).show();
      isFavorite = false;
    } else {
      dbHelper.addToFav(AppConfig.playList.get(AppConfig.playPos));
      Toast.makeText(this, getResources().getString(R.string.added_fav), Toast.LENGTH_SHORT).show();
      isFavorite = true;
    }

    updateFavIcon(isFavorite);
  }

  public void updateFavIcon(Boolean isFavorite) {
    if (isFavorite) {
      favView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_fav_hover));
    } else {
      favView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_fav));
    }
  }

  /**
   * Cancels any running spin and builds a new full turn around the view's centre, lasting
   * AppConfig.rotationDuration, linear and repeated without end. A fresh instance lets a new cover
   * start from 0 degrees.
   */
  public void resetRotateAnimation() {

    if (rotateAnim != null) {
      rotateAnim.cancel();
    }

    rotateAnim = new SpinAnimation(
        0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    rotateAnim.setDuration(AppConfig.rotationDuration);
    rotateAnim.setRepeatCount(Animation.INFINITE);
    rotateAnim.setInterpolator(new LinearInterpolator());
  }


  /**
   * Pauses the spin when not playing. On play, it resumes the spin if it is already on the current
   * cover; otherwise it detaches the spin from the old cover and starts a new one on the image of
   * the page tagged with playPos.
   */
  public void setCoverRotation(Boolean playing) {
    try {

      if (!playing) {
        rotateAnim.pause();
      } else {
        if (!coverAnimating) {
          coverAnimating = true;
          if (coverImage != null) {
            coverImage.setAnimation(null);
          }
          // The page can be absent when it lies beyond the offscreen limit; the resulting
          // exception is caught, and the spin is left unattached until the next play event.
          View myView = viewPager.findViewWithTag("myview" + AppConfig.playPos);
          resetRotateAnimation();
          coverImage = myView.findViewById(R.id.image);
          coverImage.startAnimation(rotateAnim);
        } else {
          rotateAnim.resume();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * true slides the ad up into view and the mini header out; false does the reverse. The
   * visibility changes come from the listeners set in initAnimations.
   */
  private void animatePanel(Boolean showAd) {
    if (showAd) {
      adContainer.startAnimation(adSlideUpAnim);
      minHeader.startAnimation(headerSlideDownAnim);
    } else {
      adContainer.startAnimation(adSlideDownAnim);
      minHeader.startAnimation(headerSlideUpAnim);
    }
  }

  /**
   * Returns true only when write permission is already granted. Otherwise it requests it on
   * Android M and later and returns false, so every caller must stop and let the user retry.
   */
  public Boolean checkStoragePermission() {

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
      }
      return false;
    } else {
      return true;
    }
  }

  @SuppressLint("SetTextI18n")
  public void showSong(Song song) {
    ratingBar.setRating(Integer.parseInt(song.getAverageRating()));
    musicArtist.setText(song.getArtist());
    musicTitle.setText(song.getTitle());
    songCountText.setText((viewPager.getCurrentItem() + 1) + "/" + AppConfig.playList.size());
  }

  @SuppressLint("SetTextI18n")
  public void showSongWithSource(Song song, String source) {
    miniTitle.setText(song.getTitle());
    miniArtist.setText(song.getArtist());
    maxTitle.setText(song.getTitle());
    maxArtist.setText(song.getArtist());
    ratingBar.setRating(Integer.parseInt(song.getAverageRating()));
    musicTitle.setText(song.getTitle());
    musicArtist.setText(song.getArtist());
    songCountText.setText((AppConfig.playPos + 1) + "/" + AppConfig.playList.size());
    totalTimeText.setText(song.getDuration());
    updateFavIcon(dbHelper.isFav(song.getId()));
    if (AppConfig.isOnline) {
      Picasso.get()
          .load(song.getImage())
          .placeholder(R.drawable.placeholder_song)
          .into(minSongImage);
      Picasso.get()
          .load(song.getImage())
          .placeholder(R.drawable.placeholder_song)
          .into(maxSongImage);
      if (ratingBar.getVisibility() == View.GONE) {
        ratingBar.setVisibility(View.VISIBLE);
        favView.setVisibility(View.VISIBLE);
        rateIconView.setVisibility(View.VISIBLE);
        rateView.setVisibility(View.VISIBLE);
        addToPlaylistView.setVisibility(View.VISIBLE);
      }
      if (AppConfig.isSongDownload) {
        downloadIconView.setVisibility(View.VISIBLE);
        downloadView.setVisibility(View.VISIBLE);
      } else {
        downloadIconView.setVisibility(View.GONE);
        downloadView.setVisibility(View.GONE);
      }
    } else {
      Uri uri;
      if (AppConfig.isDownloaded) {
        addToPlaylistView.setVisibility(View.GONE);
        uri = Uri.fromFile(new File(song.getImage()));
      } else {
        addToPlaylistView.setVisibility(View.VISIBLE);
        uri = appHelper.getAlbumArtUri(Integer.parseInt(song.getImage()));
      }
      Picasso.get()
          .load(uri)
          .placeholder(R.drawable.placeholder_song)
          .into(minSongImage);
      Picasso.get()
          .load(uri)
          .placeholder(R.drawable.placeholder_song)
          .into(maxSongImage);

      if (ratingBar.getVisibility() == View.VISIBLE) {
        ratingBar.setVisibility(View.GONE);
        favView.setVisibility(View.GONE);
        rateIconView.setVisibility(View.GONE);
        rateView.setVisibility(View.GONE);
        downloadIconView.setVisibility(View.GONE);
        downloadView.setVisibility(View.GONE);
      }
    }

    // The adapter is reattached only when none is set, the queue is flagged as changed, or the
    // queue's source differs from the one the pages were built for; otherwise the existing pages
    // are kept.
    if (viewPager.getAdapter() == null || AppConfig.isQueueChanged || !AppConfig.addedFrom.equals(pagerAdapter.getPageTag())) {
      viewPager.setAdapter(pagerAdapter);
      AppConfig.isQueueChanged = false;
    }

    // If setting the position throws because the adapter count is stale, the adapter is refreshed
    // and the position is set again.
    try {
      viewPager.setCurrentItem(AppConfig.playPos);
    } catch (Exception e) {
      pagerAdapter.notifyDataSetChanged();
      viewPager.setCurrentItem(AppConfig.playPos);
    }
  }

  /**
   * Removing the pending runnable before posting keeps a single idle timer, restarted from zero on
   * each call.
   */
  public void resetHideTimer() {
    panelHandler.removeCallbacks(hidePanelRunnable);
    panelHandler.postDelayed(hidePanelRunnable, AppConfig.adHideDelay);
  }

  /**
   * The banner is loaded into the container and the listener tracks whether it loaded. The slide
   * animations are built here too, so animatePanel works only after this call.
   */
  public void setupAds() {
    adContainer.setOnClickListener(this);
    adView = appHelper.loadBannerAd(adContainer);
    if (adView != null) {
      adView.setAdListener(new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdLoaded() {
          adLoaded = true;
          super.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
          adLoaded = false;
          super.onAdFailedToLoad(errorCode);
        }
      });
    }
    initAnimations();
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_music_add2playlist:
        if (AppConfig.playList.size() > 0) {
          appHelper.showAddToPlaylistDialog(AppConfig.playList.get(viewPager.getCurrentItem()), AppConfig.isOnline);
        } else {
          Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_no_songs_selected), Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.iv_music_share:
        showShareDialog();
        break;
      case R.id.iv_music_shuffle:
        toggleShuffle();
        break;
      case R.id.iv_max_option:
        showOptionsMenu();
        break;
      case R.id.iv_music_repeat:
        toggleRepeat();
        break;
      case R.id.iv_music_rate:
        if (AppConfig.playList.size() > 0) {
          showRateDialog();
        }
        break;
      case R.id.iv_music_download:
        if (checkStoragePermission()) {
          if (AppConfig.playList.size() > 0) {
            appHelper.downloadSong(AppConfig.playList.get(viewPager.getCurrentItem()));
          } else {
            Toast.makeText(BaseActivity.this, getString(R.string.err_no_songs_selected), Toast.LENGTH_SHORT).show();
          }
        } else {
          checkStoragePermission();
        }

        break;
      case R.id.iv_music_volume:
        showVolumeDialog();
        break;
      case R.id.iv_max_fav:
        if (AppConfig.playList.size() > 0) {
          // Favourites work only for online songs. The heart's selected state is flipped and
          // copied to the like view before the database is updated.
          if (AppConfig.isOnline) {
            appHelper.animateIn(view);
            view.setSelected(!view.isSelected());
            findViewById(R.id.ivLike).setSelected(view.isSelected());
            toggleFavorite();
          }
        } else {
          Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_no_songs_selected), Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.iv_min_previous:
      case R.id.iv_music_previous:
        playPrevious();
        break;
      case R.id.iv_min_play:
      case R.id.iv_music_play:
        togglePlay();
        break;
      case R.id.iv_min_next:
      case R.id.iv_music_next:
        playNext();
        break;
    }
  }
}
