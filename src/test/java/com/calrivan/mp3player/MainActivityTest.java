package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void explore() {
        pastFirstOpen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle();
        System.out.println("TEXTS0 " + AppRun.visibleTexts(main));
        dump(main);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_artist, 0);
        AppRun.settle();
        dump(main);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_albums, 0);
        AppRun.settle();
        dump(main);
        main.onBackPressed();
        AppRun.settle();
        dump(main);
        main.onBackPressed();
        AppRun.settle();
        dump(main);
        System.out.println("TEXTS " + AppRun.visibleTexts(main));
    }

    private void dump(MainActivity main) {
        StringBuilder b = new StringBuilder("STATE title=" + main.getSupportActionBar().getTitle() + " stack=" + main.getSupportFragmentManager().getBackStackEntryCount() + " :");
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            b.append(" ").append(f.getClass().getSimpleName()).append(f.isHidden() ? "(hidden)" : "");
        }
        System.out.println(b);
    }
}
