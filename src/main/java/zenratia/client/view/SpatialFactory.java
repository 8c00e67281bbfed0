package zenratia.client.view;

import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.function.Predicate;

/**
 *  Builds the models of objects that are not rigged from the cells of their
 *  shape, scaled by the shape's scale and standing centred on their
 *  position; a shape without cells shows as one dirt block.  The model
 *  GeometryFactory builds ColliderlessMesh geometry so that ModelViewState
 *  can relight it.  Safe to call from worker threads: it touches no live scene.
 */
public class SpatialFactory {

    private GeometryFactory geomFactory;

    /**
     *  The models are not carved, so carveIncludes is not needed.
     */
    public SpatialFactory( GeometryFactory geomFactory, Predicate<Geometry> carveIncludes ) {
        this.geomFactory = geomFactory;
    }

    public Spatial createModel( EntityId id, String shapeName, ShapeInfo shapeInfo, MBlockShape shape, Mass mass ) {
        CellArray cells = shape.getCells();
        if( cells == null ) {
            // A one-cell array, so the dirt block is the whole model.
            cells = new CellArray(1);
            cells.setCell(0, 0, 0, BlockTypeIndex.findType(new BlockName("dirt", "cube")));
        }
        // Lit as full sun whatever the world light is.
        Node blocks = geomFactory.generateBlocks(new Node("blocks"), cells, new ConstantCellData(LightUtils.DIRECT_SUN), true);
        // Centres the blocks on x and z and stands them on y=0. A shape 4 cells wide is moved by
        // -2.
        blocks.setLocalTranslation(-cells.getSizeX() * 0.5f, 0, -cells.getSizeZ() * 0.5f);

        Node result = new Node("model:" + shapeName);
        result.attachChild(blocks);
        // Scale is set on the outer node, so the centring offset is scaled with the blocks.
        result.setLocalScale((float)shape.getScale());
        result.setUserData("oid", id.getId());
        result.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
        return result;
    }
}
