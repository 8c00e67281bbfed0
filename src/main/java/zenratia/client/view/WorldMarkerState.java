/*
 * Draws pulsing yellow wireframe boxes over marked blocks, placed relative to a cell-aligned view
 * center that follows the avatar position. Each marker builds a geometry from its block type's min
 * and max bounds, reusing one WireBox mesh per block size, and hangs it under a root node that
 * sits on the scene root only while the state is enabled. Each frame, update re-centers the
 * markers when the avatar crosses into a new grid cell, then advances an alpha cycle written into
 * markerColor. addBlockMarker relies on initialize having created the root node and material.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.debug.WireBox;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldMarkerState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldMarkerState.class);

    private VersionedReference<Vec3d> posRef;
    private Grid grid = GameConstants.PHYSICS_GRID;

    private Node markerRoot;
    /**
     * initialize calls updateViewPosition with forceUpdate true, so this starting cell is replaced
     * before any marker is positioned.
     */
    private Vec3i centerCell = new Vec3i(0,-10000,0); // used to shift the viewport

    /**
     * World origin of centerCell; marker translations are taken relative to it.
     */
    private Vec3i centerWorld;
    /**
     * Mesh cache keyed by block size, so equally sized blocks share one WireBox.
     */
    private Map<Vec3d,WireBox> boxes = new HashMap<Vec3d,WireBox>();

    private ColorRGBA markerColor = new ColorRGBA(1, 1, 0, 1);
    private Material wireMaterial;
    /**
     * Runs over [0,1), advancing 0.5 per second, so one full pulse takes two seconds.
     */
    private float cycle = 0;

    private List<Marker> markers = new ArrayList<Marker>();

    public void addBlockMarker( Vec3i world, BlockType type, Vec3d normal ) {
        if( log.isTraceEnabled() )
            log.trace("addBlockMarker(" + world + ", " + type + ", " + normal + ")");
        // Duplicates are kept: marking the same coordinate twice creates two geometries, and both
        // are removed together by removeBlockMarker.
        markers.add(new Marker(world, type, normal));
    }

    public void removeBlockMarker( Vec3i world ) {
        if( log.isTraceEnabled() )
            log.trace("removeBlockMarker(" + world + ")");

        // If we do a lot of marker removal then we can be smarter with a list
        // and removing w/o the iterator.
        for( Iterator<Marker> i = markers.iterator(); i.hasNext(); ) {
            Marker m = i.next();
            // Removes every marker at this coordinate, not just the first; Objects.equals also
            // tolerates a null coordinate.
            if( !Objects.equals(world, m.world) )
                continue;
            i.remove();
            // Detaches the geometry only; its shared mesh stays in the boxes cache.
            m.release();
        }
    }

    protected Node getRoot() {
        return ((SimpleApplication)getApplication()).getRootNode();
    }

    @Override
    protected void initialize(Application app) {

        this.posRef = getState(AvatarState.class).createPositionReference();
        markerRoot = new Node("WorldMarkerRoot");
        // Forced so centerWorld is set before any marker computes its relative position.
        updateViewPosition(posRef.get(), true);

        wireMaterial = GuiGlobals.getInstance().createMaterial(markerColor, false).getMaterial();
        wireMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // The negative polygon offset pulls the wire lines toward the camera so faces lying in the
        // same plane do not hide them.
        wireMaterial.getAdditionalRenderState().setPolyOffset(-1, -1);
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        getRoot().attachChild(markerRoot);
    }

    @Override
    protected void onDisable() {
        markerRoot.removeFromParent();
    }

    @Override
    public void update( float tpf ) {

        // Check our viewport center position, needed for block coordinates
        if( posRef.update() ) {
            updateViewPosition(posRef.get(), false);
        }

        // Wraps by subtracting one: a cycle of 0.9 with tpf 0.4 becomes 1.1, then 0.1.
        cycle += tpf * 0.5f;
        if( cycle > 1 )
            cycle -= 1;

        updateColors();
    }

    protected void updateColors() {
        // Use a triangle cycle for alpha right now
        float t;
        // A triangle wave: cycle 0.25 and 0.75 both give t 0.5, and cycle 0.5 peaks at t 1.
        if( cycle < 0.5 ) {
            t = cycle * 2;
        } else {
            t = (1 - cycle) * 2;
        }

        // Use a smoothstep curve instead of linear
        t = t * t * (3 - 2 * t);

        // Alpha ranges from 0.25 at cycle 0 to 0.75 at cycle 0.5; t 0.5 stays 0.5 after
        // smoothstep, giving alpha 0.5.
        markerColor.a = 0.25f + t * 0.5f;
    }

    protected void updateViewPosition( Vec3d center, boolean forceUpdate ) {
        Vec3i newCenter = grid.worldToCell(center);
        // Markers are repositioned only when the avatar crosses a cell boundary, not on every
        // move.
        if( !forceUpdate && newCenter.equals(centerCell) ) {
            return;
        }
        centerCell.set(newCenter);
        centerWorld = grid.cellToWorld(centerCell);

        // Reset the relative positions of all the current markers
        resetRelativeCoordinates();
    }

    protected void resetRelativeCoordinates() {
        for( Marker m : markers ) {
            m.updateRelativePosition();
        }
    }

    protected WireBox getBox( Vec3d size ) {
        WireBox box = boxes.get(size);
        if( box == null ) {
            // WireBox takes half extents, so a 1x1x1 block gives extents of 0.5.
            box = new WireBox((float)(size.x * 0.5), (float)(size.y * 0.5), (float)(size.z * 0.5));
            boxes.put(size, box);
        }
        return box;
    }

    /**
     * One marked block: its world coordinate, plus a geometry attached under markerRoot until
     * release.
     */
    private class Marker {
        private Vec3i world;
        private BlockType type;
        private Vec3d normal;
        private Vector3f offset;
        private Geometry geom;

        public Marker( Vec3i world, BlockType type, Vec3d normal ) {
            this.world = world;
            this.type = type;

            Vec3d min = type.getFactory().getMin();
            Vec3d max = type.getFactory().getMax();
            Vec3d size = max.subtract(min);
            WireBox box = getBox(size);

            // Center of the block bounds, for example min (0,0,0) and max (1,1,1) give
            // (0.5,0.5,0.5), which centers the origin-centered box on the block.
            this.offset = min.add(max).multLocal(0.5).toVector3f();

            this.geom = new Geometry("marker", box);
            geom.setMaterial(wireMaterial);
            markerRoot.attachChild(geom);
            updateRelativePosition();
        }

        public void release() {
            geom.removeFromParent();
        }

        public void updateRelativePosition() {

            // For example, world (17,5,3) with centerWorld (16,0,0) and offset 0.5 gives a
            // translation of (1.5,5.5,3.5).
            Vec3i loc = world.subtract(centerWorld);
            geom.setLocalTranslation(loc.x + offset.x, loc.y + offset.y, loc.z + offset.z);
        }
    }
}
