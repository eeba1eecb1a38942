/*
 * Checks that a user stored by one Persistance can be read back by a second Persistance on the
 * same application, so the data lives in storage rather than in the object. It also checks that
 * removing the user clears the login flag, the profile and the auth string, and that an auth
 * string is produced only when both the secret and the key are non-empty.
 */
package mirovan.hearthisat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mirovan.hearthisat.app.model.UserModel;

@RunWith(RobolectricTestRunner.class)
public class PersistanceTest {
    private final Persistance persistance = new Persistance(RuntimeEnvironment.getApplication());

    /**
     * Builds a user in which only the last two arguments, the secret and the key, vary between
     * calls. The four integers are the track, playlist, likes and followers counts, in the order
     * the assertions below read them back.
     */
    private static UserModel user(String secret, String key) {
        return new UserModel("anna", "Anna", "http://p/anna", "http://a.png", "http://b.png",
                "Beats", 4, 2, 9, 17, true, secret, key);
    }

    @Test
    public void storedUserReadsBackUntilRemoved() {
        // This assertion holds only because the test starts with no stored user.
        assertFalse(persistance.getUserLoggedIn());
        persistance.storeUserData(user("s1", "k1"));

        UserModel read = new Persistance(RuntimeEnvironment.getApplication()).getSharedUserData();
        assertTrue(persistance.getUserLoggedIn());
        assertEquals("anna", read.getPermalink());
        assertEquals("Anna", read.getUsername());
        assertEquals("http://p/anna", read.getPermalink_url());
        assertEquals("http://a.png", read.getAvatar_url());
        assertEquals("http://b.png", read.getBackground_url());
        assertEquals("Beats", read.getDescription());
        assertEquals(4, read.getTrack_count());
        assertEquals(2, read.getPlaylist_count());
        assertEquals(9, read.getLikes_count());
        assertEquals(17, read.getFollowers_count());
        assertTrue(read.getFollowing());

        persistance.removeUserData();
        assertFalse(persistance.getUserLoggedIn());
        // After removal, the getters give empty strings rather than null, both for the profile
        // fields and for the auth string.
        assertEquals("", persistance.getSharedUserData().getUsername());
        assertEquals("", persistance.getUserAuthString());
    }

    @Test
    public void authStringNeedsBothSecretAndKey() {
        // A secret without a key, or a key without a secret, gives an empty auth string. Only with
        // both is it the two joined as query parameters. Each store replaces the previous user, so
        // every call here tests just one pair.
        persistance.storeUserData(user("s1", ""));
        assertEquals("", persistance.getUserAuthString());
        persistance.storeUserData(user("", "k1"));
        assertEquals("", persistance.getUserAuthString());
        persistance.storeUserData(user("s1", "k1"));
        assertEquals("secret=s1&key=k1", persistance.getUserAuthString());
    }
}
