/*
 * Renders the only row of a TracksAdapter that holds one track and checks which track fields reach
 * which row views. A date in year-month-day time form is shown as day.month.year, for example
 * 2015-03-07 becomes 07.03.2015. A date the adapter can't parse is shown unchanged.
 */
package mirovan.hearthisat.app.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.model.TrackModel;

@RunWith(RobolectricTestRunner.class)
public class TracksAdapterTest {
    private static View row(String date) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Only the title, genre, user name, play count, like count and the last argument, the
        // date, are asserted. The other constructor arguments just fill the model.
        TrackModel track = new TrackModel("7", "Night Drive", "", "Techno", "http://s/7", "dj mira",
                "120", "5", false, "0", "3", "", 0, 240, date);
        return new TracksAdapter(activity, Collections.singletonList(track))
                .getView(0, null, new FrameLayout(activity));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowShowsGenreUserCountsAndDay() {
        View row = row("2015-03-07 21:05:09");
        assertEquals("in Techno from dj mira", text(row, R.id.track_item_top));
        assertEquals("Night Drive", text(row, R.id.track_item_name));
        assertEquals("120", text(row, R.id.track_item_playcount));
        assertEquals("5", text(row, R.id.track_item_heart));
        assertEquals("07.03.2015", text(row, R.id.track_item_date));
    }

    @Test
    public void unparsableDateIsShownAsItIs() {
        assertEquals("yesterday", text(row("yesterday"), R.id.track_item_date));
    }
}
