/*
 * Shows a checkable list of songs and, when the add button is tapped, either adds the checked
 * songs to a playlist or, in edit mode, removes them. onCreate sets night mode and a saved locale
 * before inflating the layout. It then reads the intent extras, loads the songs from a source
 * chosen by the "type" extra, and wires the adapter and the button. The toolbar title shows the
 * checked count and is rebuilt both by the adapter's item callback and by the select-all checkbox
 * in the options menu. When no songs are found, an inflated placeholder replaces the list.
 */
package com.calrivan.mp3player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.SongListAdapter;
import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.Song;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.MusicHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class SelectSongActivity extends AppCompatActivity {

    TextView addButton;
    RecyclerView songRecycler;
    ArrayList<Song> songs;
    SongListAdapter adapter;
    /**
     * Playlist id from the "pid" extra that checked songs are added to; the edit branch never
     * reads it.
     */
    String targetId = "";
    Toolbar toolbar;
    /**
     * sourceType picks both the song source and whether the button adds or removes; playlistId is
     * only filled when sourceType equals the playlist string resource.
     */
    String sourceType = "", playlistId = "";
    DataSyncManager playlistDb;
    CheckBox selectAllCheckBox;
    MusicHelper windowStyler;
    FrameLayout emptyContainer;

    /**
     * Puts the locale into the resources configuration, so getString calls and layouts inflated
     * afterwards use it, then stores language and country in a preferences file named after
     * ANDROID_ID.
     */
    private void saveLanguage(String lang, String country) {
        Locale locale = new Locale(lang, country);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);

        // loadSavedLanguage opens the same ANDROID_ID-named file, so the two methods must keep
        // using the same name and keys.
        String android_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences sharedPreferences = getSharedPreferences(android_ID, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("my_language", lang);
        editor.putString("my_country", country);
        editor.apply();
    }

    @SuppressLint("InflateParams")
    private void updateEmptyState() {
        if (songs.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            songRecycler.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            songRecycler.setVisibility(View.GONE);
            emptyContainer.removeAllViews();
            View emptyView = null;
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                emptyView = layoutInflater.inflate(R.layout.layout_err_nodata, null);
            }
            TextView emptyMsg = emptyView != null ? emptyView.findViewById(R.id.tv_empty_msg) : null;
            if (emptyMsg != null) {
                emptyMsg.setText(getString(R.string.err_no_songs_found));
            }
            if (emptyView != null) {
                // The placeholder's retry button is hidden here.
                emptyView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            }
            emptyContainer.addView(emptyView);
        }
    }

    private String loadSavedLanguage() {
        String android_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences sharedPreferences = getSharedPreferences(android_ID, MODE_PRIVATE);
        // With nothing stored, this falls back to the device's current language code.
        return sharedPreferences.getString("my_language", Locale.getDefault().getLanguage());
    }

    /**
     * Maps the saved language to one fixed country, for example "ko" becomes ("ko", "KR") and
     * "in", the code Java's Locale reports for Indonesian, becomes ("in", "ID"). Any unlisted code
     * returns early, leaving both locale and preferences untouched.
     */
    private void applyLanguage() {
        String lang = loadSavedLanguage();
        String country;
        switch (lang) {
            case "zh":
                lang = "zh";
                country = "CN";
                break;
            case "ko":
                lang = "ko";
                country = "KR";
                break;
            case "nl":
                lang = "nl";
                country = "NL";
                break;
            case "az":
                lang = "az";
                country = "AZ";
                break;
            case "in":
                lang = "in";
                country = "ID";
                break;
            case "vi":
                lang = "vi";
                country = "VN";
                break;
            case "hi":
                lang = "hi";
                country = "IN";
                break;
            case "af":
                lang = "af";
                country = "ZA";
                break;
            case "ar":
                lang = "ar";
                country = "SA";
                break;
            case "fa":
                lang = "fa";
                country = "IR";
                break;
            case "ja":
                lang = "ja";
                country = "JP";
                break;
            case "en":
                lang = "en";
                country = "US";
                break;
            case "fr":
                lang = "fr";
                country = "FR";
                break;
            case "it":
                lang = "it";
                country = "IT";
                break;
            case "de":
                lang = "de";
                country = "DE";
                break;
            case "ru":
                lang = "ru";
                country = "RU";
                break;
            case "pt":
                lang = "pt";
                country = "PT";
                break;
            case "tr":
                lang = "tr";
                country = "TR";
                break;
            case "uk":
                lang = "uk";
                country = "UA";
                break;
            case "es":
                lang = "es";
                country = "ES";
                break;
            default:
                return;
        }
        // Runs on every listed language, so the preferences are rewritten on each onCreate even
        // when unchanged.
        saveLanguage(lang, country);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // dark mode

        if (MyApplication.getInstance().isDarkMode()) {
            // The night mode is set before setContentView so the layout inflates with the matching
            // theme.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Must precede setContentView and every getString below, or text would resolve in the
        // previous locale.
        applyLanguage();

        setContentView(R.layout.activity_select_song);

        targetId = getIntent().getStringExtra("pid");
        sourceType = getIntent().getStringExtra("type");
        if (sourceType != null && sourceType.equals(getString(R.string.playlist))) {
            playlistId = getIntent().getStringExtra("play_id");
        }

        playlistDb = new DataSyncManager(this);
        windowStyler = new MusicHelper(this);


        windowStyler = new MusicHelper(this);
        // The same helper applies RTL direction and the status bar colour to this window.
        windowStyler.applyRtlLayout(getWindow());

        windowStyler.applyStatusBarColor(getWindow());

        toolbar = findViewById(R.id.toolbar_select);
        // The count starts at zero; only the adapter's item callback and the select-all checkbox
        // update it later.
        toolbar.setTitle("0 " + getString(R.string.selected));
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        addButton = findViewById(R.id.tv_select_add);
        addButton.setTypeface(addButton.getTypeface(), Typeface.BOLD);

        emptyContainer = findViewById(R.id.fl_empty);

        songs = new ArrayList<>();
        // Recent mode loads up to AppConfig.recentLimit songs, playlist mode loads by playlistId,
        // and edit mode takes the serialized "array" extra and relabels the button Remove. Any
        // other type shows AppConfig.offlineSongs.
        if (sourceType.equals(getString(R.string.recent))) {
            songs.addAll(playlistDb.loadRecentSongs(false, AppConfig.recentLimit));
        } else if (sourceType.equals(getString(R.string.playlist))) {
            songs.addAll(playlistDb.loadPlaylistSongs(playlistId, false));
        } else if (sourceType.equals(getString(R.string.edit))) {
            songs.addAll((ArrayList<Song>) getIntent().getSerializableExtra("array"));
            addButton.setText(getString(R.string.remove));
        } else {
            songs.addAll(AppConfig.offlineSongs);
        }

        songRecycler = findViewById(R.id.rv_select);

        LinearLayoutManager manager = new LinearLayoutManager(this);

        songRecycler.setLayoutManager(manager);
        songRecycler.setItemAnimator(new DefaultItemAnimator());
        // The item count does not change after setup, so a fixed size lets the list skip relayout
        // when items change.
        songRecycler.setHasFixedSize(true);

        songRecycler.setNestedScrollingEnabled(false);

        // The adapter shares the songs list; each item click rebuilds the title from its count, so
        // three checked songs give "3 " plus the selected string.
        adapter = new SongListAdapter(SelectSongActivity.this, songs, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Objects.requireNonNull(getSupportActionBar()).setTitle(adapter.getSelectedCount() + " " + getString(R.string.selected));
            }

            @Override
            public void onStart() {

            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each checked song is either added to targetId or removed by its id. The activity
                // finishes only if at least one song was checked; otherwise a toast asks for a
                // selection and the screen stays open.
                ArrayList<Song> selectedSongs = adapter.getSelectedSongs();
                if (selectedSongs.size() > 0) {
                    for (int i = 0; i < selectedSongs.size(); i++) {
                        if (!sourceType.equals(getString(R.string.edit))) {
                            playlistDb.addToPlaylist(selectedSongs.get(i), targetId, false);
                        } else {
                            // Removal passes only the song id, not targetId.
                            playlistDb.removeFromPlaylist(selectedSongs.get(i).getId(), false);
                        }
                    }
                    finish();
                } else {
                    Toast.makeText(SelectSongActivity.this, getResources().getString(R.string.select_song), Toast.LENGTH_SHORT).show();
                }
            }
        });

        songRecycler.setAdapter(adapter);

        // Runs once after the adapter is attached; nothing in this class changes songs afterwards,
        // so it is not re-run.
        updateEmptyState();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_checkbox, menu);

        // The select-all checkbox is the action view of the menu item. Toggling it checks or
        // unchecks every row through the adapter and then refreshes the count. It relies on
        // adapter, which onCreate creates before the menu is built.
        selectAllCheckBox = (CheckBox) menu.findItem(R.id.menu_cb).getActionView();
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                adapter.selectAll(isChecked);
                Objects.requireNonNull(getSupportActionBar()).setTitle(adapter.getSelectedCount() + " " + getString(R.string.selected));
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled, by going back; all items still reach the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
        }

        return super.onOptionsItemSelected(item);
    }
}
