package mirovan.hearthisat.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a list. Counts are kept as the strings the API sends, and length is the duration in
 * seconds. Parcelable, so a list travels in intents as TRACKLIST.
 */
public class TrackModel implements Parcelable {
    private String id;
    private String name;
    private String img;
    private String category;
    private String stream;
    private String author_name;
    private String plays_count;
    private String likes_count;
    private boolean liked;
    private String share_count;
    private String comment_count;
    private String download_url;
    private int downloadable;
    private int length;
    private String date;

    public TrackModel(String id, String name, String img, String category, String stream,
                      String author_name, String plays_count, String likes_count, boolean liked,
                      String share_count, String comment_count, String download_url,
                      int downloadable, int length, String date) {
        this.id = id;
        this.name = name;
        this.img = img;
        this.category = category;
        this.stream = stream;
        this.author_name = author_name;
        this.plays_count = plays_count;
        this.likes_count = likes_count;
        this.liked = liked;
        this.share_count = share_count;
        this.comment_count = comment_count;
        this.download_url = download_url;
        this.downloadable = downloadable;
        this.length = length;
        this.date = date;
    }

    protected TrackModel(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readByte() != 0,
                in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt(),
                in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(img);
        dest.writeString(category);
        dest.writeString(stream);
        dest.writeString(author_name);
        dest.writeString(plays_count);
        dest.writeString(likes_count);
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeString(share_count);
        dest.writeString(comment_count);
        dest.writeString(download_url);
        dest.writeInt(downloadable);
        dest.writeInt(length);
        dest.writeString(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrackModel> CREATOR = new Creator<TrackModel>() {
        @Override
        public TrackModel createFromParcel(Parcel in) {
            return new TrackModel(in);
        }

        @Override
        public TrackModel[] newArray(int size) {
            return new TrackModel[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getCategory() {
        return category;
    }

    public String getStream() {
        return stream;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public String getPlays_count() {
        return plays_count;
    }

    public String getLikes_count() {
        return likes_count;
    }

    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public String getShare_count() {
        return share_count;
    }

    public String getComment_count() {
        return comment_count;
    }

    public int getLength() {
        return length;
    }

    public String getDate() {
        return date;
    }
}
