package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zenratia.client.GameSessionState;
import zenratia.fabric.ClothingAccumulator;
import zenratia.fabric.ClothingPainter;
import zenratia.net.GameSession;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Dresses rigged models: the clothing designs named as add-ons of the
 *  model's shape name ("fab:<cell array id>") are stacked and painted into
 *  a new texture set that the model's textured materials then use, so no
 *  texture is changed while it is drawn; once the last is taken off, the
 *  set is painted clear.  Called from worker threads as well as the update
 *  thread.
 */
public class ClothingViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClothingViewState.class);

    private static final int SIZE = 32;

    private GameSession session;
    /**
     * Concurrent because updateClothing and releaseClothing are called from worker threads as well
     * as the update thread.
     */
    private Map<EntityId, ClothingPainter> painters = new ConcurrentHashMap<>();

    public void updateClothing( EntityId id, Spatial model, ShapeName name ) {
        // Nothing to paint or clear: no add-ons, and no painter held from earlier. Once a painter
        // exists, an empty add-on list still paints a new, clear set.
        if( name.getAddOns().isEmpty() && !painters.containsKey(id) ) {
            return;
        }
        ClothingAccumulator clothes = new ClothingAccumulator(SIZE, SIZE, SIZE);
        for( String addOn : name.getAddOns() ) {
            ShapeName design = ShapeName.parse(addOn);
            // Only "fab" designs are painted. Others are logged and skipped, and the rest still
            // stack.
            if( !"fab".equals(design.getType()) ) {
                log.warn("Unknown clothing:" + addOn + " for:" + id);
                continue;
            }
            CellArray cells = session.getCellArray(CellArrayId.fromString(design.getName()));
            // A design whose cell array is not available leaves out only that design.
            if( cells != null ) {
                clothes.addCells(cells);
            }
        }
        // A new painter each call, so the texture a model is drawing with is never repainted in
        // place. It is 32 cells times CELL_SIZE on each side.
        ClothingPainter painter = new ClothingPainter(SIZE * ClothingPainter.CELL_SIZE,
                                                      SIZE * ClothingPainter.CELL_SIZE, true);
        clothes.paint(painter);
        // Replaces the entity's previous painter.
        painters.put(id, painter);
        model.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit( Geometry geom ) {
                Material mat = geom.getMaterial();
                // Only materials whose definition has a DiffuseMap parameter take the clothing
                // texture; others keep their own.
                if( mat.getMaterialDef().getMaterialParam("DiffuseMap") != null ) {
                    mat.setTexture("DiffuseMap", painter.getDiffuseTexture());
                }
            }
        });
    }

    public void releaseClothing( EntityId id, Spatial model ) {
        // Only forgets the painter. The model's materials keep whatever texture they were given.
        painters.remove(id);
    }

    @Override
    protected void initialize( Application app ) {
        session = getState(GameSessionState.class, true).getGameSession();
    }

    @Override
    protected void cleanup( Application app ) {
        painters.clear();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
