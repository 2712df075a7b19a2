/*
 * Checks UserProfile's static store on the Robolectric application context: save and then get
 * return the account, and logout turns it into the guest. The custom sub id and the withdraw PIN
 * are stored next to the account and go away with it.
 */
package vn.alvirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theAccountIsSavedReadAndLoggedOut() {
        UserProfile.save(context, "u-42", "lan@example.vn", "Lan", "https://img/lan.png", true);
        UserProfile profile = UserProfile.get(context);
        assertEquals("lan@example.vn", profile.email);
        assertEquals("Lan", profile.displayName);
        assertEquals("https://img/lan.png", profile.avatarUrl);
        assertTrue(profile.isLoggedIn);
        // While logged in, the sub id is the account id itself.
        assertEquals("u-42", profile.getSubId());
        UserProfile.logout(context);
        profile = UserProfile.get(context);
        // Logout does not leave an empty profile but the guest id "user_guest", whose sub id is
        // "guest".
        assertEquals("user_guest", profile.id);
        assertEquals("guest", profile.getSubId());
        assertFalse(profile.isLoggedIn);
    }

    @Test
    public void customSubIdAndPinAreKeptUntilLogout() {
        UserProfile.setCustomSubId(context, " abc ");
        UserProfile.setWithdrawPin(context, " 1234 ");
        // Both values are trimmed when set.
        assertEquals("abc", UserProfile.get(context).customSubId);
        assertEquals("1234", UserProfile.getWithdrawPin(context));
        UserProfile.logout(context);
        // After logout both values read back as empty strings rather than null.
        assertEquals("", UserProfile.get(context).customSubId);
        assertEquals("", UserProfile.getWithdrawPin(context));
    }
}
