package mirovan.hearthisat.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import mirovan.hearthisat.app.service.PlayerService;
import mirovan.hearthisat.app.ui.Application;
import standin.StandInApi;

/**
 * Plays the part of Android that Robolectric leaves to its user: it creates PlayerService and hands
 * its binder to the app's binds, and runs the main looper while Volley's threads answer.
 */
public final class Host {
    private Host() {
    }

    /** Starts the stand-in API where the app's api string points, with the given data file. */
    public static StandInApi api(Path data) throws Exception {
        return new StandInApi(RuntimeEnvironment.getApplication().getString(R.string.api), data);
    }

    /** Records each request that the app's Volley queue takes from now on. */
    public static Requests requests() {
        Requests requests = new Requests();
        Application.getInstance().getRequestQueue().addRequestEventListener(requests);
        return requests;
    }

    /** Creates PlayerService as Android does on the first bind; every later bind gets its binder. */
    public static PlayerService playerService() {
        PlayerService service = Robolectric.setupService(PlayerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class),
                service.onBind(null));
        return service;
    }

    /** Starts the activity that the app asked for last, as Android does. */
    public static <T extends Activity> T startNextActivity(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands each intent that PlayerService was started with to its onStartCommand, as Android does. */
    public static void deliverServiceStarts(PlayerService service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Hands a media button press to PlayerService's media session, as Android does while it is active. */
    public static void pressMediaButtonInSession(PlayerService service, int keyCode) {
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mMediaSession");
        ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatchMediaButton",
                ReflectionHelpers.ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo("android", 0, 1000)),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))));
        idleUntil(() -> true);
    }

    /** Tells the host's media decoder how long the stream at url lasts. */
    public static void stream(String url, int milliseconds) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The URLs of the requests taken, and how many of them are not finished yet. */
    public static class Requests implements RequestQueue.RequestEventListener {
        public final List<String> urls = new CopyOnWriteArrayList<>();
        private final AtomicInteger pending = new AtomicInteger();

        @Override
        public void onRequestEvent(Request<?> request, int event) {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                urls.add(request.getUrl());
                pending.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                pending.decrementAndGet();
            }
        }

        /** Runs the main looper until every request taken is answered. */
        public void idleUntilAnswered() {
            idleUntil(() -> pending.get() == 0);
            idleUntil(() -> true);
        }
    }
}
