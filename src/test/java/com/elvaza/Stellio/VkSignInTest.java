/*
 * Robolectric tests of signing in to VK from the main screen. Before each test, setUp calls
 * TestHost.reset and starts VK with false; each test then opens the app and drives the
 * LoginActivity it launches. The first test signs in through TestHost.signInVk, waits for the
 * user's name in the menu title, checks the three stored values, then logs out. The second gives
 * the login web view a redirect that carries an error and checks that the login ends cancelled.
 */
package com.elvaza.Stellio;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvaza.Stellio.Activities.LoginActivity;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Helpers.SecurePreferences;
import com.elvaza.Stellio.vk.VkAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VkSignInTest {
    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // startVk gets false here, while WearTest passes true for its tests that browse VK lists.
        TestHost.startVk(false);
    }

    @Test
    public void signInShowsTheUserNameAndLogoutClearsIt() throws Exception {
        MainActivity activity = TestHost.startApp();
        TextView title = (TextView) activity.findViewById(R.id.textVkTitle);
        LoginActivity login = TestHost.signInVk(activity);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The name reaches the title some time after the login result, so the test waits for it
        // before reading the stored values.
        TestHost.waitFor(() -> "Ivan Petrov".equals(title.getText().toString()));
        SecurePreferences stored = new SecurePreferences(activity);
        assertEquals("tok-ivan-1", stored.getString("access_token"));
        assertEquals("1", stored.getString("user_id"));
        assertEquals("Ivan Petrov", stored.getString("user_name"));

        // Logout has to end the session, put the default vkontakte title back and store an empty
        // user name.
        activity.menuFragment.logout(activity);
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertEquals(activity.getString(R.string.vkontakte), title.getText().toString());
        assertEquals("", stored.getString("user_name"));
    }

    @Test
    public void anErrorRedirectSignsNobodyIn() throws Exception {
        MainActivity activity = TestHost.startApp();
        activity.findViewById(R.id.linearVk).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView web = (WebView) login.findViewById(R.id.vkontakteview);
        // The client is called directly with the redirect URL and an error fragment, just as a
        // page load would call it, so no page is fetched.
        shadowOf(web).getWebViewClient().onPageStarted(web, VkAuth.redirectUrl + "#error=access_denied", null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        // The latest toast only has to differ from the success text, so this holds whether another
        // toast was shown or none.
        assertNotEquals(activity.getString(R.string.auth_success), ShadowToast.getTextOfLatestToast());
    }
}
