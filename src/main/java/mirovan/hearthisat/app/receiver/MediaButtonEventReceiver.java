package mirovan.hearthisat.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaButtonEventReceiver extends BroadcastReceiver {
    /**
     * Android needs a public no-argument constructor to instantiate a manifest-declared receiver.
     */
    public MediaButtonEventReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // TODO: This method is called when the BroadcastReceiver is receiving
        // an Intent broadcast.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
