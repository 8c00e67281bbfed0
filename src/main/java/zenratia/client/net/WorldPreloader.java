package zenratia.client.net;

import com.jme3.material.Material;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.config.MaterialRegistry;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.thread.Job;
import com.simsilica.thread.WorkerPool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import zenratia.client.ZenratiaConfig;
import zenratia.client.ProgressState;
import zenratia.net.AccountSession;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Enters the world for a character and preloads the materials,
 *  world components and the terrain and leaf data around the
 *  player's spawn position before the client side is set up.
 *
 */        
public class WorldPreloader implements Job {

    static Logger log = LoggerFactory.getLogger(WorldPreloader.class);
 
    private ConnectionState connection;
    private ProgressState.ProgressTracker tracker;
    private AccountSession account;
    private EntityData ed;
    private World world;
    private Consumer<Exception> onDone;
     
    // The total number of workers to run in order to process the tiles
    private int poolSize;
     
    // How many leaf blocks around the player we will make sure are
    // loaded.  The radius is in leaf blocks and doesn't include
    // the center leaf block.  So radius 2 means 2 leafs in each x and
    // z direction around the player (and one more in y).
    private int leafRadius;
     
    // How many tile around the player we will make sure are
    // loaded.  Same idea as leafRadius so a radius of 1 will make
    // sure the 9 tiles centered around the current tile are loaded.
    private int tileRadius;
    
    private Exception error;

    private ProgressModel progress = new ProgressModel(100);
    
    private SpawnPosition playerPosition;
    private EntityId characterId;
    private EntityId worldEntity;
    private WorldAge worldAge;
    private WorldSeed worldSeed;
    private String worldName;
 
    private Map<String, Material> materials;

    // We collect the loaded ones just to keep a hard reference to them
    // so that the GC doesn't clear them.
    private List<Object> loaded = Collections.synchronizedList(new ArrayList<>());
     
    public WorldPreloader( EntityId characterId, ConnectionState connection, ProgressState.ProgressTracker tracker ) {
        this.characterId = characterId;
        this.connection = connection;
        this.tracker = tracker;
        this.tracker.setValue(progress);
        this.ed = connection.getEntityData();
        this.world = connection.getService(World.class);
        this.account = connection.getService(AccountSession.class);
         
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        this.leafRadius = config.getStartupSettingInt("WorldPreloader.leafRadius", 2);
        this.tileRadius = config.getStartupSettingInt("WorldPreloader.tileRadius", 1);
        this.poolSize = config.getStartupSettingInt("WorldPreloader.poolSize", 16);

        log.info("Using leafRadius:" + leafRadius + "  tileRadius:" + tileRadius 
                    + "  poolSize:" + poolSize);
    
        // Set a loading splash image now that we know we're going to start
        // loading
        tracker.setSplash("Splash/loading1.jpg");
    }

    public SpawnPosition getPlayerStart() {
        return playerPosition;
    }

    public WorldAge getWorldAge() {
        return worldAge;
    }

    public WorldSeed getWorldSeed() {
        return worldSeed;
    }

    public String getWorldName() {
        return worldName;
    }

    public Map<String, Material> getMaterials() {
        return materials;
    }
    
    /**
     * Drops the hard references so the loaded terrain, trees and leaf data can be collected.
     */
    public void release() {
        loaded.clear();
    }
    
    public WorldPreloader onDone( Consumer<Exception> onDone ) {
        this.onDone = onDone;
        return this;
    }
 
    /**
     * The compiled material set must sit on the classpath at /materials.mset; any failure to find
     * or read it is rethrown unchecked.
     */
    protected void resourceSetup() {
        long start = System.nanoTime();
        try( InputStream in = getClass().getResourceAsStream("/materials.mset") ) {

            if( in == null )
                throw new RuntimeException("Resource /materials.mset not found");
              
            this.materials = MaterialRegistry.loadCompiledMaterials(connection.getApplication().getAssetManager(), in);
        } catch( Exception e ) {
            throw new RuntimeException("Error loading /materials.mset", e);
        } finally {
            long end = System.nanoTime();
            log.info("Read materials.mset in " + (end-start)/1000000.0 + " ms");
        }
    }
     
