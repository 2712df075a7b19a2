/*
 * Stores the signed-in account, a custom sub id and a withdrawal PIN in one private
 * SharedPreferences file and rebuilds a UserProfile snapshot from it. get supplies guest defaults
 * for any missing key. logout writes those same guest values back, so a fresh install and a
 * logged-out device read alike. A UserProfile does not follow later writes; call get again to see
 * them.
 */
package vn.alvirex.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * On-device account store backed by SharedPreferences.
 */
public final class UserProfile {

    private static final String PREF = "linkp_user_profile";
    public final String id;
    public final String email;
    public final String displayName;
    public final String avatarUrl;
    public final String customSubId;
    public final boolean isLoggedIn;

    public UserProfile(String id, String email, String displayName, String avatarUrl, String customSubId, boolean isLoggedIn) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.customSubId = customSubId == null ? "" : customSubId;
        this.isLoggedIn = isLoggedIn;
    }

    /**
     * Any id that is not null, blank or the guest marker is trimmed and returned; those three
     * cases all map to the shared sub id guest.
     */
    public String getSubId() {
        // Real user ids are used as SubID; guests share "guest"
        if (id != null && !id.trim().isEmpty() && !"user_guest".equals(id)) {
            return id.trim();
        }
        return "guest";
    }

    public static UserProfile get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);
        String id = prefs.getString("user_id", "user_guest");
        String email = prefs.getString("email", "");
        String displayName = prefs.getString("display_name", "Khách vãng lai");
        String avatarUrl = prefs.getString("avatar_url", "");
        return new UserProfile(id, email, displayName, avatarUrl, prefs.getString("custom_sub_id", ""), isLoggedIn);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following get already sees the new values.
     */
    public static void save(Context context, String id, String email, String displayName, String avatarUrl, boolean isLoggedIn) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("user_id", id)
                .putString("email", email)
                .putString("display_name", displayName)
                .putString("avatar_url", avatarUrl)
                .putBoolean("is_logged_in", isLoggedIn)
                .apply();
    }

    public static void setCustomSubId(Context context, String subId) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("custom_sub_id", subId != null ? subId.trim() : "")
                .apply();
    }

    public static String getWithdrawPin(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString("withdraw_pin", "");
    }

    /**
     * As with the sub id, a null PIN is stored as empty and others are trimmed; getWithdrawPin
     * returns empty when none was ever set.
     */
    public static void setWithdrawPin(Context context, String pin) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("withdraw_pin", pin != null ? pin.trim() : "")
                .apply();
    }

    /**
     * Each call below applies its own edit. Together they restore the values get returns for an
     * unused file, except that the empty sub id and PIN are stored explicitly.
     */
    public static void logout(Context context) {
        save(context, "user_guest", "", "Khách vãng lai", "", false);
        setCustomSubId(context, "");
        setWithdrawPin(context, "");
    }
}
