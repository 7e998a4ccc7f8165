/*
 * Downloads song 1 from a Home row menu and waits for the download to finish. It then opens the
 * Downloads screen and plays the song from its local file. Next it shares the song and deletes it
 * after confirming the dialog. The delete is checked in the list, on disk and in the
 * DataSyncManager store.
 */
package com.calrivan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.mp3player.MainActivity;
import com.calrivan.mp3player.R;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class DownloadsFragmentTest extends AppTest {

    @Test
    public void aDownloadedSongPlaysFromItsFileSharesAndDeletes() {
        pastFirstOpen();
        AppConfig.isSongDownload = true;
        MainActivity main = ListScreens.openMain();
        // Row 1 of the Home songs is "City Glow", id 1, which is the id the loop below waits for.
        ListScreens.rowMenu(main, main.findViewById(R.id.rv_home_songs), 1, R.id.iv_songlist_option, main.getString(R.string.download));
        // The loop settles at most 20 times; if the song is not downloaded by then, the list and
        // file checks below fail.
        for (int i = 0; i < 20 && !new DataSyncManager(main).isDownloaded("1"); i++) {
            AppRun.settle(); // the download runs on the service's own thread
        }

        DownloadsFragment downloads = ListScreens.open(main, R.id.nav_downloads);
        RecyclerView list = downloads.getView().findViewById(R.id.rv_downloads);
        assertTrue(AppRun.visibleTexts(main).contains("City Glow"));

        // Playing from Downloads gives a song whose url and small image are file paths, and it
        // leaves AppConfig.isOnline false.
        ListScreens.tap(list, 0);
        File file = new File(ListScreens.playing().getUrl());
        File cover = new File(ListScreens.playing().getImageSmall());
        assertTrue(file.isFile());
        assertTrue(cover.isFile());
        assertFalse(AppConfig.isOnline);

        ListScreens.rowMenu(main, list, 0, R.id.iv_off_songlist_option, main.getString(R.string.share));
        // The started intent is a chooser; the share itself is the intent wrapped in its
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("City Glow"));

        ListScreens.rowMenu(main, list, 0, R.id.iv_off_songlist_option, main.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(file.exists());
        assertFalse(cover.exists());
        assertFalse(new DataSyncManager(main).isDownloaded("1"));
    }
}
