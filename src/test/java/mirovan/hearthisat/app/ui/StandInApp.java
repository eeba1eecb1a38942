package mirovan.hearthisat.app.ui;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mirovan.hearthisat.app.Host;
import mirovan.hearthisat.app.service.PlayerService;
import standin.StandInApi;

/**
 * Starts the app on its categories screen against the stand-in API with its shipped data, with
 * PlayerService there to bind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInApp {
    protected StandInApi api;
    protected Host.Requests requests;
    protected PlayerService service;
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        api = Host.api(StandInApi.SHIPPED_DATA);
        requests = Host.requests();
        service = Host.playerService();
        main = Robolectric.setupActivity(MainActivity.class);
        requests.idleUntilAnswered();
    }

    /** Lets every request end in this test, so that no answer reaches the next one. */
    @After
    public void stopApi() {
        requests.idleUntilAnswered();
        api.stop();
    }

    protected ListView list() {
        return (ListView) main.findViewById(android.R.id.list);
    }
}
