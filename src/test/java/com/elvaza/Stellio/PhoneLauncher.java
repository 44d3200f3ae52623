package com.elvaza.Stellio;

import android.widget.ListView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.UserSession;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.vk.CoverSearch;

import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.vk.AdApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.ad.AdStandIn;
import standin.cover.CoverStandIn;
import standin.license.LicenseStandIn;

/**
 * Starts the phone app under Robolectric on the music folder given as -Dmusic=<folder> and writes
 * a screenshot of its window to target/phone.png. With -Dplay=<row> it taps that row of the list
 * and lets it play for a second first. With -Dvk=<data folder> it also starts the VK
 * stand-in on that data (standin.vk.VkStandIn), signs in there and opens my music; with
 * -Dcovers=<image folder> the cover search stand-in (standin.cover.CoverStandIn) serves covers.
 * Not part of the test run; README has its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneLauncher {
    @Test
    public void start() throws Exception {
        TestHost.reset();
        String music = System.getProperty("music");
        if (music != null) {
            SettingsFragment.getAppPreferences().edit().putString("scanfolder", new File(music).getAbsolutePath()).commit();
        }
        // The ad and licence servers' stand-ins: the purchase screens work, and nothing unlocks.
        AdApi.adUrl = AdStandIn.start(new File("src/test/resources/purchase/ad.json")).url();
        AdApi.adTestUrl = AdApi.adUrl;
        AdApi.licenseUrl = LicenseStandIn.start().url();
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
        String play = System.getProperty("play");
        if (play != null) {
            // Taps row N of the list on screen, as a user does, and lets it play for a moment.
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            int row = Integer.parseInt(play);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            TestHost.waitFor(() -> PlayingService.isPlaying && PlayingService.player.getPosition() >= 1);
            Audio audio = PlayingService.getCurrentAudio();
            System.out.println("playing: " + audio.getArtist() + " - " + audio.getTitle() + " at "
                    + PlayingService.getElapsedSeconds() + " s of " + PlayingService.player.duration + " s");
        }
        TestHost.idle();
        TestHost.screenshot(activity, "target/phone.png");
    }
}
