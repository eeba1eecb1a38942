package mirovan.hearthisat.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mirovan.hearthisat.app.Host;
import mirovan.hearthisat.app.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensOnTheCategories() {
        Host.playerService();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CategoryFragment);
        assertEquals(activity.getString(R.string.menu_title_categories), activity.getTitle().toString());
    }
}
