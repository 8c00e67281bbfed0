/*
 * Keeps client scene spatials in step with entity data for the objects around the avatar. Four
 * entity containers feed one reference-counted index of ModelImpl objects keyed by EntityId:
 * bodies with BodyPosition, static spawned models, names and large objects. The static, name and
 * large-object containers are filtered to grid cells near the avatar. Spatials are built on worker
 * threads through each Job's runOnWorker and then swapped into the scene in runOnUpdate on the
 * update thread. Scene positions are kept relative to the world origin of the avatar's
 * physics-grid cell. Each frame, update recenters, refreshes the containers, interpolates moving
 * bodies, fires delayed visibility markers, then applies batched lighting changes.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.control.BillboardControl;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.bpos.LargeGridCell;
import com.simsilica.bpos.LargeObject;
import com.simsilica.crig.RigShape;
import com.simsilica.crig.jme.SpatialRigType;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mathd.trans.TransitionBuffer;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.geom.ColliderlessMesh;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.DynArray;
import com.simsilica.mworld.CellChangeEvent;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.transaction.CellEdit;
import com.simsilica.state.DebugHudState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.es.ObjectName;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles the game object models.
 */
public class ModelViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ModelViewState.class);

    // Delay before newly added static models are marked visible.
    private static final long VIS_DELAY = 100000000;

    /**
     * Text colour of the floating name labels built in ModelImpl.setName.
     */
    private static final ColorRGBA NAME_LABEL_COLOR = ColorRGBA.Cyan;
    /**
     * Black at half alpha, used as the name label's shadow.
     */
    private static final ColorRGBA NAME_SHADOW_COLOR = new ColorRGBA(0, 0, 0, 0.5f);

    private WorldViewState worldState;
    private EntityData ed;
    /**
     * Avatar position source: update polls it for changes, pickObject starts rays from it and
     * checkLighting measures distance from it.
     */
    private VersionedReference<Vec3d> posRef;
    /**
     * Priority pool that runs ModelImpl shape rebuilds; lowWorkers runs the LightingUpdater
     * queries.
     */
    private JobState workers;
    private JobState lowWorkers;

    /**
     * Physics grid whose cells set the view center and supply the SpawnPosition bin ids used by
     * the model and name filters.
     */
    private Grid grid = GameConstants.PHYSICS_GRID;
    private ShapeFactoryRegistry<MBlockShape> shapeFactory;
    private SpatialFactory modelFactory;
    private GeometryFactory geomFactory;
    private ObjectRootNode objectRoot;
    private WorldListener worldListener = new WorldListener();
    /**
     * World cells whose light changed, filled on the update thread by lightingChanged and emptied
     * after one pass in update.
     */
    private Set<Vec3i> lightingChanges = new HashSet<Vec3i>();

    /**
     * Cell holding the avatar; initialize forces the first recenter, so this starting value is
     * always replaced.
     */
    private Vec3i centerCell = new Vec3i(0, -10000, 0);
    /**
     * World origin of centerCell. It is subtracted from world positions to get scene positions and
     * added back to scene points to get world positions.
     */
    private Vec3i centerWorld;
    private TimeSource timeSource;
    private MobContainer mobs;
    private ModelContainer models;
    private LargeModelContainer largeModels;
    private NameContainer names;
    /**
     * Models handed out by getStandIn, kept so resetRelativeCoordinates also re-offsets them when
     * the view recenters.
     */
    private DynArray<ModelImpl> standIns = new DynArray<ModelImpl>(ModelImpl.class);

    // A list of models whose state or existenance
    // need updating at some known time in the future.
    private LinkedList<MarkVisible> markerQueue = new LinkedList<MarkVisible>();

    /**
     * Only x and z are used, so moving up or down a cell never rebuilds the filters.
     */
    private Vec3i modelCenter = new Vec3i();
    private Vec3i largeModelCenter = new Vec3i();
    /**
     * A radius of 1 gives a 3 x 3 square of cells around the center; the same rule applies to the
     * name and lob radii.
     */
    private int modelGridRadius = 1;
    private int nameGridRadius = 1;
    private int lobGridRadius = 1;
    /**
     * Per-cell filters indexed [x][z] from the low corner of each square, kept next to the
     * combined OR filter that the containers use.
     */
    private ComponentFilter[][] gridFilters;
    private ComponentFilter[][] largeGridFilters;

    // Entities for which there are models from any source (dynamic items,
    // blocks, lobs, etc.)
    private Map<EntityId, ModelImpl> modelIndex = new HashMap<>();

    /**
     * Debug HUD values that stay null without a DebugHudState; all four are created together, so
     * update only checks mobCount.
     */
    private VersionedHolder<String> mobCount;
    private VersionedHolder<String> modelCount;
    private VersionedHolder<String> largeModelCount;
    private VersionedHolder<String> spatialCount;

    /**
     * Without an existing entry and with create set, getModel builds the model with a use count of
     * 1; it is then marked visible once and recorded in standIns. Without an entry and with create
     * unset, it returns null. An existing entry is returned with its count raised.
     */
    public Model getStandIn( EntityId entityId, boolean create ) {
        ModelImpl model = modelIndex.get(entityId);
        if( model == null && create ) {
            model = getModel(entityId, create);
            model.markVisible();
            standIns.add(model);
        } else if( model != null ) {
            // A model that is already shown gets one more use, which releaseStandIn drops again.
            model.acquire();
        }
        return model;
    }

    /**
     * Drops one use through releaseModel and leaves standIns only when the count has reached zero.
     * The model is still returned after its last use, or null if the id was never acquired.
     */
    public Model releaseStandIn( EntityId entityId ) {
        ModelImpl model = releaseModel(entityId);
        if( model != null && model.useCount <= 0 ) {
            standIns.remove(model);
        }
        return model;
    }

    /**
     * Null both when no model exists and when its spatial has not yet been built by the worker
     * job.
     */
    public Spatial getModel( EntityId entityId ) {
        ModelImpl model = modelIndex.get(entityId);
        return model == null ? null : model.spatial;
    }

    /**
     * An existing spatial is passed straight to the callback on the calling thread. Otherwise a
     * fresh spatial is built on a worker and passed to the callback on the update thread. That
     * spatial is never entered into modelIndex or attached to the scene.
     */
    public void createSpatial( EntityId entityId, Consumer<Spatial> callback ) {

        Spatial model = getModel(entityId);
        if( model != null ) {
            callback.accept(model);
            return;
        }

        getState(JobState.class).execute( new Job() {
            private Spatial spatial;

            public void runOnWorker() {
                ShapeInfo shape = ed.getComponent(entityId, ShapeInfo.class);
                // With no ShapeInfo the spatial stays null, and runOnUpdate still calls the
                // callback with null.
                if( shape == null ) {
                    return;
                }

                String shapeName = shape.getShapeName(ed);
                Mass mass = null; // not interested
                MBlockShape mblockShape = shapeFactory.createShape(shape, mass);
                spatial = createModel(entityId, shapeName, shape, mblockShape, mass);
            }
            public double runOnUpdate() {
                callback.accept(spatial);
                return 0.0;
            }
        }, -1 );
    }

    /**
     * Returns the live vector set by setWorldPosition, or null before any position has arrived;
     * getModelRotation behaves the same way.
     */
    public Vec3d getModelPosition( EntityId entityId ) {
        ModelImpl model = modelIndex.get(entityId);
        return model == null ? null : model.worldPos;
    }

    public Quatd getModelRotation( EntityId entityId ) {
        ModelImpl model = modelIndex.get(entityId);
        return model == null ? null : model.worldRot;
    }

    /**
     * A name from ObjectName wins over a plain Name component; the default is used only when
     * neither is present.
     */
    protected String getObjectName( EntityId entityId, String defaultValue ) {
        ObjectName on = ed.getComponent(entityId, ObjectName.class );
        if( on != null ) {
            return on.getName(ed);
        }
        Name name = ed.getComponent(entityId, Name.class );
        if( name != null ) {
            return name.getName();
        }
        return defaultValue;
    }

    /**
     * Climbs from a hit geometry to the nearest ancestor carrying "oid" user data, returning null
     * when the top of the tree is reached without one.
     */
    protected Spatial findPickedSpatial( Spatial spatial ) {
        Long oid = (Long)spatial.getUserData("oid");
        if( oid != null ) {
            return spatial;
        }
        if( spatial.getParent() != null ) {
            return findPickedSpatial(spatial.getParent());
        }
        return null;
    }

    /**
     * Picks from the avatar's current position; world is converted into the scene's coordinates,
     * which are relative to centerWorld.
     */
    public PickedObject pickObject( EntityId skip, Vec3d dir, double limit ) {
        return pickObject(skip, posRef.get(), dir, limit);
    }

    public PickedObject pickObject( EntityId skip, Vec3d world, Vec3d dir, double limit ) {
        log.info("pickObject(" + skip + ", " + world + ", " + dir + ", " + limit + ")");
        log.info("centerCell:" + centerCell + "  centerWorld:" + centerWorld + "  modelCenter:" + modelCenter);
        // The ray runs in scene space. For example, world (105, 3, -7) with centerWorld (96, 0,
        // -16) starts the ray at (9, 3, 9).
        Vec3d start = world.subtract(centerWorld.toVec3d());
        log.info("start:" + start);
        Ray ray = new Ray(start.toVector3f(), dir.toVector3f());
        ray.setLimit((float)limit);
        CollisionResults crs = new CollisionResults();
        // Calls pick rather than collideWith, because ObjectRootNode ignores ordinary collision
        // queries.
        objectRoot.pick(ray, crs);

        // CollisionResults iterates its results sorted by distance, so the first tagged hit that
        // is not the skipped entity is the nearest one.
        for( CollisionResult cr : crs ) {
            log.info("pickObject() cr:" + cr);
            Spatial picked = findPickedSpatial(cr.getGeometry());
            log.info("pickObject()  picked:" + picked);
            if( picked != null ) {
                Long oid = (Long)picked.getUserData("oid");
                EntityId entityId = new EntityId(oid);
                // Lets a caller ignore its own body, for example the avatar picking from inside
                // its own model.
                if( Objects.equals(skip, entityId) ) {
                    continue;
                }
                Vector3f cp = cr.getContactPoint();
                log.info("pickObject() cp:" + cp + "  id:" + entityId);
                // The contact point goes back to world space by adding centerWorld, undoing the
                // shift made to the ray start.
                Vec3d pos = new Vec3d(cp).add(centerWorld);
                Vec3d normal = new Vec3d(cr.getContactNormal());
                double dist = cr.getDistance();
                return new PickedObject(entityId, pos, normal, dist);
            }
        }

        return null;
    }

    protected Node getRoot() {
        return ((SimpleApplication)getApplication()).getRootNode();
    }

    protected Node getObjectRoot() {
        return objectRoot;
    }

    /**
     * The order matters here: the factories and entity data come first, the containers must exist
     * before resetModelFilter and updateViewPosition give them filters, and posRef must be created
     * before the forced recenter reads it.
     */
    protected void initialize( Application app ) {

        // Passing true makes a missing GameSessionState fail here instead of later; the later
        // lookups rely on this.
        geomFactory = getState(GameSessionState.class, true)
                            .getModelGeometryFactory();

        modelFactory = new SpatialFactory(geomFactory,
                getState(GameSessionState.class).getCarveIncludes());
        ed = getState(GameSessionState.class).getEntityData();
        timeSource = getState(GameSessionState.class).getTimeSource();

        objectRoot = new ObjectRootNode("objectRoot");

        worldState = getState(WorldViewState.class, true);
        worldState.addCellChangeListener(worldListener);

        workers = getState("priorityWorkers", JobState.class, true);
        lowWorkers = getState("backgroundWorkers", JobState.class, true);

        DebugHudState debug = getState(DebugHudState.class);
        if( debug != null ) {
            mobCount = debug.createDebugValue("Mobs", DebugHudState.Location.Right);
            modelCount = debug.createDebugValue("Statics", DebugHudState.Location.Right);
            largeModelCount = debug.createDebugValue("Lobs", DebugHudState.Location.Right);
            spatialCount = debug.createDebugValue("Spatials", DebugHudState.Location.Right);
        }

        shapeFactory = getState(GameSessionState.class).getShapeFactory();

        // The mob container gets no filter, so it follows every entity that has both BodyPosition
        // and ShapeInfo.
        mobs = new MobContainer(ed);
        models = new ModelContainer(ed);
        names = new NameContainer(ed);
        largeModels = new LargeModelContainer(ed);
        // This filter uses modelCenter while it is still (0, 0, 0); the forced updateViewPosition
        // below rebuilds it and the other two filters for the avatar's real cell.
        resetModelFilter();

        // The forced call runs all three filter resets even if the avatar's cell happens to equal
        // centerCell.
        posRef = getState(AvatarState.class).createPositionReference();
        updateViewPosition(posRef.get(), true);
    }

    /**
     * Containers are stopped in onDisable, which BaseAppState runs before cleanup when the state
     * is still enabled; cleanup only unhooks the listener and the HUD values.
     */
    @Override
    protected void cleanup( Application app ) {

        worldState.removeCellChangeListener(worldListener);

        DebugHudState debug = getState(DebugHudState.class);
        if( debug != null ) {
            debug.removeDebugValue("Mobs");
            debug.removeDebugValue("Statics");
            debug.removeDebugValue("Spatials");
            debug.removeDebugValue("Lobs");
        }
    }

    @Override
    protected void onEnable() {
        // The node is attached before the containers start, so models added during their first
        // update land under an attached root.
        getRoot().attachChild(objectRoot);
        mobs.start();
        models.start();
        names.start();
        largeModels.start();
    }

    @Override
    public void update( float tpf ) {
        // Returns true only when the avatar position version changed since the last check.
        if( posRef.update() ) {
            // Do this first so that dynamic stuff gets stored relative to
            // the proper center instead of updating the whole scenegraph after
            // they are positioned.
            updateViewPosition(posRef.get(), false);
        }

        // Update any entity container stuff that needs handling
        // ...including the adding of new models.
        mobs.update();
        models.update();
        names.update();
        largeModels.update();

        // Now chop trough the moving mobs.
        long time = timeSource.getTime();
        // Each mob samples its transition buffer at the shared time, so all moving bodies are
        // placed for the same instant.
        for( Mob mob : mobs.getArray() ) {
            mob.update(time);
        }

        // And finally pick through the currently active models needing
        // visibility updates.
        while( !markerQueue.isEmpty() ) {
            // Markers are appended as the current time plus VIS_DELAY, so while the time source
            // does not go backwards the queue stays in time order and the loop can stop at the
            // first marker that is not yet due.
            MarkVisible marker = markerQueue.peek();
            if( marker.visibleTime > time ) {
                break;
            }
            marker = markerQueue.poll();
            marker.update();
        }

        // Only the static models container is scanned here; mobs and large objects pick up
        // lighting through checkLighting when their cell changes.
        if( !lightingChanges.isEmpty() ) {
            for( ModelImpl model : models.getArray() ) {
                model.updateLighting(lightingChanges);
            }

            // The lighting changes are only meant to last one tick.
            lightingChanges.clear();
        }

        // The Spatials value counts every entry in modelIndex, across all sources, not just the
        // ones with a built spatial.
        if( mobCount != null ) {
            mobCount.setObject(String.valueOf(mobs.size()));
            modelCount.setObject(String.valueOf(models.size()));
            largeModelCount.setObject(String.valueOf(largeModels.size()));
            spatialCount.setObject(String.valueOf(modelIndex.size()));
        }
    }

    @Override
    protected void onDisable() {
        log.info("shutting down");
        objectRoot.removeFromParent();
        mobs.stop();
        models.stop();
        names.stop();
        largeModels.stop();
    }

    /**
     * The center snaps to physics-grid cells, so moving within one cell changes nothing. With
     * force set, the initial call runs and sets the filters even if the position happens to match.
     */
    protected void updateViewPosition( Vec3d center, boolean forceUpdate ) {
        // Example: moving from x 10.2 to x 10.9 inside the same cell returns here unchanged.
        // Crossing into the next cell re-offsets every static model.
        Vec3i newCenter = grid.worldToCell(center);
        if( !forceUpdate && newCenter.equals(centerCell) ) {
            return;
        }

        centerCell.set(newCenter);
        centerWorld = grid.cellToWorld(centerCell);
log.info("centerWorld:" + centerWorld);
        // Existing models are re-offset before the filters change; models that newly enter through
        // the filters position themselves against the new centerWorld.
        resetRelativeCoordinates();

        // A move that only changes y re-offsets models but leaves the model and name filters as
        // they are.
        if( forceUpdate || modelCenter.x != centerCell.x || modelCenter.z != centerCell.z ) {
            modelCenter.x = centerCell.x;
            modelCenter.z = centerCell.z;
            resetModelFilter();
            resetNameFilter();
        }

        // The large-object cell is derived from centerWorld rather than the raw position, so it
        // can only change when the physics cell changes.
        Vec3i largeCenter = GameConstants.LARGE_OBJECT_GRID.worldToCell(centerWorld.toVec3d());
        if( forceUpdate || largeModelCenter.x != largeCenter.x || largeModelCenter.z != largeCenter.z ) {
            largeModelCenter.x = largeCenter.x;
            largeModelCenter.z = largeCenter.z;
            resetLargeModelFilter();
        }
    }

    /**
     * Mobs are not listed because Mob.update recomputes their offset every frame; a model listed
     * twice just gets the same translation set twice.
     */
    protected void resetRelativeCoordinates() {
        for( ModelImpl m : models.getArray() ) {
            m.updateRelativePosition();
        }
        for( ModelImpl m : largeModels.getArray() ) {
            m.updateRelativePosition();
        }

        for( ModelImpl m : standIns.getArray() ) {
            m.updateRelativePosition();
        }
    }

    /**
     * Example with radius 1 and modelCenter x 5, z -2: x runs 4..6 and z -3..-1, giving nine binId
     * equality filters ORed into one.
     */
    protected void resetModelFilter() {
        int size = modelGridRadius * 2 + 1;
        gridFilters = new ComponentFilter[size][size];
        ComponentFilter[] filters = new ComponentFilter[size * size];
        int xOffset = modelCenter.x - modelGridRadius;
        int zOffset = modelCenter.z - modelGridRadius;
        int index = 0;
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                // y is fixed at 0 for every id, so the avatar's height never changes which bins
                // are matched.
                long id = grid.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = Filters.fieldEquals(SpawnPosition.class, "binId", id);
                gridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }
        models.setFilter(Filters.or(SpawnPosition.class, filters));
    }

    /**
     * Builds the same cell square as resetModelFilter, using nameGridRadius, and applies it to the
     * name container.
     */
    protected void resetNameFilter() {
        int size = nameGridRadius * 2 + 1;
        gridFilters = new ComponentFilter[size][size];
        ComponentFilter[] filters = new ComponentFilter[size * size];
        int xOffset = modelCenter.x - nameGridRadius;
        int zOffset = modelCenter.z - nameGridRadius;
        int index = 0;
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                long id = grid.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = Filters.fieldEquals(SpawnPosition.class, "binId", id);
                gridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }
        names.setFilter(Filters.or(SpawnPosition.class, filters));
    }

    /**
     * Uses the large-object grid and the LargeGridCell cellId, centred on largeModelCenter,
     * instead of physics bins.
     */
    protected void resetLargeModelFilter() {
        int size = lobGridRadius * 2 + 1;
        largeGridFilters = new ComponentFilter[size][size];
        ComponentFilter[] filters = new ComponentFilter[size * size];
        int xOffset = largeModelCenter.x - lobGridRadius;
        int zOffset = largeModelCenter.z - lobGridRadius;
        int index = 0;
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                long id = GameConstants.LARGE_OBJECT_GRID.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = Filters.fieldEquals(LargeGridCell.class, "cellId", id);
                largeGridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }
        largeModels.setFilter(Filters.or(LargeGridCell.class, filters));
    }

    /**
     * Resolves the shape name through entity data and delegates.
     */
    protected Spatial createModel( EntityId id, ShapeInfo shapeInfo, MBlockShape shape, Mass mass ) {
        return createModel(id, shapeInfo.getShapeName(ed), shapeInfo, shape, mass);
    }

    /**
     * Runs on worker threads from ModelImpl.runOnWorker and from the createSpatial job, building a
     * detached spatial that the update thread attaches later.
     */
    protected Spatial createModel( EntityId id, String shapeName, ShapeInfo shapeInfo,
                                   MBlockShape shape, Mass mass ) {
        Spatial result;
        // Rigged shapes are loaded as a ".j3o" asset named by the parsed full shape name, then
        // given clothing and animation setup. Every other shape comes from SpatialFactory.
        if( shape instanceof RigShape ) {
            ShapeName name = ShapeName.parse(shapeName);
            String assetName = name.getFullName();
            assetName += ".j3o";
            result = getApplication().getAssetManager().loadModel(assetName);

            // Need to set up culling and registration stuff like the factory does.
            result.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
            result.setUserData("oid", id.getId());

            // Add any clothing
            getState(ClothingViewState.class).updateClothing(id, result, name);

            // Now configure each part as needed for enabling animation.
            ((SpatialRigType)((RigShape)shape).getRigType()).configureSpatial(result);
        } else {
            result = modelFactory.createModel(id, shapeName, shapeInfo, shape, mass);
        }
        // Every result gets an "objectName", falling back to "shapeName:entityId" when the entity
        // has neither ObjectName nor Name.
        result.setUserData("objectName", getObjectName(id, shapeName + ":" + id));
        return result;
    }

    /**
     * Used when only the add-ons of a shape changed, so the existing spatial is re-clothed instead
     * of rebuilt.
     */
    protected void updateModel( Spatial spatial, EntityId id, ShapeName shapeName, ShapeInfo shapeInfo ) {
        getState(ClothingViewState.class).updateClothing(id, spatial, shapeName);
    }

    /**
     * Every call adds one use, whether the model is new or existing; each caller must balance it
     * with one releaseModel.
     */
    protected ModelImpl getModel( EntityId entityId, boolean create ) {

        if( log.isTraceEnabled() ) {
            log.trace("getModel(" + entityId + ")");
        }

        ModelImpl result = modelIndex.get(entityId);
        if( result == null && create ) {
            result = new ModelImpl(entityId);
            modelIndex.put(entityId, result);
        }
        result.acquire();
        return result;
    }

    /**
     * Returns the model even when this was its last use, or null with a warning if the id was
     * never acquired.
     */
    protected ModelImpl releaseModel( EntityId entityId ) {

        if( log.isTraceEnabled() ) {
            log.trace("releaseModel(" + entityId + ")");
        }

        ModelImpl result = modelIndex.get(entityId);
        if( result == null ) {
            log.warn("Releasing model that has not been acquired:" + entityId);
        } else if( result.release() ) {

            // Last use of the model.
            this.modelIndex.remove(entityId);

            // At zero uses the entry leaves the index and its clothing is released; the spatial
            // was already detached by ModelImpl.release.
            getState(ClothingViewState.class).releaseClothing(entityId, result.spatial);
        }
        return result;
    }

    /**
     * Half height for a box and radius for a sphere, used to place name labels above a model; any
     * other volume gives 0.
     */
    public static float getOffset( BoundingVolume bv ) {
        if( bv instanceof BoundingBox ) {
            return ((BoundingBox)bv).getYExtent();
        } else if( bv instanceof BoundingSphere ) {
            return ((BoundingSphere)bv).getRadius();
        }
        return 0;
    }

    /**
     *  Used to track when a static model that isn't being
     *  destroyed should still be made visible so that if it
     *  was part of a group moved into the filter radius then
     *  it will still at least be there when the child objects
     *  come in.
     */
    private class MarkVisible {
        /**
         * The model whose visibility count the marker raises when it comes due.
         */
        ModelImpl model;
        long visibleTime;

        public MarkVisible( ModelImpl model, long visibleTime ) {
            this.model = model;
            this.visibleTime = visibleTime;
        }

        /**
         * Runs on the update thread when the marker's time comes due. It adds at most one visible
         * count to the model.
         */
        public void update() {
            if( log.isTraceEnabled() ) {
                log.trace("MarkVisible.update() useCount:" + model.useCount
                         + "  dynamic:" + model.dynamic );
            }

            // If it's used only by the marker, and it's dynamic, then it should
            // be getting marked visible already so we can skip this.
            if( model.useCount == 1 && model.dynamic ) {
                if( log.isTraceEnabled() ) {
                    log.trace("only dynamic... should already be visible.");
                }
                return;
            }

            // Just a double-check that it hasn't been released entirely.
            if( model.useCount == 0 ) {
                if( log.isTraceEnabled() ) {
                    log.trace("not used anymore");
                }
                return;
            }

            // Otherwise, we should be marking it visible and it is somebody
            // else's problem to set it incorrectly.
            if( log.isTraceEnabled() ) {
                log.trace("Marking static object visible:" + model.entityId);
            }
            // This extra count is what lets a later ModelContainer.removeObject setVisible(false)
            // hide the model again.
            model.markVisible();
        }
    }

    /**
     *  Does the somewhat expensive work of computing current
     *  lighting levels at models, with a little throttling and
     *  caching.
     */
    private class LightingUpdater implements Job {

        /**
         * The model whose lighting this job refreshes.
         */
        private ModelImpl model;
        private Vec3i worldCell = new Vec3i();
        private volatile int light;
        /**
         * Set when the job is handed to lowWorkers and cleared at the start of runOnWorker, so
         * repeated cell changes queue at most one pending job. A change during the query queues
         * another.
         */
        private volatile boolean queued;

        public LightingUpdater( ModelImpl model ) {
            this.model = model;
        }

        /**
         * The copy starts at (0, 0, 0), so a first request for exactly that cell counts as
         * unchanged and queues nothing.
         */
        public void update( Vec3i worldCell ) {
            if( this.worldCell.equals(worldCell) ) {
                // Location has not changed.
                return;
            }

            // Else mark the worldCell and, if the updater isn't already queued,
            // then queue it.
            this.worldCell.set(worldCell);
            if( !queued ) {
                queued = true;
                lowWorkers.execute(this, -1);
            }
        }

        /**
         * Reads the light at the latest requested cell; light is volatile because it is written
         * here and read in runOnUpdate on the update thread.
         */
        public void runOnWorker() {
            queued = false;
            if( log.isTraceEnabled() ) {
                log.trace("query lighting for:" + model.entityId + " at:" + worldCell);
            }
            this.light = worldState.getWorldLight(worldCell.x, worldCell.y, worldCell.z);
        }

        /**
         * The packed value is applied on the update thread, where scene and mesh changes belong.
         */
        public double runOnUpdate() {
            if( log.isTraceEnabled() ) {
                log.trace("setting lighting for:" + model.entityId + " to:" + light);
            }
            model.setLighting(light);
            return 0;
        }
    }

    /**
     * ORing in the top bit makes the starting value differ from the plain toLight result, so the
     * first real setLighting call is never skipped as unchanged.
     */
    private static final int UNSET_LIGHTING = LightUtils.toLight(0, 15,0,0) | 0x80000000;

    /**
     *  The local object model for keeping track of what
     *  objects are have gameplay spatials and what should
     *  be deleted.
     */
    private class ModelImpl implements Model, Job {
        private EntityId entityId;
        private Spatial spatial;
        /**
         * The result of the worker build, written off the update thread, hence volatile;
         * runOnUpdate swaps it into spatial.
         */
        private volatile Spatial backgroundSpatial;
        private ShapeInfo shapeInfo;
        private ShapeName shapeName;
        private int useCount;
        private boolean dynamic;
        private boolean largeObject;
        private SpawnPosition pos;
        /**
         * Count of reasons to show the model; the model is shown while it is above zero.
         */
        private int visibleCount;
        private Vec3d worldPos;
        private Quatd worldRot;
        /**
         * Cell used for lighting lookups, set only in setWorldPosition; null until then.
         */
        private Vec3i worldCell;
        private int lighting = UNSET_LIGHTING;
        private Node nameNode;
        private String name;
        private Label nameLabel;
        private ModelImpl parentModel;
        /**
         * One shared colour instance that rewireLocalLighting binds into the materials, so
         * setLighting changes it in place without touching the materials again.
         */
        private ColorRGBA localLighting = new ColorRGBA();
        /**
         * Each model owns one updater, which throttles its background lighting queries.
         */
        private LightingUpdater lightingUpdater = new LightingUpdater(this);

        public ModelImpl( EntityId entityId ) {
            this.entityId = entityId;
            if( testEntities.contains(entityId) ) {
                log.info("TESTENTITY: new ModelImpl(" + entityId + ")" );
            }
        }

        /**
         * A child copies its parent's packed lighting; a model with no parent queues its own
         * lighting query for its current cell.
         */
        protected void setParent( ModelImpl parent ) {
log.info("setParent(" + parent + ")");
            if( testEntities.contains(entityId) ) {
                log.info("TESTENTITY: " + entityId + " setParent(" + parent + ")" );
            }
            this.parentModel = parent;
            if( parentModel != null ) {
                setLighting(parentModel.lighting);
            } else {
                checkLighting();
            }
        }

        public void setLargeObject( boolean flag ) {
            this.largeObject = flag;
        }

        public EntityId getEntityId() {
            return entityId;
        }

        /**
         * The same name does nothing. Null removes an existing label, and a new name creates or
         * retexts the billboarded label.
         */
        public void setName( String name ) {
            if( Objects.equals(this.name, name) ) {
                return;
            }
            // Clearing a name that was never shown does nothing. Clearing a shown one detaches the
            // node and forgets the name and its label.
            if( nameNode == null && name == null ) {
                return;
            }
            if( name == null ) {
                nameNode.removeFromParent();
                nameNode = null;
                nameLabel = null;
                this.name = null;
                return;
            }

            // Lemur sizes are in pixels, so the label is scaled to 1/100 of them in world units.
            float nameScale = 0.01f;
            this.name = name;
            if( nameNode == null ) {
                nameLabel = new Label(name, new ElementId("object.label"));
                nameLabel.setLocalScale(nameScale);
                nameLabel.setColor(NAME_LABEL_COLOR);
                nameLabel.setShadowColor(NAME_SHADOW_COLOR);
                nameLabel.setQueueBucket(RenderQueue.Bucket.Translucent);
                // The name node hangs from objectRoot rather than from the model spatial, so
                // updateLabelLocation has to position it.
                nameNode = new Node("name:" + entityId);
                nameNode.attachChild(nameLabel);
                nameNode.addControl(new BillboardControl());
                getObjectRoot().attachChild(nameNode);
            } else {
                nameLabel.setText(name);
            }
            // Centres the label horizontally and raises it by its own height. For example, a
            // preferred size of 200 x 30 gives a translation of (-1.0, 0.3, 0).
            Vector3f pref = nameLabel.getPreferredSize();
            nameLabel.setLocalTranslation(-pref.x * 0.5f * nameScale, pref.y * nameScale, 0);

            updateLabelLocation();
        }

        /**
         * Paired with release; see getModel and releaseModel.
         */
        public void acquire() {
            useCount++;
        }

        /**
         * Returns true once the count drops to zero or below, after detaching the spatial.
         */
        public boolean release() {
            useCount--;

            // The alternative here is to hang on to the models after removal
            // but expect something to come along shortly and needs them because
            // the bits just jumped out of the circle then back into it.
            if( useCount <= 0 ) {
                if( spatial != null ) {
                    spatial.removeFromParent();
                }
                return true;
            }
            return false;
        }

        /**
         *  Set the associated shape... if this model is still
         *  used after the next spatial refresh then it will
         *  be assigned the corresponding spatial.
         */
        public void setShape( ShapeInfo shapeInfo ) {
            if( testEntities.contains(entityId) ) {
                log.info("TESTENTITY: " + entityId + " setShape(" + shapeInfo + ")" );
            }

            // If the shape hasn't changed, we probably don't need to
            // do anything.  Technically that isn't true because the
            // 'visible' state could be disabled... but that probably
            // doesn't happen very often.
            if( Objects.equals(this.shapeInfo, shapeInfo) ) {
                return;
            }

            // The job reads shapeInfo when it runs, so it builds whatever shape is current by
            // then.
            this.shapeInfo = shapeInfo;

            // Queue the job to generate the new models.
            workers.execute(this, -1);

            if( log.isTraceEnabled() ) {
                if( shapeInfo != null ) { 
                    log.trace(entityId + ".setShape(" + shapeInfo.toString(ed) + ")");
                } else {
                    log.trace(entityId + ".setShape(" + null + ")");
                }
            }
        }

        /**
         * Three outcomes: an identical full name and identical add-ons mean nothing to do; the
         * same full name with new add-ons re-clothes the existing spatial; anything else builds a
         * new one. runOnUpdate still runs after each of them.
         */
        public void runOnWorker() {

            if( testEntities.contains(entityId) ) {
                log.info("TESTENTITY: " + entityId + " runOnWorker()" );
            }

            String s = shapeInfo.getShapeName(ed);
            ShapeName name = ShapeName.parse(s);

            // The shortcut needs both a previous build and a previous parse; the first run always
            // does a full build.
            if( backgroundSpatial != null && shapeName != null ) {

                // See if the addons are the only thing that changed.
                if( shapeName.getFullName().equals(name.getFullName()) ) {
                    if( name.getAddOns().equals(shapeName.getAddOns()) ) {
                        // Then there isn't anything else to do.
                        return;
                    }

                    // Otherwise, just apply an update
                    updateModel(backgroundSpatial, entityId, name, shapeInfo);
                    this.shapeName = name;
                    return;
                }
            }

            // The new name is recorded before the build, so the next run compares against it.
            this.shapeName = name;
            Mass mass = null;
            // Cleared first, so a rebuild never leaves the old spatial as the result.
            backgroundSpatial = null;
            MBlockShape shape = shapeFactory.createShape(shapeInfo, mass);
            backgroundSpatial = createModel(entityId, shapeInfo, shape, mass);
        }

        /**
         * Swaps the worker result into the scene on the update thread.
         */
        public double runOnUpdate() {
            if( testEntities.contains(entityId) ) {
                log.info("TESTENTITY: " + entityId + " runOnUpdate() pos:" + pos );
            }
            // The old spatial is detached first, so a model is never shown twice.
            if( spatial != null ) {
                spatial.removeFromParent();
            }
            spatial = backgroundSpatial;
            if( spatial != null ) {
                // A child mob's new spatial goes back under its parent's, where Mob.update put the
                // old one.
                (parentModel != null ? (Node)parentModel.spatial : getObjectRoot()).attachChild(spatial);
                // Static models are placed from their SpawnPosition, which also updates their
                // lighting cell. Mobs have no pos, so updateRelativePosition leaves them alone and
                // the next Mob.update places them.
                if( pos != null ) {
                    setPosition(this.pos);
                } else {
                    updateRelativePosition();
                }
                // A new spatial carries default cull hints, so the current visibleCount is applied
                // again.
                resetVisibility();
                // The new spatial's materials must be bound to localLighting again for lighting to
                // reach them.
                rewireLocalLighting();
            }
            return 0.1;
        }

        /**
         *  Complete position and orientation including local coords.
         */
        public void setPosition( SpawnPosition pos ) {
            if( testEntities.contains(entityId) ) {
                log.info("TESTENTITY: " + entityId + " setPosition(" + pos + ")" );
            }
            // pos is kept so that recentering and runOnUpdate can place the spatial again later.
            this.pos = pos;
            updateRelativePosition();
            setWorldPosition(pos.getLocation(), pos.getOrientation());
        }

        /**
         * Records world position and rotation, and works out the lighting cell when there is no
         * parent.
         */
        public void setWorldPosition( Vec3d worldPos, Quatd worldRot ) {
            if( testEntities.contains(entityId) ) {
                log.info("TESTENTITY: " + entityId + " setWorldPosition(" + worldPos + ") spatial:" + spatial );
            }
            this.worldPos = worldPos;
            this.worldRot = worldRot;
            // A parented model never computes its own cell; it follows the parent's packed value.
            if( parentModel != null ) {
                // Then we should always be set to what the parent is set to.
                setLighting(parentModel.lighting);
            } else if( spatial != null ) {
                Vec3i loc;
                // A labelled model samples the cell one above its floored position. Any other
                // model uses its bound centre converted back to world cells.
                if( nameNode != null ) {
                    loc = worldPos.floor().add(0, 1, 0);
                } else {
                    Vector3f center = spatial.getWorldBound().getCenter();
                    // Example: bound centre (3.4, -0.2, 7.9) with centerWorld (64, 32, -128) gives
                    // the cell (67, 31, -121).
                    loc = new Vec3i(centerWorld.x + (int)Math.floor(center.x),
                                    centerWorld.y + (int)Math.floor(center.y),
                                    centerWorld.z + (int)Math.floor(center.z)
                                    );
                }
                if( testEntities.contains(entityId) ) {
                    log.info("TESTENTITY: " + entityId + " loc:" + loc + " worldCell:" + worldCell );
                }
                // A query is queued only when the cell really changes, which keeps per-frame mob
                // moves cheap.
                if( !Objects.equals(loc, worldCell) ) {
                    worldCell = loc;
                    checkLighting();
                }
            }
        }

        /**
         * Applies the stored SpawnPosition minus centerWorld to the spatial, and moves the label
         * to match.
         */
        public void updateRelativePosition() {
            // Dynamic models are skipped because Mob.update sets their translation every frame.
            if( !dynamic ) {
                if( pos == null ) {
                    log.info("dynamic=false, pos=null, useCount=" + useCount);
                } else if( spatial != null ) {
                    Vec3d loc = pos.getLocation();
                    loc = loc.subtract(centerWorld.toVec3d());
                    spatial.setLocalTranslation(loc.toVector3f());
                    spatial.setLocalRotation(pos.getOrientation().toQuaternion());
                }
                updateLabelLocation();
            }
        }

        /**
         * Without a spatial the label sits at the view-relative worldPos. With a spatial it sits
         * at the bound centre, lifted by getOffset.
         */
        protected void updateLabelLocation() {
            if( nameLabel == null || worldPos == null ) {
                return;
            }
            // With no spatial the label follows worldPos shifted into view-relative space;
            // nameNode is non-null whenever nameLabel is set.
            if( this.spatial == null ) {
                Vector3f pos = worldPos.subtract(ModelViewState.this.centerWorld).toVector3f();
                nameNode.setLocalTranslation(pos);
            } else if( nameNode != null ) {
                BoundingVolume bounds = spatial.getWorldBound();
                float yOffset = getOffset(bounds);
                // A tall model's label goes below centre instead. For example, a box yExtent of
                // 0.8 lifts the label 0.8, but a yExtent of 3 moves it down 1.5.
                if( yOffset > 2 ) {
                    yOffset = -1.5f;
                }
                nameNode.setLocalTranslation(bounds.getCenter());
                nameNode.move(0, yOffset, 0);
            }
        }

        /**
         * Set true by a new Mob and back to false when the Mob is released.
         */
        public void setDynamic( boolean dynamic ) {
            if( this.dynamic == dynamic ) {
                return;
            }
            this.dynamic = dynamic;

            // Turning static again places the spatial from its stored SpawnPosition, so a model
            // still held elsewhere stays put.
            if( !dynamic ) {
                updateRelativePosition();
            }
        }

        /**
         * Each call adds one reason to show; markInvisible removes one, and both reapply the cull
         * hints at once.
         */
        protected void markVisible() {
            visibleCount++;
            resetVisibility();
        }

        protected void markInvisible() {
            visibleCount--;
            resetVisibility();
        }

        /**
         *  Marks the visibility of this model from non-dynamic sources.
         *  This acts as a counter instead of a true/false setting
         *  because there may be multiple reasons to show/hide and they
         *  won't know about the state of any other sources.  If the
         *  model becomes dynamic then visibility is set by the dynamic
         *  source instead.
         */
        public void setVisible( boolean show ) {
            // Changes the count by at most one and only when the show state would flip. For
            // example, with visibleCount 2, setVisible(false) sees true != false, drops to 1, and
            // the model stays shown.
            if( show == isVisible() )
                return;
            if( log.isTraceEnabled() ) {
                log.trace("ModelImpl.setVisible(" + show + ")  existing:" + show);
            }
            if( show )
                markVisible();
            else
                markInvisible();
            resetVisibility();
        }

        /**
         * True while at least one source wants the model shown.
         */
        public boolean isVisible() {
            return visibleCount > 0;
        }

        /**
         * Shows or hides the spatial and its label together through cull hints.
         */
        protected void resetVisibility() {
            if( log.isTraceEnabled() ) {
                log.trace("resetVisibility():" + visibleCount);
            }
            if( spatial == null ) {
                if( log.isTraceEnabled() ) {
                    log.trace("spatial is null");
                }
                return;
            }

            // Inherit lets the parent decide on culling, while Always hides the spatial and its
            // label regardless of the parent.
            if( visibleCount > 0 ) {
                if( log.isTraceEnabled() ) {
                    log.trace("visible:" + entityId);
                }
                spatial.setCullHint(Spatial.CullHint.Inherit);
                if( nameNode != null ) {
                    nameNode.setCullHint(Spatial.CullHint.Inherit);
                }
            } else {
                if( log.isTraceEnabled() ) {
                    log.trace("invisible:" + entityId);
                }
                // A label with no spatial keeps whatever cull hint it had, because the check above
                // returns first.
                spatial.setCullHint(Spatial.CullHint.Always);
                if( nameNode != null ) {
                    nameNode.setCullHint(Spatial.CullHint.Always);
                }
            }
        }

        /**
         * Queries synchronously on the update thread, but only for models whose cell is in this
         * tick's change set.
         */
        public void updateLighting( Set<Vec3i> changes ) {
            // A null worldCell is never in the HashSet, so models without a cell are skipped.
            if( changes.contains(worldCell) ) {
                if( log.isTraceEnabled() ) {
                    log.trace("updateLighting for:" + entityId);
                }
                int light = worldState.getWorldLight(worldCell.x, worldCell.y, worldCell.z);
                setLighting(light);
            }
        }

        /**
         *  Request that the current lighting level be updated
         *  the next time we get a chance to look at it.
         */
        protected void checkLighting() {

            // The avatar position is read even if the method returns because worldCell is null.
            Vec3d avatarPos = posRef.get();
            if( worldCell == null ) {
                return;
            }

            // If the world position is way out of range then we might
            // be a child object whose parent is not attached.
            if( !largeObject && (Math.abs(worldCell.x - avatarPos.x) > 512 || Math.abs(worldCell.z - avatarPos.z) > 512) ) {
                // Example: with the avatar at x 100 and worldCell.x at 700, the gap of 600 is
                // above 512 and the query is skipped.
                log.warn("Skipping checkLighting() for:" + entityId + " because it might be an unattached child object cell:" + worldCell + " avatarPos:" + avatarPos);
                return;
            }

            lightingUpdater.update(worldCell);
        }

        /**
         *  Applies the packed light value to the local lighting color
         *  and to the vertex colors of any ColliderlessMesh geometry.
         */
        protected void setLighting( int lighting ) {
            if( testEntities.contains(entityId) ) {
                log.info("TESTENTITY: " + entityId + " setLighting(" + Integer.toHexString(lighting) + ")" );
            }
            // An unchanged packed value returns early, so neither the meshes nor the colour are
            // touched.
            if( this.lighting == lighting ) {
                return;
            }
            this.lighting = lighting;

            // LightUtils unpacks the four channels that are each divided by 15 below.
            int red = LightUtils.red(lighting);
            int green = LightUtils.green(lighting);
            int blue = LightUtils.blue(lighting);
            int sun = LightUtils.sun(lighting);

            // Example: red 15 and sun 6 become 1.0 and 0.4. The shared colour is changed in place,
            // so every material bound to it updates.
            localLighting.set(red/15f, green/15f, blue/15f, sun/15f);
            // Only ColliderlessMesh geometry has its vertex colours rewritten; other meshes rely
            // on the LocalLighting material parameter.
            spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                public void visit( Geometry geom ) {
                    Mesh mesh = geom.getMesh();
                    if( mesh instanceof ColliderlessMesh ) {
                        relight(mesh, red, green, blue, sun);
                    }
                }
            });
        }

        /**
         * Binds the shared localLighting colour to every material whose definition has a
         * LocalLighting parameter; runOnUpdate calls it after each spatial swap.
         */
        protected void rewireLocalLighting() {
            if( testEntities.contains(entityId) ) {
                log.info("TESTENTITY: " + entityId + " rewireLocalLighting()  lighting:" + Integer.toHexString(lighting) );
            }
            spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                public void visit( Geometry geom ) {
                    Material mat = geom.getMaterial();
                    if( mat.getMaterialDef().getMaterialParam("LocalLighting") != null ) {
                        mat.setColor("LocalLighting", localLighting);
                    }
                }
            });
        }

        /**
         *  Overwrites every vertex color of the mesh with the given
         *  light levels.
         */
        protected void relight( Mesh mesh, int red, int green, int blue, int sun ) {
            if( testEntities.contains(entityId) ) {
                log.info("TESTENTITY: " + entityId + " relight()  lighting:" + Integer.toHexString(lighting) );
            }
            // Writes four floats per vertex from the start of the colour buffer, the same values
            // for every vertex.
            VertexBuffer buff = mesh.getBuffer(VertexBuffer.Type.Color);
            FloatBuffer cb = (FloatBuffer)buff.getData();
            cb.rewind();
            int size = mesh.getVertexCount();
            for( int i = 0; i < size; i++ ) {
                cb.put(red/15f);
                cb.put(green/15f);
                cb.put(blue/15f);
                cb.put(sun/15f);
            }
            // updateData flags the buffer as changed so the new colours reach the GPU.
            buff.updateData(cb);
        }
    }

    /**
     *  The object model for keeping track of the positioning
     *  in the game of entities that have moving parts and 
     *  need to be interpolated carefully.
     */
    private class Mob {
        /**
         * Snapshot of the entity from MobContainer, used only for its id.
         */
        private Entity entity;
        private ModelImpl model;
        private BodyPosition pos;
        /**
         * The interpolated position history that update samples each frame.
         */
        private TransitionBuffer<? extends ChildPositionTransition3d> buffer;
        /**
         * Parent id last applied to the scene graph; a parent change is retried until it is
         * recorded here.
         */
        private EntityId lastParent;
        /**
         * Whether this mob currently holds one count in the model's visibleCount.
         */
        boolean visible;
        boolean forceInvisible;

        /**
         * Each Mob holds one use of the shared model and marks it dynamic, which stops static
         * placement from moving it.
         */
        public Mob( Entity entity ) {
            this.entity = entity;
            model = ModelViewState.this.getModel(entity.getId(), true);
            model.setDynamic(true);
        }

        public void setShape( ShapeInfo shapeInfo ) {
            model.setShape(shapeInfo);
        }

        /**
         * Prepares the BodyPosition for this entity and keeps its buffer for update.
         */
        public void setPosition( BodyPosition pos ) {
            if( this.pos == pos ) {
                return;
            }
            pos.initialize(entity.getId(), 12);
            this.buffer = pos.getBuffer();
        }

        /**
         * Without a transition for this time nothing moves.
         */
        public void update( long time ) {
            ChildPositionTransition3d trans = buffer.getTransition(time);
            if( trans != null ) {
                Vec3d pos = trans.getPosition(time, true);
                EntityId parentId = trans.getParentId(time, true);
                // Parent changes are applied only once they can be. A null parent reattaches to
                // objectRoot. A parent model with a spatial takes the child under its node. A
                // parent model still without a spatial leaves lastParent unchanged, so the next
                // frame retries.
                if( !Objects.equals(parentId, lastParent) ) {

                    // Then the parentId is different so let's see if it's
                    // actually a different spatial or not.
                    if( parentId == null ) {
                        // Then we should be set as a root object.
                        if( model.spatial != null ) {
                            getObjectRoot().attachChild(model.spatial);
                        }
                        model.setParent(null);
                        lastParent = parentId;
                    } else {
                        // See if the parentId needs model update
                        if( model.spatial != null ) {
                            ModelImpl parent = modelIndex.get(parentId);
                            if( parent != null ) {
                                if( parent.spatial != null ) {
                                    ((Node)parent.spatial).attachChild(model.spatial);
                                    model.setParent(parent);
                                    lastParent = parentId;
                                }
                            } else {
                                // A parent with no model at all is recorded anyway, so it is not
                                // retried, and the spatial stays where it was.
                                lastParent = parentId;
                            }
                        }
                    }
                }
                Quatd rot = trans.getRotation(time, true);
                model.setWorldPosition(pos, rot);
                // Positions under objectRoot are shifted by centerWorld; a parented spatial gets
                // the transition position unchanged as its local translation.
                if( model.spatial != null ) {
                    // Figure out how relative it can be set
                    if( model.spatial.getParent() == getObjectRoot() ) {
                        pos = pos.subtract(centerWorld.toVec3d());    
                    }
                    model.spatial.setLocalTranslation(pos.toVector3f());
                    model.spatial.setLocalRotation(rot.toQuaternion());
                }
                model.updateLabelLocation();
    
                // Visibility comes from the transition itself, so it follows the same timeline as
                // the position.
                setVisible(trans.getVisibility(time));
            }
        }

        /**
         * Each change moves the model's visibleCount by exactly one, so a Mob contributes at most
         * one count.
         */
        public void setVisible( boolean show ) {
            if( visible == show ) {
                return;
            }
            
            if( log.isTraceEnabled() ) {
                log.trace("Mob.setVisible(" + entity.getId() + ", " + show + ") existing:" + visible);
            }
            this.visible = show;
            
            if( visible ) {
                model.markVisible(); 
            } else {
                model.markInvisible();
            }
        }

        /**
         * The order matters: hiding first returns its visible count, releasing drops its use, and
         * only then does turning static place the model from any remaining SpawnPosition.
         */
        public void release() {
            setVisible(false);
            ModelViewState.this.releaseModel(entity.getId());
            model.setDynamic(false);
        }
    }

    private class MobContainer extends EntityContainer<Mob> {

        public MobContainer( EntityData ed ) {
            // Only entities with both BodyPosition and ShapeInfo become mobs.
            super(ed, BodyPosition.class, ShapeInfo.class);
        } 

        @Override
        public Mob[] getArray() {
            return super.getArray();
        }

        @Override
        protected Mob addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("add mob for:" + e.getId());
            }
            // The Mob acquires its model in its constructor; updateObject then queues the shape
            // build and sets up the transition buffer.
            Mob object = new Mob(e);
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( Mob object, Entity e ) {
            object.setShape(e.get(ShapeInfo.class));
            object.setPosition(e.get(BodyPosition.class));
        }

        @Override
        protected void removeObject( Mob object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("remove mob for:" + e.getId());
            }
            // Returns the mob's visibility count and its use of the model.
            object.release();
        }
    } 

    /**
     * Static models placed by SpawnPosition and filtered to the physics bins around the avatar.
     */
    private class ModelContainer extends EntityContainer<ModelImpl> {

        public ModelContainer( EntityData ed ) {
            super(ed, SpawnPosition.class, ShapeInfo.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        } 

        @Override
        public ModelImpl[] getArray() {
            return super.getArray();
        }

        @Override
        protected ModelImpl addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("add model for:" + e.getId() + "   at time:" + timeSource.getTime());
            }
            // The container holds one use. The model is not marked visible here but through the
            // delayed marker queued below.
            ModelImpl object = getModel(e.getId(), true);
            updateObject(object, e);

            // Enqueue the model for visibilty
            markerQueue.add(new MarkVisible(object, timeSource.getTime() + VIS_DELAY));
            return object;
        }

        @Override
        protected void updateObject( ModelImpl object, Entity e ) {
            object.setShape(e.get(ShapeInfo.class));
            object.setPosition(e.get(SpawnPosition.class));
        }

        @Override
        protected void removeObject( ModelImpl object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("remove model for:" + e.getId());
            }
            // Removes the one visible count the marker added, then drops this container's use.
            object.setVisible(false);
            releaseModel(e.getId());
        }
    } 

    /**
     * Keeps floating name labels on entities near the avatar, using the same bins as the static
     * models but nameGridRadius.
     */
    private class NameContainer extends EntityContainer<ModelImpl> {

        private Name oldName;

        public NameContainer( EntityData ed ) {
            super(ed, Name.class, SpawnPosition.class, ShapeInfo.class);
        } 

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        } 
        
        @Override
        protected ModelImpl addObject( Entity e ) {
            // The name container holds its own use of the shared model, separate from
            // ModelContainer.
            ModelImpl object = getModel(e.getId(), true);
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( ModelImpl object, Entity e ) {
            Name name = e.get(Name.class);

            // Name is immutable... this is an easy way to check for changes
            if( oldName == name ) {   
                return;
            }
            oldName = name;
            // A missing Name clears any label the model has.
            if( name == null ) {
                object.setName(null);
            } else {
                object.setName(name.getName());
            }
        }

        @Override
        protected void removeObject( ModelImpl object, Entity e ) {
            object.setName(null);
            releaseModel(e.getId());
        }
    }

    /**
     * Large objects are filtered by LargeGridCell on the large-object grid rather than by physics
     * bin.
     */
    private class LargeModelContainer extends EntityContainer<ModelImpl> {

        public LargeModelContainer( EntityData ed ) {
            super(ed, SpawnPosition.class, ShapeInfo.class, LargeObject.class, LargeGridCell.class);
        } 

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        } 
        
        @Override
        public ModelImpl[] getArray() {
            return super.getArray();
        }
        
        @Override
        protected ModelImpl addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("LargeObject add model for:" + e.getId() + "   at time:" + timeSource.getTime());
            }
            ModelImpl object = getModel(e.getId(), true);
            // Flags the model so checkLighting skips its 512-cell distance guard.
            object.setLargeObject(true);
            updateObject(object, e);
            
            // Enqueue the model for visibilty
            markerQueue.add(new MarkVisible(object, timeSource.getTime() + VIS_DELAY));
            return object;
        }
        
        @Override
        protected void updateObject( ModelImpl object, Entity e ) {
            object.setShape(e.get(ShapeInfo.class));
            object.setPosition(e.get(SpawnPosition.class));
        }
        
        @Override
        protected void removeObject( ModelImpl object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("LargeObject remove model for:" + e.getId());
            }
            // The flag is cleared before the use is dropped, so a model still held by another
            // container goes back to the distance guard.
            object.setLargeObject(false);
            releaseModel(e.getId());            
        }
    } 

    /**
     *  A node that only takes part in collisions through an
     *  explicit pick() call.
     */
    private class ObjectRootNode extends Node {

        /**
         * Root of all model spatials, attached in onEnable and detached in onDisable.
         */
        public ObjectRootNode( String name ) {
            super(name);
        }

        @Override
        public int collideWith( Collidable other, CollisionResults results ) {
            // Do nothing for normal collisions.  This is used as a node that
            // only needs to pick() into it.
            return 0;
        }

        /**
         * The only way into this node's collision tree; pickObject uses it.
         */
        public int pick( Collidable other, CollisionResults results ) {
            return super.collideWith(other, results);
        }
    }

    /**
     * Entity ids whose ModelImpl calls log extra TESTENTITY lines at info level.
     */
    private Set<EntityId> testEntities = new HashSet<EntityId>(Arrays.asList());

    /**
     * Receives world cell change events and forwards only the light changes to the update thread.
     */
    private class WorldListener implements CellChangeListener {

        public void cellChanged( CellChangeEvent event ) {

            // Events that carry no light changes are ignored.
            CellEdit[] changes = event.getLightChanges();
            if( changes == null ) {
                return;
            }

            // Apply the changes on the update thread.
            getApplication().enqueue(()->{
                // Running through enqueue lets lightingChanged add to lightingChanges on the same
                // thread that reads and clears it in update.
                lightingChanged(event.getLeafWorld(), changes);
            });
        }
    }

    /**
     *  Called on the update thread when lighting changes.  This collects
     *  the changed cells so that they are processed together on the
     *  next update.
     */
    protected void lightingChanged( Vec3i world, CellEdit[] changes ) {
        // Each edit's cell location is offset by the leaf's world origin. For example, leaf (32,
        // 0, 64) with edit (3, 5, 1) records (35, 5, 65). The set drops duplicates within a tick.
        for( CellEdit edit : changes ) {
            lightingChanges.add(world.add(edit.getCellLocation()));
        }
    }

}
