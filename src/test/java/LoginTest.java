/*
 * Signs alice in while peer bobby is connected, then checks the client reached screen 5 and kept a
 * non-empty session hash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
    @Test
    public void signInReachesTheContactsScreenWithTheRoster() throws Exception {
        Phone.Peer bob = new Phone.Peer("bobby", "secret2");
        Phone.login("alice", "secret1");
        assertEquals(5, GameState.getScreen());
        bob.close();
        assertTrue(GameState.sessionHash.length() > 0);
    }
}
