package mirovan.hearthisat.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's profile and, for the signed-in user, the secret and key of the API. Parcelable, so it
 * travels in intents as USER.
 */
public class UserModel implements Parcelable {
    private String permalink;
    private String username;
    private String permalink_url;
    private String avatar_url;
    private String background_url;
    private String description;
    private int track_count;
    private int playlist_count;
    private int likes_count;
    private int followers_count;
    private boolean following;
    private String secret;
    private String key;

    public UserModel(String permalink, String username, String permalink_url, String avatar_url,
                     String background_url, String description, int track_count,
                     int playlist_count, int likes_count, int followers_count, boolean following,
                     String secret, String key) {
        this.permalink = permalink;
        this.username = username;
        this.permalink_url = permalink_url;
        this.avatar_url = avatar_url;
        this.background_url = background_url;
        this.description = description;
        this.track_count = track_count;
        this.playlist_count = playlist_count;
        this.likes_count = likes_count;
        this.followers_count = followers_count;
        this.following = following;
        this.secret = secret;
        this.key = key;
    }

    protected UserModel(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                in.readByte() != 0, in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(permalink);
        dest.writeString(username);
        dest.writeString(permalink_url);
        dest.writeString(avatar_url);
        dest.writeString(background_url);
        dest.writeString(description);
        dest.writeInt(track_count);
        dest.writeInt(playlist_count);
        dest.writeInt(likes_count);
        dest.writeInt(followers_count);
        dest.writeByte((byte) (following ? 1 : 0));
        dest.writeString(secret);
        dest.writeString(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserModel> CREATOR = new Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel in) {
            return new UserModel(in);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };

    public String getPermalink() {
        return permalink;
    }

    public String getUsername() {
        return username;
    }

    public String getPermalink_url() {
        return permalink_url;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getBackground_url() {
        return background_url;
    }

    public String getDescription() {
        return description;
    }

    public int getTrack_count() {
        return track_count;
    }

    public int getPlaylist_count() {
        return playlist_count;
    }

    public int getLikes_count() {
        return likes_count;
    }

    public int getFollowers_count() {
        return followers_count;
    }

    public boolean getFollowing() {
        return following;
    }

    public String getSecret() {
        return secret;
    }

    public String getKey() {
        return key;
    }
}
