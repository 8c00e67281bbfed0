package zenratia.world;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The folder that holds the worlds, one directory each.
 */
public class WorldLibrary {

    static Logger log = LoggerFactory.getLogger(WorldLibrary.class);

    private final File root;
    private final List<WorldInfo> worlds = new ArrayList<>();

    public WorldLibrary( File root ) {
        this.root = root;
    }

    /**
     *  Rescans the library folder for world directories.
     */
    public void refreshList() {
        // Cleared first, so a missing or unreadable root leaves an empty list.
        worlds.clear();
        // Only entries that hold a world.properties are taken. listFiles returns null when root is
        // not a readable directory.
        File[] dirs = root.listFiles(f -> new File(f, WorldInfo.INFO_FILE).exists());
        if( dirs == null ) {
            return;
        }
        for( File dir : dirs ) {
            try {
                worlds.add(WorldInfo.load(dir));
            } catch( IOException | RuntimeException e ) {
                log.error("Error reading world info in:" + dir, e);
            }
        }
        worlds.sort(Comparator.comparing(WorldInfo::getName, String.CASE_INSENSITIVE_ORDER));
    }

    public List<WorldInfo> getWorlds() {
        // This is the live list; the next refreshList() clears and refills it.
        return worlds;
    }

    public WorldInfo loadWorldInfo( String worldDir ) throws IOException {
        return WorldInfo.load(new File(worldDir));
    }

    /**
     *  Returns the info of a new world in a new directory of the library
     *  named after the world.  WorldManager.createWorld() creates the directory.
     */
    public WorldInfo createWorldInfo( String name, String fractal, long seed ) {
        WorldInfo info = new WorldInfo(name, fractal, seed);
        File dir = new File(root, name);
        // The name is used as the directory name. Taken names get a suffix: "Foo", then "Foo-2",
        // "Foo-3".
        for( int i = 2; dir.exists(); i++ ) {
            dir = new File(root, name + "-" + i);
        }
        info.setDirectory(dir);
        return info;
    }
}
