package mirovan.hearthisat.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import mirovan.hearthisat.app.service.PlayerService;

/**
 * Plays the part of Android that Robolectric leaves to its user: it creates PlayerService and hands
 * its binder to the app's binds, and runs the main looper while Volley's threads answer.
 */
public final class Host {
    private Host() {
    }

    /** Creates PlayerService as Android does on the first bind; every later bind gets its binder. */
    public static PlayerService playerService() {
        PlayerService service = Robolectric.setupService(PlayerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class),
                service.onBind(null));
        return service;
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
}
