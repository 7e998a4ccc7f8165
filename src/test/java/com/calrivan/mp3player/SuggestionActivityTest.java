package com.calrivan.mp3player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.utils.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class SuggestionActivityTest extends AppTest {

    /** Opens the form, picks a small image through the picker's result, fills the title and message. */
    private SuggestionActivity fillForm(File image) throws Exception {
        SuggestionActivity activity = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.ll_sugg).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        if (image != null) {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        }
        ((TextView) activity.findViewById(R.id.et_sugg_title)).setText("Salt Road");
        ((TextView) activity.findViewById(R.id.et_sugg_desc)).setText("A slow one");
        return activity;
    }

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
        File image = smallImage(Robolectric.buildActivity(Activity.class).get());
        SuggestionActivity activity = fillForm(image);
        activity.findViewById(R.id.button_sugg_submit).performClick();
        AppRun.settle();

        assertEquals(1, server.getSuggestions().size());
        Map<String, String> suggestion = server.getSuggestions().get(0);
        assertEquals(userId, suggestion.get("user_id"));
        assertEquals("Salt Road", suggestion.get("song_title"));
        assertEquals("A slow one", suggestion.get("message"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(Paths.get(suggestion.get("image_path"))));
        assertTrue(AppRun.visibleTexts(activity).contains(activity.getString(R.string.upload_success)));
        assertEquals("", ((TextView) activity.findViewById(R.id.et_sugg_title)).getText().toString());
    }

    @Test
    public void noImageOrNoLoginSendsNothing() throws Exception {
        AppConfig.isLogged = false;
        SuggestionActivity activity = fillForm(null);
        activity.findViewById(R.id.button_sugg_submit).performClick();
        assertEquals(activity.getString(R.string.select_song_image), ShadowToast.getTextOfLatestToast());

        activity = fillForm(smallImage(activity));
        activity.findViewById(R.id.button_sugg_submit).performClick();
        AppRun.settle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.getSuggestions().isEmpty());
    }
}
