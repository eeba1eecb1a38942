/*
 * Keeps the signed-in user's profile and credentials in the app's private shared preferences and
 * rebuilds a UserModel from them. storeUserData writes every field and sets a logged-in flag to
 * true, while removeUserData deletes those fields and sets the flag to false. getSharedUserData,
 * getUserLoggedIn and getUserAuthString only read, and fall back to empty strings, zero or false
 * for keys that are missing. Writes use apply, so other reads of these preferences see them at
 * once while the disk write happens in the background.
 */
package mirovan.hearthisat.app;

import android.content.Context;
import android.content.SharedPreferences;

import mirovan.hearthisat.app.model.UserModel;

public class Persistance {
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private UserModel mUser;

    public Persistance(Context c)
    {
        mContext = c;
        // One preferences file is named after the package, so every instance of this class reads
        // and writes the same stored values.
        this.mSharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public void storeUserData(UserModel user) {

        SharedPreferences.Editor editor = this.mSharedPreferences.edit();
        editor.putString("userPermaLink", user.getPermalink());
        editor.putString("userUsername", user.getUsername());
        editor.putString("userPermaLinkUrl", user.getPermalink_url());
        editor.putString("userAvatarUrl", user.getAvatar_url());
        editor.putString("userBackgroundUrl", user.getBackground_url());
        editor.putString("userDescription", user.getDescription());
        editor.putInt("userTrackCount", user.getTrack_count());
        editor.putInt("userPlaylistCount", user.getPlaylist_count());
        editor.putInt("userLikesCount", user.getLikes_count());
        editor.putInt("userFollowersCount", user.getFollowers_count());
        editor.putBoolean("userFollowing", user.getFollowing());
        editor.putString("userSecret", user.getSecret());
        editor.putString("userKey", user.getKey());

        // The flag is set to true whatever the field values are, even when the secret or key is
        // empty.
        editor.putBoolean("userIsLoggedIn", true);
        editor.apply();
    }

    public UserModel getSharedUserData() {
        // Builds a new UserModel on each call and keeps it in mUser. After removeUserData, this
        // gives a user with empty strings, zero counts and false.
        this.mUser = new UserModel(
                this.mSharedPreferences.getString("userPermaLink", ""),
                this.mSharedPreferences.getString("userUsername", ""),
                this.mSharedPreferences.getString("userPermaLinkUrl", ""),
                this.mSharedPreferences.getString("userAvatarUrl", ""),
                this.mSharedPreferences.getString("userBackgroundUrl", ""),
                this.mSharedPreferences.getString("userDescription", ""),
                this.mSharedPreferences.getInt("userTrackCount", 0),
                this.mSharedPreferences.getInt("userPlaylistCount", 0),
                this.mSharedPreferences.getInt("userLikesCount", 0),
                this.mSharedPreferences.getInt("userFollowersCount", 0),
                this.mSharedPreferences.getBoolean("userFollowing", false),
                this.mSharedPreferences.getString("userSecret", ""),
                this.mSharedPreferences.getString("userKey", "")
        );
        return this.mUser;
    }

    public void removeUserData() {
        SharedPreferences.Editor editor = this.mSharedPreferences.edit();
        editor.remove("userPermaLink");
        editor.remove("userUsername");
        editor.remove("userPermaLinkUrl");
        editor.remove("userAvatarUrl");
        editor.remove("userBackgroundUrl");
        editor.remove("userDescription");
        editor.remove("userTrackCount");
        editor.remove("userPlaylistCount");
        editor.remove("userLikesCount");
        editor.remove("userFollowersCount");
        editor.remove("userFollowing");
        editor.remove("userSecret");
        editor.remove("userKey");
        // The flag is written as false rather than removed. A missing key would also read as
        // false.
        editor.putBoolean("userIsLoggedIn", false);
        editor.apply();
    }

    public boolean getUserLoggedIn() {
        return this.mSharedPreferences.getBoolean("userIsLoggedIn", false);
    }

    public String getUserAuthString()
    {
        String auth = "";
        String secret = this.mSharedPreferences.getString("userSecret", "");
        String key = this.mSharedPreferences.getString("userKey", "");
        // Both values must be non-empty, otherwise the result is an empty string. For example,
        // secret "s" and key "k" give "secret=s&key=k".
        if(!secret.equals("") && !key.equals("")) {
          auth = "secret=" + secret + "&key=" + key;
        }
        return auth;
    }
}
