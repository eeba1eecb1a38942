/*
 * Signs in through MainActivity's login dialog with users from the shipped data. It then checks
 * what Persistance stored, which menu items are visible, the profile screen and its tracks, a
 * refused password, and logout. menu builds a fresh RoboMenu on each call so that visibility
 * reflects the current state. login fills in and confirms the dialog, then waits for the request
 * to be answered.
 */
package mirovan.hearthisat.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mirovan.hearthisat.app.Host;
import mirovan.hearthisat.app.Persistance;
import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.model.TrackModel;

public class SignInTest extends StandInApp {
    private Persistance persistance;

    @Before
    public void readUserStore() {
        // A separate Persistance on the activity reads what the app stored, much as
        // PersistanceTest reads through a second instance.
        persistance = new Persistance(main);
    }

    private Menu menu() {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Both calls run so that item visibility matches the state after the last action.
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void login(String email, String password) {
        main.onOptionsItemSelected(menu().findItem(R.id.action_login));
        // The login dialog is the latest dialog because selecting the login item has just opened
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        requests.idleUntilAnswered();
    }

    @Test
    public void signedInUsersProfileShowsTheirTracksAndOnePlaysWhenTapped() {
        login("mira@example.org", "techno-harbour");
        assertTrue(persistance.getUserLoggedIn());
        // The auth string joins the secret and key that the login answer returned.
        assertEquals("secret=s-mira-71&key=k-mira-93", persistance.getUserAuthString());
        assertFalse(menu().findItem(R.id.action_login).isVisible());

        main.onOptionsItemSelected(menu().findItem(R.id.action_profile));
        // The profile is started for a result, so the test builds UserActivity from that same
        // intent.
        Intent profile = shadowOf(main).getNextStartedActivityForResult().intent;
        UserActivity user = Robolectric.buildActivity(UserActivity.class, profile).setup().get();
        // Waits for the profile's requests, which fill in the name and the track list.
        requests.idleUntilAnswered();
        assertEquals("DJ Mira", ((TextView) user.findViewById(R.id.user_name)).getText().toString());
        ListView tracks = (ListView) user.findViewById(android.R.id.list);
        assertEquals(16, tracks.getCount());

        TrackModel chosen = (TrackModel) tracks.getItemAtPosition(3);
        assertEquals("DJ Mira", chosen.getAuthor_name());
        // Registers the chosen stream with its length in milliseconds so that it can play.
        Host.stream(chosen.getStream(), chosen.getLength() * 1000);
        tracks.performItemClick(null, 3, 3);
        // Tapping a track finishes the profile with a result. Passing that result back to
        // MainActivity is what starts the chosen track in the service.
        assertTrue(user.isFinishing());
        shadowOf(main).receiveResult(profile, shadowOf(user).getResultCode(), shadowOf(user).getResultIntent());
        Host.idleUntil(service::isPng);
        assertEquals(chosen.getName(), service.getTrack().getName());
        assertTrue(service.isPng());
    }

    @Test
    public void aWrongPasswordStoresNothingAndKeepsLogin() {
        // The server refuses the wrong password, so nothing is stored, login stays offered, and a
        // toast reports the failure.
        login("mira@example.org", "techno");
        assertFalse(persistance.getUserLoggedIn());
        assertEquals("", persistance.getUserAuthString());
        assertTrue(menu().findItem(R.id.action_login).isVisible());
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutRemovesTheUser() {
        login("oskar@example.org", "low-tide");
        assertTrue(persistance.getUserLoggedIn());

        // Logging out clears the stored user right away, with no request to wait for. The menu
        // then offers login again and hides the profile.
        main.onOptionsItemSelected(menu().findItem(R.id.action_logout));
        assertFalse(persistance.getUserLoggedIn());
        assertEquals("", persistance.getUserAuthString());
        assertTrue(menu().findItem(R.id.action_login).isVisible());
        assertFalse(menu().findItem(R.id.action_profile).isVisible());
    }
}
