package zenratia.world;

import java.io.File;
import java.io.IOException;

import com.simsilica.es.DefaultEntityData;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mod.ModManager;

import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An open world: its info, its entities and its mod manager.  The
 *  entities are kept in the world's directory (entities.dat), written
 *  on close() and read again by loadWorld().
 */
public class WorldManager {

    static Logger log = LoggerFactory.getLogger(WorldManager.class);

    public static final String ENTITY_FILE = "entities.dat";

    /**
     *  The world age of a new world: 06:00 on the first day.
     */
    public static final long START_AGE = WorldTime.HOUR * 6;

    /**
     * 65536 units over 512 pixels is 128 world units per pixel.
     */
    private static final int PREVIEW_SIZE = 512;
    private static final double PREVIEW_AREA = 65536;

    private final WorldInfo info;
    private final DefaultEntityData ed;
    private final ModManager modManager = new ModManager();
    private boolean closed;

    protected WorldManager( WorldInfo info, DefaultEntityData ed ) {
        this.info = info;
        this.ed = ed;
    }

    /**
     *  Creates the world's directory with its info, spawn point, preview
     *  map and world entity (Name, WorldAge, WorldSeed).
     */
    public static WorldManager createWorld( WorldInfo info ) {
        log.info("createWorld(" + info + ")");
        try {
            File dir = info.getDirectory();
            // mkdirs() also returns false when the directory already exists, so an existing
            // directory is accepted.
            if( !dir.mkdirs() && !dir.isDirectory() ) {
                throw new IOException("Cannot create directory:" + dir);
            }
            // The spawn is found before the preview because the preview is centred on it.
            WorldFractal fractal = WorldFractalFactory.create(info);
            Vec3d spawn = WorldUtils.findSpawn(fractal);
            info.setSpawnPoint(spawn);
            // Example: with spawn.x = 0, the preview spans x from -32768 to 32768.
            info.setPreview(WorldUtils.createMapImage(fractal, PREVIEW_SIZE, spawn.x - PREVIEW_AREA * 0.5,
                                                      spawn.z - PREVIEW_AREA * 0.5, PREVIEW_AREA));
            // world.properties is written before entities.dat. If the entity save fails, the
            // directory holds info without entities, and loadWorld() throws for it.
            info.save();

            DefaultEntityData ed = new DefaultEntityData();
            EntityId world = ed.createEntity();
            ed.setComponents(world, new Name(info.getName()), new WorldAge(START_AGE), new WorldSeed(info.getSeed()));
            // Written at once, so loadWorld() works even if this manager is never closed.
            ed.save(new File(dir, ENTITY_FILE));
            return new WorldManager(info, ed);
        } catch( IOException e ) {
            // Wrapped as unchecked, unlike loadWorld(), which declares IOException.
            throw new RuntimeException("Error creating world:" + info, e);
        }
    }

    /**
     *  Opens a world created before, with the entities it had when closed.
     */
    public static WorldManager loadWorld( WorldInfo info ) throws IOException {
        log.info("loadWorld(" + info + ")");
        File file = new File(info.getDirectory(), ENTITY_FILE);
        // Checked here so the error names the world directory.
        if( !file.exists() ) {
            throw new IOException("No world entities in:" + info.getDirectory());
        }
        DefaultEntityData ed = new DefaultEntityData();
        ed.load(file);
        return new WorldManager(info, ed);
    }

    public WorldInfo getInfo() {
        return info;
    }

    public EntityData getEntityData() {
        return ed;
    }

    public ModManager getModManager() {
        return modManager;
    }

    /**
     *  Returns the entity whose Name is the given name, or null.
     */
    public EntityId findNamedEntity( String name ) {
        return ed.findEntity(Filters.fieldEquals(Name.class, "name", name), Name.class);
    }

    /**
     *  Returns the entity's Name or null if it has none.
     */
    public String getName( EntityId entityId ) {
        Name name = ed.getComponent(entityId, Name.class);
        return name == null ? null : name.getName();
    }

    /**
     *  Writes the entities to the world's directory and closes the entity
     *  store.  Later calls do nothing.
     */
    public synchronized void close() {
        // synchronized with the flag, so only the first call saves. The flag is set before saving,
        // so a failed save is not retried, and ed is closed either way.
        if( closed ) {
            return;
        }
        closed = true;
        log.info("close(" + info + ")");
        try {
            ed.save(new File(info.getDirectory(), ENTITY_FILE));
        } catch( IOException e ) {
            throw new RuntimeException("Error saving world:" + info, e);
        } finally {
            ed.close();
        }
    }

    @Override
    public String toString() {
        return "WorldManager[" + info + "]";
    }
}
