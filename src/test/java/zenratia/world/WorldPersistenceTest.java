/*
 * Creates a world in a temporary library and adds a named player entity. The world is then closed
 * and reloaded from its directory. The test checks that entity ids, names, the seed, the start
 * age, the fractal name and a preview all come back.
 */
package zenratia.world;

import java.io.File;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  A created world's entities are there again after it is closed and loaded.
 */
public class WorldPersistenceTest {

    @TempDir
    File library;

    @Test
    public void entitiesSurviveCloseAndLoad() throws Exception {
        WorldLibrary worlds = new WorldLibrary(library);
        // The fractal name "Islands" and the seed 42 given here are what the checks read back
        // after loading.
        WorldManager world = WorldManager.createWorld(worlds.createWorldInfo("Test World", "Islands", 42));
        EntityId worldEntity = world.findNamedEntity("Test World");
        EntityId player = world.getEntityData().createEntity();
        world.getEntityData().setComponents(player, new Name("tester@localhost"));
        // The directory is taken before close, and reloading goes through it alone.
        String dir = world.getInfo().getDirectory().toString();
        world.close();

        WorldManager loaded = WorldManager.loadWorld(worlds.loadWorldInfo(dir));
        EntityData ed = loaded.getEntityData();
        // The same EntityId must come back, so ids survive the reload and are not reassigned.
        assertEquals(player, loaded.findNamedEntity("tester@localhost"));
        assertEquals("tester@localhost", loaded.getName(player));
        assertEquals(worldEntity, loaded.findNamedEntity("Test World"));
        assertEquals(42, ed.getComponent(worldEntity, WorldSeed.class).getSeed());
        assertEquals(WorldManager.START_AGE, ed.getComponent(worldEntity, WorldAge.class).getAge());
        assertEquals("Islands", loaded.getInfo().getFractalName());
        assertNotNull(loaded.getInfo().getPreview());
        loaded.close();
    }
}
