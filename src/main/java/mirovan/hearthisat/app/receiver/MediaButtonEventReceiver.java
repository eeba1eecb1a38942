package mirovan.hearthisat.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import mirovan.hearthisat.app.service.PlayerService;

public class MediaButtonEventReceiver extends BroadcastReceiver {
    /**
     * Android needs a public no-argument constructor to instantiate a manifest-declared receiver.
     */
    public MediaButtonEventReceiver() {
    }

    /**
     * As the media session's onMediaButtonEvent: only ACTION_DOWN of the PLAY and PAUSE keys is
     * handled, by starting PlayerService with ACTION_PLAY or ACTION_PAUSE. Other keys do nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN) {
            if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.ACTION_PLAY));
            }
            if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.ACTION_PAUSE));
            }
        }
    }
}
