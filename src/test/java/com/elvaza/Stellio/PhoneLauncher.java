package com.elvaza.Stellio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.elvaza.Stellio.Datas.UserSession;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.vk.CoverSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.cover.CoverStandIn;

/**
 * Starts the phone app under Robolectric on the music folder given as -Dmusic=<folder> and writes
 * a screenshot of its window to target/phone.png. With -Dvk=<data folder> it also starts the VK
 * stand-in on that data (standin.vk.VkStandIn), signs in there and opens my music; with
 * -Dcovers=<image folder> the cover search stand-in (standin.cover.CoverStandIn) serves covers. Not part of the test run; README has its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneLauncher {
    @Test
    public void start() throws Exception {
        String music = System.getProperty("music");
        if (music != null) {
            SettingsFragment.getAppPreferences().edit().putString("scanfolder", new File(music).getAbsolutePath()).commit();
        }
        String covers = System.getProperty("covers");
        if (covers != null) CoverSearch.searchUrl = new CoverStandIn(new File(covers), 0).searchUrl();
        String vk = System.getProperty("vk");
        if (vk != null) TestHost.startVk(new File(vk));
        MainActivity activity = TestHost.startApp();
        if (vk != null) {
            // Signs in on the VK stand-in's sign-in page and opens my music.
            TestHost.signInVk(activity);
            TestHost.waitFor(() -> UserSession.getInstance().userName != null && !UserSession.getInstance().userName.isEmpty());
            activity.findViewById(R.id.menuMyMusic).performClick();
            TestHost.waitFor(() -> activity.findViewById(android.R.id.list) != null
                    && ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null);
        }
        TestHost.idle();
        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/phone.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/phone.png");
    }
}