    public void runOnWorker() {
        try {
            account.enterWorld(characterId);
        } catch( Exception e ) {
            log.error("Error entering world", e);
            // The error is stored instead of thrown; runOnUpdate later hands it to onDone.
            error = e;
            return;
        }
         
        // Look at that ugliness... this needs to be more parameterized
        int components = 6;
        // The leaf box reaches one leaf further in y than in x and z, so with leafRadius 2 it is 5
        // wide, 5 deep and 7 tall, 175 leafs in all.
        int yLeafSize = 1 + (leafRadius + 1) * 2;
        int xzLeafSize = 1 + leafRadius * 2;
        int tileSize = 1 + tileRadius * 2;
        // Each step and job below advances progress by one, so the maximum is the six setup steps
        // plus one per leaf and one per tile. With the default radii that is 6 + 175 + 9 = 190.
        // Leafs skipped for negative y never increment, and tiles reached by both loops count
        // once, so the bar can stop short of the maximum.
        int total = components + xzLeafSize * xzLeafSize * yLeafSize 
                               + tileSize * tileSize;
        progress.setMaximum(total);
         
        // Setup the resources that need to persist
        resourceSetup();
        progress.increment();

        worldEntity = account.getWorldEntity();
        progress.increment();

        worldAge = ed.getComponent(worldEntity, WorldAge.class);
        progress.increment();
        
        worldSeed = ed.getComponent(worldEntity, WorldSeed.class);
        progress.increment();

        Name name = ed.getComponent(worldEntity, Name.class);
        // A world entity without a Name component makes this throw a NullPointerException out of
        // runOnWorker.
        worldName = name.getName();
        progress.increment();

        playerPosition = ed.getComponent(characterId,  SpawnPosition.class); 
        progress.increment();
        
        // FIXME: If no player location then maybe find a good position
        // at the world origin, update the entity and get going
        log.info("player location:" + playerPosition);
        if( playerPosition == null ) {
            log.error("Player has no spawn position:" + characterId);
            // Stopping here leaves the tile and leaf preload undone, and onDone receives this
            // error.
            error = new RuntimeException("Player has no spawn position");
            return;
        }
         
        WorkerPool loaders = new WorkerPool(poolSize);

        // Create the list of all reached for tiles and leafs 
        Vec3i center = playerPosition.getLocation().floor();

        Set<TileId> tiles = new HashSet<>();
        
        int radius = leafRadius;
        // Matches yLeafSize above; changing one without the other makes the progress total wrong.
        int yRadius = radius + 1;
        Set<LeafId> leafs = new HashSet<>();
        for( int x = -radius; x <= radius; x++ ) {
            for( int z = -radius; z <= radius; z++ ) {
                for( int y = -yRadius; y <= yRadius; y++ ) {
                    // Offsets step by 32 world units, one leaf per step along each axis.
                    Vec3i loc = center.add(x * 32, y * 32, z * 32);
                    
                    // Skip anything that is negative in y
                    if( loc.y < 0 )
                        continue;
                        
                    LeafId leafId = LeafId.fromWorld(loc);
                    // The tile holding each leaf's column is added too, so the terrain images and
                    // trees under every preloaded leaf get loaded even outside tileRadius.
                    tiles.add(leafId.getColumnId().getTileId());
                    leafs.add(leafId);
                }
            }
        }
        for( int x = -tileRadius; x <= tileRadius; x++ ) {
            for( int z = -tileRadius; z <= tileRadius; z++ ) {
                // Offsets step by 1024 world units, one tile per step; the set removes tiles
                // already added by the leaf loop.
                TileId tileId = TileId.fromWorld(center.add(x * 1024, 0, z * 1024));
                tiles.add(tileId);
            }
        }

        // Send off jobs to begin the tile and leaf loading
        for( TileId tileId : tiles ) {
            loaders.execute(new Job(){
                public void runOnWorker() {
                    log.info("Loading terrain image for:" + tileId);
                    // The results are kept in the synchronized list because several pool threads
                    // add to it at once.
                    loaded.add(world.getTerrainImage(tileId, TerrainImageType.Terrain, Resolution.High));
                    log.info("Loading fluid image for:" + tileId);
                    loaded.add(world.getTerrainImage(tileId, TerrainImageType.Fluid, Resolution.High));
                    log.info("Loading trees for:" + tileId);
                    loaded.add(world.getTrees(tileId, null));    
                    progress.increment();
                }
                public double runOnUpdate() {
                    return 0;
                }
            });
        }
        for( LeafId leafId : leafs ) {
            loaders.execute(new Job(){
                public void runOnWorker() {
                    log.info("Loading leaf data for:" + leafId);
                    loaded.add(world.getLeaf(leafId));
                    loaded.add(world.getLight(leafId));
                    loaded.add(world.getFluid(leafId));
                    progress.increment();
                }
                public double runOnUpdate() {
                    return 0;
                }
            });
        } 
         
        // Sit here and wait for them to complete... nothing else to do anyway.
        while( loaders.getQueuedJobCount() + loaders.getActiveJobCount() > 0 ) {
            // Runs the update side of finished jobs; here those return 0 and do nothing else.
            loaders.update(Double.POSITIVE_INFINITY);
            log.info("Waiting another second...");
            try {
                Thread.sleep(1000);
            } catch( InterruptedException e ) {
                log.error("Interrupted sleeping", e);
                // On interrupt the loop stops waiting and the pool below is shut down, so some
                // loads may never finish.
                break;
            }
        }
        log.info("Preload workers done, shutting them down...");
        loaders.shutdownNow(true);
    }
     
    public double runOnUpdate() {
        // Called with null when every step succeeded, else with the first error recorded in
        // runOnWorker.
        if( onDone != null )
            onDone.accept(error);
        return 0;
    }
    
    /**
     * Progress for the tracker. The count is atomic because loader jobs increment it from many
     * threads; its value doubles as the version so references see each increment as a change.
     */
    private class ProgressModel implements RangedValueModel {
        private AtomicInteger progress = new AtomicInteger(0);
        private int total;
        
        public ProgressModel( int total ) {
            this.total = total;
        }
        
        public void increment() {
            progress.incrementAndGet();
        }
        
        public Double getObject() {
            return getValue();
        }
        
        public long getVersion() {
            return progress.get();
        }
        
        public VersionedReference<Double> createReference() {
            return new VersionedReference<Double>(this);
        } 
         
        public void setValue( double val ) {
            throw new UnsupportedOperationException();
        }
     
        public double getValue() {
            return (double)progress.get();
        }
     
        public void setPercent( double val ) {
            throw new UnsupportedOperationException();
        }
     
        public double getPercent() {
            // With the maximum at 0 this divides by zero; the constructor starts it at 100 until
            // runOnWorker sets the real total.
            return getValue() / total;
        } 
      
        public void setMaximum( double max ) {
            // Truncated to int; fractional maximums are dropped.
            this.total = (int)max; 
        }
     
        public double getMaximum() {
            return total;
        } 
         
        public void setMinimum( double min ) {
            throw new UnsupportedOperationException();
        }
     
        public double getMinimum() {
            return 0;
        } 
         
    }       
 
}
