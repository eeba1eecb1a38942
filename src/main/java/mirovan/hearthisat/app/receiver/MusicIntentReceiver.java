/*
 * Turns two system broadcasts, audio becoming noisy and headset plug, into one app broadcast with
 * action "PLAYER_STATUS_INTENT". Its boolean extra names the event. Any other action sends
 * nothing.
 */
package mirovan.hearthisat.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // signal your service to stop playback
            // (via an Intent, for instance)
            Intent i = new Intent("PLAYER_STATUS_INTENT");
            i.putExtra("AUDIO_BECOMING_NOISY", true);
            ctx.sendBroadcast(i);
        }

        if (intent.getAction().equals(
                Intent.ACTION_HEADSET_PLUG)) {

            Intent i = new Intent("PLAYER_STATUS_INTENT");
            i.putExtra("HEADSET_PLUG", true);
            ctx.sendBroadcast(i);
        }
    }

}
