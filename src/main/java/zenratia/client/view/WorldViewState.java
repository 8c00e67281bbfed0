/*
 * Streams world leaves around the avatar. Leaf objects are kept in a map keyed by leaf coordinate,
 * covering a cube of viewRadius leaves on every side of the avatar's leaf and skipping negative y.
 * Position changes from AvatarState go through updateCenter. It re-places leaf nodes when the
 * avatar's physics-grid cell origin changes, and reloads the leaf set and re-centres
 * FarTerrainState when the avatar enters a new leaf. Cell changes reported by the world are queued
 * and drained in update, which rebuilds the affected leaf and passes each event on. Each build
 * runs as a prioritised job on the "priorityWorkers" JobState. The cells are read and meshed on
 * the worker, and the new node is swapped in on the update thread.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.debug.WireBox;
import com.jme3.util.SafeArrayList;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mworld.CellChangeEvent;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Draws the world's cells around the avatar, one node per 32x32x32 leaf
 *  built by the block GeometryFactory on a worker.  A leaf whose cells
 *  change is built again.  Nodes are placed relative to the origin of the
 *  avatar's view cell.  Cell change events are handed on to the listeners
 *  added here, on the update thread.
 */
public class WorldViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldViewState.class);

    /**
     * Every conversion between world cells, leaf coordinates and offsets inside a leaf uses this
     * size.
     */
    private static final int LEAF_SIZE = LeafId.SIZE;

    private World world;
    /**
     * May be null, in which case getWorldSeed returns null.
     */
    private WorldSeed worldSeed;
    private GeometryFactory geomFactory;
    private JobState workers;
    private Node worldRoot = new Node("worldRoot");
    private Material gridMaterial;

    /**
     * A radius of 2 loads up to 5 × 5 × 5 = 125 leaves, fewer where the cube reaches below y 0.
     */
    private int viewRadius = 2;
    private boolean smoothLighting = true;
    private boolean showFlora = true;
    private boolean showGrid;
    private boolean maskDebug;
    private boolean debugTestEnabled;

    private VersionedReference<Vec3d> posRef;
    /**
     * Null until initialize first calls updateCenter, and refreshLeaves does nothing while it is
     * null.
     */
    private Vec3i centerLeaf;
    /**
     * Origin of the avatar's physics-grid cell; leaf nodes are translated by their origin minus
     * this value.
     */
    private Vec3i centerWorld;
    private Map<Vec3i, Leaf> leaves = new HashMap<>();

    /**
     * The world listener only enqueues, so events reported on any thread are handled in update on
     * the update thread.
     */
    private ConcurrentLinkedQueue<CellChangeEvent> events = new ConcurrentLinkedQueue<>();
    private CellChangeListener worldListener = event -> events.add(event);
    /**
     * getArray gives a snapshot, so a listener may add or remove listeners while an event is being
     * dispatched.
     */
    private SafeArrayList<CellChangeListener> listeners = new SafeArrayList<>(CellChangeListener.class);

    public WorldViewState( World world, WorldSeed worldSeed ) {
        this.world = world;
        this.worldSeed = worldSeed;
    }

    public Object getWorldSeed() {
        return worldSeed == null ? null : worldSeed.getSeed();
    }

    public void addCellChangeListener( CellChangeListener l ) {
        listeners.add(l);
    }

    public void removeCellChangeListener( CellChangeListener l ) {
        listeners.remove(l);
    }

    /**
     *  Returns the packed light of the world cell.  Safe to call from any thread.
     */
    public int getWorldLight( int x, int y, int z ) {
        // Until the leaf's light is available, every cell reads as direct sun.
        CellArray light = world.getLight(LeafId.fromWorld(new Vec3i(x, y, z)));
        if( light == null ) {
            return LightUtils.DIRECT_SUN;
        }
        // floorMod keeps the offset inside the leaf for negative coordinates: x -1 maps to
        // LEAF_SIZE - 1 of leaf -1.
        return light.getCell(Math.floorMod(x, LEAF_SIZE), Math.floorMod(y, LEAF_SIZE), Math.floorMod(z, LEAF_SIZE));
    }

    public void setViewRadius( int viewRadius ) {
        this.viewRadius = viewRadius;
        // Applies at once, dropping or queuing leaves; before initialize nothing happens because
        // there is no centre yet.
        refreshLeaves();
    }

    public int getViewRadius() {
        return viewRadius;
    }

    public void setSmoothLighting( boolean smoothLighting ) {
        this.smoothLighting = smoothLighting;
    }

    public boolean isSmoothLighting() {
        return smoothLighting;
    }

    public void setShowFlora( boolean showFlora ) {
        // Only a real change triggers rebuildAll, which queues a new build for every loaded leaf.
        if( this.showFlora != showFlora ) {
            this.showFlora = showFlora;
            rebuildAll();
        }
    }

    public boolean isShowFlora() {
        return showFlora;
    }

    public void setShowGrid( boolean showGrid ) {
        this.showGrid = showGrid;
        // Leaves created later pick up the setting in their constructor through resetGrid.
        for( Leaf leaf : leaves.values() ) {
            leaf.resetGrid();
        }
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setMaskDebug( boolean maskDebug ) {
        this.maskDebug = maskDebug;
    }

    public boolean isMaskDebug() {
        return maskDebug;
    }

    public void setDebugTestEnabled( boolean debugTestEnabled ) {
        this.debugTestEnabled = debugTestEnabled;
    }

    public boolean isDebugTestEnabled() {
        return debugTestEnabled;
    }

    @Override
    protected void initialize( Application app ) {
        geomFactory = getState(GameSessionState.class, true).getGeometryFactory();
        // The named JobState must already be attached, or the required lookup fails.
        workers = getState("priorityWorkers", JobState.class, true);
        gridMaterial = GuiGlobals.getInstance().createMaterial(ColorRGBA.Yellow, false).getMaterial();
        // Registered before the first load, so changes during the initial builds are not missed.
        world.addCellChangeListener(worldListener);
        posRef = getState(AvatarState.class, true).createPositionReference();
        // Loads the leaves around the starting position at once, before the state is enabled; this
        // also needs a FarTerrainState to be attached.
        updateCenter(posRef.get());
    }

    @Override
    protected void cleanup( Application app ) {
        world.removeCellChangeListener(worldListener);
        leaves.clear();
        worldRoot.detachAllChildren();
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(worldRoot);
    }

    @Override
    protected void onDisable() {
        worldRoot.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // True only when the avatar position has a new version since the last check.
        if( posRef.update() ) {
            updateCenter(posRef.get());
        }
        CellChangeEvent event;
        while( (event = events.poll()) != null ) {
            // Events for leaves outside the loaded set rebuild nothing but still reach the
            // listeners.
            Leaf leaf = leaves.get(toLeaf(event.getLeafWorld()));
            if( leaf != null ) {
                leaf.build();
            }
            for( CellChangeListener l : listeners.getArray() ) {
                l.cellChanged(event);
            }
        }
    }

    /**
     * floorDiv rounds down, so world x -1 falls in leaf -1 where plain integer division would give
     * 0.
     */
    protected static Vec3i toLeaf( Vec3i world ) {
        return new Vec3i(Math.floorDiv(world.x, LEAF_SIZE), Math.floorDiv(world.y, LEAF_SIZE),
                         Math.floorDiv(world.z, LEAF_SIZE));
    }

    protected void updateCenter( Vec3d pos ) {
        // Snapping to the physics-grid cell means nodes move only when the avatar crosses a cell,
        // not on every small step.
        Vec3i newCenterWorld = GameConstants.PHYSICS_GRID.cellToWorld(GameConstants.PHYSICS_GRID.worldToCell(pos));
        Vec3i newCenterLeaf = toLeaf(pos.floor());
        // On the first call centerWorld is null, so this counts as moved, but there are no leaves
        // yet to shift.
        boolean moved = !newCenterWorld.equals(centerWorld);
        centerWorld = newCenterWorld;
        if( moved ) {
            for( Leaf leaf : leaves.values() ) {
                leaf.updateRelativePosition();
            }
        }
        // The leaf set and far terrain follow the avatar only when it enters another leaf.
        if( !newCenterLeaf.equals(centerLeaf) ) {
            centerLeaf = newCenterLeaf;
            refreshLeaves();
            getState(FarTerrainState.class, true).setCenter(pos);
        }
    }

    /**
     *  Loads the leaves within the view radius and drops those beyond it.
     */
    protected void refreshLeaves() {
        if( centerLeaf == null ) {
            return;
        }
        // Drops leaves first: with radius 2, a leaf at (3, 0, 0) from the centre has a largest
        // axis distance of 3 and is released.
        for( Iterator<Leaf> it = leaves.values().iterator(); it.hasNext(); ) {
            Leaf leaf = it.next();
            Vec3i d = leaf.leafCell.subtract(centerLeaf);
            if( Math.max(Math.abs(d.x), Math.max(Math.abs(d.y), Math.abs(d.z))) > viewRadius ) {
                leaf.release();
                it.remove();
            }
        }
        for( int x = -viewRadius; x <= viewRadius; x++ ) {
            for( int y = -viewRadius; y <= viewRadius; y++ ) {
                for( int z = -viewRadius; z <= viewRadius; z++ ) {
                    Vec3i cell = centerLeaf.add(x, y, z);
                    // Nothing is loaded below leaf y 0, and leaves already present are kept as
                    // they are.
                    if( cell.y < 0 || leaves.containsKey(cell) ) {
                        continue;
                    }
                    Leaf leaf = new Leaf(cell);
                    leaves.put(cell, leaf);
                    leaf.build();
                }
            }
        }
    }

    protected void rebuildAll() {
        for( Leaf leaf : leaves.values() ) {
            leaf.build();
        }
    }

    private class Leaf {
        final Vec3i leafCell;
        final Vec3i origin;
        /**
         * Stays attached to worldRoot until release; each finished build replaces its "blocks"
         * child.
         */
        Node node = new Node("leaf");
        Geometry grid;
        boolean released;

        Leaf( Vec3i leafCell ) {
            this.leafCell = leafCell;
            // World coordinate of the leaf's minimum corner.
            this.origin = leafCell.mult(LEAF_SIZE);
            worldRoot.attachChild(node);
            updateRelativePosition();
            resetGrid();
        }

        void updateRelativePosition() {
            Vec3i loc = origin.subtract(centerWorld);
            node.setLocalTranslation(loc.x, loc.y, loc.z);
        }

        void resetGrid() {
            if( showGrid && grid == null ) {
                // WireBox is centred on its origin, so it is moved by half a leaf to span origin
                // to origin + LEAF_SIZE.
                grid = new Geometry("leafGrid", new WireBox(LEAF_SIZE * 0.5f, LEAF_SIZE * 0.5f, LEAF_SIZE * 0.5f));
                grid.setMaterial(gridMaterial);
                grid.setLocalTranslation(LEAF_SIZE * 0.5f, LEAF_SIZE * 0.5f, LEAF_SIZE * 0.5f);
                node.attachChild(grid);
            } else if( !showGrid && grid != null ) {
                grid.removeFromParent();
                grid = null;
            }
        }

        /**
         *  Builds the leaf's geometry on a worker, the nearest leaves first.
         */
        void build() {
            // Read here on the update thread, so the worker uses the setting that was in force
            // when the build was queued.
            boolean flora = showFlora;
            Vec3i d = leafCell.subtract(centerLeaf);
            // Priority is the negative largest axis distance: 0 for the centre leaf, -1 for its
            // neighbours, -2 for the next ring.
            int priority = -Math.max(Math.abs(d.x), Math.max(Math.abs(d.y), Math.abs(d.z)));
            workers.execute(new Job() {
                Node blocks;
                public void runOnWorker() {
                    LeafId id = LeafId.fromWorld(origin);
                    CellArray cells = world.getLeaf(id);
                    CellArray light = world.getLight(id);
                    // With no cells loaded no geometry is made, and runOnUpdate leaves the current
                    // geometry in place.
                    if( cells == null ) {
                        return;
                    }
                    if( !flora ) {
                        cells = removeFlora(cells);
                    }
                    blocks = geomFactory.generateBlocks(new Node("blocks"), cells, light, false);
                }
                public double runOnUpdate() {
                    // Skips leaves released while their job was pending, and jobs that produced
                    // nothing.
                    if( released || blocks == null ) {
                        return 0;
                    }
                    // Removing the previous "blocks" child by name makes a rebuild replace the old
                    // geometry instead of stacking on it.
                    node.detachChildNamed("blocks");
                    node.attachChild(blocks);
                    return 0.2;
                }
            }, priority);
        }

        void release() {
            // The flag is checked by any job still pending for this leaf.
            released = true;
            node.removeFromParent();
        }
    }

    /**
     *  Returns a copy of the cells without the blocks that nothing collides with.
     */
    protected static CellArray removeFlora( CellArray cells ) {
        // Works on a copy so the world's own array is left unchanged.
        CellArray result = cells.clone();
        for( int x = 0; x < result.getSizeX(); x++ ) {
            for( int y = 0; y < result.getSizeY(); y++ ) {
                for( int z = 0; z < result.getSizeZ(); z++ ) {
                    BlockType type = BlockTypeIndex.get(MaskUtils.getType(result.getCell(x, y, z)));
                    // Cells whose type has no collider are set to 0; cells with an unknown type
                    // index are kept.
                    if( type != null && type.getColliderType() == null ) {
                        result.setCell(x, y, z, 0);
                    }
                }
            }
        }
        return result;
    }
}
