package zenratia;

import com.simsilica.mathd.Grid;

/**
 *  Constants shared by the game's client and server.
 */
public class GameConstants {

    /**
     *  The versions of the world database format this build reads; a world saved
     *  with other versions is shown as invalid.
     */
    public static final String WORLD_DB_VERSIONS = "1";

    /**
     *  The bins that static objects are grouped in by their spawn position: 64
     *  units across in x and z, one bin high.
     */
    public static final Grid PHYSICS_GRID = new Grid(64, 0, 64);

    /**
     *  The coarser bins of large objects, which are seen from farther away.
     */
    public static final Grid LARGE_OBJECT_GRID = new Grid(256, 0, 256);

    /**
     *  The default vertical field of view of the camera, in degrees.
     */
    public static final float DEFAULT_FOV = 45f;
}
