/*
 * Stores signed-in user data, the OAuth token, subscription progress and a browsing switch in one
 * private SharedPreferences file. Objects (the customer and the token) are written as Gson JSON
 * and read back through Gson, while plain strings are stored directly. Every single-string setter
 * goes through putString, which removes the key on null, so null and absent mean the same thing,
 * and isLoggedIn depends on that. Writes use apply, so they reach memory at once and disk later.
 */
package tv.vhx.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import tv.vhx.api.models.User;
import tv.vhx.api.models.authentication.OAuthToken;

/**
 * The app's stored state. Java, so that Kotlin callers see platform types: some read subscriptionEmail as a
 * non-null String while others set it to null.
 */
public class Preferences {

    private static final String CUSTOMER = "customer";
    private static final String USER_EMAIL = "user_email";
    private static final String USER_NAME = "user_name";
    private static final String USER_ID = "user_id";
    private static final String STATUS_URL = "status_url";
    private static final String OAUTH_TOKEN = "oauth_token";
    private static final String SUBSCRIPTION_STEP = "subscription_step";
    private static final String SUBSCRIPTION_EMAIL = "subscription_email";
    private static final String BROWSING_ENABLED = "browsing_enabled";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public Preferences(Context context) {
        // All instances open the same file, named "vhx", so values written through one are seen by
        // any other.
        preferences = context.getSharedPreferences("vhx", Context.MODE_PRIVATE);
    }

    /**
     * Stores the user as the customer, with its name and email.
     */
    public void setUserDetails(User user) {
        // SharedPreferences treats a null put as a removal, so a null user clears the customer,
        // name and email together.
        preferences.edit()
                .putString(CUSTOMER, user == null ? null : gson.toJson(user))
                .putString(USER_NAME, user == null ? null : user.getName())
                .putString(USER_EMAIL, user == null ? null : user.getEmail())
                .apply();
    }

    /**
     * Null until user details are stored.
     */
    public User getCustomer() {
        // Gson returns null for a null string, which is how a missing customer comes back as null.
        return gson.fromJson(preferences.getString(CUSTOMER, null), User.class);
    }

    public void setUserEmail(String email) {
        putString(USER_EMAIL, email);
    }

    public String getUserEmail() {
        return getUserEmail(null);
    }

    public String getUserEmail(String defaultValue) {
        return preferences.getString(USER_EMAIL, defaultValue);
    }

    public String getUserName() {
        return preferences.getString(USER_NAME, null);
    }

    public void setUserName(String name) {
        putString(USER_NAME, name);
    }

    public String getUserId() {
        return preferences.getString(USER_ID, null);
    }

    public void setUserId(String userId) {
        putString(USER_ID, userId);
    }

    public String getStatusUrl() {
        return preferences.getString(STATUS_URL, null);
    }

    public void setStatusUrl(String statusUrl) {
        putString(STATUS_URL, statusUrl);
    }

    public OAuthToken getPrivateOAuthToken() {
        return gson.fromJson(preferences.getString(OAUTH_TOKEN, null), OAuthToken.class);
    }

    public void setPrivateOAuthToken(OAuthToken token) {
        // A null token removes the key, which is what makes isLoggedIn false.
        putString(OAUTH_TOKEN, token == null ? null : gson.toJson(token));
    }

    /**
     * The saved step chain, as JSON.
     */
    public String getSubscriptionStep() {
        return preferences.getString(SUBSCRIPTION_STEP, null);
    }

    public void setSubscriptionStep(String step) {
        putString(SUBSCRIPTION_STEP, step);
    }

    public String getSubscriptionEmail() {
        return preferences.getString(SUBSCRIPTION_EMAIL, null);
    }

    public void setSubscriptionEmail(String email) {
        putString(SUBSCRIPTION_EMAIL, email);
    }

    public boolean isLoggedIn() {
        // Only checks that a token is stored; it does not look at whether the token is still
        // valid.
        return preferences.contains(OAUTH_TOKEN);
    }

    public boolean isBrowsingEnabled() {
        // False when the key was never written.
        return preferences.getBoolean(BROWSING_ENABLED, false);
    }

    private void putString(String key, String value) {
        // Removing the key rather than storing null keeps contains() accurate for isLoggedIn.
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }
}
