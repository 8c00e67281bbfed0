/*
 * Shows a modal popup for picking a block type by base name and shape, then tells the game session
 * which type the current tool should use and renders a small preview of that block in front of the
 * camera. The selectors are filled once in initialize from every block type, and update refills
 * the shape list whenever the base changes. A selection flows through resetRotations (the type
 * indices matching the chosen base and shape), then resetServerSelection (one index picked by the
 * rotation counter and sent as a "selectType" action), then resetIndicator (the preview geometry
 * is rebuilt). The state starts disabled, and open only enables it once a tool is set.
 */
package zenratia.client.view;

import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mworld.BlockIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Adds a window popup that allows choosing of specific block types
 *  for the tool.
 */
public class BlockTypeSelectionState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(BlockTypeSelectionState.class);

    /**
     * Mapped to the C key in initialize, where it is routed to selectUnderCursor.
     */
    public static final FunctionId F_CHOOSE = new FunctionId("Activation", "Choose Type");

    private GameSession session;
    private Container window;

    /**
     * Sorted map from each base name to its sorted set of shape names; it feeds both selector
     * lists.
     */
    private SetMultimap<String, String> baseShapes 
                = MultimapBuilder.treeKeys().treeSetValues().build();
    private VersionedList<String> baseNames = new VersionedList<String>();
    /**
     * Backs the shape selector and is refilled by resetShapes whenever the base changes.
     */
    private VersionedList<String> shapeNames = new VersionedList<String>();
    private Selector<String> base;
    private VersionedReference<String> baseRef;
    private Selector<String> shape;
    private VersionedReference<String> shapeRef;

    /**
     * Indices into BlockTypeIndex.getTypes() whose name matches the selected base and shape, in
     * ascending order; rotation indexes into this list.
     */
    private List<Integer> rotations = new ArrayList<>();
    /**
     * Base and shape that rotations was last built for; null forces a rebuild on the next
     * resetRotations.
     */
    private BlockName lastName = null;
    /**
     * -1 means no type has been chosen yet; initialize replaces it with the dirt cube type.
     */
    private int selectedType = -1;
    private int rotation = 0;

    private EntityId tool;

    /**
     * Single-cell block and light data from which the preview geometry is generated.
     */
    private CellArray indicatorCells = new CellArray(1, 1, 1);
    private CellArray indicatorLights = new CellArray(1, 1, 1);
    private Node indicatorHolder;
    private Node indicator;
 
    public BlockTypeSelectionState() {
        setEnabled(false);
    }
 
    public void setTool( EntityId tool ) {
        this.tool = tool;
    }
 
    public EntityId getTool() {
        return tool;
    }
 
    public int getSelectedType() {
        return selectedType;
    }
 
    public void open() {
        if( tool == null )
            return;
        setEnabled(true);
    }
 
    /**
     * Wraps the counter into the list's range, for example with four rotations at 0 a delta of -1
     * gives -1, then 3 after adding the size, and 3 % 4 stays 3.
     */
    public void adjustRotation( int delta ) {
        if( tool == null )
            return;
        log.info("adjustRotation(" + delta + ")");
        rotation += delta;
        if( rotation < 0 ) {
            if( !rotations.isEmpty() )
                rotation += rotations.size();
            else
                rotation = 0;
        }
        if( !rotations.isEmpty() )
            rotation %= rotations.size();
        // Resends the type for the new rotation and redraws the preview.
        resetServerSelection();
        resetIndicator();
    }
 
    public void select() {
        resetServerSelection();
        resetIndicator();
        getState(GameSessionState.class).trigger("returnToGame");
    }
 
    /**
     * Takes the first block hit by a pick with reach 10, moves the selectors to that block's base
     * and shape, and sets rotation to the block's position in the rebuilt list so
     * resetServerSelection resends exactly the hit type; if the type is absent, rotation stays 0.
     */
    public void selectUnderCursor() {
        if( tool == null )
            return;
        log.info("selectUnderCursor()");
        Iterator<BlockIterator.Intersection> it = getState(AvatarState.class).pick(10);
        if( it.hasNext() ) {
            BlockIterator.Intersection hit = it.next();
            log.info("hit:" + hit );    
            int type = hit.getType();
            this.selectedType = type;
            resetSelected();
            resetRotations();
            rotation = 0;
            for( int i = 0; i < rotations.size(); i++ ) {
                if( type == rotations.get(i) ) {
                    rotation = i;
                    break;
                }
            }
            resetServerSelection();
            resetIndicator();
        }
    }
 
    /**
     * The scan over every type only runs when base or shape differ from lastName, so repeated
     * calls with unchanged selectors cost nothing; for example if types 5, 9 and 12 share the
     * chosen names, rotations becomes [5, 9, 12].
     */
    protected void resetRotations() {
        // Change the range of available block-types to match
        // the current selection
        BlockType[] types = BlockTypeIndex.getTypes();    
        String baseName = base.getSelectedItem();
        String shapeName = shape.getSelectedItem();

        if( lastName == null || 
            !Objects.equals(lastName.getBase(), baseName) ||
            !Objects.equals(lastName.getShape(), shapeName) ) {

            rotations.clear();
            for( int i = 0; i < types.length; i++ ) {
                BlockType type = types[i];
                if( type == null )
                    continue;
                BlockName name = type.getName();
                if( Objects.equals(name.getBase(), baseName) 
                    && Objects.equals(name.getShape(), shapeName) ) {
                    rotations.add(i);
                }
            }
            lastName = new BlockName(baseName, shapeName);
        }
    }

    /**
     * With rotations [5, 9, 12] and rotation 4, the index is 4 % 3 = 1, so type 9 is selected and
     * sent; an empty list falls back to type 0.
     */
    protected void resetServerSelection() {
        resetRotations();

        if( rotations.isEmpty() ) {
            selectedType = 0;
        } else {
            selectedType = rotations.get( rotation % rotations.size() );
        }
        if( this.tool != null ) {
            session.runAction(tool, "selectType", new Object[] { selectedType });
        }
    }
    
    public void cancel() {
        getState(GameSessionState.class).trigger("returnToGame");
    }

    @Override
    protected void initialize( Application app ) {

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.map(F_CHOOSE, KeyInput.KEY_C);
        inputMapper.addDelegate(F_CHOOSE, this, "selectUnderCursor");

        this.session = getState(GameSessionState.class, true).getGameSession();
        // Only picks a default when nothing has chosen a type before initialization.
        if( selectedType == -1 ) {
            // Just default it to something
            selectedType = BlockTypeIndex.findType(new BlockName("dirt", "cube"));
        }

        indicator = new Node();

        ElementId baseId = new ElementId("block.popup");
        window = new Container(baseId);
        // Title bar
        window.addChild(new Label("Temporary Block Palette", baseId.child("window.title")));

        Container selectors = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        selectors.addChild(new Label("Base:", baseId.child("label")));
        base = selectors.addChild(new Selector(baseNames, baseId.child("selector")));
        baseRef = base.createSelectedItemReference();
        selectors.addChild(new Label("Shape:", baseId.child("label")));
        shape = selectors.addChild(new Selector(shapeNames, baseId.child("selector")));
        shapeRef = shape.createSelectedItemReference();
        selectors.addChild(new Label(""));
        selectors.addChild(new ActionButton(new CallMethodAction(this, "select"), baseId.child("button")));
        selectors.addChild(new ActionButton(new CallMethodAction(this, "cancel"), baseId.child("button")));

        // Registers every non-null type's base and shape so the selectors offer only combinations
        // that exist.
        for( BlockType type : BlockTypeIndex.getTypes() ) {
            if( type == null )
                continue;
            BlockName name = type.getName();
            baseShapes.put( name.getBase(), name.getShape() );
        }
        
        baseNames.addAll( baseShapes.keySet() );
        // The selectors must point at the default type before resetServerSelection runs, because
        // that method reads them and, with rotation 0, sends the first type matching that base and
        // shape.
        resetSelected();

        resetIndicator();
        resetServerSelection();

        getState(GuiState.class, true).getGuiRoot();
        // Each logical update moves the holder 0.5 units along the view direction and 0.265 units
        // down the camera's up vector, so the preview follows the camera.
        indicatorHolder = new Node("indicatorHolder") {
                // Keep the holder just in front of and below the camera
                @Override
                public void updateLogicalState( float tpf ) {
                    super.updateLogicalState(tpf);
                    Vector3f loc = app.getCamera().getLocation();
                    Vector3f dir = app.getCamera().getDirection();
                    Vector3f up = app.getCamera().getUp();
                    app.getCamera().getRotation();
                    this.setLocalTranslation( loc.add(dir.mult(0.5f)).subtractLocal( up.mult(0.265f) ) );
                }
            };
        indicatorHolder.setLocalTranslation(app.getCamera().getWidth() * 0.5f, 25, 0);
        ((SimpleApplication)getApplication()).getRootNode().attachChild(indicatorHolder);                    
        indicatorHolder.attachChild(indicator);
        // At this scale the unit-sized preview block is 0.025 world units across.
        indicatorHolder.setLocalScale(0.025f);
    }

    /**
     * Returns early when selectedType has no registered type. Calling baseRef.update() consumes
     * the base change so the next update() does not call resetShapes again and clear the shape
     * chosen here; resetShapes must also fill the list before the shape can be selected.
     */
    protected void resetSelected() {
        BlockType selected = BlockTypeIndex.get(selectedType);
        if( selected == null )
            return;            
        BlockName name = selected.getName();
        base.setSelectedItem(name.getBase());
        baseRef.update();  // force to update immediately
        resetShapes(name.getBase());
        shape.setSelectedItem(name.getShape());
    }
            
    @Override
    protected void cleanup( Application app ) {
        indicator.removeFromParent();
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(F_CHOOSE, this, "selectUnderCursor");
    }
 
    @Override
    protected void onEnable() {
        // Deferred to the app's next update so the window's preferred size can be read; since
        // Lemur containers hang down from their origin, a y of pref.y + 10 keeps the bottom edge
        // 10 units above the bottom of the screen, and the backdrop color is almost fully
        // transparent.
        getApplication().enqueue(()->{
            Vector3f pref = window.getPreferredSize();
            window.setLocalTranslation(10, pref.y + 10, 0);
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.01f));              
          });
    }
 
    @Override
    protected void onDisable() {
        window.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // True only when the base selection changed since the last check.
        if( baseRef.update() ) {
            // Update the shapes based on the change
            resetShapes(baseRef.get());
        }
    }

    /**
     * Leaves the shape list empty when the base has no registered shapes.
     */
    protected void resetShapes( String baseName ) {
        shapeNames.clear();
        Set<String> set = baseShapes.get(baseName);
        if( set == null || set.isEmpty() )
            return;
        for( String s : set ) {
            shapeNames.add(s);        
        }            
    } 
    
    protected void resetIndicator() {
        // Clamps -1 to type 0 and sets all six side bits so every face of the single cell is
        // generated.
        int val = MaskUtils.setSideMask(Math.max(0, selectedType), 0b111111);
        indicatorCells.setCell(0, 0, 0, val);
        indicatorLights.setCell(0, 0, 0, LightUtils.DIRECT_SUN);
        GeometryFactory geomFactory = getState(GameSessionState.class, true).getGeometryFactory();
        // Generates the block under indicator, so the holder shows the new geometry.
        Node blocks = geomFactory.generateBlocks(indicator, indicatorCells, indicatorLights, false);
        // Center the block on the origin
        blocks.setLocalTranslation(-0.5f, -0.5f, -0.5f);
    }

}
