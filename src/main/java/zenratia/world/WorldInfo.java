/*
 * Holds a world's descriptive data and stores it as a properties file plus an optional PNG preview
 * in the world's directory. load() sets the directory from its argument, while a new info needs
 * setDirectory() before save(). The preview is either set directly or read lazily by getPreview().
 * Equality and hashing ignore the date, versions, spawn point and preview.
 */
package zenratia.world;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;
import javax.imageio.ImageIO;

import com.simsilica.mathd.Vec3d;

import zenratia.GameConstants;

/**
 *  The description of a world: name, fractal type, seed, created date,
 *  the world DB versions it was written with, its spawn point and preview.
 *  It is kept in the world's directory as world.properties and preview.png.
 */
public class WorldInfo {

    public static final String INFO_FILE = "world.properties";
    public static final String PREVIEW_FILE = "preview.png";

    private String name;
    private String fractalName;
    private long seed;
    /**
     * A new info takes the current time and the game's current world DB versions; load()
     * overwrites both.
     */
    private Date createdDate = new Date();
    private String worldDbVersions = GameConstants.WORLD_DB_VERSIONS;
    private Vec3d spawnPoint;
    private File directory;
    private BufferedImage preview;

    public WorldInfo( String name, String fractalName, long seed ) {
        this.name = name;
        this.fractalName = fractalName;
        this.seed = seed;
    }

    /**
     *  Reads the world info kept in the directory.
     */
    public static WorldInfo load( File directory ) throws IOException {
        Properties props = new Properties();
        try( InputStream in = new FileInputStream(new File(directory, INFO_FILE)) ) {
            props.load(in);
        }
        // A missing name or fractal key yields null fields, but a missing or non-numeric seed
        // makes Long.parseLong throw NumberFormatException.
        WorldInfo info = new WorldInfo(props.getProperty("name"), props.getProperty("fractal"),
                                       Long.parseLong(props.getProperty("seed")));
        // The creation date is stored as the millisecond value from Date.getTime() and rebuilt
        // from it here.
        info.createdDate = new Date(Long.parseLong(props.getProperty("created")));
        info.worldDbVersions = props.getProperty("worldDbVersions");
        String spawn = props.getProperty("spawn");
        if( spawn != null ) {
            // Stored as "x,y,z", so "12.0,70.0,-3.5" gives x 12, y 70, z -3.5; fewer than three
            // parts throw ArrayIndexOutOfBoundsException.
            String[] xyz = spawn.split(",");
            info.spawnPoint = new Vec3d(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
        }
        // The directory comes from the argument, not from the file's contents.
        info.directory = directory;
        return info;
    }

    /**
     *  Writes world.properties, and preview.png if there is a preview, into
     *  the world's directory.
     */
    public void save() throws IOException {
        Properties props = new Properties();
        // Properties rejects null values, so name, fractal type and world DB versions must be
        // non-null here.
        props.setProperty("name", name);
        props.setProperty("fractal", fractalName);
        props.setProperty("seed", String.valueOf(seed));
        props.setProperty("created", String.valueOf(createdDate.getTime()));
        props.setProperty("worldDbVersions", worldDbVersions);
        // Leaving out the key lets load() keep the spawn point null.
        if( spawnPoint != null ) {
            props.setProperty("spawn", spawnPoint.x + "," + spawnPoint.y + "," + spawnPoint.z);
        }
        // The properties file is written before the preview, so a failing image write leaves the
        // new properties in place.
        try( OutputStream out = new FileOutputStream(new File(directory, INFO_FILE)) ) {
            props.store(out, "World info");
        }
        if( preview != null ) {
            ImageIO.write(preview, "png", new File(directory, PREVIEW_FILE));
        }
    }

    public String getName() {
        return name;
    }

    public String getFractalName() {
        return fractalName;
    }

    public long getSeed() {
        return seed;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getWorldDbVersions() {
        return worldDbVersions;
    }

    public void setSpawnPoint( Vec3d spawnPoint ) {
        this.spawnPoint = spawnPoint;
    }

    /**
     *  Returns the stored spawn point or null if none is stored.
     */
    public Vec3d getSpawnPoint() {
        return spawnPoint;
    }

    public void setDirectory( File directory ) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    public void setPreview( BufferedImage preview ) {
        this.preview = preview;
    }

    /**
     *  Returns the stored preview image, read from preview.png on first use,
     *  or null if the world has none.
     */
    public BufferedImage getPreview() {
        // Reads from disk only while no preview is held and a directory is known, so later calls
        // return the cached image.
        if( preview == null && directory != null ) {
            File f = new File(directory, PREVIEW_FILE);
            if( f.exists() ) {
                try {
                    preview = ImageIO.read(f);
                } catch( IOException e ) {
                    // Read failures surface as unchecked exceptions because the getter declares no
                    // IOException.
                    throw new RuntimeException("Error reading preview:" + f, e);
                }
            }
        }
        return preview;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof WorldInfo) ) {
            return false;
        }
        WorldInfo other = (WorldInfo)o;
        // Two infos for the same directory and settings compare equal even if their spawn points
        // or previews differ.
        return Objects.equals(directory, other.directory) && Objects.equals(name, other.name)
            && Objects.equals(fractalName, other.fractalName) && seed == other.seed;
    }

    @Override
    public int hashCode() {
        return Objects.hash(directory, name, fractalName, seed);
    }

    @Override
    public String toString() {
        return "WorldInfo[" + name + ", fractal=" + fractalName + ", seed=" + seed + ", dir=" + directory + "]";
    }
}
