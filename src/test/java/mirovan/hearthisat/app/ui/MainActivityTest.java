/*
 * Tests MainActivity without starting the web API: its first screen, and the cast menu item both
 * with no devices and with devices that a local MediaRouteProvider publishes. Each test calls
 * Host.playerService first so the activity has a PlayerService to bind. The cast tests create the
 * options menu on a RoboMenu and select the cast item directly, then read the toast or dialog that
 * results.
 */
package mirovan.hearthisat.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

        // With no route published, selecting cast shows a toast and opens no dialog. The service's
        // duration is still 0 afterwards.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_cast));

        assertEquals("No cast device found", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, service.getDur());
    }

    /**
     * Stands in for the cast provider of Google Play services: while discovery is asked for, it
     * publishes a cast device and a device of another category.
     */
    private static class DeviceProvider extends MediaRouteProvider {
        DeviceProvider(Context context) {
            super(context);
        }

        /**
         * A route matches a category only through its control filters, so each route carries one
         * filter with just the given category.
         */
        private static MediaRouteDescriptor route(String name, String category) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(category);
            return new MediaRouteDescriptor.Builder(name, name).addControlFilter(filter).build();
        }

        @Override
        public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
            // A null request means discovery has stopped, so the routes are withdrawn. Any
            // non-null request publishes both routes, whatever it asks for.
            setDescriptor(request == null ? null : new MediaRouteProviderDescriptor.Builder()
                    .addRoute(route("Living Room", CastMediaControlIntent.categoryForCast(
                            CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)))
                    .addRoute(route("Speaker", MediaControlIntent.CATEGORY_LIVE_AUDIO))
                    .build());
        }
    }

    @Test
    public void castListsTheCastDevicesFoundSinceTheStart() {
        Host.playerService();
        // Robolectric gives each test a new platform MediaRouter, but androidx's global router
        // would still hold an earlier test's one; a new process starts without it.
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        // The router is fetched after the reset, so the provider joins the new global router that
        // the activity will use too.
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        DeviceProvider provider = new DeviceProvider(RuntimeEnvironment.getApplication());
        router.addProvider(provider);
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            // Lets the main looper run so the router has taken in the provider's routes before the
            // menu is used.
            shadowOf(Looper.getMainLooper()).idle();
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);

            activity.onOptionsItemSelected(menu.findItem(R.id.action_cast));

            ListView devices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Only the route with the cast category is offered. The live-audio speaker is filtered
            // out, which leaves a count of 1.
            assertEquals(1, devices.getCount());
            assertEquals("Living Room", devices.getItemAtPosition(0));
        } finally {
            // Runs in finally so the provider leaves the router even if an assertion fails.
            router.removeProvider(provider);
        }
    }
}
