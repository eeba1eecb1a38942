/*
 * Plays the Ambient category through PlayerService and PlayerActivity. It checks the player
 * screen, the notification and its actions, seeking, the step to the next track on completion,
 * audio focus and noisy-audio handling, media buttons and liking. The setup registers each Ambient
 * stream with its length, taps the first track, and waits until the service plays. The tests then
 * advance the main looper's clock to stand for playback time. Wherever a pending intent or
 * broadcast starts the service, Host.deliverServiceStarts follows so the service actually receives
 * that start.
 */
package mirovan.hearthisat.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.TimeZone;

import org.json.JSONObject;
import org.json.JSONArray;

import mirovan.hearthisat.app.Host;
import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.model.TrackModel;

public class PlayerTest extends StandInApp {
    private PlayerActivity player;

    /** Opens Ambient, whose three tracks last 300, 345 and 390 s, and taps its first track. */
    @Before
    public void playFirstAmbientTrack() {
        // Row 1 of the category list opens Ambient, the middle of the three categories.
        list().performItemClick(null, 1, 1);
        requests.idleUntilAnswered();
        for (int i = 0; i < list().getCount(); i++) {
            TrackModel track = (TrackModel) list().getItemAtPosition(i);
            // Lengths are in seconds and the stream takes milliseconds, so the first track's 300 s
            // is registered as 300000.
            Host.stream(track.getStream(), track.getLength() * 1000);
        }
        list().performItemClick(null, 0, 0);
        player = Host.startNextActivity(PlayerActivity.class);
        Host.idleUntil(service::isPng);
        requests.idleUntilAnswered();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the player's. It reads null while none is posted, which the
        // delete-intent test relies on.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void aTappedTrackPlaysAndThePlayerShowsIt() {
        assertTrue(service.isPng());
        assertEquals("Low Tide", service.getTrack().getName());
        assertEquals("Low Tide", text(R.id.PlayerTitle));
        assertEquals("Oskar Lind", text(R.id.PlayerArtist));
        // Position 0 of a 300 s track is formatted as minutes and seconds on both sides, giving
        // 00:00 and 05:00.
        assertEquals("00:00 / 05:00", text(R.id.playerDuration));
        assertEquals(player.getResources().getColor(R.color.third_color),
                ((ColorDrawable) player.findViewById(R.id.PlayerControlWrapper).getBackground()).getColor());

        Notification notification = notification();
        assertEquals("Low Tide", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Oskar Lind", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // Three actions are expected. The tests below send index 2 and index 0 around a track
        // change, and index 1 to pause.
        assertEquals(3, notification.actions.length);
    }

    @Test
    public void rewindStopsAtTheStartAndFastForwardAtTheEndPausesInAHalfHourTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // The zone is five and a half hours from UTC, so any formatting of positions that applied
        // the default zone would show minutes other than those asserted.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            rewindAndFastForward();
        } finally {
            // The default zone is shared by the whole JVM, so it is put back even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    private void rewindAndFastForward() {
        // After about 3 s of playback, one rewind lands under 1 s and shows 00:00, so rewinding
        // stops at the start instead of going below zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        player.findViewById(R.id.PlayerRewind).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPosn() < 1000);
        assertEquals("00:00 / 05:00", text(R.id.playerDuration));

        // From near 0, a fast forward moves about 10 s, which is shown as 00:10.
        player.findViewById(R.id.PlayerForward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:10 / 05:00", text(R.id.playerDuration));
        assertTrue(service.getPosn() >= 10000 && service.getPosn() < 11000);

        // At 295 s, a 10 s step would pass the 300 s end. Playback therefore pauses with the full
        // length shown on both sides.
        service.seek(295000);
        shadowOf(Looper.getMainLooper()).idle();
        player.findViewById(R.id.PlayerForward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPng());
        assertEquals("05:00 / 05:00", text(R.id.playerDuration));
    }

    @Test
    public void fastForwardAndRewindWhileTheNextTrackLoadsLeaveItLoading() throws Exception {
        // Reads the private player so its shadow raises errors for calls made in the wrong state.
        // It then gives the second track a 1000 ms preparation delay, so the actions sent next
        // arrive while that track is still preparing.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(service, "mLocalMediaPlayer");
        shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getTrackList().get(1).getStream()),
                new ShadowMediaPlayer.MediaInfo(345000, 1000));
        // Starts loading the second track, then sends notification actions 2 and 0 before its
        // preparation ends. deliverServiceStarts hands those starts to the service.
        service.nextTrack();
        notification().actions[2].actionIntent.send();
        notification().actions[0].actionIntent.send();
        Host.deliverServiceStarts(service);

