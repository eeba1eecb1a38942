/*
 * Drives the category list and the track list that replaces it, starting from the screen and data
 * that StandInApp sets up. It covers category order, opening a category, paging by scrolling,
 * pull-to-refresh and the empty view. requests records every URL the app asks for, so paging is
 * checked through the collected page= URLs. idleUntilAnswered runs the main looper until the
 * outstanding requests have been answered.
 */
package mirovan.hearthisat.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.model.CategoryModel;
import mirovan.hearthisat.app.model.TrackModel;

public class BrowseTest extends StandInApp {
    /**
     * Clicks each row whose category has the given name, waits for the track request, and returns
     * the fragment then in the container. If no name matches, it returns whatever fragment is
     * already there.
     */
    private TrackFragment openCategory(String name) {
        for (int i = 0; i < list().getCount(); i++) {
            if (((CategoryModel) list().getItemAtPosition(i)).getName().equals(name)) {
                list().performItemClick(null, i, i);
            }
        }
        requests.idleUntilAnswered();
        return (TrackFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private List<String> pageUrls() {
        // Only track-page requests carry page=, so the category list and image requests are left
        // out.
        return requests.urls.stream().filter(url -> url.contains("page=")).collect(Collectors.toList());
    }

    private String lastPageUrl() {
        return pageUrls().get(pageUrls().size() - 1);
    }

    @Test
    public void categoriesAreTheApisAndATapListsThatCategorysTracks() {
        assertEquals(3, list().getCount());
        assertEquals("Techno", ((CategoryModel) list().getItemAtPosition(0)).getName());
        assertEquals("Jazz", ((CategoryModel) list().getItemAtPosition(2)).getName());

        openCategory("Ambient");

        assertEquals("Ambient", main.getTitle().toString());
        assertEquals(3, list().getCount());
        assertEquals("Low Tide", ((TrackModel) list().getItemAtPosition(0)).getName());
        assertEquals("Oskar Lind", ((TrackModel) list().getItemAtPosition(0)).getAuthor_name());
    }

    @Test
    public void aTrackListWhoseViewIsMadeAgainKeepsItsTracksOnce() {
        TrackFragment tracks = openCategory("Ambient");
        // Detaching and then attaching makes the fragment build its view again. A count still at 3
        // shows the tracks were not appended a second time.
        main.getSupportFragmentManager().beginTransaction().detach(tracks).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        main.getSupportFragmentManager().beginTransaction().attach(tracks).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        requests.idleUntilAnswered();

        assertEquals(3, list().getCount());
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageAndAShortPageEndsPaging() {
        openCategory("Techno");
        assertEquals(20, list().getCount());
        assertTrue(lastPageUrl().contains("page=1&count=20"));

        // Selecting the last of the 20 rows counts as scrolling near the end. The second page
        // holds 5 tracks, so the list grows to 20 + 5 = 25. Because 5 is fewer than 20, reaching
        // row 24 asks for no third page.
        list().setSelection(19);
        requests.idleUntilAnswered();
        assertTrue(lastPageUrl().contains("page=2&count=20"));
        assertEquals(25, list().getCount());
        assertEquals("Signal Lights", ((TrackModel) list().getItemAtPosition(24)).getName());

        list().setSelection(24);
        requests.idleUntilAnswered();
        assertEquals(2, pageUrls().size());
    }

    @Test
    public void pullToRefreshStartsAgainAtPageOne() {
        TrackFragment tracks = openCategory("Techno");
        list().setSelection(19);
        requests.idleUntilAnswered();
        assertEquals(25, list().getCount());

        // After a refresh the list holds only page one's 20 tracks again, not 25 plus 20.
        tracks.onRefresh();
        requests.idleUntilAnswered();

        assertTrue(lastPageUrl().contains("page=1&count=20"));
        assertEquals(20, list().getCount());
        assertEquals("Night Static", ((TrackModel) list().getItemAtPosition(0)).getName());
    }

    @Test
    public void categoryWithNoTracksShowsTheEmptyView() {
        openCategory("Jazz");
        // Advances the clock a second so the alpha values checked below have settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1f, main.findViewById(R.id.emptyView).getAlpha(), 0f);
        assertEquals(0f, list().getAlpha(), 0f);
    }
}
