package zenratia.client;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.simsilica.es.EntityId;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J5: the game info saved when a world is entered is returned by a later
 *  ConfigurationState, as MainMenuState reads it to offer "Continue Last World".
 *  A key of its own keeps the user's real "lastGame" untouched.
 */
public class ConfigurationStateTest {

    private static final String KEY = "test.lastGame";

    @AfterEach
    public void cleanup() {
        // Every sub-key the test writes is set back to null and flushed, so the next run's first
        // assertNull can hold.
        ConfigurationState config = new ConfigurationState();
        config.set(KEY + ".worldDir", (String)null);
        config.set(KEY + ".userId", (String)null);
        config.set(KEY + ".userEntity", (EntityId)null);
        config.set(KEY + ".character", (EntityId)null);
        config.update(0);
    }

    @Test
    public void lastGameIsKeptBetweenRuns() {
        ConfigurationState config = new ConfigurationState();
        // Requires that no earlier run left a game stored under the test key.
        assertNull(config.getGameInfo(KEY));

        File worldDir = new File("worlds", "Test World");
        config.set(KEY, new GameInfo(worldDir, "player@host", new EntityId(42), null));
        // update() flushes the changes to the backing store
        config.update(0);

        // A fresh instance, so the values come from the backing store rather than from the first
        // instance.
        GameInfo game = new ConfigurationState().getGameInfo(KEY);
        assertNotNull(game);
        // Compared as a path string, not as a File.
        assertEquals(worldDir.toString(), game.worldDir);
        assertEquals("player@host", game.userId);
        assertEquals(new EntityId(42), game.userEntity);
        // A null character stays null after the round trip.
        assertNull(game.character);
    }
}
