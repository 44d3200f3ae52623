package com.elvaza.Stellio;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvaza.Stellio.Activities.CpaGamesActivity;
import com.elvaza.Stellio.Activities.LoginActivity;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.SecurePreferences;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.vk.AdApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import standin.ad.AdStandIn;
import standin.license.LicenseStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase, key check, account binding and the free-unlock offers, against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Records the requests it receives; tests read them by name through requests(name).
     */
    private AdStandIn ad;
    private LicenseStandIn license;
    /**
     * Replaced by each start of the app; dialog() and nextStarted() read from it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // Loaded from the test classpath, so it does not depend on the working directory.
        ad = AdStandIn.start(new File(getClass().getResource("/purchase/ad.json").toURI()));
        license = LicenseStandIn.start();
        AdApi.adUrl = ad.url();
        AdApi.licenseUrl = license.url();
        // The app's native library folder, as a device has it (PlayingService lists it).
        File lib = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib");
        // The folder is created before it is assigned, so listing it finds an existing directory.
        lib.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
    }

    @After
    public void tearDown() {
        // UserSession is a shared instance, so the token is cleared to keep the next test signed
        // out.
        UserSession.getInstance().accessToken = null;
        ad.stop();
        license.stop();
    }

    @Test
    public void trialBlockOpensPurchaseDialogWhichAsksTheCountry() {
        View dialog = openPurchase();
        assertEquals("Choose how to pay", text(dialog, R.id.textSubTitle));
        // The free button's visibility is settled only after the country request has been
        // answered, hence waiting for one request and an idle pool.
        TestHost.waitFor(() -> ad.requests("country").size() == 1 && tasksDone());
        // "DE" is outside the free-offer region: the free button stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonFree).getVisibility());
        assertUnpaid();
    }

    @Test
    public void trialDaysShowInTheMenuAndAnExpiredTrialClosesTheApp() {
        // A free offer started before leaves its check pending: the start schedules it again.
        SettingsFragment.getAppPreferences().edit().putBoolean("need_check_cpa", true).commit();
        // Started with need_check_cpa already set, so the start itself must schedule the check
        // alarm read below.
        main = TestHost.startApp();
        assertEquals("14 days of trial left", ((TextView) main.findViewById(R.id.textTrialTime)).getText().toString());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PurchaseDialog"));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The alarm holds a PendingIntent; its shadow gives back the saved intent whose action is
        // compared.
        assertEquals("ACTION_CHECK_CPA", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
        // Leaves the app so the next startApp is a fresh start under the new install time.
        TestHost.leaveApp();

        // Fifteen days back, one more than the 14 days shown above, so the trial has run out.
        TestHost.installedAt(System.currentTimeMillis() - 15 * 24 * 3600 * 1000L);
        main = TestHost.startApp();
        assertEquals("The trial period is over", text(dialog("PurchaseDialog"), R.id.textSubTitle));
        while (shadowOf(main).getNextStoppedService() != null) ; // the stops of the start
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PurchaseDialog")).dismiss();
        // Idles so the dismiss and the finish it leads to are carried out before the checks.
        TestHost.idle();
        assertTrue(main.isFinishing());
        // The drain loop above emptied the stops made during start, so the next stop is the one
        // caused by closing the dialog.
        assertEquals(PlayingService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertUnpaid();
    }

    @Test
    public void keyIsCheckedWithTheLicenceServerAndRefused() {
        // As on Android 10 and later, the IMEI is refused to the app: the check goes on without it.
        shadowOf(telephony()).setReadPhoneStatePermission(false);
        View dialog = openPurchase();
        key(dialog, "ABC");
        assertEquals("Error: Key is invalid", ShadowToast.getTextOfLatestToast());
        assertTrue(license.requests().isEmpty());

        key(dialog, "ABCD-EFGH-IJKL-MNOP");
        // A well-formed key goes to the server, whose refusal appears as a toast some time later.
        TestHost.waitFor(() -> "Error: The key already has been activated or invalid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ABCD-EFGH-IJKL-MNOP", license.requests().get(0).get("key"));
        // With the phone-state permission refused, the request carries no imei value at all.
        assertNull(license.requests().get(0).get("imei"));
        assertTrue(dialog.isShown());
        // After the refusal the dialog stays open and the trial block stays visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearTrial).getVisibility());
        assertUnpaid();
    }

    @Test
    public void referralUtmValuesGoWithTheWebButtonAndRequests() {
        // The referrer is URL-encoded; decoded it reads utm_source=news&utm_medium=banner&other=x.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dbanner%26other%3Dx"));
        TestHost.idle();
        assertEquals("news", SettingsFragment.getAppPreferences().getString("utm_source", null));

        View dialog = openPurchase();
        TestHost.waitFor(() -> ad.requests("country").size() == 1);
        assertEquals("banner", ad.requests("country").get(0).get("utm_medium"));
        dialog.findViewById(R.id.buttonOnSite).performClick();
        // Only utm_source and utm_medium are added to the web link; other=x is dropped.
        assertEquals("http://vendor.example/buy/?utm_source=news&utm_medium=banner", nextStarted().getDataString());
        dialog.findViewById(R.id.buttonGooglePlay).performClick();
        // No store app here: the store's web page of the unlocker opens.
        assertEquals("https://play.google.com/store/apps/details?id=com.elvaza.unlocker", nextStarted().getDataString());
        assertUnpaid();
    }

    @Test
    public void boundKeyDialogSendsTheGoogleAccountOrVkIdAndIsRefused() {
        // The linked-key text opens the BoundKeyDialog; the idle lets it attach.
        openPurchase().findViewById(R.id.textLinked).performClick();
        TestHost.idle();
        View bound = dialog("BoundKeyDialog");
        assertEquals("Sign in to bind the key", text(bound, R.id.textBound));

        bound.findViewById(R.id.linearVk).performClick();
        // Without a VK session the VK row starts LoginActivity for a result.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        bound.findViewById(R.id.linearGoogle).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", pick.intent.getComponent().getClassName());
        // Plays the account picker's answer back to the activity as if the user chose an account.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        TestHost.waitFor(() -> "Error: Unknown error".equals(ShadowToast.getTextOfLatestToast()));
        // The Google account is sent as the bind value with a "gp_" prefix, and no key is sent.
        assertEquals("gp_me@example.com", license.requests().get(0).get("bind"));
        assertNull(license.requests().get(0).get("key"));

        // Stores a VK session with user id 77, so the VK row now binds instead of asking to sign
        // in.
        UserSession.getInstance().saveCredentials(main, 77, "token");
        // Cleared so the wait below sees a new toast, not the identical one left from the Google
        // attempt.
        ShadowToast.reset();
        bound.findViewById(R.id.linearVk).performClick();
        TestHost.waitFor(() -> "Error: Unknown error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("vk_77", license.requests().get(1).get("bind"));
        // A refused binding stores nothing under "bind".
        assertNull(new SecurePreferences(main).getString("bind"));
        assertUnpaid();
    }

    @Test
    public void freeButtonOpensTheOffersBySectionWithTheirProgress() throws Exception {
        CpaGamesActivity offers = openOffers();
        assertEquals("Разблокировано на 40%", text(offers.getWindow().getDecorView(), R.id.textTitle));
        assertEquals(40, ((ProgressBar) offers.findViewById(R.id.seekTrack)).getProgress());
        ViewGroup phone = offers.findViewById(R.id.gridPhoneContainer);
        // Five offers in three sections, 2 + 1 + 2; openOffer uses indexes 0 to 4 across them.
        assertEquals(2, phone.getChildCount());
        assertEquals(1, ((ViewGroup) offers.findViewById(R.id.gridComputerContainer)).getChildCount());
        assertEquals(2, ((ViewGroup) offers.findViewById(R.id.gridBrowserContainer)).getChildCount());
        // The first phone offer is done and shows the tick; the second is only started and shows
        // the half-progress mark.
        View done = phone.getChildAt(0), started = phone.getChildAt(1);
        assertEquals("Mail Quest", text(done, R.id.textTitle));
        assertEquals("+10% к разблокировке", text(done, R.id.textProgress));
        assertEquals(View.VISIBLE, done.findViewById(R.id.imageOk).getVisibility());
        assertTrue(started.findViewById(R.id.viewSemiProgress).isSelected());
        assertEquals(View.GONE, started.findViewById(R.id.imageOk).getVisibility());
        assertEquals(7, SettingsFragment.getAppPreferences().getInt("source_id_check_repost", 0));
        assertUnpaid();
    }

    @Test
    public void mailOfferSendsTheMailAndTheCheckAlarmUnlocksNothing() throws Exception {
        CpaGamesActivity offers = openOffers();
        View game = openOffer(offers, 0);
        // The mail offer's button reads "Выслать" and its dialog holds two actions.
        assertEquals("Выслать", text(game, R.id.buttonCheck));
        assertEquals(2, ((ViewGroup) game.findViewById(R.id.linearActionsContainer)).getChildCount());
        ((TextView) game.findViewById(R.id.editNewPlaylist)).setText("me@example.com");
        game.findViewById(R.id.buttonCheck).performClick();
        // Sending the mail also reports a click and a view; the wait covers the toast and both
        // counts.
        TestHost.waitFor(() -> "Сообщение успешно отправлено".equals(ShadowToast.getTextOfLatestToast())
                && ad.requests("clicks").size() == 1 && ad.requests("views").size() == 1);
        Map<String, String> mail = ad.requests("mail").get(0);
        assertEquals("me@example.com", mail.get("userMail"));
        assertEquals("1", mail.get("bannerID"));
        // The pending check flag is what makes starts and offers schedule the check alarm.
        assertTrue(SettingsFragment.getAppPreferences().getBoolean("need_check_cpa", false));

        // The check alarm reaches PlayingService, which asks the server for the key: none comes.
        AlarmManager alarms = (AlarmManager) offers.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals("ACTION_CHECK_CPA", shadowOf(alarm.operation).getSavedIntent().getAction());
        // Fires the PendingIntent directly instead of waiting for the alarm time.
        alarm.operation.send();
        // The check asks the server for progress once; the wait includes an idle pool so its
        // result has been handled.
        TestHost.waitFor(() -> ad.requests("progress").size() == 1 && tasksDone());
        NotificationManager notifications = (NotificationManager) offers.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification was posted under id 321.
        assertNull(shadowOf(notifications).getNotification(321));
        assertUnpaid();
    }

    @Test
    public void installAndBrowserOffersOpenTheirLinks() throws Exception {
        CpaGamesActivity offers = openOffers();
        assertEquals("Установить", text(openOffer(offers, 1), R.id.buttonCheck));
        // Closed before the next offer because openOffer finds its dialog by the same
        // "CpaGameDialog" tag.
        close("CpaGameDialog", offers);

        View browser = openOffer(offers, 2);
        assertEquals("Открыть", text(browser, R.id.buttonCheck));
        // The browser offer has no mail field.
        assertEquals(View.GONE, browser.findViewById(R.id.editNewPlaylist).getVisibility());
        browser.findViewById(R.id.buttonCheck).performClick();
        // The browser offer starts a view of its link, and the click is reported to the server.
        assertEquals("http://127.0.0.1:9/star", shadowOf(offers).getNextStartedActivity().getDataString());
        TestHost.waitFor(() -> ad.requests("clicks").size() == 1);
        assertUnpaid();
    }

    @Test
    public void repostOfferRepostsOnVkAndTheOffersSendTheCounts() throws Exception {
        CpaGamesActivity offers = openOffers(true);
        // Before the repost the live check finds no post of the user's.
        assertEquals("N", ad.requests(null).get(0).get("post"));
        assertEquals("-1", ad.requests(null).get(0).get("likes"));
        View repost = openOffer(offers, 3);
        assertEquals("Репост", text(repost, R.id.buttonCheck));
        repost.findViewById(R.id.buttonCheck).performClick();
        // The repost is followed by a reload of the offers list, which is the second request.
        TestHost.waitFor(() -> ad.requests(null).size() == 2 && tasksDone());
        assertEquals("Репост прошел успешно ", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = SettingsFragment.getAppPreferences();
        assertEquals(10, prefs.getInt("id_check_repost", 0)); // the stand-in's next post id
        assertEquals(0, prefs.getInt("count_check_repost", -1));
        assertTrue(prefs.getLong("time_check_repost", 0) > 0 && prefs.getBoolean("need_check_repost", false));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) offers.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The check alarm repeats every 15 minutes: 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000, alarm.interval);
        assertEquals("ACTION_CHECK_CPA", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The reload after the repost sends the stored counts; a refresh asks VK for the live ones.
        assertEquals("Y", ad.requests(null).get(1).get("post"));
        assertEquals("-1", ad.requests(null).get(1).get("likes"));
        // A pull-to-refresh makes the third list request, this time with live VK values.
        offers.onRefreshStarted(null);
        TestHost.waitFor(() -> ad.requests(null).size() == 3 && tasksDone());
        Map<String, String> live = ad.requests(null).get(2);
        // After the repost the live values are post Y, 0 reposts, 0 likes, and group[1] still N.
        assertEquals("Y/0/0/N", live.get("post") + "/" + live.get("reposts") + "/" + live.get("likes") + "/" + live.get("group[1]"));
        assertUnpaid();
    }

    @Test
    public void groupOfferJoinsTheVkGroupAndTheOffersSendTheMembership() throws Exception {
        CpaGamesActivity offers = openOffers(true);
        assertEquals("N", ad.requests(null).get(0).get("group[1]"));
        View group = openOffer(offers, 4);
        assertEquals("Вступить", text(group, R.id.buttonCheck));
        group.findViewById(R.id.buttonCheck).performClick();
        // Joining reports a click and reloads the list once; both are awaited along with an idle
        // pool.
        TestHost.waitFor(() -> ad.requests(null).size() == 2 && ad.requests("clicks").size() == 1 && tasksDone());
        assertEquals("Вы успешно подписались на группу! ", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = SettingsFragment.getAppPreferences();
        // The join is stored locally and flagged for a later check.
        assertTrue(prefs.getBoolean("signed_group", false) && prefs.getBoolean("need_check_group", false));
        assertEquals("Y", ad.requests(null).get(1).get("group[1]"));
        // VK keeps the membership: the next try finds the user in the group.
        openOffer(offers, 4).findViewById(R.id.buttonCheck).performClick();
        // The second try is answered from VK's state, not from the stored flag.
        TestHost.waitFor(() -> "Вы уже подписаны на группу!".equals(ShadowToast.getTextOfLatestToast()));
        assertUnpaid();
    }

    @Test
    public void feedbackIsSentToTheServer() throws Exception {
        CpaGamesActivity offers = openOffers();
        offers.findViewById(R.id.linearFeedback).performClick();
        TestHost.idle();
        View feedback = ((DialogFragment) offers.getSupportFragmentManager().findFragmentByTag("CpaFeedbackDialog")).getView();
        ((TextView) feedback.findViewById(R.id.editEmail)).setText("me@example.com");
        ((TextView) feedback.findViewById(R.id.editMessage)).setText("short");
        // buttonDelete is the send button of this dialog; the five-character message "short" is
        // refused with a toast.
        feedback.findViewById(R.id.buttonDelete).performClick();
        assertEquals("Пожалуйста заполните поле сообщение", ShadowToast.getTextOfLatestToast());

        ((TextView) feedback.findViewById(R.id.editMessage)).setText("The offers do not load for me");
        feedback.findViewById(R.id.buttonDelete).performClick();
        // A longer message is sent, acknowledged with "Done", and the dialog is removed.
        TestHost.waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ad.requests("feedback").size());
        assertEquals("The offers do not load for me", ad.requests("feedback").get(0).get("mess"));
        assertNull(offers.getSupportFragmentManager().findFragmentByTag("CpaFeedbackDialog"));
        assertUnpaid();
    }

    /** Starts the app and taps the menu's trial block; returns the purchase dialog's view. */
    private View openPurchase() {
        main = TestHost.startApp();
        return tapTrial();
    }

    private View tapTrial() {
        View trial = main.findViewById(R.id.linearTrial);
        assertEquals(View.VISIBLE, trial.getVisibility());
        // Delivers a raw down and up pair, so the tap reaches the block through its touch handling
        // rather than performClick.
        trial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        trial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestHost.idle();
        return dialog("PurchaseDialog");
    }

    private CpaGamesActivity openOffers() throws Exception {
        return openOffers(false);
    }

    /**
     * Opens the offers screen through the purchase dialog's free button (shown in the region),
     * after signing in on the VK stand-in if vk.
     */
    private CpaGamesActivity openOffers(boolean vk) throws Exception {
        // Set before the app starts, so the purchase dialog shows the free button.
        shadowOf(telephony()).setNetworkCountryIso("ru");
        if (vk) TestHost.startVk(false);
        main = TestHost.startApp();
        if (vk) {
            TestHost.signInVk(main);
            TestHost.waitFor(() -> "Ivan Petrov".equals(UserSession.getInstance().userName) && tasksDone());
        }
        View free = tapTrial().findViewById(R.id.buttonFree);
        assertEquals(View.VISIBLE, free.getVisibility());
        free.performClick();
        Intent intent = nextStarted();
        assertEquals(CpaGamesActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the offers screen is built and set up
        // from the recorded intent.
        CpaGamesActivity offers = Robolectric.buildActivity(CpaGamesActivity.class, intent).setup().get();
        // The browser section is filled once the offers list has loaded.
        TestHost.waitFor(() -> ((ViewGroup) offers.findViewById(R.id.gridBrowserContainer)).getChildCount() > 0);
        // Exactly one offers-list request at this point; later tests count from this baseline.
        assertEquals(1, ad.requests(null).size());
        return offers;
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private View openOffer(CpaGamesActivity offers, int index) {
        // Offer views are found by a view id equal to their index across the sections.
        offers.findViewById(index).performClick();
        TestHost.idle();
        return ((DialogFragment) offers.getSupportFragmentManager().findFragmentByTag("CpaGameDialog")).getView();
    }

    private static void close(String tag, CpaGamesActivity offers) {
        ((DialogFragment) offers.getSupportFragmentManager().findFragmentByTag(tag)).dismissAllowingStateLoss();
        TestHost.idle();
    }

    private View dialog(String tag) {
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private void key(View dialog, String key) {
        ((TextView) dialog.findViewById(R.id.editNewPlaylist)).setText(key);
        dialog.findViewById(R.id.buttonCheck).performClick();
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The app's AsyncTasks have all finished their background work. */
    private static boolean tasksDone() {
        // Counts only threads running a task right now; a task still queued is not counted, so
        // callers also wait for the request it should send.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
    }

    /** Nothing unlocked the app: no stored promo "ok", and the in-memory flag is false. */
    private void assertUnpaid() {
        // Fails if any flow stored "ok" under promo in the secure preferences.
        assertNotEquals("ok", new SecurePreferences(RuntimeEnvironment.getApplication()).getString("promo"));
        // Compared with Boolean.FALSE, so a null flag fails the check as well.
        assertEquals(Boolean.FALSE, MyApplication.getInstance().pendingFlag);
    }
}
