/*
 * Fills rows of the track_row layout from a list of TrackModel for a ListView. getView reuses a
 * recycled row when one is given, creates the inflater on first use, and loads the cover through
 * Volley's NetworkImageView with the app-wide ImageLoader. It sets the text fields and turns the
 * track date into a shorter day-first form. The list is held by reference, so changes the owner
 * makes appear after notifyDataSetChanged.
 */
package mirovan.hearthisat.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.model.TrackModel;
import mirovan.hearthisat.app.ui.Application;

public class TracksAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<TrackModel> trackItems;
    ImageLoader imageLoader = Application.getInstance().getImageLoader();

    public TracksAdapter(Activity activity, List<TrackModel> trackItems) {
        this.activity = activity;
        this.trackItems = trackItems;
    }

    /**
     * Parses the "yyyy-MM-dd kk:mm:ss" stamp and formats only its date part as day.month.year with
     * dots. If parsing fails, the stack trace is printed and the input string is returned
     * unchanged.
     */
    private String convertDate(String dateStamp)
    {
        SimpleDateFormat oldPostFormater = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        try {
            Date oldPostDate = oldPostFormater.parse(dateStamp);
            SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy");
            dateStamp = postFormater.format(oldPostDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return  dateStamp;
    }

    @Override
    public int getCount() {
        return trackItems.size();
    }

    @Override
    public Object getItem(int location) {
        return trackItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so ids follow the list order and are not tied to the track.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are inflated without a parent only when none can be reused. Reused rows keep their
        // old views and every field is overwritten below.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.track_row, null);

        // Fetches the loader again in case the field initializer got null.
        if (imageLoader == null)
            imageLoader = Application.getInstance().getImageLoader();

        NetworkImageView img = (NetworkImageView) convertView.findViewById(R.id.img);
        TextView name = (TextView) convertView.findViewById(R.id.track_item_name);
        TextView top = (TextView) convertView.findViewById(R.id.track_item_top);
        TextView playCount = (TextView) convertView.findViewById(R.id.track_item_playcount);
        TextView likesCount = (TextView) convertView.findViewById(R.id.track_item_heart);
        TextView shareCount = (TextView) convertView.findViewById(R.id.track_item_share);
        TextView commentCount = (TextView) convertView.findViewById(R.id.track_item_comment);
        TextView date = (TextView) convertView.findViewById(R.id.track_item_date);

        TrackModel t = trackItems.get(position);

        img.setImageUrl(t.getImg(), imageLoader);
        top.setText("in " + t.getCategory() + " from " + t.getAuthor_name());
        name.setText(t.getName());
        playCount.setText(t.getPlays_count());
        likesCount.setText(t.getLikes_count());
        shareCount.setText(t.getShare_count());
        commentCount.setText(t.getComment_count());
        date.setText(convertDate(t.getDate()));

        return convertView;
    }

}