        // Two seconds is past the 1 s preparation. The second track must then play despite the
        // actions that came in while it loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.idleUntil(service::isPng);
        assertTrue(service.isPng());
        assertEquals("Paper Clouds", service.getTrack().getName());
    }

    @Test
    public void completionPlaysTheNextTrackAndPlaybackStopsAfterTheLast() {
        // 301 s runs past the first track's 300 s, so it completes and the second track begins.
        // The player screen finishes once the track changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        Host.idleUntil(service::isPng);
        assertEquals("Paper Clouds", service.getTrack().getName());
        assertTrue(player.isFinishing());

        // The second track lasts 345 s, so 346 s moves playback on to the third and last track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(346));
        Host.idleUntil(service::isPng);
        assertEquals("Still Water", service.getTrack().getName());

        // 391 s passes the last track's 390 s. Nothing follows it, so playback stops and the
        // current track stays the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(391));
        Host.idleUntil(() -> true);
        assertFalse(service.isPng());
        assertEquals("Still Water", service.getTrack().getName());
    }

    @Test
    public void notificationActionsReachThePlayer() throws Exception {
        // Dismissing the notification sends its delete intent. Once the service gets it, playback
        // stops and the notification is removed.
        notification().deleteIntent.send();
        Host.deliverServiceStarts(service);
        assertFalse(service.isPng());
        assertNull(notification());

        // requestPlayer(true) resumes playback, which posts the notification again so that its
        // pause action can be tried.
        service.requestPlayer(true);
        requests.idleUntilAnswered();
        assertTrue(service.isPng());
        notification().actions[1].actionIntent.send();
        Host.deliverServiceStarts(service);
        assertFalse(service.isPng());
    }

    @Test
    public void focusLossPausesAndGainResumesButUnpluggedHeadphonesAndTheSessionPauseForGood() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A permanent focus loss pauses playback, yet a later gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPng());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPng());

        // After the noisy-audio broadcast the pause holds, and a later focus gain does not resume
        // playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idleUntil(() -> true);
        assertFalse(service.isPng());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPng());

        service.requestPlayer(true);
        // A pause from the media session also holds, surviving a transient loss and the gain that
        // follows it.
        Host.pressMediaButtonInSession(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPng());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPng());
    }

    /**
     * Broadcasts a media button event, lets the receiver run, then passes any service start it
     * caused on to the service.
     */
    private void pressMediaButton(int action, int keyCode) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        Host.idleUntil(() -> true);
        Host.deliverServiceStarts(service);
    }

    @Test
    public void mediaButtonsPauseAndPlayOnKeyDownOnly() {
        // A key-up pause is ignored, and a next press leaves playback running. Only the key-down
        // pause then stops it and the key-down play resumes it.
        pressMediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        pressMediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(service.isPng());
        pressMediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPng());
        pressMediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPng());
    }

    @Test
    public void likeTogglesTheTrackOnTheApiAndLightsTheIcon() throws Exception {
        // Half alpha marks a track that is not liked. Once the like request has set the flag, the
        // icon becomes fully opaque.
        assertEquals(0.5f, player.findViewById(R.id.PlayerLike).getAlpha(), 0f);
        player.findViewById(R.id.PlayerLike).performClick();
        assertTrue(Host.idleUntil(() -> service.getTrack().getLiked()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, player.findViewById(R.id.PlayerLike).getAlpha(), 0f);

        // Reads the category straight from the API to see that the like reached it: the first
        // Ambient track is now favorited and its count rose by one, to 3.
        try (InputStream in = new URL(main.getString(R.string.api) + "categories/ambient").openStream()) {
            JSONObject track = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
            assertTrue(track.getBoolean("favorited"));
            assertEquals(3, track.getInt("favoritings_count"));
        }
    }
}
