/*
 * Tests the song suggestion form against the test server. fillForm builds the activity, grants
 * storage write, taps the image area, answers the chooser with an optional image Uri, and types a
 * title and message. A logged-in submit with a file Uri must store one suggestion carrying the
 * user id, the texts and a byte-identical image, then clear the title. Submits with no image, with
 * an image whose provider reports no path, or while logged out send nothing. The first two show
 * the select-image toast; the last opens LoginActivity. PathlessImages supplies the pathless
 * image.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.TextView;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.utils.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class SuggestionActivityTest extends AppTest {

    /** Opens the form, picks a small image through the picker's result, fills the title and message. */
    private SuggestionActivity fillForm(Uri image) throws Exception {
        SuggestionActivity activity = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        // Permission is granted after setup but before the tap, so the tap is expected to open a
        // chooser, as the next assertion requires.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.ll_sugg).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // A null image skips the result, leaving the form without a picked image; that is how the
        // no-image case is built.
        if (image != null) {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        }
        ((TextView) activity.findViewById(R.id.et_sugg_title)).setText("Salt Road");
        ((TextView) activity.findViewById(R.id.et_sugg_desc)).setText("A slow one");
        return activity;
    }

    /**
     * Writes a 4 by 4 PNG into the app cache, so a real, readable file backs both the file Uri and
     * the pathless provider.
     */
    private static File smallImage(Activity activity) throws Exception {
        File image = new File(activity.getApplication().getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    @Test
    public void aLoggedInUserSuggestsASongWithItsImage() throws Exception {
        String userId = SongScreens.logIn("bo@example.com");
        // Any activity reaches the application's cache dir, so a bare built Activity is used
        // instead of opening the form an extra time.
        File image = smallImage(Robolectric.buildActivity(Activity.class).get());
        SuggestionActivity activity = fillForm(Uri.fromFile(image));
        activity.findViewById(R.id.button_sugg_submit).performClick();
        AppRun.settle();

        assertEquals(1, server.getSuggestions().size());
        Map<String, String> suggestion = server.getSuggestions().get(0);
        assertEquals(userId, suggestion.get("user_id"));
        assertEquals("Salt Road", suggestion.get("song_title"));
        assertEquals("A slow one", suggestion.get("message"));
        // Bytes are compared rather than paths, so the check holds whatever path the server saved
        // the upload under, as long as the content matches the picked file.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(Paths.get(suggestion.get("image_path"))));
        assertTrue(AppRun.visibleTexts(activity).contains(activity.getString(R.string.upload_success)));
        // An empty title after success shows the form was reset.
        assertEquals("", ((TextView) activity.findViewById(R.id.et_sugg_title)).getText().toString());
    }

    @Test
    public void noImageOrNoLoginSendsNothing() throws Exception {
        // Logged out and with no image, the image check is expected to act first: the select-image
        // toast appears, not a trip to login.
        AppConfig.isLogged = false;
        SuggestionActivity activity = fillForm(null);
        activity.findViewById(R.id.button_sugg_submit).performClick();
        assertEquals(activity.getString(R.string.select_song_image), ShadowToast.getTextOfLatestToast());

        // An image that shows but has no file path is asked for again.
        PathlessImages.image = smallImage(activity);
        Robolectric.setupContentProvider(PathlessImages.class, "pathless");
        AppConfig.isLogged = true;
        activity = fillForm(Uri.parse("content://pathless/1"));
        activity.findViewById(R.id.button_sugg_submit).performClick();
        assertEquals(activity.getString(R.string.select_song_image), ShadowToast.getTextOfLatestToast());

        // Now only login is missing: a real file image while logged out must redirect to
        // LoginActivity and leave the server's suggestions empty.
        AppConfig.isLogged = false;
        activity = fillForm(Uri.fromFile(smallImage(activity)));
        activity.findViewById(R.id.button_sugg_submit).performClick();
        AppRun.settle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.getSuggestions().isEmpty());
    }

    /** A picker's images, as a cloud photo app gives them: readable, with no file path. */
    public static class PathlessImages extends ContentProvider {
        /**
         * Static so the test can set the file before Robolectric creates the provider instance;
         * openFile reads it.
         */
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row with a null DATA column stands for an image that has no file path on the
            // device.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The content stays readable even though query gives no path, which is the case the
            // form must still refuse.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
