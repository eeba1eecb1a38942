package mirovan.hearthisat.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mirovan.hearthisat.app.Host;
import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.service.PlayerService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensOnTheCategories() {
        Host.playerService();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CategoryFragment);
        assertEquals(activity.getString(R.string.menu_title_categories), activity.getTitle().toString());
    }

    @Test
    public void castWithNoDeviceSaysSoAndStaysLocal() {
        PlayerService service = Host.playerService();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.action_cast));

        assertEquals("No cast device found", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, service.getDur());
    }
}
